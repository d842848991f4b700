/*
 * Stand-in for the ad network's server (ad.adnetwork.example, not served here): answers over
 * HTTPS on 127.0.0.1:443 the calls the advertiser SDK makes, with the bodies its callbacks read,
 * and records the path and query of each request. stubs/hosts points the host at 127.0.0.1; its
 * certificate is in the key store the build makes (javax.net.ssl.keyStore, also the trust store).
 * It can be told to answer 403 to everything, or stopped so that the host is unreachable.
 */
package example.adnetwork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLServerSocketFactory;

public final class AdServer {
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean forbidden;
    private ServerSocket socket;

    public AdServer() {
        bodies.put("/ping/didconversion", "0");                    // not converted yet
        bodies.put("/api/natural_inflow/inflowCheck.php", "1");    // not a natural inflow
        bodies.put("/ltvFromAppli.php", "1");                      // an ltv user
    }

    public void start() throws IOException {
        socket = SSLServerSocketFactory.getDefault().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 443));
        Thread accepting = new Thread(this::accept, "AdServer");
        accepting.setDaemon(true);
        accepting.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The body answered for a path from now on. */
    public void answer(String path, String body) {
        bodies.put(path, body);
    }

    public void forbid(boolean forbidden) {
        this.forbidden = forbidden;
    }

    /** Path and query of each request received, in order. */
    public List<String> requests() {
        return requests;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client), "AdServer-client").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
            String target = in.readLine().split(" ")[1];
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not read
            }
            requests.add(target);
            String body = forbidden ? "" : bodies.getOrDefault(target.split("\\?")[0], "");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(((forbidden ? "HTTP/1.1 403 Forbidden" : "HTTP/1.1 200 OK") + "\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }
}
