package com.ralvivan.support.uhf;

import com.ralvivan.standin.StandIns;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

/** The UHF reader stand-in (stubs/devices/uhf_reader.py) for the tests and the example. */
public final class UhfStandIn {
	private static Object sleeper;

	private UhfStandIn() {
	}

	/**
	 * Starts the stand-in with the arguments, as a module put into the device: the next
	 * StUhf.getInstance() probes again. SystemClock.sleep, which under Robolectric only moves the
	 * fake clock, is made to take its time as on the device (the reader's thread polls with it,
	 * getFilterByIndex waits with it for the records); Robolectric's reset of the clock after the
	 * test undoes it. destroy() the process to end the stand-in.
	 */
	public static Process start(String... args) throws Exception {
		Process device = StandIns.startDevice("uhf_reader", args);
		BaseUhfReader.instance = null;
		Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
		Class<?> listener = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
		if (sleeper == null)
			sleeper = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
							if (m.getName().equals("onClockAdvanced")) {
								// as on the device: the whole time, an interrupt kept for after it
								long end = System.currentTimeMillis() + ((Duration) a[0]).toMillis();
								boolean interrupted = false;
								for (long left; (left = end - System.currentTimeMillis()) > 0;) {
									try {
										Thread.sleep(left);
									} catch (InterruptedException e) {
										interrupted = true;
									}
								}
								if (interrupted)
									Thread.currentThread().interrupt();
							} else if (m.getName().equals("equals"))
								return proxy == a[0];
							else if (m.getName().equals("hashCode"))
								return System.identityHashCode(proxy);
							return null;
						}
					});
		for (String name : new String[] { "removeListener", "addListener" }) {
			Method m = clock.getDeclaredMethod(name, listener);
			m.setAccessible(true);
			m.invoke(null, sleeper);
		}
		return device;
	}
}
