// Stand-in for the update site of Check for Updates (stubs/update-server): a small HTTP server on
// the loopback address that serves the files of one folder (installer.sha1, installer.jar) by
// name. It stops by itself after the given minutes, or on a request for /stop.
// Run: java UpdateServer.java FOLDER [PORT] [MINUTES]   (port 0 takes a free one; it is printed)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        long minutes = args.length > 2 ? Long.parseLong(args[2]) : 30;
        CountDownLatch stop = new CountDownLatch(1);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.equals("/stop")) {
                send(exchange, 200, "stopping\n".getBytes());
                stop.countDown();
                return;
            }
            // Only plain file names of the folder itself are served.
            Path file = folder.resolve(name);
            if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !Files.isRegularFile(file)) {
                send(exchange, 404, "not found\n".getBytes());
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
            System.out.println(exchange.getRequestMethod() + " " + path + " " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("Serving " + folder + " at http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + " for " + minutes + " minutes (GET /stop ends it)");
        stop.await(minutes, TimeUnit.MINUTES);
        server.stop(0);
        System.out.println("Stopped");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
