// Stand-in for the bike-sharing web service that ContractLoader and StationLoader call, which can't
// be reached here. A small HTTPS server on this machine, JDK only, serving the stations of a data
// file (stations.txt) with the calls and fields that the loaders read; any apiKey is taken. It makes
// its own self-signed certificate for localhost and a trust store (trust.p12, password changeit)
// for the JVM that runs the app.
// Run: java stubs/WebServiceStub.java <port> <folder for the key stores> stubs/stations.txt

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStub {

    private static final String PASSWORD = "changeit";

    /** contract;number;name;address;status;stands;bikes;last_update;bonus;banking */
    private static final List<String[]> STATIONS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) STATIONS.add(line.split(";", -1));
        }

        File keys = new File(dir, "server.p12");
        File trust = new File(dir, "trust.p12");
        if (!trust.exists()) {
            dir.mkdirs();
            File cert = new File(dir, "server.cer");
            File trustPart = new File(dir, "trust.part");
            keys.delete();
            cert.delete();
            trustPart.delete();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.getPath());
            keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-storetype", "PKCS12", "-keystore", trustPart.getPath(),
                    "-file", cert.getPath());
            // Renamed at the end, so a JVM that finds the trust store finds it whole.
            if (!trustPart.renameTo(trust)) throw new IOException("cannot write " + trust);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WebServiceStub::handle);
        server.start();
        System.out.println("WebServiceStub: https://localhost:" + port + "/vls/v1");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storepass", PASSWORD));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed: " + command);
    }

    /** GET .../contracts, .../stations?contract=NAME and .../stations/NUMBER?contract=NAME; 404 else. */
    private static void handle(HttpExchange exchange) throws IOException {
        // Only the end of the path is matched, so these replies come under any prefix, while the
        // real service answers these calls only under /vls/v1.
        String path = exchange.getRequestURI().getPath();
        String contract = parameter(exchange.getRequestURI().getQuery(), "contract");
        String body = null;
        if (path.endsWith("/contracts")) {
            Set<String> names = new LinkedHashSet<>();
            for (String[] station : STATIONS) names.add(station[0]);
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String name : names) json.add("{\"name\":" + quote(name) + "}");
            body = json.toString();
        } else if (path.endsWith("/stations")) {
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String[] station : STATIONS) if (station[0].equals(contract)) json.add(toJson(station));
            if (json.length() > 2) body = json.toString();
        } else if (path.contains("/stations/")) {
            String number = path.substring(path.lastIndexOf('/') + 1);
            for (String[] station : STATIONS) if (station[0].equals(contract) && station[1].equals(number)) body = toJson(station);
        }

        byte[] reply = (body != null ? body : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body != null ? 200 : 404, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String toJson(String[] s) {
        StringBuilder json = new StringBuilder("{\"number\":" + s[1] + ",\"contract_name\":" + quote(s[0]) + ",\"name\":" + quote(s[2])
                + ",\"address\":" + quote(s[3]) + ",\"status\":" + quote(s[4]) + ",\"available_bike_stands\":" + s[5]
                + ",\"available_bikes\":" + s[6]);
        if (!s[7].isEmpty()) json.append(",\"last_update\":").append(s[7]);
        return json.append(",\"bonus\":").append(s[8]).append(",\"banking\":").append(s[9]).append('}').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
