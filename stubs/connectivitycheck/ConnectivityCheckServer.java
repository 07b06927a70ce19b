/*
 * Stand-in for the vendor's connectivity-check server, which cannot be reached here: an HTTPS
 * server on 127.0.0.1:443 whose certificate (server.p12) is issued to *.vendor.example. It answers
 * /generate_204 with 204, or with the status given, and the current time in its Date header, and
 * prints a line for each request.
 * It runs as a single-file program, out of the app's build:
 * java ConnectivityCheckServer.java server.p12 changeit [STATUS]
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConnectivityCheckServer {

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        int status = args.length > 2 ? Integer.parseInt(args[2]) : 204;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/generate_204", exchange -> {
            System.out.println(exchange.getRequestMethod() + " /generate_204 " + status);
            exchange.getResponseHeaders().set("Date",
                    DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("connectivity check answering " + status + " on 127.0.0.1:443");
    }
}
