/*
 * Stand-in for the geocoding web service at https://maps.googleapis.com, which can't be reached
 * here: a JDK HttpServer on a free loopback port that reverse geocodes on a small table of places.
 * GET /maps/api/geocode/json?latlng=LAT,LNG&key=K answers the nearest place within MAX_KM as the
 * first result's "formatted_address", ZERO_RESULTS when none is that near, and INVALID_REQUEST
 * (HTTP 400) for a malformed latlng. Any key is accepted.
 */
package geocodingservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeocodingWebService {
    static final double MAX_KM = 5.0;
    static final Object[][] PLACES = {
            {"Place de l'Hôtel de Ville, 75004 Paris, France", 48.8566, 2.3522},
            {"Pariser Platz, 10117 Berlin, Deutschland", 52.5163, 13.3777},
            {"Bahnhofplatz, 8001 Zürich, Schweiz", 47.3779, 8.5403},
            {"Plaza de Mayo, C1087 Buenos Aires, Argentina", -34.6083, -58.3712},
    };
    static final Pattern LATLNG = Pattern.compile("latlng=(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)(&|$)");
    static String host;

    /**
     * Starts the server and sends the JVM's https requests for maps.googleapis.com to it; other
     * https hosts fail as unknown. Once per JVM: later calls do nothing.
     */
    public static synchronized void start() throws IOException {
        if (host != null) {
            return;
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/maps/api/geocode/json", GeocodingWebService::answer);
        server.start();
        host = loopback.getHostAddress() + ":" + server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"maps.googleapis.com".equals(url.getHost())) {
                    throw new UnknownHostException(url.getHost());
                }
                return new URL("http://" + host + url.getFile()).openConnection();
            }
        });
    }

    static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // A missing key passes too; the real service answers REQUEST_DENIED.
        Matcher latLng = LATLNG.matcher(query == null ? "" : query);
        int code = 200;
        String body = "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
        if (!latLng.find()) {
            code = 400;
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        } else {
            String name = nearest(Double.parseDouble(latLng.group(1)), Double.parseDouble(latLng.group(2)));
            if (name != null) {
                // Only formatted_address is given; real results also carry address_components,
                // geometry and place_id.
                body = "{\"results\":[{\"formatted_address\":\"" + name + "\"}],\"status\":\"OK\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The name of the place nearest to the point, by great-circle distance, or null past MAX_KM. */
    static String nearest(double latitude, double longitude) {
        String name = null;
        double best = MAX_KM;
        for (Object[] place : PLACES) {
            double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians((Double) place[1]);
            double dLat = lat2 - lat1, dLon = Math.toRadians((Double) place[2] - longitude);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            double km = 2 * 6371.0 * Math.asin(Math.sqrt(a));
            if (km <= best) {
                best = km;
                name = (String) place[0];
            }
        }
        return name;
    }
}
