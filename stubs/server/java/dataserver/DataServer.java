/*
 * The stand-in for the app's outside data servers, for tests and the start class. It is an HTTP
 * proxy on 127.0.0.1 that answers every outside host from a local folder: a request for
 * http(s)://host/path gets the file <root>/host/path, or 404 where there is none. HTTPS goes
 * through CONNECT and a certificate made here, which the JVM is set to trust.
 */
package dataserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class DataServer {
    /**
     * The certificate made in makeKeyStore names only these hosts, so an HTTPS request to any
     * other host fails the hostname check, unlike the outside servers with their own certificates.
     */
    private static final String[] HOSTS = {
        "services.swpc.noaa.gov", "www-app3.gfz-potsdam.de", "www.aurora-data.example",
        "www.forecast-data.example", "www.forecast-host.example", "sdo.gsfc.nasa.gov",
        "stereo-ssc.nascom.nasa.gov", "sohowww.nascom.nasa.gov", "www.solarham.net"
    };
    private static final String PASSWORD = "dataserver";
    // JVM-wide state lives in system properties, since a test sandbox loads its own copy of
    // this class: the first copy runs the server and every copy serves the folder set last.
    private static final String PORT_PROPERTY = "dataserver.port";
    private static final String ROOT_PROPERTY = "dataserver.root";

    private final Map<String, SSLContext> sslContexts = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;
    private final KeyManager[] keyManagers;

    private DataServer() throws Exception {
        File dir = Files.createTempDirectory("dataserver").toFile();
        dir.deleteOnExit();
        File keyStore = new File(dir, "dataserver.p12");
        keyStore.deleteOnExit();
        makeKeyStore(keyStore);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        keyManagers = kmf.getKeyManagers();
        serverContext();

        // Only loopback connections are accepted, on a port the system picks, which the proxy
        // properties below then hand to this JVM's URL connections.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String port = Integer.toString(serverSocket.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(PORT_PROPERTY, port);

        Thread acceptor = new Thread(this::acceptLoop, "DataServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts this JVM's server on the first call; every call sets the folder it serves. */
    public static void serve(File root) {
        synchronized (System.getProperties()) {
            System.setProperty(ROOT_PROPERTY, root.getAbsolutePath());
            if (System.getProperty(PORT_PROPERTY) == null) {
                try {
                    new DataServer();
                } catch (Exception e) {
                    throw new IllegalStateException("DataServer could not start", e);
                }
            }
        }
    }

    /**
     * TLS from the first provider that can serve now. Robolectric puts Conscrypt first, and the
     * JDK's own TLS then fails in the handshake (or even to start), so Conscrypt serves then.
     */
    private SSLContext serverContext() throws IOException {
        IOException failure = new IOException("no TLS provider could serve");
        for (Provider provider : Security.getProviders("SSLContext.TLS")) {
            SSLContext context = sslContexts.get(provider.getName());
            if (context != null) {
                return context;
            }
            try {
                context = SSLContext.getInstance("TLS", provider);
                context.init(keyManagers, null, null);
                context.createSSLEngine().setUseClientMode(false);
                sslContexts.put(provider.getName(), context);
                return context;
            } catch (Exception | LinkageError e) {
                failure.addSuppressed(e);
            }
        }
        throw failure;
    }

    private static void makeKeyStore(File keyStore) throws Exception {
        StringBuilder san = new StringBuilder("SAN=");
        for (int i = 0; i < HOSTS.length; i++) {
            san.append(i == 0 ? "" : ",").append("dns:").append(HOSTS[i]);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dataserver",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[0], "-ext", san.toString(),
                "-storetype", "PKCS12", "-keystore", keyStore.getAbsolutePath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        byte[] output = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0 || !keyStore.isFile()) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> handle(socket), "DataServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            // Unbuffered until a CONNECT is answered, so no TLS bytes are read here by mistake.
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line = readLine(in);
            if (line == null) {
                return;
            }
            String[] parts = line.split(" ");
            if (parts.length >= 2 && parts[0].equals("CONNECT")) {
                readHeaders(in);
                String host = parts[1];
                int colon = host.lastIndexOf(':');
                // The port is used only to make the TLS socket; a host on any port is answered
                // from the same folder, since serveRequests drops the port from the host as well.
                int port = colon > 0 ? Integer.parseInt(host.substring(colon + 1)) : 443;
                host = colon > 0 ? host.substring(0, colon) : host;
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) serverContext().getSocketFactory().createSocket(s, host, port, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                try (SSLSocket t = ssl) {
                    serveRequests(null, new BufferedInputStream(t.getInputStream()),
                            new BufferedOutputStream(t.getOutputStream()), host);
                }
            } else {
                serveRequests(line, in, out, null);
            }
        } catch (Exception e) {
            // The client went away or spoke nonsense; this connection ends.
        }
    }

    /** Answers requests on one connection until it closes or a request asks to close. */
    private void serveRequests(String line, InputStream in, OutputStream out, String tunnelHost) throws IOException {
        while (true) {
            if (line == null) {
                line = readLine(in);
            }
            if (line == null || line.isEmpty()) {
                return;
            }
            // The method in parts[0] is not checked, so every method gets the same file lookup and
            // the same answer.
            String[] parts = line.split(" ");
            Map<String, String> headers = readHeaders(in);
            boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                    || (parts.length > 2 && parts[2].equals("HTTP/1.0"));
            String host = tunnelHost != null ? tunnelHost : headers.get("host");
            String path = parts.length > 1 ? parts[1] : "/";
            if (path.startsWith("http://") || path.startsWith("https://")) {
                URI uri = URI.create(path);
                host = uri.getHost();
                path = uri.getRawPath();
            }
            if (host != null && host.indexOf(':') > 0) {
                host = host.substring(0, host.indexOf(':'));
            }
            File file = new File(System.getProperty(ROOT_PROPERTY), host + path);
            answer(out, host != null && file.isFile() ? file : null, close);
            if (close) {
                return;
            }
            line = null;
        }
    }

    private static void answer(OutputStream out, File file, boolean close) throws IOException {
        byte[] body = file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        // Only two answers exist here: 200 with the whole file, or 404 with an empty body, with no
        // ranges, redirects, caching headers or other statuses.
        StringBuilder head = new StringBuilder(file == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
        if (file != null) {
            head.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * The type comes from the file name alone: kp.json gives application/json; charset=utf-8, and
     * a .txt file gives application/octet-stream.
     */
    private static String contentType(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".tab")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** One line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
        }
        if (b == -1 && buf.size() == 0) {
            return null;
        }
        return buf.toString(StandardCharsets.ISO_8859_1);
    }
}
