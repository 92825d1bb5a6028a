package de.ixralio.checkin.datacollector.util;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcV;

import java.util.Arrays;
import java.util.List;

public class NfcUtils {
    /**
     * Upper-case hex, two digits a byte and no separators, e.g. {0x01, 0x0A, (byte) 0xFF} gives
     * "010AFF", or "FF0A01" reversed.
     */
    public static String bin2hex(boolean reverse, byte[] id) {
        final StringBuilder hex = new StringBuilder();
        for (int i = 0; i < id.length; i++) {
            hex.append(String.format("%02X", id[reverse ? id.length - 1 - i : i] & 0xFF));
        }
        return hex.toString();
    }

    public static boolean isIso14443(Tag tag) {
        final List<String> techs = Arrays.asList(tag.getTechList());
        return techs.contains(NfcA.class.getName()) || techs.contains(NfcB.class.getName());
    }

    public static boolean isIso15693(Tag tag) {
        return Arrays.asList(tag.getTechList()).contains(NfcV.class.getName());
    }
}
