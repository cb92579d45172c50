package com.ralvivan.iot.support.barcode;

/** The Zebra4750 scanner, Oscar variant (the provider's pick on product Oscar). */
class Zebra4750OscarBarcodeScanner extends Zebra4750BarcodeScanner {
}
