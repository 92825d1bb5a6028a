package de.ixralio.checkin.datacollector.util;

import android.util.Patterns;
import android.webkit.URLUtil;

public class Validator {
    /**
     * True for an http or https web URL; null and empty text are not valid.
     */
    public static boolean isValidUrl(CharSequence url) {
        return url != null && (URLUtil.isHttpUrl(url.toString()) || URLUtil.isHttpsUrl(url.toString()))
                && Patterns.WEB_URL.matcher(url).matches();
    }
}
