/*
 * Calls WeatherClient directly; Phone.start is there only to point the proxy at the weather
 * server.
 */
package com.example.skyweather;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** WeatherClient in the emulator, against the weather stand-in. */
public class WeatherClientTest {
    @Test
    public void aForecastAnswerOtherThan200ThrowsWithItsStatus() throws Exception {
        Phone.start();
        try {
            new WeatherClient().loadForecast("Atlantis");
            fail("no exception");
        } catch (Exception e) {
            // The server answers 400 for a city not in its table, and the client's exception
            // carries that status.
            assertEquals("HTTP 400", e.getMessage());
        }
    }

    @Test
    public void iconsAreShrunkWithTheirAspectKeptAndNeverEnlarged() throws Exception {
        Phone.start();
        WeatherClient client = new WeatherClient();
        // A 64x64 icon in a 40x30 box scales by the smaller ratio, 30/64, to 30x30; a box bigger
        // than the icon leaves it at 64x64.
        Image small = client.loadIcon("//cdn.weatherapi.com/weather/64x64/day/113.png", 40, 30);
        assertEquals(30, small.getWidth());
        assertEquals(30, small.getHeight());
        Image whole = client.loadIcon("cdn.weatherapi.com/weather/64x64/night/113.png", 100, 100);
        assertEquals(64, whole.getWidth());
        assertEquals(64, whole.getHeight());
        // A 404 answer and an empty URL both give null.
        assertNull(client.loadIcon("http://cdn.weatherapi.com/missing.png", 40, 40));
        assertNull(client.loadIcon("", 40, 40));
    }
}
