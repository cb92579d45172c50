/*
 * Defines the calls every IoT barcode scanner offers, the four life-cycle states getState reports,
 * the millisecond times a scanner may expose, and the byte-holding result that readBarcode
 * returns.
 */
package com.ralvivan.iot.support.barcode;

import com.ralvivan.support.openapi.StBarcodeScanner;

/**
 * A barcode scanner of the IoT barcode module, as BarcodeDeviceProvider hands it out. A scan is
 * init, waitBeforeNextScan (which triggers where the scanner needs it), readBarcode, stopTrigger
 * and release.
 */
public interface BarcodeScanner {

    /** Powers and opens the scanner; false when it cannot be used now. */
    boolean init() throws InterruptedException;

    /** The next barcode, or null when none comes within the scanner's wait. */
    BarcodeResult readBarcode() throws InterruptedException;

    void stopTrigger();

    /** Drops barcodes received but not read yet. */
    void clearData();

    /**
     * Follows ConfigAccessor: after setMaxWaitTime(400), it reports 400.
     */
    int getMaxWaitTime();

    /** The times that can be changed, or null when the scanner has none. */
    ConfigAccessor getConfigAccessor();

    void waitBeforeNextScan();

    int getMinScanInterval();

    /** Undoes init. */
    void release();

    ScannerState getState();

    StBarcodeScanner.BarcodeScannerModel getModel();

    /**
     * A failed init leaves the scanner Uninited, and release brings an Inited scanner back to
     * Uninited.
     */
    enum ScannerState {
        Uninited, Initing, Inited, Uniniting
    }

    /** A scanner's times, in milliseconds. */
    interface ConfigAccessor {
        int getMinScanInterval();

        void setMinScanInterval(int value);

        int getMaxWaitTime();

        void setMaxWaitTime(int value);

        int getReadyWaitTime();

        void setReadyWaitTime(int value);
    }

    /** One barcode as the scanner sent it; toString gives its text. */
    final class BarcodeResult {
        /**
         * Holds the caller's array itself rather than a copy, so later changes to that array
         * change toString.
         */
        private final byte[] data;

        private BarcodeResult(byte[] data) {
            this.data = data;
        }

        @Override
        public String toString() {
            // Decodes with the platform default charset.
            return new String(data);
        }

        /**
         * The only way to build a BarcodeResult, since its constructor is private.
         */
        public static final class BarcodeResultFactory {
            private BarcodeResultFactory() {
            }

            public static BarcodeResult fromBytes(byte[] bytes) {
                return new BarcodeResult(bytes);
            }
        }
    }
}
