package de.ixralio.checkin.datacollector.util;

/**
 * Splits a code of the form PREFIX:REST at its first colon. The prefix stays null for any other
 * code.
 */
public class Barcode {
    public String prefix;

    public String filterPrefix(String code) {
        final int colon = code.indexOf(':');
        if (colon > 0) {
            this.prefix = code.substring(0, colon);
            return code.substring(colon + 1);
        }
        return code;
    }
}
