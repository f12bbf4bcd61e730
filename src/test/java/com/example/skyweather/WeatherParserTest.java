/*
 * Feeds hand-built forecast JSON to WeatherParser.parseForecast and checks the strings it keeps.
 * Figures are cut, not rounded, to one decimal, and names lose their escapes and runs of spaces.
 * Absent keys get fallbacks, and at most three days are read.
 */
package com.example.skyweather;

import static org.junit.Assert.*;

import org.junit.Test;

public class WeatherParserTest {
    private static String day(String date, String day) {
        return "{\"date\":\"" + date + "\",\"date_epoch\":1," + day + "}";
    }

    @Test
    public void readsFiguresCutToOneDecimal() {
        WeatherData data = WeatherParser.parseForecast("{\"location\":{\"name\":\"St. \\\"John\\\"  Town\"},"
                + "\"current\":{\"temp_c\":15.67,\"feelslike_c\": 15,\"condition\":{\"text\":\"Sunny\",\"icon\":\"//x/113.png\"},"
                + "\"wind_kph\":-0.99,\"humidity\":55,\"uv\":2.25,\"air_quality\":{\"co\":230.3,\"us-epa-index\":3},\"gb\":9},"
                + "\"forecast\":{\"forecastday\":[]}}");
        assertEquals("St. \"John\" Town", data.city);
        // 15.67 gives 15.6, -0.99 gives -0.9 and 2.25 gives 2.2, while a whole 15 stays 15 with no
        // decimal added.
        assertEquals("15.6", data.tempC);
        assertEquals("15", data.feelsC);
        assertEquals("Sunny", data.condition);
        assertEquals("//x/113.png", data.iconUrl);
        assertEquals("-0.9", data.windKph);
        assertEquals("2.2", data.uv);
        // us-epa-index gives the air index; neither the co figure nor the later gb key is taken
        // for it.
        assertEquals("3", data.airIndex);
        assertEquals(0, data.days.length);
    }

    @Test
    public void missingKeysGiveBlanksLondonAndNoAirIndex() {
        WeatherData data = WeatherParser.parseForecast("{\"current\":{\"temp_c\":1.0}}");
        // With no location, the city falls back to London; with no air_quality, the index is a
        // dash.
        assertEquals("London", data.city);
        assertEquals("1.0", data.tempC);
        assertEquals("", data.condition);
        assertEquals("", data.humidity);
        assertEquals("-", data.airIndex);
        assertEquals(0, data.days.length);
    }

    @Test
    public void readsAtMostThreeDaysWithTheDayConditionBeforeAstroAndHours() {
        // The first two days carry hours with a condition of their own, which the day must not
        // take.
        String hours = "\"astro\":{\"sunrise\":\"08:00 AM\"},\"hour\":[{\"time\":\"00:00\",\"condition\":{\"text\":\"Clear\",\"icon\":\"//n.png\"}}]";
        WeatherData data = WeatherParser.parseForecast("{\"location\":{\"name\":\"Oslo\"},\"current\":{},\"forecast\":{\"forecastday\":["
                + day("2026-12-17", "\"day\":{\"maxtemp_c\":3.99,\"mintemp_c\":-2.5,\"condition\":{\"text\":\"Snow\",\"icon\":\"//d.png\"}}," + hours) + ","
                + day("2026-12-18", "\"day\":{\"maxtemp_c\":1}," + hours) + ","
                + day("12-19", "\"day\":{}") + ","
                + day("2026-12-20", "\"day\":{}") + "]}}");
        assertEquals(3, data.days.length);
        ForecastDay first = data.days[0];
        assertEquals("2026-12-17", first.date);
        assertEquals("12-17", first.shortDate);
        assertEquals("3.9", first.maxC);
        assertEquals("-2.5", first.minC);
        assertEquals("Snow", first.condition);
        assertEquals("//d.png", first.iconUrl);
        // A day block without a condition gives Forecast and an empty icon, and one without
        // mintemp_c gives an empty minimum, rather than any of the hour's values.
        assertEquals("Forecast", data.days[1].condition);
        assertEquals("", data.days[1].iconUrl);
        assertEquals("", data.days[1].minC);
        // A date too short to hold a month-day part gives Day, and the fourth day is dropped.
        assertEquals("Day", data.days[2].shortDate);
    }
}
