/*
 * Keeps a list of city names in a MIDP record store, one UTF-8 record per city. Whenever the store
 * can't be read or holds no usable name, the list falls back to "London". addCity and contains
 * both go through getCities, so every comparison sees cleaned, case-insensitive names and that
 * fallback. If the store fails to open, recordStore stays null. getCities then returns only
 * "London", removeCity does nothing, and addCity's errors are swallowed. close releases the store
 * once the caller is done.
 */
package com.example.skyweather;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CityStore {
    private static final String STORE_NAME = "SkyWeatherCities";
    private RecordStore recordStore;

    public CityStore() {
        try {
            recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // Seeds "London" only on the first open, when the store is still empty.
            // addCity would skip it: contains() sees the "London" fallback of getCities().
            if (recordStore.getNumRecords() == 0) {
                byte[] bytes = "London".getBytes("UTF-8");
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            // A failed open leaves the field null, and every later method either checks for null
            // or swallows the exception.
            recordStore = null;
        }
    }

    public void addCity(String city) {
        String value = StringUtil.clean(city);
        // Blank names and names already listed are dropped; "london" is rejected even on an empty
        // store, because contains sees the fallback.
        if (value.length() == 0 || contains(value)) return;
        try {
            byte[] bytes = value.getBytes("UTF-8");
            // Any failure here, including a null store, is silently discarded, so the caller gets
            // no signal that nothing was saved.
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {}
    }

    public void removeCity(String city) {
        String value = StringUtil.clean(city);
        if (value.length() == 0 || recordStore == null) return;
        try {
            // No filter or comparator is passed, so records come in whatever order the platform
            // gives.
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int id = enumeration.nextRecordId();
                String item = new String(recordStore.getRecord(id), "UTF-8");
                // Stored text is compared after clean and lowercasing, so "  new  york" removes a
                // record holding "New York".
                if (same(item, value)) {
                    recordStore.deleteRecord(id);
                    // Only the first match is removed; addCity never writes a duplicate in the
                    // first place.
                    break;
                }
            }
            enumeration.destroy();
        } catch (Exception e) {}
    }

    public boolean contains(String city) {
        String[] cities = getCities();
        for (int i = 0; i < cities.length; i++) {
            if (same(cities[i], city)) return true;
        }
        return false;
    }

    /**
     * The returned array is never empty.
     */
    public String[] getCities() {
        Vector vector = new Vector();
        if (recordStore != null) {
            try {
                RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    int id = enumeration.nextRecordId();
                    String city = StringUtil.clean(new String(recordStore.getRecord(id), "UTF-8"));
                    // Records that clean to nothing are skipped, so they neither appear in the
                    // list nor count against the fallback.
                    if (city.length() > 0) vector.addElement(city);
                }
                enumeration.destroy();
            } catch (Exception e) {}
        }
        if (vector.size() == 0) vector.addElement("London");
        String[] cities = new String[vector.size()];
        for (int i = 0; i < cities.length; i++) {
            cities[i] = (String) vector.elementAt(i);
        }
        return cities;
    }

    public void close() {
        try {
            if (recordStore != null) recordStore.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * A null on either side never matches; otherwise "  New  York " equals "new york".
     */
    private boolean same(String a, String b) {
        if (a == null || b == null) return false;
        return StringUtil.clean(a).toLowerCase().equals(StringUtil.clean(b).toLowerCase());
    }
}
