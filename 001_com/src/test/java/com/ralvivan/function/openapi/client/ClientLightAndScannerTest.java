/*
 * Robolectric tests that send XML service calls to Client.executeXML on product ST317 and check
 * the XML returned, while a power meter or scanner device script answers.
 */
package com.ralvivan.function.openapi.client;

import static org.junit.Assert.assertTrue;

import com.ralvivan.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientLightAndScannerTest {

	private static String call(String method) {
		// Builds the smallest request: a SERVICE element holding only CALL_METHOD.
		return Client.executeXML("<SERVICE><CALL_METHOD>" + method + "</CALL_METHOD></SERVICE>");
	}

	@Test
	public void getLightDataCarriesThePowerAt1490nm() throws Exception {
		StandIns.product("ST317");
		Process meter = StandIns.startDevice("powermeter", "1490=-18.25");
		try {
			String xml = call("getLightData");
			assertTrue(xml, xml.contains("<RESULTCODE>0</RESULTCODE>"));
			assertTrue(xml, xml.contains("PARAM_ID =\"light_power\" PARAM_NAME=\"光功率\">-18.25dBm</COL>"));
		} finally {
			// destroy() in finally ends the device script even when an assertion fails.
			meter.destroy();
		}
	}

	@Test
	public void getScannerCarriesTheBarcodeOrSaysNoneWasFound() throws Exception {
		StandIns.product("ST317");
		Process scanner = StandIns.startDevice("scanner", "ttyHS1", "start_scan", "6901234567892");
		try {
			String xml = call("getScanner");
			assertTrue(xml, xml.contains("PARAM_ID =\"scannerno\" PARAM_NAME=\"条形码\">6901234567892</COL>"));
			// The script holds a single code, so the second call finds none and must report
			// RESULTCODE -2.
			xml = call("getScanner");
			assertTrue(xml, xml.contains("<RESULTCODE>-2</RESULTCODE>"));
		} finally {
			scanner.destroy();
		}
	}
}
