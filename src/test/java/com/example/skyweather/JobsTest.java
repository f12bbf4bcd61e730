/*
 * Drives the app through Phone as a user would, with digits, game keys, pointer drags and soft-key
 * commands. Each result is read from what the next paint draws: texts with their colours and y
 * positions, icons, and the scroll bar. Live readings come from the weather server that
 * Phone.start sets as the HTTP proxy. Tests that need a dead or held network point http.proxyPort
 * at a socket of their own and restore it in finally.
 */
package com.example.skyweather;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import com.example.skyweather.Phone.Screen;

/** One test a job of SkyWeather, run in MicroEmulator against the weather stand-in of stubs/. */
public class JobsTest {
    /**
     * Each text must equal a whole string that one drawString call drew; the failure message lists
     * all texts painted.
     */
    private static void assertShows(Screen screen, String... texts) {
        for (String text : texts) {
            assertTrue(text + " in " + screen.texts.keySet(), screen.texts.containsKey(text));
        }
    }

    /** Types the city into the search form, which key 1 opens unless it is shown, and waits for the load. */
    private static Screen search(Phone phone, String city) {
        // Checked first so that a form already open is filled as it is, instead of pressing 1
        // again.
        if (!(phone.current() instanceof Form)) phone.key('1');
        ((TextField) ((Form) phone.current()).get(0)).setString(city);
        phone.command("Search");
        return phone.loaded();
    }

    /** The saved cities in the list's order; key 3 opens the list, once an alert has gone. */
    private static java.util.List<String> cities(Phone phone) {
        if (!(phone.current() instanceof List)) {
            // An alert still on screen would take key 3, so the key waits until the canvas is
            // back.
            Phone.waitFor(() -> phone.current() instanceof WeatherCanvas);
            phone.key('3');
        }
        List list = (List) phone.current();
        java.util.List<String> cities = new java.util.ArrayList<>();
        for (int i = 0; i < list.size(); i++) cities.add(list.getString(i));
        return cities;
    }

    private static java.util.List<String> sorted(java.util.List<String> cities) {
        java.util.Collections.sort(cities);
        return cities;
    }

