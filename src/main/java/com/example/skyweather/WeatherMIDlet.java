/*
 * Runs the MIDlet lifecycle and screen navigation. startApp creates the city store and weather
 * canvas once and shows the canvas; the search form and saved-city list are rebuilt on each call
 * and report back through commandAction. A chosen city goes to canvas.setCity after the display
 * switches back to the canvas, and the store is closed when the MIDlet is destroyed.
 */
package com.example.skyweather;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class WeatherMIDlet extends MIDlet implements CommandListener {
    private Display display;
    private WeatherCanvas canvas;
    private CityStore store;
    private Form searchForm;
    private TextField cityField;
    private List cityList;

    private Command cmdSearch = new Command("Search", Command.OK, 1);
    private Command cmdCancel = new Command("Cancel", Command.CANCEL, 2);
    private Command cmdBack = new Command("Back", Command.BACK, 3);
    private Command cmdOpen = new Command("Open", Command.OK, 1);
    private Command cmdDelete = new Command("Delete", Command.SCREEN, 2);

    /**
     * startApp can run again after pauseApp, so the null checks keep the same store and canvas
     * instead of replacing them on resume.
     */
    protected void startApp() {
        display = Display.getDisplay(this);
        if (store == null) {
            store = new CityStore();
        }
        if (canvas == null) {
            canvas = new WeatherCanvas(this, store);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (store != null) {
            store.close();
        }
    }

    /**
     * notifyDestroyed does not call destroyApp, so it is called here first to close the store.
     */
    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    void showSearch(String city) {
        searchForm = new Form("Search City");
        // The field holds at most 48 characters; a longer initial city makes the TextField
        // constructor throw IllegalArgumentException.
        cityField = new TextField("City", city, 48, TextField.ANY);
        searchForm.append(cityField);
        searchForm.addCommand(cmdSearch);
        searchForm.addCommand(cmdCancel);
        searchForm.setCommandListener(this);
        display.setCurrent(searchForm);
    }

    void showCities() {
        // In an IMPLICIT list, selecting an entry fires List.SELECT_COMMAND, which commandAction
        // treats like Open.
        cityList = new List("Saved Cities", List.IMPLICIT);
        String[] cities = store.getCities();
        for (int i = 0; i < cities.length; i++) {
            cityList.append(cities[i], null);
        }
        cityList.addCommand(cmdOpen);
        cityList.addCommand(cmdDelete);
        cityList.addCommand(cmdBack);
        cityList.setCommandListener(this);
        display.setCurrent(cityList);
    }

    void showInfo(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        // The alert stays 1300 ms, then the display returns to the canvas.
        alert.setTimeout(1300);
        display.setCurrent(alert, canvas);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Screens are told apart by identity against the fields holding the latest form and list;
        // Cancel or any other command on the form just returns to the canvas.
        if (displayable == searchForm) {
            if (command == cmdSearch) {
                String city = cityField.getString();
                display.setCurrent(canvas);
                canvas.setCity(city);
            } else {
                display.setCurrent(canvas);
            }
            return;
        }

        if (displayable == cityList) {
            if (command == cmdBack) {
                display.setCurrent(canvas);
            } else if (command == cmdDelete) {
                // getSelectedIndex is -1 on an empty list, so Delete and Open do nothing then.
                int index = cityList.getSelectedIndex();
                if (index >= 0) {
                    store.removeCity(cityList.getString(index));
                    // The list is rebuilt from the store so it reflects the removal.
                    showCities();
                }
            } else if (command == cmdOpen || command == List.SELECT_COMMAND) {
                int index = cityList.getSelectedIndex();
                if (index >= 0) {
                    String city = cityList.getString(index);
                    display.setCurrent(canvas);
                    canvas.setCity(city);
                }
            }
        }
    }
}
