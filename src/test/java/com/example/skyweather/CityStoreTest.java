/*
 * Runs CityStore against the in-memory record store that Phone.start leaves. The first open seeds
 * London. Names that match after trimming, folding white space and ignoring case are stored once,
 * under their first spelling. London comes back when the list empties.
 */
package com.example.skyweather;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store of a new emulator, which the MIDlet's own CityStore opened first. */
public class CityStoreTest {
    private static String[] sorted(String[] cities) {
        Arrays.sort(cities);
        return cities;
    }

    @Test
    public void firstOpenHoldsLondonAndANameIsStoredOnce() throws Exception {
        Phone.start();
        // Opened with create false, so this throws unless the started MIDlet already made the
        // store.
        RecordStore records = RecordStore.openRecordStore("SkyWeatherCities", false);
        assertEquals(1, records.getNumRecords());
        CityStore store = new CityStore();
        assertEquals(1, records.getNumRecords());
        assertArrayEquals(new String[] {"London"}, store.getCities());

        store.addCity(" LONDON ");
        // The next add matches this name ignoring case, so this spelling, with its tab folded to a
        // space, is the one kept.
        store.addCity("new \t york");
        store.addCity("New York");
        store.addCity("  ");
        assertArrayEquals(new String[] {"London", "new york"}, sorted(store.getCities()));
        assertEquals(2, records.getNumRecords());
        records.closeRecordStore();
    }

    @Test
    public void removeDeletesTheNameAndAnEmptyStoreOffersLondon() throws Exception {
        Phone.start();
        CityStore store = new CityStore();
        store.addCity("Paris");
        store.removeCity(" london");
        store.removeCity("Rome");
        assertArrayEquals(new String[] {"Paris"}, store.getCities());
        store.removeCity("PARIS");
        assertArrayEquals(new String[] {"London"}, store.getCities());
        assertFalse(store.contains("Paris"));
        // London only fills an empty list: once Paris is added, it stands alone.
        store.addCity("Paris");
        assertArrayEquals(new String[] {"Paris"}, store.getCities());
    }
}
