/*
 * Runs a bandwidth test in two phases. First the network comes up, by PPPoE dialling with the
 * configured user and password or by DHCP. Then StBandwidthMeter starts against SERVER once the
 * network step reports success. All state is static, so each START overwrites the options,
 * listener and handler of the previous run. NotifyChecker is the one callback handed to the
 * network and meter calls: it starts the meter on a 162 or 163 event with arg1 0, and forwards
 * every event to the Handler, the listener or both. SERVER is read only when the meter thread
 * starts.
 */
package com.ralvivan.support.client.hangzhou;

import android.os.Handler;

import com.ralvivan.support.command.NetworkFacade;
import com.ralvivan.support.command.ShellCommands;
import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StBandwidthMeter;
import com.ralvivan.support.openapi.StNetMnger;

/**
 * 杭州的测速接口， 只需要在OPTIONS里设定是否用桥接链接PPOE（否则使用DHCP）， 以及timeout的时长
 */
public class BandwidthMeterAPI {
	static BMOptions OPTION;

	private static IHandlerLikeNotify NOTIFY;
	private static Handler HANDLER;
	/**
	 * Single callback instance given to every call; START compares the listener against it to tell
	 * the Handler path from a direct listener.
	 */
	static NotifyChecker NOTIFY_CHECKER = new NotifyChecker();
	/**
	 * Set by STOP and cleared by each START, so a STOP during the network step keeps the meter
	 * from starting.
	 */
	static boolean IS_FORCE_QUIT = false;
	static String SERVER;

	/**
	 * 测速服务器上下载文件的地址
	 */
	public static void SET_SERVER(String url) {
		SERVER = url;
	}

	/**
	 * 开始测速， timeout须在6到20之间
	 */
	public static boolean START(BMOptions options, IHandlerLikeNotify notify) {
		if (options == null)
			return false;

		// In bridge mode an empty user or password is refused; DHCP mode ignores both.
		if (options.isBridge() && (options.getUser().length() < 1 || options.getPwd().length() < 1)) {
			return false;
		}
		if (options.getTimeout() < 6 || options.getTimeout() > 20) {
			return false;
		}
		if (notify == null)
			return false;

		OPTION = options;
		NOTIFY = notify;
		// A direct listener drops any Handler left from an earlier Handler-based run, so events
		// reach only the new listener.
		if (NOTIFY_CHECKER != notify)
			HANDLER = null;
		IS_FORCE_QUIT = false;

		StBandwidthMeter.SET_TIMEOUT(OPTION.getTimeout());
		if (OPTION.isBridge()) {
			if (ShellCommands.PPP_STATE_UP != StNetMnger.getPPPoEState()) {
				StNetMnger.startPPPoEDial(OPTION.getUser(), OPTION.getPwd(), NOTIFY_CHECKER);
			} else {
				// 已拨号成功， 直接当作拨号成功处理
				NOTIFY_CHECKER.onNotify(162, 0, 0, null);
			}
		} else {
			NetworkFacade.startDhcpAsync(NOTIFY_CHECKER);
		}
		return true;
	}

	/**
	 * 开始测速， 结果通过handler的消息返回
	 */
	public static boolean START(BMOptions options, Handler handler) {
		if (options == null || handler == null)
			return false;

		HANDLER = handler;
		return START(options, NOTIFY_CHECKER);
	}

	/**
	 * 强制停止测速
	 */
	public static void STOP() {
		IS_FORCE_QUIT = true;
		StBandwidthMeter.STOP(new NotifyChecker());
	}

	/**
	 * PPPoE是否已连接
	 */
	public static boolean IS_PPPOE_CONN() {
		if (ShellCommands.PPP_STATE_UP == StNetMnger.getPPPoEState()) {
			return true;
		}
		return false;
	}

	public static void DISCONN_PPPOE() {
		if (ShellCommands.PPP_STATE_UP == StNetMnger.getPPPoEState()) {
			StNetMnger.stopPPPoEDial();
		}
	}

	public static boolean IS_ETH0_ENABLED() {
		return StNetMnger.getNCardState();
	}

	public static void DISABLE_ETH0() {
		if (StNetMnger.getNCardState()) {
			StNetMnger.disableNcard();
		}
	}

	static class NotifyChecker implements IHandlerLikeNotify {
		private NotifyChecker() {
		};

		@Override
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			// 网络就绪后开始测速
			if (162 == what || 163 == what) {
				// Only arg1 0 starts the test, unless STOP came first. The meter starts on its own
				// thread rather than the notifying one.
				if (0 == arg1 && !IS_FORCE_QUIT) {
					new Thread() {
						public void run() {
							StBandwidthMeter.START(NOTIFY_CHECKER, SERVER);
						}
					}.start();
				}
			}
			if (HANDLER != null) {
				HANDLER.sendMessage(HANDLER.obtainMessage(what, arg1, arg2, obj));
			}
			if (NOTIFY != null) {
				// Not forwarded when the listener is NOTIFY_CHECKER itself, which would call this
				// method again without end.
				if (NOTIFY_CHECKER != NOTIFY) {
					NOTIFY.onNotify(what, arg1, arg2, obj);
				}
			}
		}
	}
}
