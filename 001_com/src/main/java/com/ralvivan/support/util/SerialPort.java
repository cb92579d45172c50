/*
 * Opens a serial device through JNI termios calls and returns it as a java.io.FileDescriptor;
 * close undoes this. Opening follows a fixed order: map the baud rate to a speed flag, open, read
 * the attributes, switch to raw mode, set both speeds, flush input, apply, flush both queues, then
 * wrap. A failure after the native open closes the descriptor before throwing. NativeFunctions
 * loads the native library when the class is first initialized. Its static methods pass straight
 * through to V0's natives, and it holds constants for the open flags, tcsetattr and tcflush.
 */
package com.ralvivan.support.util;

import java.io.FileDescriptor;
import java.io.IOException;

public final class SerialPort {

	/**
	 * @param physicalPortName
	 *            如/dev/ttyS0
	 * @param speedRate
	 *            如115200等整形波特率
	 * @param fcntlOpenParams
	 *            open方法的选项参数，见SerialPort.NativeFunctions.Open
	 * @throws IOException
	 */
	static public FileDescriptor open(String physicalPortName, int speedRate, int fcntlOpenParams) throws IOException, IllegalStateException {

		FileDescriptor fileDescriptor = null;
		int fd = -1;
		int tempSpeedFlag = -1;

		/*** 获取常量型波特率 */
		tempSpeedFlag = NativeFunctions.xGetSpeedFlag(speedRate);
		// -1 means the rate has no speed flag. The check comes before open, so no descriptor is
		// created for a bad rate.
		if (tempSpeedFlag == -1) {
			throw new IllegalArgumentException();
		}

		/*** 开启串口 */
		fd = NativeFunctions.open(physicalPortName, fcntlOpenParams);
		// -1 is the native open's failure value.
		if (fd == -1) {
			throw new IOException("无法打开串口");
		}

		/*** 设置串口属性 */
		{

			// Filled in by tcgetattr, then changed and written back. Settings not touched below
			// keep their current values.
			NativeFunctions.V0.Termios tempTermios = new NativeFunctions.V0.Termios();

			/*** 获取 */
			if (NativeFunctions.tcgetattr(fd, tempTermios) != 0) {
				// Closed before throwing so the native descriptor is not left open.
				NativeFunctions.close(fd);
				throw new IOException("无法打开串口");
			}
			/*** 更改 */
			NativeFunctions.cfmakeraw(tempTermios);
			// Speeds are set after cfmakeraw and before tcsetattr, so the one attribute write
			// applies raw mode and baud together.
			NativeFunctions.cfsetispeed(tempTermios, tempSpeedFlag);
			NativeFunctions.cfsetospeed(tempTermios, tempSpeedFlag);

			/*** 清空 */
			NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIFLUSH);

			/*** 设置 */
			if (NativeFunctions.tcsetattr(fd, NativeFunctions.Tcsetattr.TCSANOW, tempTermios) != 0) {
				NativeFunctions.close(fd);
				throw new IOException("无法打开串口");
			}

			/*** 清空 */
			NativeFunctions.tcflush(fd, NativeFunctions.Tcflush.TCIOFLUSH);
		}

		/*** 设置Android系统FileDescriptor */
		fileDescriptor = NativeFunctions.xCreateCorrespondingFileDescriptorByFd(fd);
		// When wrapping fails, the raw descriptor is closed and an IllegalStateException is thrown
		// instead of an IOException.
		if (fileDescriptor == null) {
			NativeFunctions.close(fd);
			throw new java.lang.IllegalStateException("串口无法被封装");
		}

