/*
 * Forwards the provider's three times to SerialBarcodeScanner; being package-private, it is
 * created only from within this package.
 */
package com.ralvivan.iot.support.barcode;

/** The ZebraEm1350 scanner: the serial scanner with the provider's times. */
class ZebraEm1350BarcodeScanner extends SerialBarcodeScanner {

    ZebraEm1350BarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
