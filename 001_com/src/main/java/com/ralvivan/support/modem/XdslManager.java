/*
 * One singleton owns a CoreWorker and an AdStateKeeper. start registers the listener and has
 * AdStateKeeper save and reconfigure the card. It then blocks in CoreWorker.connect while a worker
 * thread waits for PhyServerOpr to detect and connect the modem. Status moves from IDLE to
 * CONNECTING to CONNECTED and back to IDLE, guarded by locking the AtomicReference. Data queries
 * and reports are served only while the status is CONNECTED. Reports reach DataListener through
 * ResultHandler on its own HandlerThread, and init or running errors call stop.
 */
package com.ralvivan.support.modem;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.ralvivan.support.command.NetworkFacade;
import com.ralvivan.support.control.ProductSupport;
import com.ralvivan.support.dsl.PhyServer;
import com.ralvivan.support.openapi.StNetCfgInfo;
import com.ralvivan.support.util.NetworkUtil;
import com.ralvivan.support.util.SysProp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton that ties the modem connection to the Ethernet card setup. start assigns the card a
 * fixed address and connects. stop disconnects and restores the card's earlier state.
 */
public final class XdslManager {
	private static final String TAG = "InnerXdslManager";
	AdStateKeeper adState = new AdStateKeeper();
	private static XdslManager instance;

	/**
	 * Returns null unless connected. While connected, a null query result becomes an empty list.
	 */
	public List<Bundle> getData(DslConstants.DataKind dk) {
		synchronized (this) {
			return core.fetchData(dk);
		}
	}

	/**
	 * Not synchronized, so it can run while start is blocked in connect. disconnect sets the
	 * status to IDLE, which makes that pending connect return false.
	 */
	public void stop() {
		core.disconnect();
		adState.exit();
	}

	/**
	 * adState.enter runs on every call, even when already connected, and applies the static
	 * address again.
	 */
	public synchronized boolean start() throws InterruptedException {
		core.setListener(this.listener);
		adState.enter();
		return core.connect();
	}

	public Status getStatus() {
		return core.getStatus();
	}

	public static XdslManager getInstance() {
		if (instance == null) {
			instance = new XdslManager();
		}
		return instance;
	}
	

	// private constructor
	private XdslManager() {
	}

	boolean enabled = false;

	CoreWorker core = new CoreWorker();

	DataListener listener = new DataListener();

	/**
	 * Dispatches on event[0], which comes from msg.arg1. For Time and Report, event[1] (msg.arg2)
	 * carries the seconds or the report code. Only onError acts; the other handlers are empty
	 * hooks.
	 */
	private class DataListener implements Listener {
		@Override
		public void onEvent(long[] event, List<Bundle> values) {
			if (event == null || event.length == 0) {
				return;
			} else if (event[0] == DslConstants.DataKind.Time.getValue()) {
				if (event.length >= 2) {
					onTime((int) event[1]);
				}
			} else if (event[0] == DslConstants.DataKind.Condtion.getValue()) {
				onCondition(values);
			} else if (event[0] == DslConstants.DataKind.Params.getValue()) {
				onParams(values);
			} else if (event[0] == DslConstants.DataKind.ErrorStatistics.getValue()) {
				onErrorStatistics(values);
			} else if (event[0] == DslConstants.DataKind.ChannelBits.getValue()) {
				onChannelBits(values);
			} else if (event[0] == DslConstants.DataKind.Pvc.getValue()) {
				onPvc(values);
			} else if (event[0] == DslConstants.DataKind.Report.getValue()) {
				if (event.length >= 2) {
					onError((int) event[1], values);
				}
			}
		}

		protected void onTime(int seconds) {
		}

		protected void onCondition(List<Bundle> values) {
		}

		protected void onParams(List<Bundle> values) {
		}

		protected void onErrorStatistics(List<Bundle> values) {
		}

		protected void onChannelBits(List<Bundle> values) {
		}

		protected void onPvc(List<Bundle> values) {
		}

		protected void onError(int event, Object value) {

			// Both error kinds call stop, which also restores the card. That blocks the handler
			// thread for about one second inside disconnect.
			if (event == DslConstants.ReportKind.InitError.getValue()) {
				Log.e(TAG, "InitError");
				stop();
			} else if (event == DslConstants.ReportKind.RunningError.getValue()) {
				Log.e(TAG, "RunningError");
				stop();
			}

		}

	};

