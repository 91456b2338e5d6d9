// Stand-in for the app's backend server (the app's 203.0.113.10:6061): a TCP server speaking the app's protocol
// (shared/protocol.md) over in-memory data seeded from stubs/server/seed.txt.
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StationServer {

    private final ServerSocket server_socket;
    private final Store store;
    final KeyPair keys;
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private StationServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        store = Store.load(Path.of(System.getProperty("server.seed", "stubs/server/seed.txt")), System.currentTimeMillis());
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024);
            keys = kpg.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts listening on the port (0 = a free one) and serves on daemon threads. */
    public static StationServer start(int port) throws IOException {
        StationServer server = new StationServer(port);
        Thread t = new Thread(server::accept, "station-server");
        t.setDaemon(true);
        t.start();
        return server;
    }

    private void accept() {
        while (!server_socket.isClosed()) {
            try {
                Socket socket = server_socket.accept();
                sockets.add(socket);
                if (stopped) { // accepted while stop() closed the others
                    socket.close();
                    break;
                }
                Thread t = new Thread(new Connection(this, socket), "station-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server_socket.isClosed()) System.out.println("server: accept failed: " + e);
            }
        }
    }

    public int getPort() {
        return server_socket.getLocalPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        stopped = true;
        try {
            server_socket.close();
        } catch (IOException ignored) { }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        StationServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6061);
        System.out.println("server: listening on port " + server.getPort());
        Thread.currentThread().join();
    }
}
