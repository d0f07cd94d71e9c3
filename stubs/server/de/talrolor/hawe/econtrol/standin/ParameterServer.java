/*
 * Stand-in for the maker's parameter server, which cannot be had here: serves the files of a folder
 * over HTTPS with Basic authentication on this machine's loopback address, as BinaryWriteActivity
 * asks for them. GET /getVersionParameter answers a JSON array of the file names; GET
 * /getParameter/<name> answers a JSON array whose first string is the file, Base64-encoded. Its
 * certificate is made at run time with keytool, and start() makes this JVM trust it.
 */
package de.talrolor.hawe.econtrol.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ParameterServer {
    private static final String PASSWORD = "standin";
    private final HttpsServer mServer;
    private final File mFolder;
    private final String mCredentials;

    private ParameterServer(HttpsServer server, File folder, String credentials) {
        mServer = server;
        mFolder = folder;
        mCredentials = credentials;
    }

    /** Starts serving folder to clients that log in with user:password; returns the server. */
    public static ParameterServer start(File folder, String credentials) throws Exception {
        File store = File.createTempFile("parameter-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(keytool.getInputStream().readAllBytes()));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The default SSL socket factory of the whole JVM is replaced, so every later
        // HttpsURLConnection in this process trusts only this run's certificate. A client outside
        // this stub would check the server against the platform's default trust store instead.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        ParameterServer server = new ParameterServer(https, folder, credentials);
        https.createContext("/", server::handle);
        https.start();
        return server;
    }

    /** The address to point the app's pref_parameter_server setting at. */
    public String address() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString(mCredentials.getBytes(StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = "";
        } else if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "";
        } else if (path.equals("/getVersionParameter")) {
            String[] names = mFolder.list();
            Arrays.sort(names);
            StringBuilder list = new StringBuilder("[");
            for (String name : names) {
                list.append(list.length() > 1 ? "," : "").append(quote(name));
            }
            body = list.append("]").toString();
        } else if (path.startsWith("/getParameter/")) {
            File file = new File(mFolder, URLDecoder.decode(path.substring("/getParameter/".length()), "UTF-8"));
            if (file.isFile() && file.getParentFile().equals(mFolder)) {
                body = "[" + quote(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()))) + "]";
            } else {
                status = 404;
                body = "";
            }
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