	/**
	 * Records whether the card was powered and what address it had, so that exit can restore that
	 * state.
	 */
	static class AdStateKeeper {
		private boolean entered = false;
		private boolean netcardPowered = false;
		private NetworkUtil.EthernetInfo savedInfo = null;

		public void enter() {
			synchronized (this) {
				// Only the first enter after an exit saves state. Repeated enters keep the first
				// snapshot.
				if (!entered) {
					entered = true;
					XdslLog.logVerbose("AD设备进入时", " 检测到原AD状态为初次进入");
					if (DeviceState.isModemReady()) {
						XdslLog.logVerbose("AD设备进入时", " 当前网卡已加电，故在此保存当前信息");
						netcardPowered = true;
						NetworkUtil.EthernetInfo mIpinfoOut = new NetworkUtil.EthernetInfo();
						NetworkUtil.readEthernetInfo(mIpinfoOut);
						savedInfo = mIpinfoOut;
					} else {
						XdslLog.logVerbose("AD设备进入时", " 当前网卡未加电，故在此加电");
						netcardPowered = false;
					}
				}
				NetworkUtil.EthernetInfo destinationIpInfo = defaultNetInfo();
				NetworkFacade.setStaticIpAsync(new StNetCfgInfo(destinationIpInfo.ip,
						destinationIpInfo.netmask, destinationIpInfo.gateway,
						destinationIpInfo.dns1, destinationIpInfo.dns2), null);
				ProductSupport.getInstance().enableUsbDc();
			}
		}

		public void exit() {
			synchronized (this) {
				if (!entered) {
					return;
				}
				if (ProductSupport.getInstance().getLinkState() != 3) {
					ProductSupport.getInstance().disablePppoe();
				}

				entered = false;
				XdslLog.logVerbose("AD退出时", " 恢复原状态");
				// A card that was unpowered at enter is powered down again. Otherwise the saved
				// address is put back.
				if (!netcardPowered) {
					XdslLog.logVerbose("AD退出时", " 原网卡未加电，故在此进行掉电操作");
					ProductSupport.getInstance().stopIdle();
					ProductSupport.getInstance().disableLan();
				} else {
					final NetworkUtil.EthernetInfo info = savedInfo;
					if (info != null && info.ip != null) {
						XdslLog.logVerbose("AD退出时", " 原网卡已加电，故在此进行恢复网卡信息：" + info.ip);
					}
					NetworkFacade.setStaticIpAsync(new StNetCfgInfo(info.ip,
							info.netmask, info.gateway,
							info.dns1, info.dns2), null);
				}
				ProductSupport.getInstance().disableUsbDc();
			}
		}

		private NetworkUtil.EthernetInfo defaultNetInfo() {
			NetworkUtil.EthernetInfo retNetcardInfo = new NetworkUtil.EthernetInfo();
			retNetcardInfo.ip = "192.168.1.28";
			retNetcardInfo.gateway = null;
			retNetcardInfo.netmask = "255.255.255.0";
			retNetcardInfo.dns1 = null;
			retNetcardInfo.dns2 = null;

			return retNetcardInfo;
		}
	}

	private interface Listener {

		void onEvent(long[] event, List<Bundle> values);

	}

	/**
	 * Compared by identity only; the constants carry no order or data.
	 */
	public static final class Status {
		public static final Status IDLE = new Status();
		public static final Status CONNECTING = new Status();
		public static final Status CONNECTED = new Status();

	}

	private static class CoreWorker {
		AtomicReference<Status> status = new AtomicReference<Status>(
				Status.IDLE);
		PhyServerOpr server;
		ResultHandler handler;
		Listener listener;
		Thread workerThread;

		/**
		 * Reports are handled on a dedicated looper thread. The handler only reaches PhyServerOpr
		 * if this call is the one that creates its singleton.
		 */
		private CoreWorker() {
			HandlerThread ht = new HandlerThread(TAG);
			ht.start();
			handler = new ResultHandler(ht.getLooper());
			server = PhyServerOpr.getInstance(handler);
		}

