/*
 * A SerialBarcodeScanner under its own name, built with the ready, barcode and scan-gap times the
 * provider passes.
 */
package com.ralvivan.iot.support.barcode;

/** The Xhzc scanner: the serial scanner with the provider's times. */
class XhzcBarcodeScanner extends SerialBarcodeScanner {

    XhzcBarcodeScanner(int waitTimeForDeviceReadyAfterPowerOn, int maxTimeWaitingForBarcodeAfterTrig,
            int minTimeBetweenScanningByMs) {
        super(waitTimeForDeviceReadyAfterPowerOn, maxTimeWaitingForBarcodeAfterTrig, minTimeBetweenScanningByMs);
    }
}
