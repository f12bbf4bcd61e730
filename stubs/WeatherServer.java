/*
 * Stand-in for the weather service that WeatherClient calls (forecast JSON and icon images), which
 * can't be reached here. It is not that service: it answers from the small table cities.csv beside
 * this file, with dates from the clock, and every icon is a blank 64x64 PNG.
 *
 * Run: java stubs/WeatherServer.java PORT   (listens on 127.0.0.1:PORT)
 * The emulator's JVM reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT),
 * so each request arrives with its whole URL and the path alone tells a forecast from an icon.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class WeatherServer {
    private static final Map<String, String[]> CITIES = new HashMap<>();
    private static byte[] blankIcon;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path table = Paths.get(WeatherServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("cities.csv");
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] row = line.split(",");
            CITIES.put(key(row[0]), row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        blankIcon = png.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WeatherServer::handle);
        server.start();
        System.out.println("Weather stand-in on 127.0.0.1:" + args[0] + " with " + CITIES.size() + " cities");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/forecast.json")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // Only a name in cities.csv, spacing and case aside, finds a row here; the real
            // service also resolves other kinds of query, such as coordinates.
            String[] row = CITIES.get(key(query.getOrDefault("q", "")));
            if (row == null) {
                send(exchange, 400, "application/json",
                        "{\"error\":{\"code\":1006,\"message\":\"No matching location found.\"}}");
            } else {
                send(exchange, 200, "application/json", forecast(row, query));
            }
        } else if (path.matches("/weather/64x64/(day|night)/\\d+\\.png")) {
            send(exchange, 200, "image/png", blankIcon);
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static String forecast(String[] row, Map<String, String> query) {
        StringBuilder json = new StringBuilder();
        json.append("{\"location\":{\"name\":\"").append(row[0]).append("\"},");
        json.append("\"current\":{\"temp_c\":").append(row[1]).append(",\"feelslike_c\":").append(row[2])
                .append(",\"condition\":").append(condition(row[3], row[4]))
                .append(",\"wind_kph\":").append(row[5]).append(",\"humidity\":").append(row[6])
                .append(",\"uv\":").append(row[7]);
        if ("yes".equals(query.get("aqi"))) {
            // Air quality here holds only us-epa-index, where the real service also returns
            // pollutant figures alongside it.
            json.append(",\"air_quality\":{\"us-epa-index\":").append(row[8]).append("}");
        }
        json.append("},\"forecast\":{\"forecastday\":[");
        int days = Math.min(Integer.parseInt(query.getOrDefault("days", "1")), 3);
        for (int i = 0; i < days; i++) {
            int c = 9 + i * 4;
            if (i > 0) json.append(",");
            // Each day here holds only a date and a day block; the real service also sends
            // date_epoch, astro and hourly data.
            json.append("{\"date\":\"").append(LocalDate.now().plusDays(i)).append("\",\"day\":{\"maxtemp_c\":")
                    .append(row[c]).append(",\"mintemp_c\":").append(row[c + 1])
                    .append(",\"condition\":").append(condition(row[c + 2], row[c + 3])).append("}}");
        }
        return json.append("]}}").toString();
    }

    private static String condition(String text, String icon) {
        // Icons always point at the day path, where the real service also gives night icons after
        // dark.
        return "{\"text\":\"" + text + "\",\"icon\":\"//cdn.weatherapi.com/weather/64x64/day/" + icon + ".png\"}";
    }

    /** Spacing and letter case aside, as the app's own CityStore compares names. */
    private static String key(String city) {
        return city.trim().replaceAll("\\s+", " ").toLowerCase();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
