/*
 * Runs a command through su -c and returns everything it prints, with stderr merged into stdout,
 * as a list of lines.
 */
package com.ralvivan.support.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 在设备的root shell中执行命令
 * 
 */
public class ShellExecutor {
	private ShellExecutor() {
	}

	/**
	 * 以 su -c 执行命令并等待结束
	 * 
	 * @param cmd
	 *            命令
	 * @return 全部输出行（含错误输出与空行，不去空格），不为null
	 */
	public static List<String> execute(String cmd) {
		List<String> lines = new ArrayList<String>();
		ProcessBuilder pb = new ProcessBuilder("su", "-c", cmd);
		// Merging stderr lets one reader drain both streams, so the child cannot stall on an
		// unread error pipe.
		pb.redirectErrorStream(true);
		try {
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			// waitFor is called only after the output ends. An IOException is logged and an
			// interrupt is re-flagged; either way the lines read so far are returned.
			process.waitFor();
		} catch (IOException e) {
			DebugLog.logError("ShellExecutor", e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return lines;
	}
}
