package com.ralvivan.iot.support.barcode;

/** The Honeywell N6603 imager, Quebec variant (the provider's pick on Quebec and its like products). */
class HoneywellN6603QuebecBarcodeScanner extends HoneywellN6603BarcodeScanner {
}