    private static void select(Phone phone, String city) {
        List list = (List) phone.current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(city)) list.setSelectedIndex(i, true);
        }
    }

    @Test
    public void todayShowsTheFirstSavedCityOrSampleDataOffline() throws Exception {
        Screen today = Phone.start().loaded();
        assertShows(today, "London", "11.4 C", "Light rain", "Feels 9.7 C", "Updated", "16.9 kph", "87%", "1.0", "EPA 2");
        // The server's 64-pixel icon is drawn 42 pixels wide here.
        assertEquals(42, today.images.get(0).getWidth());

        String port = System.getProperty("http.proxyPort");
        // Port 0 gives a free port, and closing the socket at once leaves nothing listening there,
        // so every request through the proxy is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // With the connection refused, the app is expected to mark London Offline, with
            // readings other than the live ones.
            assertShows(Phone.start().loaded(), "London", "Offline", "15.0 C", "Partly cloudy", "Feels 15.6 C", "EPA 2");
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void forecastTabShowsThreeDaysAndTheDockMarksIt() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        Canvas canvas = (Canvas) phone.current();
        // Three routes to the forecast tab and back: digits 6 and 4, game keys RIGHT and LEFT, and
        // FIRE then 4.
        int[][] keys = {{'6', '4'}, {canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.LEFT)},
                {canvas.getKeyCode(Canvas.FIRE), '4'}};
        for (int[] pair : keys) {
            phone.key(pair[0]);
            Screen forecast = phone.screen();
            // substring(5) drops the year and its dash from the ISO date, leaving the month-day
            // text the tab shows.
            LocalDate date = LocalDate.now();
            assertShows(forecast, "3-Day Forecast", date.toString().substring(5), "Patchy rain ne...", "12.3/7.8",
                    date.plusDays(2).toString().substring(5), "9.7/4.1");
            assertEquals(3, forecast.images.size());
            assertEquals(22, forecast.images.get(2).getWidth());
            // Index 1 of an entry is its colour: the open tab is drawn in 0x006ce0 and the other
            // tab in 0x6085a8.
            assertEquals(0x006ce0, forecast.texts.get("Forecast")[1]);
            assertEquals(0x6085a8, forecast.texts.get("Today")[1]);

            phone.key(pair[1]);
            Screen today = phone.screen();
            assertShows(today, "Feels 9.7 C");
            assertEquals(0x006ce0, today.texts.get("Today")[1]);
        }
    }

    @Test
    public void scrollFollowsKeysAndFingerWithinTheContent() throws Exception {
        Phone phone = Phone.start();
        Screen top = phone.loaded();
        // At the top, London is at y 38 and the scroll bar's thumb at 28.
        assertEquals(38, top.y("London"));
        assertEquals(28, top.scrollBarY);
        // Key 8 scrolls 28 pixels, moving London from 38 to 10, and the DOWN game key does the
        // same, from 10 to -18.
        phone.key('8');
        assertEquals(10, phone.screen().y("London"));
        phone.gameKey(Canvas.DOWN);
        Screen down = phone.screen();
        assertEquals(-18, down.y("London"));
        assertTrue(down.scrollBarY > 28);
        // Key 2 and the first UP bring London to 10 and then 38; the second UP would reach 66 but
        // stops at the top, 38.
        phone.key('2');
        phone.gameKey(Canvas.UP);
        phone.gameKey(Canvas.UP);
        assertEquals(38, phone.screen().y("London"));

        // Pointer events bypass Phone.key, so settle is called by hand; the 40-pixel drag upward
        // moves London from 38 to -2.
        phone.access.pointerPressed(50, 120);
        phone.access.pointerDragged(50, 80);
        phone.settle();
        assertEquals(-2, phone.screen().y("London"));
        // A drag far past the end stops at the content's bottom, which key 8 cannot pass either.
        phone.access.pointerDragged(50, -2000);
        phone.settle();
        int bottom = phone.screen().y("London");
        phone.key('8');
        assertEquals(bottom, phone.screen().y("London"));
        assertTrue(bottom > -2000);
    }

    @Test
    public void searchLoadsTheTypedCityInTheServicesSpelling() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        // Search opens the form with the field holding the city currently shown.
        phone.command("Search");
        Form form = (Form) phone.current();
        assertEquals("Search City", form.getTitle());
        assertEquals("City", form.get(0).getLabel());
        assertEquals("London", ((TextField) form.get(0)).getString());
        // Spacing and case of the query don't matter; the screen shows the name as the server's
        // answer spells it.
        assertShows(search(phone, "  new   YORK "), "New York", "22.8 C", "Updated");

        phone.key('1');
        assertEquals("New York", ((TextField) ((Form) phone.current()).get(0)).getString());
        // Atlantis is not in the server's table, which answers 400; New York's 22.8 C stays on
        // screen, marked Offline.
        assertShows(search(phone, "Atlantis"), "Offline", "22.8 C");

        phone.key('1');
        phone.command("Cancel");
        assertTrue(phone.current() instanceof WeatherCanvas);
        assertShows(search(phone, " "), "London", "11.4 C", "Updated");
    }

    @Test
    public void refreshLoadsAgainAndIsDroppedWhileLoading() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        String port = System.getProperty("http.proxyPort");
        // This socket acts as the proxy, so the app's request is accepted and held unanswered
        // until the test writes to it.
        try (ServerSocket service = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(service.getLocalPort()));
            service.setSoTimeout(5000);
            phone.command("Refresh");
            try (Socket held = service.accept()) {
                assertShows(phone.screen(), "Loading");
                // While the held load runs, key 0 and Refresh must start no second request; none
                // may arrive within 500 ms.
                phone.key('0');
                phone.command("Refresh");
                service.setSoTimeout(500);
                try {
                    service.accept().close();
                    fail("a refresh while loading was not dropped");
                } catch (SocketTimeoutException expected) {
                }
                OutputStream out = held.getOutputStream();
                // A 503 with an empty body ends the load as Offline, keeping London's 11.4 C.
                out.write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                out.flush();
                assertShows(phone.loaded(), "Offline", "11.4 C");
            }

            // A city chosen while a load runs is loaded once it ends, and keeps its name.
            service.setSoTimeout(5000);
            phone.command("Refresh");
            try (Socket held = service.accept()) {
                phone.key('1');
                ((TextField) ((Form) phone.current()).get(0)).setString("Tokyo");
                phone.command("Search");
                // The proxy is restored before the held request is answered, so the Tokyo load
                // that follows reaches the weather server.
                System.setProperty("http.proxyPort", port);
                // Through a proxy, the request line carries the whole URL, so its second word is
                // fetched from the server and the body relayed as the held answer.
                String target = new BufferedReader(new InputStreamReader(held.getInputStream(), "US-ASCII")).readLine();
                byte[] body = new URL(target.split(" ")[1]).openStream().readAllBytes();
                OutputStream out = held.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(body);
                out.flush();
                // Waits for Tokyo's 9.4 C, since loaded alone could return on the Updated from the
                // relayed London load.
                Phone.waitFor(() -> phone.screen().texts.containsKey("9.4 C"));
                assertShows(phone.loaded(), "Tokyo", "Updated");
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        phone.key('0');
        assertShows(phone.loaded(), "Updated");
    }

    @Test
    public void saveStoresTheCityOnceAndItOutlivesARestart() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        search(phone, "paris");
        // The alert shows Paris as the server spells it, not in the typed lowercase.
        phone.command("Save");
        Alert alert = (Alert) phone.current();
        assertEquals("Saved", alert.getTitle());
        assertEquals("Paris", alert.getString());
        Phone.waitFor(() -> phone.current() instanceof WeatherCanvas);
        // Key 7 saves again, yet the list still holds Paris only once.
        phone.key('7');
        assertEquals("Paris", ((Alert) phone.current()).getString());
        assertEquals(Arrays.asList("London", "Paris"), sorted(cities(phone)));
        phone.command("Back");

        Phone again = phone.restart();
        java.util.List<String> cities = cities(again);
        assertEquals(Arrays.asList("London", "Paris"), sorted(new java.util.ArrayList<>(cities)));
        again.command("Back");
        // The new MIDlet is expected to show the first city of the saved list.
        assertShows(again.loaded(), cities.get(0), "Updated");
    }

    @Test
    public void savedCitiesOpenDeleteAndGoBack() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        search(phone, "Tokyo");
        phone.key('7');
        Phone.waitFor(() -> phone.current() instanceof WeatherCanvas);
        phone.command("Cities");
        assertEquals("Saved Cities", phone.current().getTitle());
        select(phone, "Tokyo");
        phone.command("Open");
        assertShows(phone.loaded(), "Tokyo", "9.4 C");

        cities(phone);
        select(phone, "London");
        // The implicit list's select command, the second way to open a row.
        phone.access.commandAction(List.SELECT_COMMAND, phone.current());
        assertShows(phone.loaded(), "London", "11.4 C");

        cities(phone);
        select(phone, "London");
        // Delete removes the selected row; deleting the last row brings London back.
        phone.command("Delete");
        assertEquals(Arrays.asList("Tokyo"), cities(phone));
        phone.command("Delete");
        assertEquals(Arrays.asList("London"), cities(phone));
        phone.command("Back");
        assertTrue(phone.current() instanceof WeatherCanvas);
    }

    @Test
    public void exitClosesTheStoreAndPauseKeepsIt() throws Exception {
        Phone phone = Phone.start();
        phone.loaded();
        Canvas canvas = (Canvas) phone.current();
        search(phone, "Sydney");
        phone.key('7');
        // setCurrent brings the canvas back without waiting for the Saved alert to time out.
        phone.access.setCurrent(canvas);
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        access.startApp();
        assertSame(canvas, phone.current());
        assertEquals(Arrays.asList("London", "Sydney"), sorted(cities(phone)));
        try {
            // MIDP refuses to delete an open record store, so this throws while the app holds it.
            RecordStore.deleteRecordStore("SkyWeatherCities");
            fail("the store is open while the MIDlet runs");
        } catch (RecordStoreException expected) {
        }

        phone.command("Back");
        phone.command("Exit");
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Succeeds only once Exit has closed the store.
        RecordStore.deleteRecordStore("SkyWeatherCities");
    }
}
