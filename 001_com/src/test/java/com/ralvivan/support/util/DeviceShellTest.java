/*
 * Checks the device shell helpers against the files under StandIns.root(). SysProp reads and
 * writes properties, ActivityLauncher turns IntentBuilder settings into am calls that are logged
 * to am.log, and SharedPrefs stores values under the text of a string resource. A marker file in
 * that root, su-denied, changes how the shell answers.
 */
package com.ralvivan.support.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.ralvivan.standin.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's shell as the code reaches it: properties, am, and the app's preferences. */
@RunWith(RobolectricTestRunner.class)
public class DeviceShellTest {
	@Test
	public void sysPropKeepsAValueAndGivesEmptyForAnUnsetKey() throws Exception {
		// The value holds an apostrophe and a space, so it only comes back equal if it reaches the
		// shell intact.
		SysProp.setSysProp("test.shell.value", "it's a b");
		assertEquals("it's a b", SysProp.getSysProp("test.shell.value"));
		// An unset key gives "" rather than null, which is why callers such as Platform can trim()
		// the result without a null check.
		assertEquals("", SysProp.getSysProp("test.shell.unset"));
		// a shell that prints nothing (root not granted) gives an empty value too
		File denied = new File(StandIns.root(), "su-denied");
		assertTrue(denied.createNewFile());
		try {
			assertEquals("", SysProp.getSysProp("test.shell.value"));
		} finally {
			// Deleting the marker in finally restores a working shell for later tests, even if the
			// assertion fails.
			denied.delete();
		}
	}

	@Test
	public void activityLauncherHandsActionComponentAndExtrasToAm() throws Exception {
		File log = new File(StandIns.root(), "am.log");
		// The log is deleted first, so it holds only this test's two calls, in call order.
		log.delete();
		ActivityLauncher.sendBroadcast(new ActivityLauncher.IntentBuilder().setAction("com.ralvivan.lanoper").putExtra("closelan", "yes"));
		ActivityLauncher.startActivity(new ActivityLauncher.IntentBuilder().setComponent("com.example/.Main"));
		assertEquals(Arrays.asList("broadcast act=com.ralvivan.lanoper closelan=yes", "start cmp=com.example/.Main"),
				Files.readAllLines(log.toPath()));
	}

	@Test
	public void intentBuilderRejectsBlankOrNullExtras() {
		// Each pair has a null or blank key or value. Every one must throw
		// IllegalArgumentException, and fail names the pair that did not.
		String[][] bad = { { null, "v" }, { " ", "v" }, { "k", null }, { "k", " " } };
		for (String[] kv : bad) {
			try {
				new ActivityLauncher.IntentBuilder().putExtra(kv[0], kv[1]);
				fail(Arrays.toString(kv));
			} catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void sharedPrefsKeepValuesUnderTheResourceText() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(SharedPrefs.init(ctx, "device"));
		// The keys are the text of the resource ids, so the plain SharedPreferences file named
		// "device" shows the same value under ctx.getString(ok).
		assertTrue(SharedPrefs.putInt(android.R.string.ok, 42));
		assertTrue(SharedPrefs.putString(android.R.string.cancel, "eth0"));
		assertEquals(42, SharedPrefs.getInt(android.R.string.ok, 0));
		assertEquals("eth0", SharedPrefs.getString(android.R.string.cancel, null));
		assertEquals(42, ctx.getSharedPreferences("device", Context.MODE_PRIVATE).getInt(ctx.getString(android.R.string.ok), 0));
	}
}
