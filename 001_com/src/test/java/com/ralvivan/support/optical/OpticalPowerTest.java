/*
 * Checks three ways of reading the power meter: StPonTest, OpticalPowerManager and
 * OpticalPowerReader. A meter process started before each test reads -7.5 dBm at 1310 nm and -31.2
 * dBm at 1550 nm, and nothing at other wavelengths; it is destroyed after each test. Each test
 * picks a wavelength, reads, and checks the value in dBm, watts and text. The reader test also
 * counts how many times the ttyMSM2 port is open.
 */
package com.ralvivan.support.optical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.openapi.StPonTest;
import com.ralvivan.support.openapi.StPonTest.OpticalPower;
import com.ralvivan.support.openapi.StPonTest.WaveLength;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpticalPowerTest {
	private Process meter;

	@Before
	public void meter() throws Exception {
		StandIns.product("ST317");
		// Only 1310 and 1550 nm have a reading; the 1490 nm measure below returns null.
		meter = StandIns.startDevice("powermeter", "1310=-7.5", "1550=-31.2");
	}

	@After
	public void end() {
		meter.destroy();
	}

	@Test
	public void ponTestMeasuresAtTheWavelengthItStarted() throws Exception {
		StPonTest pon = StPonTest.getInstance();
		// StPonTest offers six wavelengths, more than the meter is given readings for.
		assertEquals(6, pon.getSupportedWavelengths().length);
		assertTrue(pon.start(WaveLength.WL1310nm));
		OpticalPower p = pon.getPower();
		assertEquals(WaveLength.WL1310nm, p.getWaveLenth());
		assertEquals(-7.5, p.getPowerByDbm(), 1e-9);
		assertEquals("-7.50dBm", OpticalPowerManager.PowerFormatter.formatDbm(p));
		// A second start at another wavelength switches the meter without a stop in between.
		assertTrue(pon.start(WaveLength.WL1550nm));
		p = pon.getPower();
		assertEquals(WaveLength.WL1550nm, p.getWaveLenth());
		assertEquals(-31.2, p.getPowerByDbm(), 1e-9);
		pon.stop();
		// After stop(), getPower throws IllegalStateException instead of returning a reading.
		try {
			pon.getPower();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void managerMeasuresInWattAndText() throws Exception {
		OpticalPowerManager manager = OpticalPowerManager.getInstance();
		assertTrue(manager.setWavelength(OpticalPowerManager.Wavelength.WL1310nm));
		OpticalPowerManager.PowerMeasurement m = manager.measure();
		assertEquals(1310, m.getWavelength());
		// getWatt is in nanowatts: -7.5 dBm is 10^-0.75 mW, about 0.17783 mW or 177 828 nW,
		// matched within 1 nW and shown as "177.83uW".
		assertEquals(1e6 * Math.pow(10, -0.75), m.getWatt(), 1); // nW
		assertEquals("-7.50dBm", m.getDbmText());
		assertEquals("177.83uW", m.getValueText());
		// no power at 1490 nm: no reading
		assertTrue(manager.setWavelength(OpticalPowerManager.Wavelength.WL1490nm));
		assertNull(manager.measure());
		manager.close();
		// After close(), measure returns null, as it does when the wavelength has no reading.
		assertNull(manager.measure());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void readerMeasuresOnOnePortAndCloseReleasesIt() throws Exception {
		OpticalPowerReader reader = new OpticalPowerReader();
		// measure takes the wavelength in nm as an int and returns a reading with its dBm value.
		assertEquals(-31.2, reader.measure(1550).getDbm(), 1e-9);
		OpticalPowerReader.PowerReading r = reader.measure(1310);
		assertEquals(1310, r.getWavelength());
		assertEquals("177.83uW", r.getValueText());
		// Two measures on the same reader open ttyMSM2 only once, and close() brings the count
		// back to 0.
		assertEquals(1, StandIns.openCount("ttyMSM2"));
		reader.close();
		assertEquals(0, StandIns.openCount("ttyMSM2"));
	}
}
