/*
 * Shared constants for a content provider under the pppoecontentprovider authority: who requested
 * dialing, the dial state, URI paths with numeric match codes, and column keys. Each enum maps a
 * number back through a static lookup; when nothing matches, the lookup falls back to a sentinel
 * constant, or to null for the two URI enums.
 */
package com.ralvivan.support.command;

import android.net.Uri;

public class PppoeProvider {
	public static final String AUTHORITY = "com.ralvivan.systemembeded.pppoecontentprovider";

	public static final String CONTENT_URI_BASE = "content://" + AUTHORITY
			+ "/";

	/** 发起拨号的组件类型 */
	public enum OwnerType {
		UnknownOwner(-1), Non(0), EthLan(1), Wifi(2);
		private int id = 0;

		OwnerType(int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}

		/**
		 * Maps -1 and any other unmatched id to UnknownOwner.
		 */
		public static OwnerType fromId(int id) {
			if (id == Non.getId())
				return Non;
			if (id == EthLan.getId())
				return EthLan;
			if (id == Wifi.getId())
				return Wifi;
			return UnknownOwner;
		}

		public final static String KEY_OPERATE_TIME = "Key4OperateTimeInContentValues";
		public final static String KEY_OWNER_ID = "Key4OwnersIdInContentValues";
		/** 拨号请求组件的包名 */
		public final static String KEY_OWNERS_PACKAGE_NAME = "Key4OwnersPackageNameInContentValues";
		public final static String KEY_OWNERS_ERROR_ACTIVITY_CLASS_NAME = "Key4OwnersErrorActivityClassNameInContentValues";

		public final static int TIMEOUT = 5000;

	}

	/** 拨号状态 */
	public enum DialState {
		/**
		 * Unknown holds Integer.MIN_VALUE and is the no-match result of fromValue; the real states
		 * are 1 to 3.
		 */
		Unknown(Integer.MIN_VALUE), Dailed(1), Dailing(2), NoDail(3);
		int value = 0;

		DialState(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		public static DialState fromValue(int v) {
			if (NoDail.getValue() == v)
				return NoDail;
			if (Dailing.getValue() == v)
				return Dailing;
			if (Dailed.getValue() == v)
				return Dailed;
			return Unknown;
		}
	}

	public static class ProviderUris {
		public static final String AUTHORITY = "com.ralvivan.systemembeded.pppoecontentprovider";

		public static final String CONTENT_URI_BASE = "content://" + AUTHORITY
				+ "/";

		/**
		 * Every URI code is drawn from this counter as the enum constants initialize, so the
		 * numbers depend on which enum loads first: loading StateUri first gives Root 0,
		 * OwnerXorState 1 and Error 2, then Owner 3 and Emergency 4.
		 */
		public static int nextCode = 0;

		public enum StateUri {
			Root("Root", nextCode++), OwnerXorState("OwnerXorState", nextCode++), Error(
					"Error", nextCode++);

			public final String path;
			public final Uri uri;
			public final int code;

			StateUri(String path, int code) {
				this.path = path;
				this.uri = Uri.parse(CONTENT_URI_BASE + path);
				this.code = code;
			}

			public static StateUri fromCode(int code) {
				if (code == Root.code) {
					return Root;
				} else if (code == OwnerXorState.code) {
					return OwnerXorState;
				} else if (code == Error.code) {
					return Error;
				}
				return null;
			}
		}

		public enum OwnerUri {

			/**
			 * Owner uses the same path, and so the same Uri, as StateUri.OwnerXorState, but has
			 * its own code.
			 */
			Owner("OwnerXorState", nextCode++), Emergency("Emergency",
					nextCode++);

			public final String path;
			public final Uri uri;
			public final int code;

			OwnerUri(String path, int code) {
				this.path = path;
				this.uri = Uri.parse(CONTENT_URI_BASE + path);
				this.code = code;
			}

			public static OwnerUri fromCode(int code) {
				if (code == Owner.code) {
					return Owner;
				} else if (code == Emergency.code) {
					return Emergency;
				}
				return null;
			}
		}

	}

	/** 插入、读取 */
	public enum ColumnKey {
		/**
		 * The real keys carry single distinct bits, 1, 2, 4, 8 and 16, so several can be combined
		 * in one int; Non holds Integer.MIN_VALUE.
		 */
		Non("", Integer.MIN_VALUE), OwnerId("OwnerId", 1), State("State", 1 << 1), Error(
				"Error", 1 << 2), OwnersPackageName("OwnersPackageName",
				1 << 3), OwnersErrorNotificationActivityClassName(
				"OwnersClassName", 1 << 4);

		private String name = "";
		private int value = 0;

		ColumnKey(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return this.name;
		}

		public int getValue() {
			return this.value;
		}

		/**
		 * Decodes only OwnerId, State and Error; every other value, including the two owner-name
		 * keys, yields Non.
		 */
		public static ColumnKey fromValue(int v) {
			if (OwnerId.getValue() == v)
				return OwnerId;
			if (State.getValue() == v)
				return State;
			if (Error.getValue() == v) {
				return Error;
			}
			return Non;
		}
	}
}
