package com.melsatra.insta360.arutils.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes a url safe to open: characters a url may not hold as they are (spaces, non-ASCII) are
 * percent-encoded as UTF-8, and the url's own separators are kept.
 */
public class ARURLConverter {
    public static String getURLEncoderString(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c > 0x20 && c < 0x7f) {
                out.append(c);
                continue;
            }
            int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
            try {
                out.append(URLEncoder.encode(url.substring(i, end), "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            i = end - 1;
        }
        return out.toString();
    }
}
