// Stand-in for the three web hosts that UpdateWidgetService calls and that can't be reached
// here: the airline's booking site (https), the status host and the location host (http). It is
// one loopback server that this JVM reaches through its standard proxy settings, so no URL in the
// app changes; it answers from the files beside it: schedule.txt (flights and currency rates),
// status.txt (the status line) and locations.txt (where each caller is). booking.p12 holds the
// booking site's certificate, which start() makes this JVM trust.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs a loopback HTTP server on a free port, and start() sets this JVM's http and https proxy
 * properties to that port and installs its TLS context, built from the PKCS12 key file and
 * trusting that same file, as the default HTTPS socket factory. Each accepted socket is served on
 * its own daemon thread, and a CONNECT on a plain connection wraps the socket in server-side TLS
 * whose requests are answered for the host that CONNECT named. answer() picks the reply by host
 * and path: a root page sets a random session cookie, and the flight page answers 403 unless that
 * cookie's session is known, then returns gzip-compressed rows from schedule.txt with fares
 * multiplied by the rate for the requested currency. The status host returns the first line of the
 * status file, and the location host returns JSON coordinates looked up by the caller's address in
 * locations.txt, with 0 when the address is not listed. close() stops accepting and closes every
 * socket it has accepted.
 */
public class StandInSites implements Closeable {

    static final Path DIR = Paths.get("stubs/sites");
    static final char[] KEY_PASSWORD = "standin".toCharArray();
    static final DateTimeFormatter PAGE_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** The file whose first line the status host answers. */
    public Path status = DIR.resolve("status.txt");

    final ServerSocket server;
    final SSLContext tls;
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /** Starts the stand-in and points this JVM's proxy and trust settings at it. */
    public static StandInSites start() throws Exception {
        StandInSites sites = new StandInSites();
        String port = Integer.toString(sites.server.getLocalPort());
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sites.tls.getSocketFactory());
        return sites;
    }

    StandInSites() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("booking.p12"))) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    Thread connection = new Thread(() -> serve(socket, null));
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops answering: new connections are refused and open ones closed. */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : open) {
            socket.close();
        }
    }

    /**
     * Answers the requests on one connection. On the proxy's own connection a CONNECT turns it
     * into a TLS tunnel to tunnelHost; other requests name their host in the URL.
     */
    void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                String[] request = requestLine.split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
                if (request[0].equals("CONNECT") && tunnelHost == null) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    String host = request[1].split(":")[0];
                    SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), false);
                    tunnel.setUseClientMode(false);
                    serve(tunnel, host);
                    return;
                }
                URI uri = URI.create(request[1]);
                answer(tunnelHost != null ? tunnelHost : uri.getHost(), uri, headers, s.getInetAddress(), out);
            }
        } catch (IOException e) {
        }
    }

    void answer(String host, URI uri, Map<String, String> headers, InetAddress caller, OutputStream out) throws IOException {
        String path = uri.getPath();
        if (host.equals("booking.airasia.com") && path.equals("/")) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            respond(out, 200, "Set-Cookie: session=" + session + "; path=/\r\n", "<html><body>Book a flight</body></html>\n".getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("booking.airasia.com") && path.equals("/Flight/Select")) {
            String cookie = headers.getOrDefault("cookie", "");
            if (!sessions.contains(cookie.replaceFirst("^.*session=([^;]*).*$", "$1"))) {
                respond(out, 403, "", "no session\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String page = flightPage(query(uri));
            if (page == null) {
                respond(out, 400, "", "unknown currency\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(page.getBytes(StandardCharsets.UTF_8));
            }
            respond(out, 200, "Content-Encoding: gzip\r\n", zipped.toByteArray());
        } else if (host.equals("status.example")) {
            respond(out, 200, "", (Files.readAllLines(status).get(0) + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (host.equals("freegeoip.net") && path.equals("/json/")) {
            String latitude = "0";
            String longitude = "0";
            for (String[] place : rows("locations.txt")) {
                if (place[0].equals(caller.getHostAddress())) {
                    latitude = place[1];
                    longitude = place[2];
                }
            }
            respond(out, 200, "", ("{\"ip\":\"" + caller.getHostAddress() + "\",\"latitude\":" + latitude + ",\"longitude\":" + longitude + ",\"metro_code\":0}\n").getBytes(StandardCharsets.UTF_8));
        } else {
            respond(out, 404, "", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The flight list for the route o1 to d1 on dd1, and back on dd2 when r is true, with fares in
     * the currency cc; null when the schedule has no rate for cc.
     */
    String flightPage(Map<String, String> query) throws IOException {
        String currency = query.get("cc");
        List<String[]> schedule = rows("schedule.txt");
        Double rate = null;
        for (String[] row : schedule) {
            if (row[0].equals("rate") && row[1].equals(currency)) {
                rate = Double.valueOf(row[2]);
            }
        }
        if (rate == null) {
            return null;
        }
        StringBuilder page = new StringBuilder("<html><body>\n");
        flights(page, schedule, query.get("o1"), query.get("d1"), query.get("dd1"), rate, currency);
        if ("true".equals(query.get("r"))) {
            flights(page, schedule, query.get("d1"), query.get("o1"), query.get("dd2"), rate, currency);
        }
        return page.append("</body></html>\n").toString();
    }

    void flights(StringBuilder page, List<String[]> schedule, String from, String to, String date, double rate, String currency) {
        LocalDate day = LocalDate.parse(date);
        DecimalFormat money = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        for (String[] flight : schedule) {
            if (flight.length == 6 && flight[1].equals(from) && flight[2].equals(to)) {
                LocalDate arrival = LocalTime.parse(flight[4]).isBefore(LocalTime.parse(flight[3])) ? day.plusDays(1) : day;
                page.append("<div class=\"flight\">").append(flight[0]).append('~').append(from).append('~')
                        .append(day.format(PAGE_DATE)).append(' ').append(flight[3]).append('~').append(to).append('~')
                        .append(arrival.format(PAGE_DATE)).append(' ').append(flight[4]).append("~</div>\n")
                        .append("   ").append(money.format(Double.parseDouble(flight[5]) * rate)).append(' ').append(currency).append('\n');
            }
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** The lines of a data file beside this one, split at spaces, without comments. */
    static List<String[]> rows(String file) throws IOException {
        return Files.readAllLines(DIR.resolve(file)).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s+")).collect(Collectors.toList());
    }

    static void respond(OutputStream out, int code, String extraHeaders, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: text/html\r\nContent-Length: "
                + body.length + "\r\n" + extraHeaders + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
