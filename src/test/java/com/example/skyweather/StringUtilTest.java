package com.example.skyweather;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void cleanFoldsWhiteSpaceAndTrims() {
        assertEquals("New York", StringUtil.clean("  New\t\n\r York \u0001"));
        assertEquals("", StringUtil.clean(" \t "));
        assertEquals("", StringUtil.clean(null));
    }

    @Test
    public void urlEncodePercentEncodesUtf8Bytes() {
        assertEquals("S%C3%A3o%20Paulo-_.9", StringUtil.urlEncode("São Paulo-_.9"));
        assertEquals("%0A%2B%26%3D%2F", StringUtil.urlEncode("\n+&=/"));
        assertEquals("", StringUtil.urlEncode(null));
    }
}
