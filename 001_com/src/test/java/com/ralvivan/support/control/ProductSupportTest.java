/*
 * Checks that StandIns.product picks the right ProductSupport from a product name, and that each
 * platform's enable and disable calls flip the right switch files under the StandIns root's proc
 * directory. Each test sets a product, drives the switches, then reads the files back through
 * proc(). The @After hook clears the product, so the next test starts without one.
 */
package com.ralvivan.support.control;

import static org.junit.Assert.*;

import com.ralvivan.standin.StandIns;
import com.ralvivan.support.control.ProductSupport.PlatformType;
import com.ralvivan.support.control.ProductSupport.ProductModel;
import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Product detection from ro.product.name and the hardware switches of each platform. */
@RunWith(RobolectricTestRunner.class)
public class ProductSupportTest {
	@After
	public void forgetTheProduct() throws Exception {
		// An empty name clears the product chosen by the test, so a later test never inherits it.
		StandIns.product("");
	}

	/**
	 * Reads proc/<name> under the StandIns root using the default charset. It trims the result so
	 * that a trailing newline in the file cannot break the comparisons with "on" and "off".
	 */
	private static String proc(String name) throws Exception {
		return new String(Files.readAllBytes(new File(StandIns.root(), "proc/" + name).toPath())).trim();
	}

	@Test
	public void detectsEachProductAndNoneForAnUnknownName() throws Exception {
		assertEquals(PlatformType.MSM7625, StandIns.product("ST306").getPlatformType());
		// A lower-case name still gives ST306B, so the match does not depend on case.
		ProductSupport st306b = StandIns.product("st306b");
		assertEquals(ProductModel.ST306B, st306b.getProductModel());
		assertEquals(PlatformType.MSM7627, st306b.getPlatformType());
		assertEquals(PlatformType.MSM7627, StandIns.product("ST307").getPlatformType());
		ProductSupport st317 = StandIns.product("ST317");
		assertEquals(ProductModel.ST317, st317.getProductModel());
		assertEquals(PlatformType.MSM8625, st317.getPlatformType());
		// A name that matches no product gives null rather than a ProductSupport.
		assertNull(StandIns.product("PX9"));
	}

	@Test
	public void msm8625SwitchesPowerVbatAndTheirGpios() throws Exception {
		ProductSupport p = StandIns.product("ST317");
		// Closes the LAN and sets vbat_en off first, so every "on" read below comes from these
		// enable calls and not from an earlier state.
		ShellExecutor.execute("start closelan; echo off > /proc/vbat_en");
		p.enableFiber();
		p.enableUsbDc();
		p.enableRedLight();
		p.enableTrace();
		p.enableLan();
		// Six files are checked against five calls: vbat_en reads "on" too, although no call here
		// names it. The order is vbat_en, then the files for fiber, USB DC, red light, trace and
		// LAN.
		assertEquals("on on on on on on", String.join(" ", proc("vbat_en"), proc("gpio130_ctl"), proc("usb_dc_en"),
				proc("gpio77_ctl"), proc("gpio76_ctl"), proc("gpio129_ctl")));
		assertTrue(p.isEth0Present());
		p.disableFiber();
		p.disableUsbDc();
		p.disableRedLight();
		p.disableTrace();
		p.disableLan();
		// vbat_en is not checked after the disables, only the five per-feature switches.
		assertEquals("off off off off off", String.join(" ", proc("gpio130_ctl"), proc("usb_dc_en"), proc("gpio77_ctl"),
				proc("gpio76_ctl"), proc("gpio129_ctl")));
		assertFalse(p.isEth0Present());
	}

	@Test
	public void st306SwitchesModuleModemAndFiberPower() throws Exception {
		ProductSupport p = StandIns.product("ST306");
		// On ST306, startIdle turns on subboard_dc_ctl, which the assertion reads and which
		// stopIdle turns off again.
		p.startIdle();
		p.enableUsbDc();
		p.enableFiber();
		assertEquals("on on on", String.join(" ", proc("subboard_dc_ctl"), proc("subboard_modem_ctl"), proc("gpio122_ctl")));
		p.stopIdle();
		assertEquals("off", proc("subboard_dc_ctl"));
	}

	@Test
	public void d8800fLanGivesEth0AMacKeptAsAProperty() throws Exception {
		ProductSupport p = StandIns.product("ST307");
		// Empties net.nc.mac so that the MAC checked below must come from enableLan.
		ShellExecutor.execute("start closelan; setprop net.nc.mac ''");
		p.enableLan();
		String mac = SysProp.getSysProp("net.nc.mac");
		// The MAC is D8800F11 followed by three digits and an even last digit, for example
		// D8800F111234.
		assertTrue(mac, mac.matches("D8800F11[0-9]{3}[02468]"));
		p.applyMac();
		assertEquals(mac, SysProp.getSysProp("net.nc.mac"));
		// Puts a colon after every pair of characters except the last: D8800F111234 becomes
		// D8:80:0F:11:12:34, the form ifconfig prints.
		String hw = mac.replaceAll("(..)(?!$)", "$1:");
		// The first line of ifconfig's output for eth0 must end with this address.
		assertTrue(ShellExecutor.execute("busybox ifconfig eth0").get(0).endsWith("HWaddr " + hw));
	}
}