		public synchronized boolean connect() throws InterruptedException {
			synchronized (status) {
				final Status s = status.get();
				if (s == Status.CONNECTED) {
					return true;
				}
				status.set(Status.CONNECTING);
			}
			// A one-element array lets the anonymous thread hand back its result. The join makes
			// the write visible to this thread.
			final Boolean[] ret = new Boolean[] { false };
			synchronized (server) {
				synchronized (status) {
					// A compareAndSet with the same expected and new value just checks that the
					// status is still CONNECTING. If a disconnect set it to IDLE in between, this
					// connect gives up.
					if (!status.compareAndSet(Status.CONNECTING,
							Status.CONNECTING)) {
						return false;
					}
				}

				// Interrupts any earlier worker, so that only one thread waits for the modem.
				final Thread previousThread = workerThread;
				if (previousThread != null) {
					previousThread.interrupt();
				}
				workerThread = new Thread() {
					@Override
					public void run() {

						try {
							if (server.waitModemAvailable()) {
								// Settling time before the status becomes CONNECTED. Conexant
								// needs at least 2 s of wait plus 20 s, so 22 s. Broadcom needs 5
								// s plus 30 s when it answers within two attempts, so 35 s.
								if (SysProp.getSysProp("MODEM_TYPE").equals(
										"Broadcom"))
									Thread.sleep(30000);
								else
									Thread.sleep(20000);
								ret[0] = true;
							} else {
								disconnect();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							disconnect();
						}
						workerThread = null;
					}
				};
				final Thread thisThread = workerThread;
				thisThread.start();
				try {
					thisThread.join();

					synchronized (status) {
						if (!status
								.compareAndSet(Status.CONNECTING,
										Status.CONNECTING)) {
							disconnect();
							return false;
						}
						if (ret[0]) {
							status.set(Status.CONNECTED);
						} else {
							status.set(Status.IDLE);
						}
					}

					return ret[0];
				} catch (InterruptedException e) {
					e.printStackTrace();
					disconnect();

					ret[0] = false;
					throw e;
				}
			}
		}

		/**
		 * Sets IDLE at once, so connect and fetchData see it. A separate thread then interrupts
		 * the worker and releases the server. This method waits one second without joining that
		 * thread.
		 */
		public void disconnect() {
			Status status = null;
			synchronized (this.status) {
				status = this.status.get();
				if (status == Status.IDLE) {
					return;
				}
				this.status.set(Status.IDLE);
			}

			new Thread() {
				@Override
				public void run() {
					final Thread thread = workerThread;
					if (thread != null) {
						thread.interrupt();
					}
					server.disconnect();
					synchronized (CoreWorker.this.status) {
						CoreWorker.this.status.set(Status.IDLE);
					}
				}

			}.start();
			SystemClock.sleep(1000);

		}

		public Status getStatus() {
			synchronized (status) {
				return status.get();
			}
		}

		List<Bundle> fetchData(DslConstants.DataKind dataKind) {
			List<Bundle> alb = null;
			synchronized (status) {
				if (status.get() == Status.CONNECTED) {
					alb = server.query(dataKind);
					if (alb == null) {
						alb = new ArrayList<Bundle>();
					}
				}
			}
			return alb;
		}

		public void setListener(Listener myPhyServerLisener) {
			this.listener = myPhyServerLisener;
		}

		class ResultHandler extends Handler {

			public ResultHandler(Looper looper) {
				super(looper);
			}

			@Override
			public void handleMessage(Message msg) {

				// Messages that arrive while not CONNECTED are dropped, including those sent
				// during the settling sleep.
				if (status.get() != Status.CONNECTED) {
					return;
				}
				switch (msg.what) {
				case PhyServer.WHAT_REPORT: {
					try {
						// An obj that is not a list is passed on as null.
						List<Bundle> lb = (List<Bundle>) (msg.obj instanceof List ? msg.obj:null);
						Listener lisener = listener;
						if (lisener != null) {
							lisener.onEvent(
									new long[] { msg.arg1, msg.arg2 }, lb);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				default: {
					break;
				}
				}
				super.handleMessage(msg);
			}
		}
	}

}
