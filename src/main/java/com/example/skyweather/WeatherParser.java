/*
 * Extracts forecast fields from JSON by plain string search, not a full parser. parseForecast cuts
 * the text into location, current and forecast segments by key position, then value reads the
 * first occurrence of a key within a segment, nested looks for a key after an enclosing object
 * name, and num trims decimals. Missing keys give empty strings, with "London", "-", "Forecast" or
 * "Day" filled in for some fields. The slicing depends on "location" appearing before "current"
 * and "current" before "forecast".
 */
package com.example.skyweather;

public class WeatherParser {
    public static WeatherData parseForecast(String json) {
        WeatherData data = new WeatherData();
        // If the end key is absent, between returns everything from the start key to the end of
        // the text.
        String location = between(json, "\"location\"", "\"current\"");
        String current = between(json, "\"current\"", "\"forecast\"");
        String forecastDays = after(json, "\"forecast\"");

        data.city = value(location, "name");
        if (data.city.length() == 0) {
            data.city = "London";
        }

        data.tempC = num(current, "temp_c");
        data.feelsC = num(current, "feelslike_c");
        data.condition = nested(current, "condition", "text");
        data.iconUrl = nested(current, "condition", "icon");
        data.windKph = num(current, "wind_kph");
        data.humidity = num(current, "humidity");
        data.uv = num(current, "uv");
        // The air-quality slice stops at the first "}", which closes that object as long as it
        // holds no nested object.
        data.airIndex = num(between(current, "\"air_quality\"", "}"), "us-epa-index");
        if (data.airIndex.length() == 0) {
            data.airIndex = "-";
        }

        data.days = readDays(forecastDays);
        return data;
    }

    private static ForecastDay[] readDays(String json) {
        // At most three days are read into a fixed array, then copied into one sized to the count
        // found.
        ForecastDay[] days = new ForecastDay[3];
        int count = 0;
        int position = 0;

        while (count < 3) {
            // Each day is found by its "date" key and sliced up to the next "date" key, so its
            // "day" and "astro" lookups cannot reach into the following day.
            int start = json.indexOf("\"date\"", position);
            if (start < 0) {
                break;
            }
            int next = json.indexOf("\"date\"", start + 8);
            String item;
            // indexOf returns -1 when no later date exists, so the last day takes the rest of the
            // text.
            if (next > start) {
                item = json.substring(start, next);
            } else {
                item = json.substring(start);
            }
            String day = between(item, "\"day\"", "\"astro\"");
            ForecastDay forecast = new ForecastDay();
            forecast.date = value(item, "date");
            forecast.shortDate = shortDate(forecast.date);
            forecast.maxC = num(day, "maxtemp_c");
            forecast.minC = num(day, "mintemp_c");
            forecast.condition = nested(day, "condition", "text");
            forecast.iconUrl = nested(day, "condition", "icon");
            if (forecast.condition.length() == 0) {
                forecast.condition = "Forecast";
            }
            days[count] = forecast;
            count++;
            // Searching resumes past the current key, so the same "date" is never found twice.
            position = start + 8;
        }

        ForecastDay[] result = new ForecastDay[count];
        for (int i = 0; i < count; i++) {
            result[i] = days[i];
        }
        return result;
    }

    /**
     * Finds the object name, then the first matching key after it, which may lie beyond that
     * object if the key is missing inside it.
     */
    private static String nested(String json, String object, String key) {
        int start = json.indexOf("\"" + object + "\"");
        if (start < 0) {
            return "";
        }
        return value(json.substring(start), key);
    }

    private static String shortDate(String value) {
        if (value == null || value.length() < 10) {
            return "Day";
        }
        return value.substring(5, 10);
    }

    // keeps at most one digit after the decimal point
    private static String num(String source, String key) {
        String raw = value(source, key);
        int point = raw.indexOf('.');
        // "15.67" has its point at 2 and 2+2 < 5, giving "15.6" by truncation, not rounding;
        // "15.6" is returned unchanged.
        if (point >= 0 && point + 2 < raw.length()) {
            return raw.substring(0, point + 2);
        }
        return raw;
    }

    /**
     * Reads the value after the first "key" and its colon: a quoted string up to the next
     * unescaped quote, or unquoted text up to a comma, brace or bracket; both go through
     * StringUtil.clean.
     */
    private static String value(String source, String key) {
        if (source == null) {
            return "";
        }
        String quoted = "\"" + key + "\"";
        int keyPos = source.indexOf(quoted);
        if (keyPos < 0) {
            return "";
        }
        int colon = source.indexOf(':', keyPos + quoted.length());
        if (colon < 0) {
            return "";
        }
        int start = colon + 1;
        // Skips spaces and control characters such as tabs and newlines, which are all at or below
        // ' '.
        while (start < source.length() && source.charAt(start) <= ' ') {
            start++;
        }
        if (start < source.length() && source.charAt(start) == '"') {
            StringBuffer value = new StringBuffer();
            int index = start + 1;
            boolean escaped = false;
            while (index < source.length()) {
                char ch = source.charAt(index++);
                if (escaped) {
                    value.append(ch);
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '"') {
                    break;
                } else {
                    value.append(ch);
                }
            }
            return StringUtil.clean(value.toString());
        }

        // Numbers, booleans and null are returned as raw text, so a JSON null reads as "null".
        int end = start;
        while (end < source.length()) {
            char ch = source.charAt(end);
            if (ch == ',' || ch == '}' || ch == ']') {
                break;
            }
            end++;
        }
        return StringUtil.clean(source.substring(start, end));
    }

    private static String between(String source, String start, String end) {
        if (source == null) {
            return "";
        }
        int left = source.indexOf(start);
        if (left < 0) {
            return "";
        }
        // The end key is searched only after the start key, so a matching prefix at left cannot
        // end the slice early.
        int right = source.indexOf(end, left + start.length());
        if (right < 0) {
            return source.substring(left);
        }
        return source.substring(left, right);
    }

    private static String after(String source, String start) {
        if (source == null) {
            return "";
        }
        int left = source.indexOf(start);
        if (left < 0) {
            return "";
        }
        return source.substring(left + start.length());
    }
}
