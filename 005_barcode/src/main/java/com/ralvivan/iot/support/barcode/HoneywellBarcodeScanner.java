/*
 * Drives a camera decoder from the com.hsm.barcode library behind the BarcodeScanner interface,
 * turning trigger calls into queued decode results. init() connects the library, installs the
 * listener, applies every setting from default shared preferences through configureAll() and then
 * starts DecodeLoop on TaskExecutor. Callers then repeat waitBeforeNextScan(), readBarcode() and
 * stopTrigger(): the trigger sets flags that the loop polls every 50 ms, the loop waits on the
 * decoder and puts the bytes it gets into receivedQueue, and readBarcode polls that queue for up
 * to 3000 ms. release() stops the loop and disconnects, and the state field, guarded by the
 * object's monitor, decides whether init() may run again.
 */
package com.ralvivan.iot.support.barcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.hsm.barcode.DecodeResult;
import com.hsm.barcode.DecodeWindowing;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.TaskExecutor;
import com.ralvivan.support.openapi.StBarcodeScanner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Scanner backed by the com.hsm.barcode Decoder. A background DecodeLoop waits for decodes while
 * triggered and hands results to readBarcode through a queue. Every decoder setting is read
 * from the default shared preferences of appContext.
 */
class HoneywellBarcodeScanner implements BarcodeScanner {

    /**
     * Used by the DebugLog calls; the configure methods write the same literal to Log.d directly.
     */
    private static final String TAG = "HoneywellN6603OnS917V3";

    private static final int VALUE_ONE = 1;
    private static final int VALUE_THREE = 3;
    private static final int VALUE_FOUR = 4;
    private static final int VALUE_FIVE = 5;
    private static final int VALUE_SIX = 6;
    private static final int VALUE_SEVEN = 7;
    private static final int VALUE_NINE = 9;
    private static final int VALUE_TEN = 10;
    private static final int VALUE_TWENTY_NINE = 29;
    private static final int VALUE_THIRTY = 30;

    /**
     * Every configure method reads its preferences through this context, so setContext must have
     * stored it before init(), which only logs a null here and carries on.
     */
    private Context appContext;

    /**
     * The application context is kept instead of the one passed, so a short-lived context given
     * here is not held by the scanner; a null argument leaves any earlier context in place.
     */
    public void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Created on the first init() and kept afterwards, so a later init() reconnects the same
     * instance; DecodeLoop and the configure methods use it without taking the monitor.
     */
    private Decoder decoder;

    /**
     * Volatile so the listener callbacks see the value last written by the synchronized trigger
     * methods without taking the monitor themselves.
     */
    private volatile boolean triggered = false;

    private final com.hsm.barcode.DecoderListener
            decoderListener = new com.hsm.barcode.DecoderListener() {

        // Both callbacks return the current triggered flag. They answer true between
        // waitBeforeNextScan() and stopTrigger(), and false after release(), which untriggers first.
        @Override
        public boolean onKeepGoingCallback() {
            if (DebugLog.isEnabled()) DebugLog.info(TAG, "decoderListener:onKeepGoingCallback:return " + triggered);
            return triggered;
        }

        @Override
        public boolean onMultiReadCallback() {
            if (DebugLog.isEnabled()) DebugLog.info(TAG, "decoderListener:onMultiReadCallback:return " + triggered);
            return triggered;
        }
    };

    /**
     * Bounded at 1000 entries, with fair ordering for waiting takers. The decode loop writes to it
     * and readBarcode reads from it.
     */
    private final ArrayBlockingQueue<BarcodeResult> receivedQueue = new ArrayBlockingQueue<>(1000, true);
    /**
     * Handle of the DecodeLoop started by the last successful init(), kept so release() can cancel
     * it; it is only replaced by the next successful init().
     */
    Future scanTask;
    /**
     * Loop condition for DecodeLoop; set only after a successful init() and cleared by release().
     */
    private volatile boolean running;
    /**
     * One-shot decode request: set by waitBeforeNextScan(), cleared by stopTrigger() or by the
     * loop once a barcode's bytes are queued, so each waitBeforeNextScan() call leads to at most
     * one queued result.
     */
    private volatile boolean decodePending;
    /**
     * True while the loop is inside one decode attempt, including its reconnect path, and reset in
     * that attempt's finally block.
     */
    private volatile boolean decoding;

