package com.ralvivan.support.barcode;

/**
 * 条形码扫描器
 */
public interface BarcodeScanner {

	/**
	 * 启动条形码扫描器
	 * 
	 * @return 是否成功启动扫描
	 * @throws InterruptedException
	 */
	public boolean start() throws InterruptedException;

	/**
	 * 进行一次同步扫描，读取扫描到的内容
	 * 
	 * @return 返回本次扫描得到的字符串，没有读到时为null
	 * @throws InterruptedException
	 */
	public String readBarcode() throws InterruptedException;

	/**
	 * 通知扫描器停止当前扫描。<br>
	 * 使用本方法，<strong>不关掉</strong>扫描器。
	 * 
	 * @throws InterruptedException
	 */
	public void stopScan() throws InterruptedException;

	/**
	 * 调用此方法后，扫描器处于关闭状态<br>
	 * 此操作造成设备断电。
	 * 
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException;

	/**
	 * 返回当前扫描器状态
	 * 
	 * @return 是否运行
	 */
	public boolean isRunning();
}
