/*
 * Stand-in for the Google Maps web APIs (Places nearby search and Distance Matrix), a server that
 * can't be had here: a small HTTP server on 127.0.0.1 serving the two paths that PlaceApi builds,
 * from the petrol stations of stubs/data/stations.json. Road distances are the straight-line
 * distance times 1.3. The app reaches it once its PREF_MAPS_API_URL setting holds getBaseUrl().
 */
package stubs.webapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers each connection with one request on the loopback port, parses only the query string and
 * routes by path suffix. The API key and all other parameters are ignored.
 */
public class MapsWebApiServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Nearby search always uses this 50 km reach and ignores any radius parameter; the real
     * service honours radius.
     */
    private static final double REACH_METRES = 50000;

    private final ServerSocket serverSocket;
    private final List<Map<String, Object>> stations;

    @SuppressWarnings("unchecked")
    public MapsWebApiServer() throws IOException {
        try (InputStream in = MapsWebApiServer.class.getResourceAsStream("/stations.json")) {
            stations = MAPPER.readValue(in, List.class);
        }
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "maps-web-api");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return The base address of the web APIs, for the app's PREF_MAPS_API_URL setting.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/maps/api/";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                // closed, or the client left: take the next one
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = reader.readLine();
        String line;
        do {
            line = reader.readLine();
        } while (line != null && !line.isEmpty());

        // the query is read as sent: PlaceApi leaves the '|' between destinations unescaped
        String target = requestLine.split(" ")[1];
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> params = new HashMap<>();
        if (target.contains("?")) {
            for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1
                        ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }

        int code = 200;
        Object body;
        if (path.endsWith("/place/nearbysearch/json")) {
            body = nearbySearch(params);
        } else if (path.endsWith("/distancematrix/json")) {
            body = distanceMatrix(params);
        } else {
            code = 404;
            body = Map.of("status", "NOT_FOUND");
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private Map<String, Object> nearbySearch(Map<String, String> params) {
        final double[] origin = parseLatLng(params.get("location"));
        List<Map<String, Object>> inReach = new ArrayList<>();
        for (Map<String, Object> station : stations) {
            if (metresTo(origin, station) <= REACH_METRES) {
                inReach.add(station);
            }
        }
        // Results are ranked by distance; the real nearby search ranks by prominence unless
        // rankby=distance is asked for.
        inReach.sort(Comparator.comparingDouble(station -> metresTo(origin, station)));

        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> station : inReach.subList(0, Math.min(20, inReach.size()))) {
            Map<String, Object> location = new LinkedHashMap<>();
            location.put("lat", station.get("lat"));
            location.put("lng", station.get("lng"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("place_id", station.get("place_id"));
            result.put("name", station.get("name"));
            result.put("geometry", Map.of("location", location));
            results.add(result);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
        response.put("results", results);
        return response;
    }

    private Map<String, Object> distanceMatrix(Map<String, String> params) {
        // Exactly one origin is supported and one row is returned; the real service accepts
        // several '|'-separated origins and returns one row for each.
        double[] origin = parseLatLng(params.get("origins"));
        List<Map<String, Object>> elements = new ArrayList<>();
        for (String destination : params.get("destinations").split("\\|")) {
            String placeId = destination.replace("place_id:", "");
            Map<String, Object> element = new LinkedHashMap<>();
            element.put("status", "NOT_FOUND");
            for (Map<String, Object> station : stations) {
                if (station.get("place_id").equals(placeId)) {
                    element.put("status", "OK");
                    // Elements carry only distance.value in metres, without the text and duration
                    // fields that the real response includes.
                    element.put("distance", Map.of("value", Math.round(metresTo(origin, station) * 1.3)));
                }
            }
            elements.add(element);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "OK");
        response.put("rows", List.of(Map.of("elements", elements)));
        return response;
    }

    private static double[] parseLatLng(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    // great-circle distance in metres
    private static double metresTo(double[] origin, Map<String, Object> station) {
        double lat1 = Math.toRadians(origin[0]);
        double lat2 = Math.toRadians(((Number) station.get("lat")).doubleValue());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(((Number) station.get("lng")).doubleValue() - origin[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
