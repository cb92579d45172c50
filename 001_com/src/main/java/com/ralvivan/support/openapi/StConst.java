package com.ralvivan.support.openapi;

/**
 * S_OK is zero and S_FALSE negative. Error codes start at 0x100: 0x100 to 0x104 reject an input
 * address, 0x110 and 0x111 cover DHCP and sub-IP, and 0x200 covers opening the network card.
 */
public class StConst {
	/**
	 * Operation successful
	 */
	public static final int S_OK = 0x0000;
	/**
	 * Operation failed
	 */
	public static final int S_FALSE = -1;
	/**
	 * Add report information events, report information reported in
	 * UserData(Object).
	 */
	public static final int S_REPORT = 0x55;
	/**
	 * Invaild IP;<br>
	 * The input IP parameter is an invalid IP address.
	 */
	public static final int E_INVALID_IP = 0x100;
	/**
	 * Invaild Mask;<br>
	 * The input mask parameter is an invalid mask address.
	 */
	public static final int E_INVALID_SUBMASK = 0x101;
	/**
	 * Invaild Gateway;<br>
	 * The input gateway parameter is an invalid gateway address.
	 */
	public static final int E_INVALID_GATEWAY = 0x102;
	/**
	 * Invaild Master DNS;<br>
	 * The input master DNS parameter is an invalid DNS address.
	 */
	public static final int E_INVALID_DNS1 = 0x103;
	/**
	 * Invaild Slave DNS;<br>
	 * The input slave DNS parameter is an invalid DNS address.
	 */
	public static final int E_INVALID_DNS2 = 0x104;
	/**
	 * <b>Timeout of DHCP</b>;<br>
	 * <b>Timeout of DHCP-server's connection</b>
	 */
	public static final int E_DHCP_TIMEOUT = 0x110;
	/**
	 * SubIP Countout;<br>
	 * Add report information events, report information reported in
	 * UserData(Object), IS DEOMONSTRATED The input submask quantity exceeds the
	 * maximum restricted amount of the system
	 */
	public static final int E_SUBIP_COUNTOUT = 0x111;
	/**
	 * Adding report information events, report information reported in
	 * UserData(Object)
	 */
	public static final int E_NCARD_OPEN = 0x200;
	/**
	 * Entry i is the text for the PPPoE_Err constant whose ordinal is i, covering 0 to 21. Both
	 * lists must keep the same order and length, or a lookup by ordinal returns the wrong text or
	 * runs past the array. The texts repeat the enum's own comments.
	 */
	public static final String[] PPPOE_ERROR_DESCRIPTIONS = new String[] {
			/* 0 */"OK",
			/* 1 */"未知错误",
			/* 2 */"选项错误, 如用户名口令文件不存在",
			/* 3 */"没有root权限",
			/* 4 */"内核不支持",
			/* 5 */"用户请求退出",
			/* 6 */"端口锁操作失败",
			/* 7 */"端口打开操作失败",
			/* 8 */"端口连接操作失败",
			/* 9 */"端口连接操作失败",
			/* 10 */"错误678：远程计算机没反应。",
			/* 11 */"鉴权信息有误",
			/* 12 */"空闲超时",
			/* 13 */"连接超时",
			/* 14 */"对端忙,稍后重试",
			/* 15 */"对端异常",
			/* 16 */"链路断开",
			/* 17 */"线路检测到回环",
			/* 18 */"链路初始化失败",
			/* 19 */"错误691：由于域上的用户名和/或密码无效而拒绝访问",
			/* 20 */"业务限制",
			/* 21 */"号码禁止" };

	/**
	 * <b>NET_CFG_TYPE</b>:<br>
	 * <p>
	 * {@link #TYPE_STATICIP}::静态IP<br>
	 * {@link #TYPE_DHCP}::DHCP<br>
	 * {@link #TYPE_SUBIP}::子IP<br>
	 * {@link #TYPE_PPPOE}::PPPoE<br>
	 *
	 */
	public static enum NET_CFG_TYPE {
		/**
		 * 静态IP
		 */
		TYPE_STATICIP,
		/**
		 * DHCP
		 */
		TYPE_DHCP,
		/**
		 * 子IP
		 */
		TYPE_SUBIP,
		/**
		 * PPPoE
		 */
		TYPE_PPPOE
	}

	/**
	 * 拨号失败的原因返回！
	 */
	public static enum PPPoE_Err {
		/**
		 * 无错误
		 */
		EXIT_OK,
		/**
		 * 未知错误
		 */
		EXIT_FATAL_ERROR,
		/**
		 * 选项错误, 如用户名口令文件不存在
		 */
		EXIT_OPTION_ERROR,
		/**
		 * 没有root权限
		 */
		EXIT_NOT_ROOT,
		/**
		 * 内核不支持
		 */
		EXIT_NO_KERNEL_SUPPORT,
		/**
		 * 用户请求退出
		 */
		EXIT_USER_REQUEST,
		/**
		 * 端口锁操作失败
		 */
		EXIT_LOCK_FAILED,
		/**
		 * 端口打开操作失败
		 */
		EXIT_OPEN_FAILED,
		/**
		 * 端口连接操作失败
		 */
		EXIT_CONNECT_FAILED,
		/**
		 * 端口连接操作失败
		 */
		EXIT_PTYCMD_FAILED,
		/**
		 * 错误678：远程计算机没反应。
		 */
		EXIT_NEGOTIATION_FAILED,
		/**
		 * 鉴权信息有误
		 */
		EXIT_PEER_AUTH_FAILED,
		/**
		 * 空闲超时
		 */
		EXIT_IDLE_TIMEOUT,
		/**
		 * 连接超时
		 */
		EXIT_CONNECT_TIME,
		/**
		 * 对端忙,稍后重试
		 */
		EXIT_CALLBACK,
		/**
		 * 对端异常
		 */
		EXIT_PEER_DEAD,
		/**
		 * 链路断开
		 */
		EXIT_HANGUP,
		/**
		 * 线路检测到回环
		 */
		EXIT_LOOPBACK,
		/**
		 * 链路初始化失败
		 */
		EXIT_INIT_FAILED,
		/**
		 * 错误691：由于域上的用户名和/或密码无效而拒绝访问
		 */
		EXIT_AUTH_TOPEER_FAILED,
		/**
		 * 业务限制
		 */
		EXIT_TRAFFIC_LIMIT,
		/**
		 * 号码禁止
		 */
		EXIT_CNID_AUTH_FAILED,
	}
}
