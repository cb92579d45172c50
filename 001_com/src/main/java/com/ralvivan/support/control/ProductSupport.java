/*
 * Chooses one PlatformControl implementation from the ro.product.name property and forwards
 * hardware and network calls to it through a lazily built singleton. The chosen implementation
 * sits in a static field, and getPlatformType derives the platform from its class. When nothing
 * matches, getInstance logs a bilingual error and returns null, so callers must check for null.
 */
package com.ralvivan.support.control;

import android.content.Context;
import android.util.Log;

import com.ralvivan.support.util.ShellExecutor;
import com.ralvivan.support.util.SysProp;

import java.util.Locale;

public class ProductSupport {
	public enum PlatformType {
		Unknown, MSM7625, MSM7627, MSM8625
	}

	public enum ProductModel {
		Unknown, ST306, ST306B, ST307, ST308, ST309, ST317
	}

	public static final String TAG = "SystemOper";
	private static ProductSupport instance = null;
	private static PlatformControl platform = null;
	PlatformType fallbackPlatform;
	ProductModel productModel;

	private ProductSupport() {
		if (platform == null) {
			String nameString = SysProp.getSysProp("ro.product.name");
			// Tests run in order and the first match wins: ST306 and ST307 need a case-sensitive
			// prefix, ST306B the lowercase prefix st306b, and the last three match anywhere in any
			// case, so "xst317x" gives ST317.
			if (nameString.startsWith("ST306")) {
				productModel = ProductModel.ST306;
			} else if (nameString.startsWith("st306b")) {
				productModel = ProductModel.ST306B;
			} else if (nameString.startsWith("ST307")) {
				productModel = ProductModel.ST307;
			} else if (nameString.toUpperCase(Locale.ENGLISH).contains("ST308")) {
				productModel = ProductModel.ST308;
			} else if (nameString.toUpperCase(Locale.ENGLISH).contains("ST309")) {
				productModel = ProductModel.ST309;
			} else if (nameString.toUpperCase(Locale.ENGLISH).contains("ST317")) {
				productModel = ProductModel.ST317;
			} else {
				productModel = ProductModel.Unknown;
			}

			// ST306B and ST307 share D8800fControl; Unknown leaves platform null, which
			// getInstance treats as failure.
			switch (productModel) {
			case ST306:
				platform = new ST306Control();
				break;
			case ST306B:
			case ST307:// 7627平台适配
				platform = new D8800fControl();
				break;
			case ST308:
			case ST309:
			case ST317:
				platform = new Msm8625Ops();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * When detection fails the new instance is dropped, so every later call reruns detection and
	 * logs again.
	 */
	public static synchronized ProductSupport getInstance() {
		if (instance == null) {
			instance = new ProductSupport();
			if (platform == null) {
				instance = null;
				detectProductError();
			}
		}
		return instance;
	}

	/**
	 * ST306 gives MSM7625, ST306B and ST307 give MSM7627, and ST308, ST309 and ST317 give MSM8625.
	 */
	public PlatformType getPlatformType() {
		if (platform == null) {
			return PlatformType.Unknown;
		}
		if (platform instanceof ST306Control) {
			return PlatformType.MSM7625;
		}
		if (platform instanceof D8800fControl) {
			return PlatformType.MSM7627;
		}
		if (platform instanceof Msm8625Ops) {
			return PlatformType.MSM8625;
		}
		return PlatformType.Unknown;
	}
	public ProductModel getProductModel() {
		return productModel;
	}
	public void bringUpEth0() {
		ShellExecutor.execute("busybox ifconfig eth0 up");
	}

	/**
	 * These calls skip a null check because getInstance hands out an instance only after platform
	 * was set.
	 */
	public void startIdle() {
		platform.powerOnModule();
	}

	public void stopIdle() {
		platform.powerOffModule();
	}

	public void enableUsbDc() {
		platform.enableUsbDc();
	}

	public void disableUsbDc() {
		platform.disableUsbDc();
	}

	public void enableFiber() {
		platform.enableFiber();
	}

	public void disableFiber() {
		platform.disableFiber();
	}

	public void enableLan() {
		platform.enableLan();
	}

	public void disableLan() {
		platform.disableLan();
	}

	/**
	 * @return -1=无输出，1=查询失败，2=未插网线，3=已插网线
	 */
	public int getLinkState() {
		return platform.getPppoeState();
	}

	public void removeDefaultRoute() {
		ShellExecutor.execute("busybox route del default eth0");
	}

	public boolean isEth0Present() {
		return platform.hasEth0();
	}

	public void startDhcp() {
		platform.startDhcp();
	}

	public void enablePppoe() {
		platform.startPppoe();
	}

	public void disablePppoe() {
		platform.stopPppoe();
	}

	public int getPppoeError() {
		return platform.getPppoeError();
	}

	public void setPppoeAccount(String strUser, String strPassword) {
		platform.setPppoeCredentials(strUser, strPassword);
	}

	public void sendPppoeBroadcast(Context ct, boolean bShow) {
		platform.setPppoeVisible(ct, bShow);
	}

	public void sendNetcardBroadcast(Context ct, boolean bShow) {
		platform.setNetcardVisible(ct, bShow);
	}

	/**
	 * From here on each call checks platform first and does nothing, or returns false, when it is
	 * null.
	 */
	public void enableRedLight() {
		if (platform != null)
			platform.enableRedLight();
	}

	public void disableRedLight() {
		if (platform != null)
			platform.disableRedLight();
	}

	public boolean isUsbDcEnabled() {
		boolean bRet = false;

		if (platform != null)
			bRet = platform.isModemEnabled();

		return bRet;
	}

	public void enableTrace() {
		if (platform != null)
			platform.enableTrace();
	}

	public void disableTrace() {
		if (platform != null)
			platform.disableTrace();
	}

	public void applyMac() {
		if (platform != null)
			platform.applyMac();
	}

	public void resetVbat() {
		// Delegates to prepareMac; on Msm8625Ops that only powers the vbat rail.
		if (platform != null) {
			platform.prepareMac();
		}

	}

	private static void detectProductError() {
		// Picks between two message pairs by whether the trimmed, upper-cased brand property
		// contains a fixed brand name; each pair is logged under a Chinese and an English tag.
		String senter = SysProp.getSysProp("ro.product.brand");

		if (senter.trim().toUpperCase(Locale.ENGLISH).contains(("Senter").toUpperCase(Locale.ENGLISH))) {
			String errorCn = "无法检测到当前运行的产品型号，请联系示例公司更新SDK";
			Log.e("示例SDK", errorCn);
			String errorEn = "Unable to detect the current product model,please contact acme company for updating the SDK";
			Log.e("AcmeSDK", errorEn);
		} else {
			String errorCn = "无法检测到当前运行的产品型号或当前运行的不是示例公司的产品，请确认当前运行的为示例公司的产品并联系示例公司更新SDK";
			Log.e("示例SDK", errorCn);
			String errorEn = "Unable to detect the current product model or it's not a acme \u200b\u200bcompany's product,please confirm the product and contact acme company for updating the SDK";
			Log.e("AcmeSDK", errorEn);
		}
	}

}
