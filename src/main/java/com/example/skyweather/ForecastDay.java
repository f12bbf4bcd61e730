/*
 * Plain holder for one forecast day; both temperatures default to "-".
 */
package com.example.skyweather;

public class ForecastDay {
    public String date = "";
    public String shortDate = "";
    public String maxC = "-";
    public String minC = "-";
    public String condition = "";
    public String iconUrl = "";
}
