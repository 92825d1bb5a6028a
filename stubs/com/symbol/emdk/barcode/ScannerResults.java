// Stand-in for the Zebra EMDK SDK enum of the same name, not the real one.
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS, FAILURE }
