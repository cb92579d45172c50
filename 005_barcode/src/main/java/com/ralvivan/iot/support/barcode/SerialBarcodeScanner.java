/*
 * Drives a barcode module over a serial port and turns the pieces it sends into barcode results.
 * init checks the state and the hardware holders, powers the module, installs a listener on the
 * SerialTransceiver, starts it, waits for readiness and sends a fixed setting frame; a failure
 * rolls power and hardware back. The listener counts every piece and feeds a bounded queue, which
 * readBarcode drains with a timeout, joining split pieces when the per-product ScanConfig asks for
 * it. State goes Uninited, Initing, Inited, then back through Uniniting on release.
 */
package com.ralvivan.iot.support.barcode;

import android.os.SystemClock;

import com.ralvivan.iot.support.barcode.PowerStateHolder;
import com.ralvivan.iot.support.platform.Platform;
import com.ralvivan.iot.support.util.ByteUtils;
import com.ralvivan.iot.support.util.Checks;
import com.ralvivan.iot.support.util.DebugLog;
import com.ralvivan.iot.support.util.SerialTransceiver;
import com.ralvivan.support.openapi.StBarcodeScanner;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * In the provider, anonymous subclasses override stopTrigger, waitBeforeNextScan, readBarcode or
 * getModel, and set the timing fields through this constructor.
 */
