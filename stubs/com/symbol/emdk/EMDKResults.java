// Stand-in for the Zebra EMDK SDK class of the same name, not the real one.
// Only what the app uses, for builds and tests without the vendor SDK.
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