    HoneywellBarcodeScanner() {
    }

    /**
     * The provider's times (ready wait, wait for a barcode, time between scans, in ms), as it gives
     * the serial scanner. This scanner has its own fixed ones (getMaxWaitTime, getMinScanInterval),
     * so they are not kept.
     */
    HoneywellBarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
                            int minTimeBetweenScanningByMs) {
    }

    /**
     * Only legal from Uninited; any other state throws IllegalStateException. It returns true when
     * connectDecoderLibrary and setDecoderListeners both succeed, since the configure methods
     * catch their own DecoderExceptions.
     */
    @Override public synchronized boolean init() {
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "init");
        if (getState() != ScannerState.Uninited) {
			if (DebugLog.isEnabled()) DebugLog.debug(TAG, "init:State", getState());
			throw new IllegalStateException();
        }
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "init");
        if (appContext == null) {
            if (DebugLog.isEnabled()) DebugLog.info(TAG,"context == null");
        }

        boolean ok = false;
		this.state = ScannerState.Initing;
        // Results left over from an earlier session are dropped before the new connection starts.
        receivedQueue.clear();

        try {
            if (DebugLog.isEnabled()) DebugLog.info(TAG, "init: connectDecoderLibrary pre");
			// The Decoder object survives release(), so a second init() reuses it rather than
			// building a new one.
			if (decoder == null) {
				decoder = new Decoder();
			}
			decoder.connectDecoderLibrary();
			decoder.setDecoderListeners(decoderListener);
			// Settings are applied after the listener and still inside the try, so a
			// NumberFormatException from a malformed preference also runs the finally block with
			// ok false, disconnecting and returning to Uninited before the exception leaves
			// init().
			configureAll();
			if (DebugLog.isEnabled()) DebugLog.info(TAG, "init: connectDecoderLibrary pst");
            ok = true;
        } catch (DecoderException e) {
			if (DebugLog.isEnabled()) DebugLog.info(TAG, "init: connectDecoderLibrary pst");
            e.printStackTrace();
        } finally {
            if (ok) {
				this.state = ScannerState.Inited;
            } else {
                try {
					decoder.disconnectDecoderLibrary();
                } catch (DecoderException e) {
                    e.printStackTrace();
                }
				this.state = ScannerState.Uninited;
            }
        }
        // The loop starts only once state is Inited and outside the try, so a failed init() never
        // starts one; running is set first because the new loop checks it on entry.
        if (ok) {
			running = true;
			scanTask = TaskExecutor.submit(new DecodeLoop());
        }
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "init:" + ok);
        return ok;
    }

    @Override public synchronized void release() {
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "uninit");
		// Order matters here. Untriggering first makes the listener callbacks answer false.
		// running is cleared before cancelling, and the loop ends when cancel(true) interrupts its
		// sleep, so an init() right after this does not leave it running next to the new one.
		stopTrigger();
		running = false;
		if (scanTask != null && !scanTask.isCancelled()) {
			scanTask.cancel(true);
		}
        // When already Uninited, release() only untriggers and cancels the task; the queue clear
        // and disconnect are skipped, so a second call does not disconnect again.
        if (state != ScannerState.Uninited) {
			state = ScannerState.Uniniting;
			receivedQueue.clear();
            try {
				// A failed disconnect is printed and the state still ends Uninited, so init() may
				// be called again.
				decoder.disconnectDecoderLibrary();
            } catch (DecoderException e) {
                e.printStackTrace();
            }
			state = ScannerState.Uninited;
        }
    }

    /**
     * Clearing the queue drops results from an earlier trigger, so the next readBarcode sees
     * only results from this scan.
     */
    @Override public synchronized void waitBeforeNextScan() {
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "trig:pre");
        triggered = true;
		// The loop picks this up on its next 50 ms wake-up, so a decode wait starts within about
		// 50 ms of this call unless an earlier attempt is still running.
		decodePending = true;
        receivedQueue.clear();
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "trig:pst");
    }

    /**
     * The queue is left as it is, so a result decoded before stopTrigger() can still be read.
     */
    @Override public synchronized void stopTrigger() {
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "untrig:pre");
        triggered = false;
		// Clearing decodePending keeps the loop from starting another wait; an attempt already
		// inside waitForDecodeTwo is not cut short by this method, and any bytes it then returns
		// are still queued.
		decodePending = false;
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "untrig:pst");
    }

	/**
	 * Runs on a TaskExecutor thread for one init() session: every 50 ms it checks decodePending,
	 * and when it is set it runs one blocking decode attempt, queues the bytes if any, and on the
	 * listed DecoderException codes reconnects and reconfigures the library.
	 */
	private class DecodeLoop implements Runnable {
		/**
		 * Upper bound in ms for one waitForDecodeTwo call, the same 3000 as the readBarcode poll
		 * and getMaxWaitTime().
		 */
		private final int timeoutMs = 3000;
		@Override public void run() {
			while (running) {
				try {
					// The 50 ms sleep is the polling period and also the point where cancel(true)
					// from release() ends the loop through InterruptedException.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				// While no trigger is pending the loop does nothing but sleep again.
				if (!decodePending || decoding) {
					continue;
				}
				try {
					decoding = true;
					// Read again after decoding is set, since stopTrigger() may have cleared it
					// between the two reads.
					if (decodePending) {
						DecodeResult dr = new DecodeResult();
						// Blocks for up to timeoutMs; the result is then taken from
						// getBarcodeByteData() rather than from dr, which is only logged, and null
						// bytes leave nothing queued and the request still pending.
						decoder.waitForDecodeTwo(timeoutMs, dr);
                        if (DebugLog.isEnabled()) DebugLog.debug(TAG, "waitForDecodeTwo" + dr);
                        byte[] bytes = decoder.getBarcodeByteData();
						if (bytes != null) {
							// add throws IllegalStateException once 1000 results sit unread;
							// waitBeforeNextScan() and clearData() empty the queue.
							receivedQueue.add(BarcodeResult.BarcodeResultFactory.fromBytes(bytes));
							// decodePending is cleared only when bytes arrive. A wait that ends
							// without data is retried on the next pass for as long as the trigger
							// stays set, and stopTrigger() stops the retries.
							decodePending = false;
						}
					}
				}
				catch (DecoderException e) {
					e.printStackTrace();
					// reconnect the decoder library on these error codes
					switch (e.getErrorCode()) {
						case -1:
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 12:
						case 13:
						case 15:
						case 16:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
							// Disconnect, a 50 ms pause and connect run in that order; if any step
							// throws, the steps after it are skipped and the next pass uses the
							// decoder in whatever state it was left.
							try {
								decoder.disconnectDecoderLibrary();
								SystemClock.sleep(50);
								decoder.connectDecoderLibrary();
								// The listener and settings are applied again after reconnecting,
								// in the same order as init(). Codes not listed only print the
								// stack trace, and the loop keeps going with decodePending unchanged.
								decoder.setDecoderListeners(decoderListener);
								configureAll();
							}
							catch (DecoderException e1) {
								e1.printStackTrace();
							}
							break;
					}
				}
				finally {
					// Reset in finally so an attempt that threw, with any error code, still lets
					// later passes start new attempts.
					decoding = false;
				}
			}
		}
	}
    /**
     * This method is not synchronized, so the poll of up to 3000 ms does not hold the monitor that
     * waitBeforeNextScan(), stopTrigger() and release() need. It returns null when nothing arrives
     * within 3000 ms, the same figure getMaxWaitTime() reports.
     */
    @Override public BarcodeResult readBarcode() throws InterruptedException {
		// getState() is synchronized, so during init() or release() this waits and then sees the
		// state they left; any state but Uninited lets the read go on.
		if (getState() == ScannerState.Uninited) {
			throw new IllegalStateException();
		}
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "getBarcodeValue:pre");

        // Waits for the loop to queue a result; an InterruptedException from this wait reaches the
        // caller.
        BarcodeResult bl = receivedQueue.poll(3000, TimeUnit.MILLISECONDS);
		if (bl != null && DebugLog.isEnabled()) DebugLog.info(TAG, "mReceivedData.poll:" + bl);
        if (DebugLog.isEnabled()) DebugLog.info(TAG, "getBarcodeValue:pst");
		if (bl == null) {
            return null;
        }
        return bl;
    }

    /**
     * Synchronized like the trigger methods, but the loop's add does not take this monitor, so a
     * result queued right after the clear survives it.
     */
    @Override public final synchronized void clearData() {
        receivedQueue.clear();
    }

	/**
	 * Written only inside the synchronized init() and release() and read through the synchronized
	 * getState(), so every reader sees the latest transition.
	 */
	private ScannerState state = ScannerState.Uninited;
	@Override public synchronized ScannerState getState() {
		return state;
	}
	/**
	 * Matches the 3000 ms poll in readBarcode and the decode timeout in DecodeLoop, so callers can
	 * size their own waits from it.
	 */
	@Override public int getMaxWaitTime() {
		return 3000;
	}

	/**
	 * 0 asks callers for no pause between scans; each waitBeforeNextScan() already clears the
	 * queue before the next result.
	 */
	@Override public int getMinScanInterval() {
		return 0;
	}

	@Override public ConfigAccessor getConfigAccessor() {
		return null;
	}

	@Override public StBarcodeScanner.BarcodeScannerModel getModel() {
		return StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelUnknown;
	}

	/**
	 * Runs symbologies, OCR, decode window and lights in that order, each reading preferences
	 * through appContext; apart from configureLights, a malformed number string escapes as
	 * NumberFormatException and stops the steps after it.
	 */
	private void configureAll() {
		configureSymbologies();
		configureOcr();
		configureDecodeWindow();
		configureLights();
	}

	/**
	 * Walks symbology IDs 0 to 99 with one reused SymbologyConfig: the first switch reads the
	 * decoder's current config for the ID and picks Mask 7 or 1, the second builds flags, and for
	 * Mask 7 IDs the length range, from preferences, and the closing if writes the config back
	 * according to Mask.
	 */
	void configureSymbologies() {
		int flags = 0;
		int min = 0;
		int max = 0;
		int postal_config = 0;

		// One object serves every ID; symID is overwritten each pass, and fields not set here keep
		// what getSymbologyConfig last read into it.
		SymbologyConfig symConfig = new SymbologyConfig(0);
		// The decoder's own length range for the current ID, kept as strings so they can serve as
		// getString fallbacks; they are refreshed only for IDs in the first group of the first
		// switch.
		int min_default = 0;
		int max_default = 0;
		String strMinDefault = null;
		String strMaxDefault = null;
		boolean bNotSupported = false;

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		for (int i = 0; i < 100; i++) {
			// reset flags each iteration

			flags = 0;
			symConfig.symID = i;

			// IDs in the first group get their config and length range from the decoder and Mask
			// 7, IDs in the second group get only their config and Mask 1; a failed read prints
			// the trace and the pass goes on with whatever the object already held.
			switch(i) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
				case 11:
				case 12:
				case 13:
				case 15:
				case 17:
				case 18:
				case 26:
				case 27:
				case 31:
				case 35:
				case 36:
				case 38:
				case 39:
				case 40:
				case 47:
				case 48:
					try {
						decoder.getSymbologyConfig(symConfig);
						min_default = decoder.getSymbologyMinRange(i);
						strMinDefault = Integer.toString(min_default);
						max_default =  decoder.getSymbologyMaxRange(i);
						strMaxDefault = Integer.toString(max_default);
					} catch (DecoderException e) {
						e.printStackTrace();
					}
                    symConfig.Mask = 7;
					break;
				case 9:
				case 10:
				case 16:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 28:
				case 29:
				case 30:
				case 32:
				case 33:
				case 34:
				case 43:
				case 44:
				case 45:
				case 51:
					try {
						decoder.getSymbologyConfig(symConfig);
					} catch (DecoderException e) {
						e.printStackTrace();
					}
                    symConfig.Mask = 1;
					break;
				default:
					bNotSupported = true;
					break;
			}

			// Each boolean key adds one bit to flags; e.g. for ID 1 with sym_codabar_enable and
			// sym_codabar_check_enable set and the rest false, flags is 1 | 2 = 3. Length keys are
			// strings parsed with Integer.parseInt, and an absent key falls back to the decoder's
			// range read above.
			switch(i) {
				case 0:
					flags |= sharedPrefs.getBoolean("sym_aztec_enable", false) ? 1 : 0;

					String temp = sharedPrefs.getString("sym_aztec_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_aztec_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 1:
					flags |= sharedPrefs.getBoolean("sym_codabar_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_codabar_check_enable", false) ? 2 : 0;
					flags |= sharedPrefs.getBoolean("sym_codabar_check_transmit_enable", false) ? 4 : 0;
					flags |= sharedPrefs.getBoolean("sym_codabar_start_stop_transmit_enable", false) ? 8 : 0;

					// The concatenate key sets bit 29 (536870912), apart from the low option bits,
					// so enable, check and concatenate together give 536870915.
					flags |= sharedPrefs.getBoolean("sym_codabar_concatenate_enable", false) ? 536870912 : 0;

					temp = sharedPrefs.getString("sym_codabar_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_codabar_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 2:
					flags |= sharedPrefs.getBoolean("sym_code11_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_code11_check_enable", false) ? 2 : 0;

					temp = sharedPrefs.getString("sym_code11_min", strMinDefault);
					min = Integer.parseInt(temp);
					temp = sharedPrefs.getString("sym_code11_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 3:
					flags |= sharedPrefs.getBoolean("sym_code128_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_code128_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_code128_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 4:
					flags |= sharedPrefs.getBoolean("sym_code39_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_code39_check_enable", false) ? 2 : 0;
					flags |= sharedPrefs.getBoolean("sym_code39_check_transmit_enable", false) ? 4 : 0;
					flags |= sharedPrefs.getBoolean("sym_code39_start_stop_transmit_enable", false) ? 8 : 0;
					flags |= sharedPrefs.getBoolean("sym_code39_append_enable", false) ? 16 : 0;
					flags |= sharedPrefs.getBoolean("sym_code39_fullascii_enable", false) ? 32 : 0;

					temp = sharedPrefs.getString("sym_code39_min", strMinDefault);
					min = Integer.parseInt(temp);
					temp = sharedPrefs.getString("sym_code39_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 5:
				case 37:
				case 41:
				case 42:
				case 46:
					// Mask 0 makes the closing if skip the write for these IDs, so the decoder
					// keeps its own config for them.
					symConfig.Mask = 0x00;
					break;

				case 6:
					flags |= sharedPrefs.getBoolean("sym_code93_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_code93_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_code93_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 7:
					flags |= sharedPrefs.getBoolean("sym_composite_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_composite_upc_enable", false) ? 8192 : 0;

					temp = sharedPrefs.getString("sym_composite_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_composite_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 8:
					flags |= sharedPrefs.getBoolean("sym_datamatrix_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_datamatrix_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_datamatrix_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 9:
					flags |= sharedPrefs.getBoolean("sym_ean8_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean8_check_transmit_enable", false) ? 4 : 0;

					flags |= sharedPrefs.getBoolean("sym_ean8_addenda_separator_enable", false) ? 1024 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean8_2_digit_addenda_enable", false) ? 128 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean8_5_digit_addenda_enable", false) ? 256 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean8_addenda_required_enable", false) ? 512 : 0;

					break;

				case 10:
					flags |= sharedPrefs.getBoolean("sym_ean13_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean13_check_transmit_enable", false) ? 4 : 0;

					flags |= sharedPrefs.getBoolean("sym_ean13_addenda_separator_enable", false) ? 1024 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean13_2_digit_addenda_enable", false) ? 128 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean13_5_digit_addenda_enable", false) ? 256 : 0;
					flags |= sharedPrefs.getBoolean("sym_ean13_addenda_required_enable", false) ? 512 : 0;

					break;

				case 11:
					flags |= sharedPrefs.getBoolean("sym_int25_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_int25_check_enable", false) ? 2 : 0;
					flags |= sharedPrefs.getBoolean("sym_int25_check_transmit_enable", false) ? 4 : 0;

					temp = sharedPrefs.getString("sym_int25_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_int25_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 12:
					flags |= sharedPrefs.getBoolean("sym_maxicode_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_maxicode_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_maxicode_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 13:
					flags |= sharedPrefs.getBoolean("sym_micropdf_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_micropdf_min", strMinDefault);
					min = Integer.parseInt(temp);
					temp = sharedPrefs.getString("sym_micropdf_max", strMaxDefault);
					max = Integer.parseInt(temp);
					break;

				case 15:
					flags |= sharedPrefs.getBoolean("sym_pdf417_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_pdf417_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_pdf417_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 17:
					flags |= sharedPrefs.getBoolean("sym_qr_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_qr_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_qr_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 18:
					// The three keys set bits 25, 24 and 23, with no plain enable bit for this ID;
					// all three on gives 58720256.
					flags |= sharedPrefs.getBoolean("sym_rss_rss_enable", false) ? 33554432 : 0;
					flags |= sharedPrefs.getBoolean("sym_rss_rsl_enable", false) ? 16777216 : 0;
					flags |= sharedPrefs.getBoolean("sym_rss_rse_enable", false) ? 8388608 : 0;

					temp = sharedPrefs.getString("sym_rss_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_rss_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 19:
					flags |= sharedPrefs.getBoolean("sym_upca_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_check_transmit_enable", false) ? 4 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_sys_num_transmit_enable", false) ? 64 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_addenda_separator_enable", false) ? 1024 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_2_digit_addenda_enable", false) ? 128 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_5_digit_addenda_enable", false) ? 256 : 0;
					flags |= sharedPrefs.getBoolean("sym_upca_addenda_required_enable", false) ? 512 : 0;
					// Bit 21 (2097152) comes from the UPC-A to EAN-13 key and is stored in the
					// UPC-A config.
					flags |= sharedPrefs.getBoolean("sym_translate_upca_to_ean13_enable", false) ? 2097152 : 0;

					break;

				case 20:
					flags |= sharedPrefs.getBoolean("sym_upce0_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_upce_expanded_enable", false) ? 2048 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_check_transmit_enable", false) ? 4 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_sys_num_transmit_enable", false) ? 64 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_addenda_separator_enable", false) ? 1024 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_2_digit_addenda_enable", false) ? 128 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_5_digit_addenda_enable", false) ? 256 : 0;
					flags |= sharedPrefs.getBoolean("sym_upce0_addenda_required_enable", false) ? 512 : 0;

					break;

				case 21:
					flags |= sharedPrefs.getBoolean("sym_upce1_upce1_enable", false) ? 4096 : 0;

					break;

				case 22:
					flags |= sharedPrefs.getBoolean("sym_isbt_enable", false) ? 1 : 0;

					break;

				case 25:
					// sym_post_config holds one number shared by postal IDs 16, 23, 24, 25, 28,
					// 29, 30, 44, 45 and 51, and each sets bit 1 only when that number equals its
					// own value, so at most one gets it per call; each write replaces the whole
					// Flags value, so the others are written with bit 1 clear. Here value 1
					// selects this ID.
					temp = sharedPrefs.getString("sym_post_config", "0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 1 ? 1 : 0;

					sharedPrefs.getBoolean("sym_auspost_bar_output_enable", false);

					// Mode 1, 2 or 3 adds 0x100000, 0x200000 or 0x400000 and any other value adds
					// nothing; e.g. sym_post_config "1" with mode "2" gives flags 0x200001.
					temp = sharedPrefs.getString("sym_aus_interpret_mode", "0");
					postal_config = Integer.parseInt(temp);
					switch (postal_config) {
						case 1: flags |=  0x100000; break;
						case 2: flags |=  0x200000; break;
						case 3: flags |=  0x400000; break;
					}
					break;

				case 43:
					flags |= sharedPrefs.getBoolean("sym_couponcode_enable", false) ? 1 : 0;

					break;

				case 38:

					flags |= sharedPrefs.getBoolean("sym_chinapost_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_chinapost_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_chinapost_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 39:

					flags |= sharedPrefs.getBoolean("sym_koreapost_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_koreapost_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_koreapost_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 27:
					flags |= sharedPrefs.getBoolean("sym_codablock_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_codablock_min", strMinDefault);
					min = Integer.parseInt(temp);
					temp = sharedPrefs.getString("sym_codablock_max", strMaxDefault);
					max = Integer.parseInt(temp);
					break;

				case 49:
					flags |= sharedPrefs.getBoolean("sym_gridmatrix_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_gridmatrix_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_gridmatrix_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 26:

					flags |= sharedPrefs.getBoolean("sym_iata25_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_iata25_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_iata25_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 31:
					flags |= sharedPrefs.getBoolean("sym_msi_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_msi_check_transmit_enable", false) ? 4 : 0;
					Log.d("HoneywellN6603OnS917V3","sym msi flags = " + flags);

					temp = sharedPrefs.getString("sym_msi_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_msi_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 32:

					flags |= sharedPrefs.getBoolean("sym_tlcode39_enable", false) ? 1 : 0;

					break;

				case 33:

					flags |= sharedPrefs.getBoolean("sym_trioptic_enable", false) ? 1 : 0;

					break;

				case 34:

					flags |= sharedPrefs.getBoolean("sym_code32_enable", false) ? 1 : 0;

					break;

				case 35:

					flags |= sharedPrefs.getBoolean("sym_strt25_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_strt25_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_strt25_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 36:

					flags |= sharedPrefs.getBoolean("sym_matrix25_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_matrix25_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_matrix25_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 16:

					Log.d("HoneywellN6603OnS917V3","Configure SYM_POSTNET");
					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 6 ? 1 : 0;
					Log.d("HoneywellN6603OnS917V3","SYM_POSTNET postal_config = "+postal_config);
					Log.d("HoneywellN6603OnS917V3","SYM_POSTNET flags = "+ flags);

					// The check-transmit bit 4 comes from its own key, whether or not
					// sym_post_config selects this ID.
					flags |= sharedPrefs.getBoolean("sym_postnet_check_transmit_enable", false) ? 4 : 0;

					break;

				case 23:

					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 7 ? 1 : 0;
					break;

				case 24:

					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 30 ? 1 : 0;
					break;

				case 28:

					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 3 ? 1 : 0;
					break;

				case 29:

					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 5 ? 1 : 0;
					break;

				case 30:

					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 4 ? 1 : 0;
					break;

				case 40:
					flags |= sharedPrefs.getBoolean("sym_telepen_enable", false) ? 1 : 0;
					flags |= sharedPrefs.getBoolean("sym_telepen_telepen_old_style_enable", false) ? 67108864 : 0;

					temp = sharedPrefs.getString("sym_telepen_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_telepen_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;
				case 47:
					flags |= sharedPrefs.getBoolean("sym_gs1_128_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_gs1_128_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_gs1_128_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 48:
					flags |= sharedPrefs.getBoolean("sym_hanxin_enable", false) ? 1 : 0;

					temp = sharedPrefs.getString("sym_hanxin_min", strMinDefault);
					min = Integer.parseInt(temp);

					temp = sharedPrefs.getString("sym_hanxin_max", strMaxDefault);
					max = Integer.parseInt(temp);

					break;

				case 44:
					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 10 ? 1 : 0;
					break;

				case 45:
					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 9 ? 1 : 0;
					break;

				case 51:
					temp = sharedPrefs.getString("sym_post_config","0");
					postal_config = Integer.parseInt(temp);
					flags |= postal_config == 29 ? 1 : 0;
					break;

				// IDs without a case here get Mask 0, so a Mask left over from the previous ID
				// does not lead to a write for them.
				default:
					symConfig.Mask = 0x00;
					break;
			}


			if (bNotSupported)
				bNotSupported = false;
			if (symConfig.Mask == 0x07) { // includes min and max
				symConfig.Flags = flags;
				// min and max are not reset per ID; they are written only under Mask 7, and every
				// ID that reaches this branch set both in the second switch.
				symConfig.MinLength = min;
				symConfig.MaxLength = max;
				try {
					decoder.setSymbologyConfig(symConfig);
				} catch (DecoderException e) {
					e.printStackTrace();
				}
			} else if (symConfig.Mask == 0x01) { // flags only, no min and max
				symConfig.Flags = flags;
				try {
					decoder.setSymbologyConfig(symConfig);
				} catch (DecoderException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the OCR mode, the template selector and a comma-separated user template from
	 * preferences and passes them to the decoder in that order.
	 */
	void configureOcr() {

		Log.d("HoneywellN6603OnS917V3","SetOcrSettings++");

		int ocr_mode = 0;
		int ocr_template = 0;


		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		String temp = sharedPrefs.getString("sym_ocr_mode_config","0");
		ocr_mode = Integer.parseInt(temp);

		temp = sharedPrefs.getString("sym_ocr_template_config", "0");
		ocr_template = Integer.parseInt(temp);


		temp = sharedPrefs.getString("sym_ocr_user_template", "1,3,7,7,7,7,7,7,7,7,0");
		// split always yields at least one element (an empty string gives one empty element), so
		// the do-while body runs at least once; each element must parse as a signed byte from -128
		// to 127, spaces included, or NumberFormatException leaves the method before any OCR
		// setter runs. E.g. "5,12" becomes {5, 12}.
		String[] separated = temp.split(",");

		byte[] ocr_user_defined_template = new byte[separated.length];
		int i = 0;
		do
		{
			ocr_user_defined_template[i] = Byte.parseByte(separated[i]);
			i++;
		} while (i != separated.length);

		Log.d("HoneywellN6603OnS917V3","ocr mode = "+ocr_mode);
		Log.d("HoneywellN6603OnS917V3","ocr template config = "+ocr_template);
		Log.d("HoneywellN6603OnS917V3","ocr user template string = "+temp);
		for(i=0; i<ocr_user_defined_template.length; i++) {
			Log.d("HoneywellN6603OnS917V3", "ocr user template bytes[" + i + "] = " + ocr_user_defined_template[i]);
		}

		// A DecoderException from one setter skips the setters after it.
		try {
			decoder.setOCRMode(ocr_mode);
			decoder.setOCRTemplates(ocr_template);
			decoder.setOCRUserTemplate(ocr_user_defined_template);
		} catch (DecoderException e) {
			e.printStackTrace();
		}

		Log.d("HoneywellN6603OnS917V3","SetOcrSettings--");
	}

	/**
	 * With centering on, sets the window mode, the window rectangle and the shown-window mode;
	 * with it off, only sets the window mode to 0 and leaves the rectangle and shown mode as the
	 * decoder had them.
	 */
	void configureDecodeWindow() {

		try {
			Log.d("HoneywellN6603OnS917V3","SetDecodingSettings++");

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);

			DecodeWindowing.DecodeWindow myWindow = new DecodeWindowing.DecodeWindow();

			boolean enable_windowing = false;
			boolean bDebugWindowMode = false;
			int nMode = 0;

			Log.d("HoneywellN6603OnS917V3","nMode = "+nMode);
			enable_windowing = sharedPrefs.getBoolean("decode_centering_enable", false);

			// "2" is the fallback mode when the key is absent, and it is applied only when
			// centering is enabled.
			String temp = sharedPrefs.getString("decode_centering_mode", "2");
			nMode = Integer.parseInt(temp);

			temp = sharedPrefs.getString("decode_window_upper_left_x", "0");
			myWindow.UpperLeftX = Integer.parseInt(temp);

			temp = sharedPrefs.getString("decode_window_upper_left_y", "0");
			myWindow.UpperLeftY = Integer.parseInt(temp);

			temp = sharedPrefs.getString("decode_window_lower_right_x", "0");
			myWindow.LowerRightX = Integer.parseInt(temp);

			temp = sharedPrefs.getString("decode_window_lower_right_y", "0");
			myWindow.LowerRightY = Integer.parseInt(temp);

			bDebugWindowMode = sharedPrefs.getBoolean("decode_debug_window_enable",false);

			if (enable_windowing) { // centering is enabled; enable the mode, set the window and debug window
				Log.d("HoneywellN6603OnS917V3","Centering is enabled");
				Log.d("HoneywellN6603OnS917V3","enable the mode... nMode = "+nMode);
				decoder.setDecodeWindowMode(nMode);
				Log.d("HoneywellN6603OnS917V3","set the window... myWindow.UpperLeftX = "+myWindow.UpperLeftX);
				decoder.setDecodeWindow(myWindow);
				Log.d("HoneywellN6603OnS917V3","set the debug window");
				// With debug on the shown-window mode becomes 1 in place of the centering mode;
				// e.g. mode 2 gives setShowDecodeWindow(2) with debug off and
				// setShowDecodeWindow(1) with it on.
				if (bDebugWindowMode) {
					nMode = 1;
				}
				decoder.setShowDecodeWindow(nMode);
			}
			else { // centering is not enabled; disable the mode
				Log.d("HoneywellN6603OnS917V3","disable the mode... nMode = "+nMode);
				decoder.setDecodeWindowMode(0);
			}
		} catch (DecoderException e) {
			e.printStackTrace();
		}

	}

	void configureLights() {
		// Catches every Exception, unlike the other configure methods, so a malformed lightsConfig
		// value or a decoder error only prints a trace and init() carries on.
		try {
			Log.d("HoneywellN6603OnS917V3", "SetScanningSettings++");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

			// The initial 3 is only logged; the value sent is the lightsConfig preference, with
			// "3" as its fallback.
			int myLightsMode = 3;
			Log.d("HoneywellN6603OnS917V3", "myLightsMode = " + myLightsMode);

			String lightsModeString = prefs.getString("lightsConfig", "3");
			myLightsMode = Integer.parseInt(lightsModeString);

			decoder.setLightsMode(myLightsMode);

			Log.d("HoneywellN6603OnS917V3", "SetScanningSettings--");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
