/*
 * Small working replacement for the Google Directions web API, which can't be reached here. It
 * serves GET /maps/api/directions/json?origin=lat,lng&destination=lat,lng on loopback and
 * answers, in the API's shape, a straight route between the two points: its great-circle
 * distance, a duration at 30 km/h, and its points in the encoded polyline format; without a key it
 * denies the request and gives no route. Setting the system property directions.url to url()
 * points the app's Google API client at it.
 */
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ServidorDirecciones {
    private static final double RADIO_TIERRA_M = 6371000;
    private static final double VELOCIDAD_M_S = 30000 / 3600.0;
    private static final int PUNTOS = 10;

    private final HttpServer servidor;

    /** Starts on a free port of the loopback address. */
    public ServidorDirecciones() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/maps/api/directions/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange intercambio) throws IOException {
                byte[] bytes = ruta(consulta(intercambio.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
                intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                intercambio.sendResponseHeaders(200, bytes.length);
                try (OutputStream salida = intercambio.getResponseBody()) {
                    salida.write(bytes);
                }
            }
        });
        servidor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void stop() {
        servidor.stop(0);
    }

    private static Map<String, String> consulta(String query) {
        Map<String, String> valores = new HashMap<>();
        for (String par : query.split("&")) {
            String[] partes = par.split("=", 2);
            valores.put(partes[0], partes.length > 1 ? URLDecoder.decode(partes[1], StandardCharsets.UTF_8) : "");
        }
        return valores;
    }

    private static String ruta(Map<String, String> valores) {
        if (valores.getOrDefault("key", "").isEmpty()) {
            return "{\"status\":\"REQUEST_DENIED\",\"routes\":[]}";
        }
        String[] origen = valores.get("origin").split(",");
        String[] destino = valores.get("destination").split(",");
        double lat1 = Double.parseDouble(origen[0]), lng1 = Double.parseDouble(origen[1]);
        double lat2 = Double.parseDouble(destino[0]), lng2 = Double.parseDouble(destino[1]);

        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((f2 - f1) / 2), 2)
                + Math.cos(f1) * Math.cos(f2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        long metros = Math.round(2 * RADIO_TIERRA_M * Math.asin(Math.sqrt(a)));
        long segundos = Math.round(metros / VELOCIDAD_M_S);

        StringBuilder puntos = new StringBuilder();
        long latAnterior = 0, lngAnterior = 0;
        for (int i = 0; i <= PUNTOS; i++) {
            long lat = Math.round((lat1 + (lat2 - lat1) * i / PUNTOS) * 1e5);
            long lng = Math.round((lng1 + (lng2 - lng1) * i / PUNTOS) * 1e5);
            codificar(puntos, lat - latAnterior);
            codificar(puntos, lng - lngAnterior);
            latAnterior = lat;
            lngAnterior = lng;
        }
        String linea = puntos.toString().replace("\\", "\\\\");

        return String.format(Locale.US, "{\"status\":\"OK\",\"routes\":[{"
                        + "\"overview_polyline\":{\"points\":\"%1$s\"},"
                        + "\"legs\":[{\"distance\":{\"text\":\"%2$.1f km\",\"value\":%3$d},"
                        + "\"duration\":{\"text\":\"%4$d mins\",\"value\":%5$d},"
                        + "\"steps\":[{\"polyline\":{\"points\":\"%1$s\"}}]}]}]}",
                linea, metros / 1000.0, metros, Math.max(1, Math.round(segundos / 60.0)), segundos);
    }

    /** One value of the encoded polyline format: zigzag-signed, 5 bits a letter, plus 63. */
    private static void codificar(StringBuilder salida, long valor) {
        long v = valor < 0 ? ~(valor << 1) : valor << 1;
        while (v >= 0x20) {
            salida.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        salida.append((char) (v + 63));
    }
}
