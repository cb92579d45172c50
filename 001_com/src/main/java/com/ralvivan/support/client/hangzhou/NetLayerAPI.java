/*
 * Pings a target from a temporary address. PING gives the network card a static IP on the target's
 * subnet, runs the shell ping command, then restores the card's earlier settings. PING_STAGE
 * records which setStaticIP call is pending, so NotifyChecker knows whether a 164 success should
 * start the ping or end the run. EXEC streams each non-blank output line as a 165 event with arg2
 * 1 and ends with arg2 0, and NotifyChecker passes 165 events to the Handler and the listener. All
 * state is static, so a second PING before the first ends overwrites the target, stage and saved
 * settings.
 */
package com.ralvivan.support.client.hangzhou;

import android.os.Handler;

import com.ralvivan.support.openapi.IHandlerLikeNotify;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.openapi.StNetMnger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NetLayerAPI {
	private static final int STAGE_PING_SETTINGS_TARGET_IP = 1;
	private static final int STAGE_PING_RESTORE_IP = 2;
	/**
	 * 0 before any PING, then the target stage while the temporary address is applied, then the
	 * restore stage once the ping has run.
	 */
	static int PING_STAGE = 0;
	static String TARGET_IP;
	/**
	 * Card settings read at the start of PING and reapplied after the ping.
	 */
	static StNetCfgInfo LOCALHOST_INFO = new StNetCfgInfo();

	static IHandlerLikeNotify NOTIFY_CHECKER = new NotifyChecker();
	private static Handler HANDLER;
	private static IHandlerLikeNotify NOTIFY;

	static int PING_PACKAGE_SIZE = 1400;
	static int PING_COUNT = 4;

	public static void SET_PING_PARAMS(int count, int packageSize) {
		PING_COUNT = count;
		PING_PACKAGE_SIZE = packageSize;
	}

	private static boolean isEmpty(String string) {
		if (string == null || string.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * 执行命令， 每输出一行非空内容就通知一次， 结束时再通知一次
	 * 
	 * @param cmd
	 * @return 命令的全部输出
	 */
	static String EXEC(String cmd) {
		String[] cmds = null;
		// With an os.name containing "ows" the command goes through cmd.exe, elsewhere through sh
		// -c, so the single string is parsed by a shell.
		if (System.getProperty("os.name").contains("ows")) {
			cmds = new String[] { "cmd.exe", "/c", cmd };
		} else {
			cmds = new String[] { "sh", "-c", cmd };
		}
		int readBuffer = 5555;
		StringBuilder sBuilder = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(cmds);

			BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()), readBuffer);
			BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()), readBuffer);

			String perLine = null;
			// Reads stdout to its end first, then stderr; blank lines are dropped from both the
			// result and the events.
			while (((perLine = stdout.readLine()) != null) || ((perLine = stderr.readLine()) != null)) {
				if (isEmpty(perLine))
					continue;
				sBuilder.append(perLine + "\n");
				NOTIFY_CHECKER.onNotify(165, 85, 1, perLine);
			}
			// Closing event with arg1 85, arg2 0 and null obj, sent before waiting for the process
			// to exit.
			NOTIFY_CHECKER.onNotify(165, 85, 0, null);
			stdout.close();
			stderr.close();
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sBuilder.toString();
	}

	public static boolean IS_ETH0_ENABLED() {
		return StNetMnger.getNCardState();
	}

	public static void DISABLE_ETH0() {
		if (StNetMnger.getNCardState()) {
			StNetMnger.disableNcard();
		}
	}

	public static boolean PING(String targetIP, Handler handler) {
		return PING(targetIP, "255.0.0.0", handler);
	}

	public static boolean PING(String targetIP, IHandlerLikeNotify notify) {
		return PING(targetIP, "255.0.0.0", notify);
	}

	public static boolean PING(String targetIP, String targetSubMask, Handler handler) {
		if (handler != null) {
			HANDLER = handler;
			return PING(targetIP, targetSubMask, NOTIFY_CHECKER);
		}
		return false;
	}

	/**
	 * 先把本机设为目标IP同一网段的静态IP， 再PING目标， 最后恢复本机原来的IP
	 * 
	 * @param targetIP
	 * @param targetSubMask
	 * @param notify
	 * @return 参数无效时返回false
	 */
	public static boolean PING(String targetIP, String targetSubMask, IHandlerLikeNotify notify) {
		if (isEmpty(targetIP) || isEmpty(targetSubMask))
			return false;
		// 目标IP会拼进shell命令， 只接受数字和点， 且以数字结尾
		if (!targetIP.matches("[0-9.]*[0-9]"))
			return false;
		// Both strings need a dot after their first character, so a bare number such as 10 is
		// refused.
		if (targetIP.lastIndexOf(".") > 0 && targetSubMask.lastIndexOf(".") > 0) {
			LOCALHOST_INFO = StNetMnger.getNCardProp();
			int targetEnd = Integer.parseInt(targetIP.substring(targetIP.lastIndexOf(".") + 1));
			if (targetEnd > 200) {
				targetEnd--;
			} else {
				targetEnd++;
			}
			StNetCfgInfo targetInfo = new StNetCfgInfo(targetIP.substring(0, targetIP.lastIndexOf(".") + 1) + targetEnd, targetSubMask, targetIP, "", "");
			NetLayerAPI.NOTIFY = notify;
			if (notify != NOTIFY_CHECKER)
				HANDLER = null;
			TARGET_IP = targetIP;
			PING_STAGE = STAGE_PING_SETTINGS_TARGET_IP;
			// Returns once the address change is requested; the ping and the restore happen later
			// in NotifyChecker.
			StNetMnger.setStaticIP(targetInfo, NOTIFY_CHECKER);
			return true;
		}
		return false;
	}

	static class NotifyChecker implements IHandlerLikeNotify {
		private NotifyChecker() {
		};

		@Override
		public void onNotify(int what, int arg1, int arg2, Object obj) {
			switch (what) {
			case 164:
				switch (arg1) {
				// A failed address change is sent on as a 165 event with arg1 -1 and a text naming
				// the stage; no restore is requested from here.
				case -1: {
					String errString = null;
					switch (PING_STAGE) {
					case STAGE_PING_SETTINGS_TARGET_IP:
						errString = "when setting to target";
						break;
					case STAGE_PING_RESTORE_IP:
						errString = "when restoring IP";
						break;
					}
					if (NOTIFY != null && NOTIFY != NOTIFY_CHECKER) {
						NOTIFY.onNotify(165, arg1, arg2, errString);
					}
					if (HANDLER != null) {
						HANDLER.sendMessage(HANDLER.obtainMessage(165, arg1, arg2, errString));
					}
					break;
				}
				case 0:
					switch (PING_STAGE) {
					case STAGE_PING_SETTINGS_TARGET_IP:
						// The ping runs on its own thread after a one-second pause, so the
						// notifying thread is not held while EXEC blocks on the command's output.
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(1000);
								} catch (Exception e) {
								}
								EXEC("ping -c " + PING_COUNT + " -s " + PING_PACKAGE_SIZE + " " + TARGET_IP);
								// The stage changes before the restore request, so that request's
								// 164 reply takes the final branch.
								PING_STAGE = STAGE_PING_RESTORE_IP;
								StNetMnger.setStaticIP(LOCALHOST_INFO, NOTIFY_CHECKER);
							}
						}.start();
						break;
					case STAGE_PING_RESTORE_IP:
						// A successful restore ends the run with a 165 event of arg1 0 and null
						// obj, which differs from EXEC's closing event by its arg1.
						if (NOTIFY != null && NOTIFY != NOTIFY_CHECKER) {
							NOTIFY.onNotify(165, 0, 0, null);
						}
						if (HANDLER != null) {
							HANDLER.sendMessage(HANDLER.obtainMessage(165, 0, 0, null));
						}
						break;
					}
					break;
				}
				return;
			// EXEC output events pass through unchanged.
			case 165:
				if (NOTIFY != null && NOTIFY != NOTIFY_CHECKER) {
					NOTIFY.onNotify(what, arg1, arg2, obj);
				}
				if (HANDLER != null) {
					HANDLER.sendMessage(HANDLER.obtainMessage(what, arg1, arg2, obj));
				}
				return;
			}
		}
	}
}
