/*
 * Stand-in for the two web services the app calls: the operator portal (a billing service, which
 * answers consumption for the accounts of portal-accounts.properties after checking Basic
 * credentials) and the public phone directory (which looks numbers up in directory.properties).
 * One HTTPS server on this machine's loopback, port 443; its certificate holds both host names.
 * The hosts file and trust store beside the data (JVM settings in the build) point the app at it.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OperatorWebServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String SEARCH_FIELD = "ctl00$loginSearchRibbon$tbSearchPhoneBookWhoOrWhat";
    private static HttpsServer sServer;

    private OperatorWebServer() {
    }

    /** Serves until standard input closes, so a server started by another process ends with it. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("serving");
        while (System.in.read() >= 0) {
            // keep serving
        }
        System.exit(0);
    }

    /** Starts the server once; a server already bound to the port is left serving. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = OperatorWebServer.class.getResourceAsStream("keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        // The JDK's own TLS, whatever provider a test runtime puts first.
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        try {
            sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        sServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sServer.createContext("/android/monitorinfo/infoxml.ashx", OperatorWebServer::consumption);
        sServer.createContext("/Page_SearchResults.aspx", OperatorWebServer::directory);
        sServer.start();
    }

    private static Properties data(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = OperatorWebServer.class.getResourceAsStream(name)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xml(String tag, String value) {
        return "<" + tag + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + tag + ">";
    }

    /** The account's consumption as the portal's XML, or 401 for unknown credentials. */
    private static void consumption(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String account = null;
        String[] fields = null;
        if (header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            account = colon < 0 ? null : data("portal-accounts.properties").getProperty(credentials.substring(0, colon));
            fields = account == null ? null : account.split("\\|", -1);
            if (fields != null && !fields[0].equals(credentials.substring(colon + 1))) {
                fields = null;
            }
        }
        if (fields == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Info>");
        body.append(xml("Poraba", fields[1])).append(xml("Moneta", fields[2])).append("<Quotas>");
        for (String quota : fields[3].split(";")) {
            String[] parts = quota.split(",");
            if (parts.length == 4) {
                body.append("<Quota>").append(xml("ShortDescription", parts[0])).append(xml("Unit", parts[1]))
                        .append(xml("Available", parts[2])).append(xml("Used", parts[3])).append("</Quota>");
            }
        }
        reply(exchange, 200, "text/xml", body.append("</Quotas></Info>").toString());
    }

    /** A results page with one link a match, classed by its kind, the name hyphenated in its path. */
    private static void directory(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String number = formField(body, contentType == null ? "" : contentType, SEARCH_FIELD);
        StringBuilder page = new StringBuilder("<html><body><div id=\"results\">");
        if (number != null) {
            String key = number.replaceAll("[^0-9+]", "").replaceFirst("^(\\+|00)386", "0");
            String entries = data("directory.properties").getProperty(key, "");
            int n = 0;
            for (String entry : entries.split(";")) {
                int colon = entry.indexOf(':');
                if (colon > 0) {
                    String name = entry.substring(colon + 1).trim();
                    String path = name.toLowerCase(Locale.ROOT).replace(' ', '-');
                    page.append("<a class=\"").append(entry.substring(0, colon)).append("\" href=\"/imenik/")
                            .append(path).append("?id=").append(++n).append("\">").append(name).append("</a>\n");
                }
            }
        }
        reply(exchange, 200, "text/html", page.append("</div></body></html>").toString());
    }

    /** The value of one field of a multipart/form-data body, or null. */
    private static String formField(String body, String contentType, String field) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + field + "\"")) {
                String value = part.substring(headersEnd + 4);
                return value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            }
        }
        return null;
    }
}