public class SerialBarcodeScanner
    implements BarcodeScanner {

    private static final String LOG_TAG = "BarcodeScanner";

    /**
     * Counts every listener callback, including null and empty pieces, and is reset by init and
     * release. The listener routes pieces by this count.
     */
    private volatile int receivedPieceCount = 0;
    /**
     * Built with the instance from the platform's barcode port and baud rate, so constructing any
     * scanner queries the platform's barcode hardware. init restarts this same transceiver, and
     * release or a failed init stops it.
     */
    private SerialTransceiver transceiver = SerialTransceiver.create(5L, Platform.getInstance().getBarcodeHardware().getSerialPort(),
            Platform.getInstance().getBarcodeHardware().getBaudRate());
    private ScannerState state = ScannerState.Uninited;

    /**
     * Capacity 1000, fair to blocked pollers; offer drops a piece silently when the queue is full.
     * Emptied by init, release, waitUntilReady, clearData and acknowledgeResponse.
     */
    private final ArrayBlockingQueue<byte[]> dataQueue = new ArrayBlockingQueue<byte[]>(1000, true);
    /**
     * Written only by sendSetting, and init's sole call passes zero flags, which sets it false, so
     * the listener drops the second piece.
     */
    private boolean settingsApplied = false;
    private boolean invertFlag = false;

    /**
     * Example: the serial fallback of CompatibleTrigPin on a Delta product gets (850, 3000, 75),
     * meaning wait 850 ms after power-on, up to 3000 ms for a barcode, and at least 75 ms between
     * scans.
     */
    SerialBarcodeScanner(final int waitTimeForDeviceReadyAfterPowerOn, final int maxTimeWaitingForBarcodeAfterTrig,
                                final int minTimeBetweenScanningByMs) {
        readyWaitMs = waitTimeForDeviceReadyAfterPowerOn;
        maxWaitForBarcodeMs = maxTimeWaitingForBarcodeAfterTrig;
        minScanIntervalMs = minTimeBetweenScanningByMs;
    }

    /**
     * Not final, so the config accessor and subclasses can change them after construction; each
     * reader takes the value current at its next use.
     */
    protected int minScanIntervalMs;
    protected int maxWaitForBarcodeMs, readyWaitMs;
    /**
     * Elapsed-realtime stamp of the last piece that passed the listener's filters. Starting at 0
     * makes the first gap the whole uptime, so the first waitBeforeNextScan normally does not
     * sleep.
     */
    private volatile long lastBarcodeTimeMs = 0;
    private final SerialConfigAccessor configAccessor = new SerialConfigAccessor();

    /**
     * An inner class, so its getters and setters act on the enclosing scanner's fields. A new max
     * wait applies to the next readBarcode, a new interval to the next waitBeforeNextScan, and a
     * new ready wait only to the next init that powers the module from off.
     */
    public class SerialConfigAccessor implements ConfigAccessor {

        @Override
        public int getMinScanInterval() {
            return minScanIntervalMs;
        }

        @Override
        public void setMinScanInterval(int value) {
            minScanIntervalMs = value;
        }

        @Override
        public int getMaxWaitTime() {
            return maxWaitForBarcodeMs;
        }

        @Override
        public void setMaxWaitTime(int value) {
            maxWaitForBarcodeMs = value;
        }

        @Override
        public int getReadyWaitTime() {
            return readyWaitMs;
        }

        @Override
        public void setReadyWaitTime(int value) {
            readyWaitMs = value;
        }

    }

    @Override
    public boolean init() throws InterruptedException {
        // A second init without release throws, including while the first is still Initing.
        if (getState() != ScannerState.Uninited) {
            if (DebugLog.isEnabled()) {
                DebugLog.info(LOG_TAG, new Object[]{"init:State", getState()});
            }
            throw new IllegalStateException();
        }

        if (DebugLog.isEnabled()) {
            DebugLog.info(LOG_TAG, new Object[]{"init"});
        }
        // With holders already present, init returns false before touching power, state or the
        // transceiver, and sendSetting is not reached.
        if (Platform.getInstance().getBarcodeHardware().getHolders().size() != 0) {
            return false;
        }
        // Read before powerOn so it reflects the power state from before this init; null counts as
        // not powered.
        Boolean hadBeenPowered = PowerStateHolder.getInstance().hadBeenPowered();
        Platform.getInstance().getBarcodeHardware().powerOn();

        if ((hadBeenPowered != null) && hadBeenPowered) {
            if (DebugLog.isEnabled()) {
                DebugLog.debug(LOG_TAG, new Object[]{"init:had been powered On"});
            }
        } else {
            if (DebugLog.isEnabled()) {
                DebugLog.debug(LOG_TAG, new Object[]{"init:powered On"});
            }
        }


        // These resets come before setListener so the first piece after this init is routed to
        // acknowledgeResponse and no earlier data survives.
        state = ScannerState.Initing;
        dataQueue.clear();
        receivedPieceCount = 0;
        boolean ret = false;
        try {

            transceiver.setListener(
                    new SerialTransceiver.DataListener() {
                        @Override
                        public void onDataReceived(byte[] dataPiece) {
                            // Counted before filtering, so null, empty and single zero-byte pieces
                            // still take a routing slot: a lone 0x00 arriving first makes the next
                            // real piece number 2.
                            receivedPieceCount++;
                            if (dataPiece == null) {
                                return;
                            }

                            if (dataPiece.length == 0) {
                                return;
                            }
                            if ((dataPiece.length == 1) && (dataPiece[0] == 0)) {
                                return;
                            }

                            // Only pieces that pass the filters move the clock used by
                            // waitBeforeNextScan.
                            lastBarcodeTimeMs = SystemClock.elapsedRealtime();

                            if (DebugLog.isEnabled()) {
                                DebugLog.debug(LOG_TAG, new Object[]{"收到串口来的回复：[" +
                                        dataPiece.length + "] " + ByteUtils.toHexString(dataPiece)});
                            }
                            try {
                                // The 30 ms pause delays routing of every piece; an interrupt is
                                // printed and the piece is still routed.
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The first piece after init goes to acknowledgeResponse. The second
                            // is queued only while settingsApplied holds, as an empty array when
                            // invertFlag is set. The third and each later one (further barcodes,
                            // the rest of a split one) is queued unless it matches the second
                            // literal.
                            if (receivedPieceCount == 1) {
                                acknowledgeResponse(dataPiece);
                            } else if (receivedPieceCount == 2) {
                                if (settingsApplied) {
                                    if (!invertFlag) {
                                        dataQueue.offer(dataPiece);
                                    } else {
                                        dataQueue.offer("".getBytes());
                                    }
                                }
                            } else if (receivedPieceCount >= 3) {
                                if ("04 D0 00 00 FF 2C".equals(ByteUtils.toHexString(dataPiece).trim())) {
                                    dataQueue.offer(dataPiece);
                                    return;
                                } else if ("05 D1 00 00 01 FF 29".equals(ByteUtils.toHexString(dataPiece).trim())) {
                                } else {
                                    dataQueue.offer(dataPiece);
                                }
                            }
                        }
                    });

            try {
                if (DebugLog.isEnabled()) {
                    DebugLog.debug(LOG_TAG, new Object[]{"init:Transceiver.startWork pre"});
                }
                // An IOException here leaves ret false, so the finally block rolls back; an
                // InterruptedException from waitUntilReady propagates, but that rollback runs
                // first.
                transceiver.startWork();
                if (DebugLog.isEnabled()) {
                    DebugLog.debug(LOG_TAG, new Object[]{"init:Transceiver.startWork post"});
                }
                // An already powered module counts as ready at once; otherwise waitUntilReady
                // sleeps readyWaitMs.
                if (hadBeenPowered != null && hadBeenPowered) {
                    ret = true;
                } else {
                    ret = waitUntilReady();
                }

                if (DebugLog.isEnabled()) {
                    DebugLog.debug(LOG_TAG, new Object[]{"init:WaitingAvalibleAfterPowerOn"});
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            if (ret) {
                state = ScannerState.Inited;
            } else {
                // Rollback stops the transceiver, powers the module off and releases the hardware,
                // leaving state Uninited so init can be called again.
                transceiver.stopWork();
                state = ScannerState.Uninited;
                Platform.getInstance().getBarcodeHardware().powerOff();
                Platform.getInstance().getBarcodeHardware().release();
            }

        }

        if (DebugLog.isEnabled()) {
            DebugLog.debug(LOG_TAG, new Object[]{"init:return:" + ret});
        }

        // Runs after the finally block on both outcomes; the zero flags send the fixed frame and
        // clear settingsApplied.
        sendSetting(0, 0);

        return ret;
    }


    @Override
    public void clearData() {
        dataQueue.clear();
    }

    /**
     * Answers the first piece after init. Unless it equals the second literal, the fixed
     * acknowledge frame is sent and the queue emptied, dropping anything queued before it; a piece
     * equal to that literal gets no reply. If send throws, the error is printed and the queue is
     * left as it is.
     */
    private void acknowledgeResponse(byte[] dataPiece) {
        if ("04 D0 00 00 FF 2C".equals(ByteUtils.toHexString(dataPiece).trim())) {

            try {
                transceiver.send(hexToBytes("04E40400FF14"));
                dataQueue.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else if ("05 D1 00 00 01 FF 29".equals(ByteUtils.toHexString(dataPiece).trim())) {
        } else {
            try {
                transceiver.send(hexToBytes("04E40400FF14"));
                dataQueue.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-zero topOrBottomFlag builds a seven-byte frame plus a two-byte checksum and sets
     * settingsApplied. It also sets invertFlag for settingFlag 0 or 1, leaving invertFlag
     * unchanged for other values. A zero flag sends a fixed frame and clears settingsApplied.
     */
    private void sendSetting(int topOrBottomFlag, int settingFlag) {
        if (topOrBottomFlag != 0) {
            settingsApplied = true;
            if (1 == settingFlag) {
                invertFlag = true;
            } else if (0 == settingFlag) {
                invertFlag = false;
            }

            int[] host = {0x07, 0xc6, 0x04, 0x00, 0xff, topOrBottomFlag, settingFlag};
            int sum = 0;
            int t = 0;
            for (byte i = 0; i < host.length; i++) {
                sum += host[i] & 0xFF;
            }
            // two's complement of the byte sum; its low 16 bits are appended as checksum
            t = ~sum + 1;

            // The byte sum is at least 0x1D0, so t is negative and toHexString gives eight digits,
            // of which characters 4 to 8 are the low 16 bits. Flags (1, 0): sum 0x1D1, t
            // 0xFFFFFE2F, code fe2f, frame 07c60400ff0100fe2f.
            String code = Integer.toHexString(t).substring(4, 8);

            StringBuffer hostCode = new StringBuffer();
            for (int i = 0; i < host.length; i++) {
                // Pads values below 0x10 with a leading zero so each byte takes exactly two
                // characters, as hexToBytes expects.
                if (host[i] < 0x10) {
                    hostCode.append("0" + Integer.toHexString(host[i]));
                } else {
                    hostCode.append(Integer.toHexString(host[i]));
                }
            }
            hostCode.append(code);
            try {
                transceiver.send(hexToBytes(hostCode.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            settingsApplied = false;
            try {
                transceiver.send(hexToBytes("07C60400FF8A08FD9E"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void waitBeforeNextScan() {
        final long gap2lastestBarcode = SystemClock.elapsedRealtime() - lastBarcodeTimeMs;
        // Example: with a 75 ms interval and the last piece 30 ms ago, it sleeps 45 ms; if the
        // last piece was 80 ms ago, it returns at once.
        final long time2Sleep = getMinScanInterval() - gap2lastestBarcode;
        if (time2Sleep > 0) {
            SystemClock.sleep(time2Sleep);
        }
    }

    @Override
    public void stopTrigger() throws IllegalStateException {
        try {
            // Send failures are printed, not thrown, so callers see no error even though the
            // signature declares IllegalStateException.
            transceiver.send(hexToBytes("04E50400FF13"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads two hex digits per byte, in either case: "04E5" gives {0x04, (byte) 0xE5}. An odd
     * length makes charAt(i + 1) throw StringIndexOutOfBoundsException on the last digit.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return b;
    }


    @Override
    public int getMaxWaitTime() {
        return maxWaitForBarcodeMs;
    }

    @Override
    public int getMinScanInterval() {
        return minScanIntervalMs;
    }

    @Override
    public ConfigAccessor getConfigAccessor() {
        return configAccessor;
    }

    @Override
    public void release() {
        if (DebugLog.isEnabled()) {
            DebugLog.info(LOG_TAG, new Object[]{"uninit"});
        }
        // Does nothing when already Uninited, so repeated calls have no effect.
        if (state != ScannerState.Uninited) {
            state = ScannerState.Uniniting;

            // Reset so the first piece after the next init is again treated as the acknowledgment.
            receivedPieceCount = 0;

            dataQueue.clear();
            transceiver.stopWork();

            // When PowerStateHolder reports a delayed power-off the module stays on, but the
            // hardware is released either way.
            if (!PowerStateHolder.getInstance().isPowerOffDelayed()) {
                Platform.getInstance().getBarcodeHardware().powerOff();
            }

            Platform.getInstance().getBarcodeHardware().release();

            state = ScannerState.Uninited;
        }
    }

    @Override
    public ScannerState getState() {
        return state;
    }

    @Override
    public StBarcodeScanner.BarcodeScannerModel getModel() {
        // Default for serial scanners; the provider's Test constant returns null instead.
        return StBarcodeScanner.BarcodeScannerModel.BarcodeScannerModelUnknown;
    }


    /**
     * Sleeps readyWaitMs, then empties the queue so pieces sent during power-up are not read as
     * barcodes. It always returns true, so on this path init's result depends only on startWork
     * succeeding.
     */
    protected final boolean waitUntilReady() throws InterruptedException, IOException {
        Thread.sleep(readyWaitMs);
        dataQueue.clear();
        return true;
    }


    private final byte[] pollPiece(final int timeByMs) throws InterruptedException {
        // Returns null when nothing arrives within timeByMs.
        final byte[] ret = dataQueue.poll(timeByMs, TimeUnit.MILLISECONDS);
        if (ret != null) {
            if (DebugLog.isEnabled()) {
                DebugLog.debug(LOG_TAG, new Object[]{
                        "BarcodeScanner:" +
                                "BarcodeScannerModuleAbstract:" +
                                "getDataPiece:length=" + (ret != null ? ret.length : 0)});
            }
        }
        return ret;
    }

    @Override
    public BarcodeResult readBarcode() throws InterruptedException {
        DebugLog.debug(LOG_TAG, new Object[]{ "另一个线程"});
        // Null when no piece arrives within maxWaitForBarcodeMs, which is 3000 ms for every
        // provider entry that passes timings, unless the config accessor changes it.
        final byte[] bs = pollPiece(maxWaitForBarcodeMs);
        if (bs == null) {
            return null;
        }

        // The first call initializes ScanConfig, which selects the item for this product and
        // module once for the life of the class.
        if (ScanConfig.getCurrent().getPieceDelayThreshold() != null) {
            final int maxLengthPerRead = ScanConfig.getCurrent().getPieceDelayThreshold();
            final int maxTimePerRead = ScanConfig.getCurrent().getPieceDelayTimeOut();


            // A piece shorter than the threshold is taken as a whole barcode.
            if (bs.length < maxLengthPerRead) {
                return BarcodeResult.BarcodeResultFactory.fromBytes(bs);
            }

            final ByteUtils.ByteBuilder bb = ByteUtils.newBuilder();
            bb.append(bs);

            // a full-sized piece means more of the barcode may follow
            for (;;) {
                // With Item2's 34 and 200: pieces of 34, 34 and 10 bytes join into one 78-byte
                // result, while a 34-byte piece followed by 200 ms of silence comes back as 34
                // bytes.
                byte[] bsTemp = pollPiece(maxTimePerRead);

                if (bsTemp != null) {
                    if (bsTemp.length >= maxLengthPerRead) {
                        bb.append(bsTemp);
                        continue;
                    } else {
                        bb.append(bsTemp);
                    }
                }
                return BarcodeResult.BarcodeResultFactory.fromBytes(bb.toBytes());
            }
        } else {
            // Item0 products have no threshold, so each piece is returned as its own result.
            return BarcodeResult.BarcodeResultFactory.fromBytes(bs);
        }
    }

    /**
     * Each item lists the products and module models it covers, plus an optional joining threshold
     * in bytes and piece timeout in ms; a null pair turns joining off.
     */
    private enum ScanConfig {
        Item0(new Platform.Product[]{Platform.Product.Alpha, Platform.Product.Bravo, Platform.Product.Foxtrot},
                new Platform.BarcodeModule.Model[]{Platform.BarcodeModule.Model.Bravo, Platform.BarcodeModule.Model.Delta, Platform.BarcodeModule.Model.Echo, Platform.BarcodeModule.Model.Golf, Platform.BarcodeModule.Model.Hotel, Platform.BarcodeModule.Model.India, Platform.BarcodeModule.Model.Juliett, Platform.BarcodeModule.Model.Kilo, Platform.BarcodeModule.Model.Lima, Platform.BarcodeModule.Model.Oscar},
                null, null),
        Item1(new Platform.Product[]{Platform.Product.Charlie, Platform.Product.Echo},
                new Platform.BarcodeModule.Model[]{Platform.BarcodeModule.Model.Bravo, Platform.BarcodeModule.Model.Delta, Platform.BarcodeModule.Model.Echo, Platform.BarcodeModule.Model.Golf, Platform.BarcodeModule.Model.Hotel, Platform.BarcodeModule.Model.India, Platform.BarcodeModule.Model.Juliett, Platform.BarcodeModule.Model.Kilo, Platform.BarcodeModule.Model.Lima, Platform.BarcodeModule.Model.Oscar},
                34,
                60),
        Item2(new Platform.Product[]{Platform.Product.Delta, Platform.Product.Hotel},

                new Platform.BarcodeModule.Model[]{Platform.BarcodeModule.Model.Bravo, Platform.BarcodeModule.Model.Delta, Platform.BarcodeModule.Model.Echo, Platform.BarcodeModule.Model.Golf, Platform.BarcodeModule.Model.Hotel, Platform.BarcodeModule.Model.India, Platform.BarcodeModule.Model.Juliett, Platform.BarcodeModule.Model.Kilo, Platform.BarcodeModule.Model.Lima},
                34,
                200),
        Item3(new Platform.Product[]{Platform.Product.Golf},
                new Platform.BarcodeModule.Model[]{Platform.BarcodeModule.Model.Bravo, Platform.BarcodeModule.Model.Delta, Platform.BarcodeModule.Model.Echo, Platform.BarcodeModule.Model.Golf, Platform.BarcodeModule.Model.Hotel, Platform.BarcodeModule.Model.India, Platform.BarcodeModule.Model.Juliett, Platform.BarcodeModule.Model.Kilo, Platform.BarcodeModule.Model.Lima, Platform.BarcodeModule.Model.Oscar},
                130,
                250),
        Item4(new Platform.Product[]{Platform.Product.Delta, Platform.Product.Hotel},
                new Platform.BarcodeModule.Model[]{Platform.BarcodeModule.Model.Oscar},
                60,
                100),;

        private final Platform.Product[] products;
        private final Platform.BarcodeModule.Model[] models;
        private final Integer pieceDelayThreshold;
        private final Integer pieceDelayTimeOut;

        ScanConfig(final Platform.Product[] products, final Platform.BarcodeModule.Model[] models, final Integer pieceDelayThreshold,
                   final Integer pieceDelayTimeOut) {
            // Rejects empty lists, lists containing null, and a threshold without a timeout or the
            // reverse.
            Checks.checkArgument(products != null && products.length != 0);
            for (final Platform.Product p : products) {
                Checks.checkArgument(p != null);
            }
            Checks.checkArgument(models != null && models.length != 0);
            for (final Platform.BarcodeModule.Model m : models) {
                Checks.checkArgument(m != null);
            }
            if (pieceDelayThreshold == null) {
                Checks.checkArgument(pieceDelayTimeOut == null, "threshold==null,but timeout!=null,is meaningless");
            }
            if (pieceDelayThreshold != null) {
                Checks.checkArgument(pieceDelayTimeOut != null, "threshold!=null,but timeout==null,is meaningless");
            }
            this.products = products;
            this.models = models;
            this.pieceDelayThreshold = pieceDelayThreshold;
            this.pieceDelayTimeOut = pieceDelayTimeOut;
        }

        public final Integer getPieceDelayThreshold() {
            return pieceDelayThreshold;
        }

        public final Integer getPieceDelayTimeOut() {
            return pieceDelayTimeOut;
        }

        private static boolean isCurrentModel(Platform.BarcodeModule.Model[] models) {
            for (final Platform.BarcodeModule.Model model : models) {
                if (Platform.getInstance().getBarcodeHardware().getDescriptor().getModule().getModel() == model) {
                    return true;
                }
            }
            return false;
        }

        private final static ScanConfig current;

        static {
            ScanConfig[] items = ScanConfig.values();
            ScanConfig crrtCfg = null;
            // the last matching item wins
            for (int index = 0; index < items.length; index++) {
                ScanConfig cfg = items[index];
                // The break leaves only the product loop, so later items are still checked.
                // Example: a Delta product with module model Bravo selects Item2 (34, 200); with
                // model Oscar only Item4 matches, giving (60, 100).
                for (final Platform.Product p : cfg.products) {
                    if (Platform.getInstance().getProduct() == p && isCurrentModel(cfg.models)) {
                        crrtCfg = cfg;
                        break;
                    }
                }
            }

            current = crrtCfg;
            // If no item matches, current stays null and checkState is handed false during class
            // initialization, which the first readBarcode triggers.
            Checks.checkState(current != null, "current product has not been specifed");

            DebugLog.warn(LOG_TAG, new Object[]{"当前的配置时间  pieceDelayThreshold->" + current.pieceDelayThreshold + " pieceDelayTimeOut->" + current.pieceDelayTimeOut});

        }

        public static final ScanConfig getCurrent() {
            return current;
        }
    }

}
