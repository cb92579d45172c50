/*
 * Builds Android "am" shell commands from an action, a component and string extras, then runs them
 * through ShellExecutor to start an activity or send a broadcast. IntentBuilder gathers the values
 * through chained setters, and toArgs turns them into single-quoted flags. startActivity and
 * sendBroadcast prefix that text with "am start" or "am broadcast". Builder fields are never
 * reset, so reusing a builder keeps every value set before.
 */
package com.ralvivan.support.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动Activity或发送广播
 * 
 * 
 */
public final class ActivityLauncher {

	/**
	 * Intent生成器（通过Shell的am指令使用）
	 * 
	 * 
	 */
	public final static class IntentBuilder {

		String	action		= null;
		String	component	= null;

		/**
		 * Created on the first putExtra. Because it is a HashMap, the --es pairs come out in hash
		 * order, not insertion order. Putting the same key again overwrites the earlier value.
		 */
		HashMap<String, String>	extras	= null;

		/**
		 * 设置Intent的Action
		 */
		public IntentBuilder setAction(String actionName) throws IllegalArgumentException {
			if (actionName == null || actionName.trim().length() == 0) {
				throw new IllegalArgumentException("无效的action");
			}
			this.action = actionName;
			return this;
		}

		/**
		 * 设置Intent的Component
		 */
		public IntentBuilder setComponent(String componentName) throws IllegalArgumentException {
			if (componentName == null || componentName.trim().length() == 0) {
				throw new IllegalArgumentException("无效的component");
			}
			this.component = componentName;
			return this;
		}

		/**
		 * 为Intent添加相应类型的拓展
		 */
		public IntentBuilder putExtra(String key, String value) throws IllegalArgumentException {

			// A key or value that is null, empty or only whitespace is rejected with an exception,
			// so nothing is stored for it.
			if (key == null || key.trim().length() == 0 || value == null || value.trim().length() == 0) {
				throw new IllegalArgumentException("无效的String Extra");
			}
			if ((key != null && key.trim().length() > 0) && (value != null && value.trim().length() > 0)) {

				if (this.extras == null) {
					this.extras = new HashMap<String, String>();
				}
				this.extras.put(key, value);
			}
			return this;
		}

		/**
		 * 将Intent的各属性转化为"am"指令参数
		 */
		private String toArgs() {
			StringBuilder tempStringBUilder = new StringBuilder();

			// Any field left unset adds no flag. An untouched builder yields "", so the command
			// becomes just "am start ".
			if (action != null) {
				tempStringBUilder.append(" -a ").append(quoteArg(action));
			}

			if (component != null) {
				tempStringBUilder.append(" -n ").append(quoteArg(component));
			}

			if (extras != null) {
				for (Map.Entry<String, String> tempEntry : extras.entrySet()) {
					tempStringBUilder.append(" --es ").append(quoteArg(tempEntry.getKey())).append(" ").append(quoteArg(tempEntry.getValue())).append(" ");
				}
			}

			return tempStringBUilder.toString();
		}

		/**
		 * 将参数用单引号包裹，作为单个shell参数
		 */
		private static String quoteArg(String arg) {
			// A quote inside the argument closes the quoting, adds an escaped quote and reopens
			// it; it's becomes 'it'\''s', which the shell reads back as it's.
			return "'" + arg.replace("'", "'\\''") + "'";
		}

	}

	/**
	 * The command runs with whatever output ShellExecutor returns ignored, so a failed start is
	 * not reported here.
	 */
	public final static void startActivity(IntentBuilder intent) {
		ShellExecutor.execute("am start " + intent.toArgs());
	}

	public final static void sendBroadcast(IntentBuilder intent) {
		ShellExecutor.execute("am broadcast " + intent.toArgs());
	}

}