		/*** 弹出返回 */
		return fileDescriptor;
	}

	/**
	 * A null or invalid descriptor is ignored. Otherwise the int fd is taken from it and closed
	 * natively, and that return value is ignored.
	 */
	static public void close(FileDescriptor fd) {
		if (fd == null || !fd.valid()) {
			return;
		}

		int cFd = NativeFunctions.xPeekFdFromCorrespondingFileDescriptor(fd);
		NativeFunctions.close(cFd);
	}

	public static final class NativeFunctions {
		static {
			// Runs the first time NativeFunctions is used, for example on the first
			// SerialPort.open or close. If the library cannot be loaded, that first use fails with
			// an error.
			System.loadLibrary("StSerialPort");
		}

		/**
		 * The version comes from V0, while the min and max come from natives declared on
		 * NativeFunctions.
		 */
		public final static int getVersion() {
			return V0.getVersion();
		}

		public final static int getMinEdition() {
			return getMinVersion();
		}

		public final static int getMaxEdition() {
			return getMaxVersion();
		}

		private native static int getMinVersion();

		private native static int getMaxVersion();

		public final static int open(String fullPathName, int flags) {
			return V0.open(fullPathName, flags);
		}

		/**
		 * Returns the native status; open treats any value other than 0 as failure.
		 */
		public final static int tcgetattr(int fd, V0.Termios cfg) {
			return V0.tcgetattr(fd, cfg);
		}

		public final static int tcsetattr(int fd, int xxopt, V0.Termios cfg) {
			return V0.tcsetattr(fd, xxopt, cfg);
		}

		public final static int cfmakeraw(V0.Termios cfg) {
			return V0.cfmakeraw(cfg);
		}

		public final static int cfgetispeed(V0.Termios cfg) {
			return V0.cfgetispeed(cfg);
		}

		public final static int cfgetospeed(V0.Termios cfg) {
			return V0.cfgetospeed(cfg);
		}

		public final static int cfsetispeed(V0.Termios cfg, int speedFlag) {
			return V0.cfsetispeed(cfg, speedFlag);
		}

		public final static int cfsetospeed(V0.Termios cfg, int speedFlag) {
			return V0.cfsetospeed(cfg, speedFlag);
		}

		public final static int tcflow(int fd, int action) {
			return V0.tcflow(fd, action);
		}

		public final static int tcflush(int fd, int xxqueue) {
			return V0.tcflush(fd, xxqueue);
		}

		public final static int close(int fd) {
			return V0.close(fd);
		}

		public final static int flock(int fd, int operation) {
			return V0.flock(fd, operation);
		}

		public final static int fcntl(int fd, int cmd, long arg) {
			return V0.fcntl(fd, cmd, arg);
		}

		public final static int fcntl(int fd, int cmd, V0.Flock arg) {
			return V0.fcntl(fd, cmd, arg);
		}

		/**
		 * The timeout is given as seconds plus microseconds.
		 */
		public final static int select(int[] readfds, int[] writefds, int[] exceptfds, long outTimeS, long outTimeUs, int[][] rslt) {
			return V0.select(readfds, writefds, exceptfds, outTimeS, outTimeUs, rslt);
		}

		public final static int read(int fd, byte[] bs) {
			return V0.read(fd, bs);
		}

		public final static int write(int fd, byte[] bs) {
			return V0.write(fd, bs);
		}

		public final static FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd) {
			return V0.xCreateCorrespondingFileDescriptorByFd(fd);
		}

		public final static int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fd) {
			return V0.xPeekFdFromCorrespondingFileDescriptor(fd);
		}

		public final static int xGetSpeedFlag(int speedRate) {
			return V0.xGetSpeedFlag(speedRate);
		}

		public final static int xGetSpeedRate(int speedFlag) {
			return V0.xGetSpeedRate(speedFlag);
		}

		public final static int errno() {
			return V0.errno();
		}

		/**
		 * 文件打开的操作参数
		 * 
		 */
		static public class Open {
			/**
			 * Octal literals. Access-mode bits are read with flags & O_ACCMODE, and other flags
			 * combine by OR: O_RDWR | O_NOCTTY = 0402 octal = 258 decimal.
			 */
			public static final int O_ACCMODE = 00000003;
			public static final int O_RDONLY = 00000000;
			public static final int O_WRONLY = 00000001;
			public static final int O_RDWR = 00000002;
			public static final int O_CREAT = 00000100; // 不存在则创建
			public static final int O_EXCL = 00000200; // 存在则报错
			public static final int O_NOCTTY = 00000400; // 不指定控制终端
			public static final int O_TRUNC = 00001000; // 打开后裁剪到0
			public static final int O_APPEND = 00002000; // 向结尾添加
			public static final int O_NONBLOCK = 00004000; // 非阻塞
			public static final int O_SYNC = 00010000;
			public static final int FASYNC = 00020000; /* fcntl, for BSD compatibility */
			public static final int O_DIRECT = 00200000; /* direct disk access hint */
			public static final int O_LARGEFILE = 00400000;
			public static final int O_DIRECTORY = 00040000; /* must be a directory */
			public static final int O_NOFOLLOW = 00100000; /* don't follow links */
			public static final int O_NOATIME = 01000000;
		}

		/**
		 * 串口属性设置的操作参数
		 * 
		 */
		static public class Tcsetattr {
			/**
			 * The value open passes to tcsetattr.
			 */
			public static final int TCSANOW = 0x5402;
		}

		/**
		 * 刷新缓存的操作参数
		 * 
		 */
		static public class Tcflush {
			/**
			 * Queue selectors for tcflush: input, output, or both.
			 */
			public static final int TCIFLUSH = 0x0;
			public static final int TCOFLUSH = 0x1;
			public static final int TCIOFLUSH = 0x2;
		}

		/**
		 * 串口函数
		 * 
		 */
		static public final class V0 {
			public native static int getVersion();

			public native static int open(String fullPathName, int flags);

			public native static int tcgetattr(int fd, Termios cfg);

			public native static int tcsetattr(int fd, int xxopt, Termios cfg);

			public native static int cfmakeraw(Termios cfg);

			public native static int cfgetispeed(Termios cfg);

			public native static int cfgetospeed(Termios cfg);

			public native static int cfsetispeed(Termios cfg, int speedFlag);

			public native static int cfsetospeed(Termios cfg, int speedFlag);

			public native static int tcflow(int fd, int action);

			public native static int tcflush(int fd, int xxqueue);

			public native static int close(int fd);

			public native static int flock(int fd, int operation);

			public native static int fcntl(int fd, int cmd, long arg);

			public native static int fcntl(int fd, int cmd, Flock arg);

			public native static int select(int[] readfds, int[] writefds, int[] exceptfds, long outTimeS, long outTimeUs, int[][] rslt);

			public native static int read(int fd, byte[] bs);

			public native static int write(int fd, byte[] bs);

			public native static FileDescriptor xCreateCorrespondingFileDescriptorByFd(int fd);

			public native static int xPeekFdFromCorrespondingFileDescriptor(FileDescriptor fd);

			public native static int xGetSpeedFlag(int speedRate);

			public native static int xGetSpeedRate(int speedFlag);

			public native static int errno();

			/**
			 * 串口属性参数
			 * 
			 */
			static public class Termios {
				/**
				 * Package-private fields that the native tcgetattr and tcsetattr read and write.
				 * c_cc always has 19 bytes.
				 */
				int c_iflag;
				int c_oflag;
				int c_cflag;
				int c_lflag;
				byte c_line;
				byte c_cc[] = new byte[19];
			}

			/**
			 * 文件锁参数
			 * 
			 */
			static public class Flock {
				short l_type; /* Type of lock: F_RDLCK, 即F_WRLCK,
				 （读锁“共享锁”，写锁“互斥锁”）F_UNLOCK */
				short l_whence; /* How to interpret l_start: SEEK_SET SEEK_CUR SEEK_END */
				long l_start; /* Starting offset for lock */
				long l_len; /* Number of bytes to lock 0：表示锁定到最大文件偏移量（包括文件的“空洞”部分）。*/
				int l_pid; /* PID of process blocking our lock	(F_GETLK	only) */// F_GETLK	:返回存在的锁ID F_SETLK:失败后立即即返回-1
			}
		}
	}


}
