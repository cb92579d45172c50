package com.ralvivan.support.barcode;

/**
 * 条形码扫描器管理器<br>
 * 根据平台选择具体的扫描器，并对其启动、扫描和关闭进行同步管理。<br>
 * <ul>
 * <li>start：启动扫描器</li>
 * <li>readBarcode：执行一次阻塞扫描，并返回扫描得到的条形码</li>
 * <li>stop：关闭扫描器</li>
 * </ul>
 */
public class BarcodeManager {
	private static BarcodeManager instance;

	private BarcodeScannerSelector scanner = BarcodeScannerSelector.getInstance();// 使用同步阻塞的方式来访问和操作这个扫描器

	/**
	 * 同步锁，用于同步对扫描器的：<br>
	 * start、readBarcode、stop<br>
	 * 操作
	 */
	private Object lock = new Object();

	/**
	 * 启动扫描器<br>
	 * 若扫描器已在运行，直接返回true。
	 * 
	 * @return 是否成功启动
	 * @throws InterruptedException
	 */
	public boolean start() throws InterruptedException {
		synchronized (lock) {
			if (!scanner.isRunning()) {
				return scanner.start();
			} else {
				return true;
			}
		}
	}

	/**
	 * 关闭扫描器<br>
	 * 仅在扫描器运行时有效，否则直接返回。
	 * 
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException {
		synchronized (lock) {
			if (scanner.isRunning()) {
				scanner.stopScan();// 先结束本次扫描
				scanner.stop();// 再关闭扫描器
			}
		}
	}

	/**
	 * 执行一次扫描。<br>
	 * 若扫描器未启动，则临时启动，扫描一次后关闭。
	 * 
	 * @return 扫描得到的条形码，没有读到时为null
	 * @throws InterruptedException
	 */
	public String readBarcode() throws InterruptedException {
		// The lock is held through the whole blocking read, so start and stop from other threads
		// wait until it returns.
		synchronized (lock) {
			if (scanner.isRunning()) {
				return scanner.readBarcode();
			} else {// 未启动时：临时打开，扫描一次后关闭
				String result = null;
				try {
					// start and stop take the same lock again; Java monitors are reentrant, so
					// this does not deadlock.
					if (start()) {
						result = scanner.readBarcode();
					}
				} finally {
					// Powers off even if start failed or the read threw, so a one-off read never
					// leaves the scanner on.
					stop();
				}
				return result;
			}
		}
	}

	/**
	 * 获取扫描器管理器。此管理器单例。
	 * 
	 * @return 单例
	 */
	public synchronized static BarcodeManager getInstance() {
		if (instance == null) {
			instance = new BarcodeManager();
		}
		return instance;
	}

	/**
	 * 私有构造函数，请使用getInstance获取单例
	 */
	private BarcodeManager() {
	}
}
