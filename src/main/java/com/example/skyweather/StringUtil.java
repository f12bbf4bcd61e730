/*
 * Provides two text helpers: clean normalizes whitespace, and urlEncode percent-encodes a string's
 * UTF-8 bytes.
 */
package com.example.skyweather;

public class StringUtil {
    public static String clean(String s) {
        if (s == null) return "";
        StringBuffer out = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n' || c == '\t') c = ' ';
            // Any character up to a space, control characters included, is treated as whitespace,
            // and each run becomes one space: "\t Paris\n\nFR " becomes " Paris FR ".
            if (c <= ' ') {
                if (!space) {
                    out.append(' ');
                    space = true;
                }
            } else {
                out.append(c);
                space = false;
            }
        }
        // At most one space can remain at each end, and the loops below strip it.
        String r = out.toString();
        while (r.length() > 0 && r.charAt(0) == ' ') r = r.substring(1);
        while (r.length() > 0 && r.charAt(r.length() - 1) == ' ') r = r.substring(0, r.length() - 1);
        return r;
    }

    public static String urlEncode(String s) {
        if (s == null) return "";
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            // This falls back to the platform default encoding if UTF-8 is unavailable.
            bytes = s.getBytes();
        }

        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns signed bytes into 0..255, so "é" (UTF-8 C3 A9) becomes "%C3%A9".
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
                out.append((char) b);
            } else if (b == ' ') {
                // A space is written as %20 rather than '+'.
                out.append("%20");
            } else {
                String h = Integer.toHexString(b).toUpperCase();
                // Single-digit hex is padded: a newline (0x0A) becomes "%0A".
                if (h.length() == 1) out.append("%0");
                else out.append('%');
                out.append(h);
            }
        }
        return out.toString();
    }
}
