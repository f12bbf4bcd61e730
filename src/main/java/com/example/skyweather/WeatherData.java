/*
 * Holds one forecast as display-ready strings, with "-" for readings not filled in, and can build
 * a fully populated instance with three days from fixed values.
 */
package com.example.skyweather;

public class WeatherData {
    public String city = "London";
    public String tempC = "-";
    public String feelsC = "-";
    public String condition = "Partly cloudy";
    public String iconUrl = "";
    public String windKph = "-";
    public String humidity = "-";
    public String uv = "-";
    public String airIndex = "-";
    /**
     * Stays null until sample or the parser sets it; the parser may leave it with zero to three
     * entries.
     */
    public ForecastDay[] days;

    public static WeatherData sample(String city) {
        WeatherData data = new WeatherData();
        // A null or empty city keeps the default "London".
        if (city != null && city.length() > 0) {
            data.city = city;
        }
        data.tempC = "15.0";
        data.feelsC = "15.6";
        data.condition = "Partly cloudy";
        data.iconUrl = "//cdn.weatherapi.com/weather/64x64/day/116.png";
        data.windKph = "4.3";
        data.humidity = "55";
        data.uv = "2.2";
        data.airIndex = "2";
        data.days = new ForecastDay[3];
        data.days[0] = day("2026-03-23", "13.5", "8.3", "Overcast", "//cdn.weatherapi.com/weather/64x64/day/122.png");
        data.days[1] = day("2026-03-24", "14.0", "8.0", "Cloudy", "//cdn.weatherapi.com/weather/64x64/day/119.png");
        data.days[2] = day("2026-03-25", "16.0", "9.0", "Sunny", "//cdn.weatherapi.com/weather/64x64/day/113.png");
        return data;
    }

    private static ForecastDay day(String date, String max, String min, String condition, String icon) {
        ForecastDay day = new ForecastDay();
        day.date = date;
        // Takes characters 5 to 10 of a yyyy-MM-dd string, giving MM-dd; a shorter string throws
        // StringIndexOutOfBoundsException.
        day.shortDate = date.substring(5, 10);
        day.maxC = max;
        day.minC = min;
        day.condition = condition;
        day.iconUrl = icon;
        return day;
    }
}
