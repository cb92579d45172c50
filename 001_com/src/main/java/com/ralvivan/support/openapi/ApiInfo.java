package com.ralvivan.support.openapi;

public class ApiInfo {
	/**
	 * The int form of this version is (int)(getVer()*100), so 2.4f gives 240.
	 */
	private static final float Ver = 2.4f;

	/**
	 * @return version of this API. The int value is represented By the
	 *         int return by (int)(getVer()*100)
	 */
	public static float getVer() {
		return Ver;
	}
}
