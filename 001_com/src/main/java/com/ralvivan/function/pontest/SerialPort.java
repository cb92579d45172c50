/*
 * Java binding for a native serial-port library; every method is implemented natively and returns
 * its result straight from native code.
 */
package com.ralvivan.function.pontest;

/**
 * 串口操作类
 */
public class SerialPort {
	/*
	 * load动态调用的库
	 */
	static {
		// Runs once at class initialization; a missing library throws UnsatisfiedLinkError there.
		System.loadLibrary("pon-serialport");
	}

	/*
	 *  打开串口方法
	 */
	public native int OpenDev(String Dev);

	 /*
	  * 设置波特率
	 */
	public native int setspeed(int rate);

	 /*
	  * 串口发送开始
	  */
	public native int writedatastart();
	 /*
	  * 串口发送链路数据
	  */
	public native int writedatalink(int code);
	 /*
	  * 串口发送停止
	  */
	public native int writedatastop();


	 /*
	  * 串口读取数据方法，返回值是一个double数组
	  参数是返回数量
	  */
	public native double[] readdata(int nDataCount);
	
	 /*
	  * 串口读取数据方法，返回值是int
	  */
	public native int readdatalink();
	
	/*
	 * 关闭串口
	 */
	public native int CloseDev();
}
