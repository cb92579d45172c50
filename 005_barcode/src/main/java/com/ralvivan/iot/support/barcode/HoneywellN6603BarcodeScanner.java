package com.ralvivan.iot.support.barcode;

/** The Honeywell N6603 imager: the Honeywell scanner. */
class HoneywellN6603BarcodeScanner extends HoneywellBarcodeScanner {
}
