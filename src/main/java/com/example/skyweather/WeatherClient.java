/*
 * Fetches a three-day forecast as JSON over HTTP and hands the text to WeatherParser, and
 * downloads condition icons scaled to fit a box. loadForecast builds the query URL, httpGet reads
 * the whole response body as UTF-8, and the parser turns it into WeatherData. loadIcon adds a
 * scheme to bare or protocol-relative URLs, decodes the image and passes it through shrink,
 * turning any failure into null. Both network paths close the stream and then the connection in
 * finally blocks.
 */
package com.example.skyweather;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class WeatherClient {
    private static final String API_KEY = "YOUR_API_KEY";
    private static final String FORECAST_ENDPOINT = "http://api.weatherapi.com/v1/forecast.json";

    public WeatherData loadForecast(String city) throws Exception {
        // The city is URL-encoded so spaces or punctuation cannot break the query string; the
        // query asks for three days plus air-quality data.
        String url = FORECAST_ENDPOINT + "?key=" + API_KEY +
                "&q=" + StringUtil.urlEncode(city) + "&days=3&aqi=yes&alerts=no";
        // httpGet throws on a non-200 status or I/O failure, so callers get an exception rather
        // than partially filled data.
        String response = httpGet(url);
        return WeatherParser.parseForecast(response);
    }

    public Image loadIcon(String iconUrl, int maxWidth, int maxHeight) {
        if (iconUrl == null || iconUrl.length() == 0) {
            return null;
        }

        String url = iconUrl;
        if (url.indexOf("//") == 0) {
            url = "http:" + url;
        } else if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0) {
            url = "http://" + url;
        }

        HttpConnection connection = null;
        InputStream input = null;
        try {
            // The third argument asks for timeout exceptions, which the catch below turns into
            // null.
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                return null;
            }
            input = connection.openInputStream();
            Image icon = Image.createImage(input);
            return shrink(icon, maxWidth, maxHeight);
        } catch (Throwable error) {
            return null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only scales down, keeping the aspect ratio, and returns the unscaled source if the pixel
     * work fails. Example: 64x64 into 32x48 fits width first to 32x32, and 32 is under 48, so the
     * result is 32x32.
     */
    private Image shrink(Image source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= maxWidth && sourceHeight <= maxHeight) {
            return source;
        }

        int outWidth = sourceWidth;
        int outHeight = sourceHeight;
        // Height is checked after width using the already reduced height, so both limits hold;
        // integer division rounds down.
        if (outWidth > maxWidth) {
            outHeight = outHeight * maxWidth / outWidth;
            outWidth = maxWidth;
        }
        if (outHeight > maxHeight) {
            outWidth = outWidth * maxHeight / outHeight;
            outHeight = maxHeight;
        }
        // A very wide or tall source can round one side to zero, which createRGBImage cannot take.
        if (outWidth < 1) {
            outWidth = 1;
        }
        if (outHeight < 1) {
            outHeight = 1;
        }

        try {
            int[] sourcePixels = new int[sourceWidth * sourceHeight];
            int[] outputPixels = new int[outWidth * outHeight];
            source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);

            // nearest-neighbour sampling of the source pixels
            for (int y = 0; y < outHeight; y++) {
                // Row y samples source row y*sourceHeight/outHeight, which stays below
                // sourceHeight because y < outHeight; shrinking 64 rows to 32 maps y=5 to row 10.
                int sourceY = y * sourceHeight / outHeight;
                int outputOffset = y * outWidth;
                int sourceOffset = sourceY * sourceWidth;
                for (int x = 0; x < outWidth; x++) {
                    int sourceX = x * sourceWidth / outWidth;
                    outputPixels[outputOffset + x] = sourcePixels[sourceOffset + sourceX];
                }
            }
            // true keeps the alpha channel, so transparent icon backgrounds stay transparent.
            return Image.createRGBImage(outputPixels, outWidth, outHeight, true);
        } catch (Throwable error) {
            return source;
        }
    }

    private String httpGet(String url) throws Exception {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("User-Agent", "SkyWeatherJ2ME-iOS12/4.0");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + code);
            }

            input = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The body is collected in 256-byte chunks until end of stream, so no content-length
            // header is needed.
            byte[] buffer = new byte[256];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decoding happens only after all bytes are collected, so a multibyte UTF-8 character
            // split across two chunks still decodes correctly.
            return new String(output.toByteArray(), "UTF-8");
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
