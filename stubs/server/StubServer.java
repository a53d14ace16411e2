/*
 * Stand-in for the application server's download service, for trying the launcher on one
 * machine. It serves the files of a folder over HTTP on 127.0.0.1, and computes each checksum
 * list that the launcher reads from that folder's files whenever it is asked.
 *
 * Run: java StubServer.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {

    /** Checksum list path, and the folder whose files it lists. */
    static final Map<String, String> CHECKSUM_LISTS = Map.of(
            "/client-resource-checksums.csv", "client",
            "/client-os-resource-checksums.csv", "client/os",
            "/solar-client/client-checksums.csv", "solar-client",
            "/client-jre/jre-resource-checksums.csv", "client-jre");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path root = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, root);
            }
        });
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + root);
    }

    static void answer(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String listed = CHECKSUM_LISTS.get(path);
        if (listed != null) {
            send(exchange, 200, checksumList(root.resolve(listed)).getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, ("Not found: " + path).getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    /** Header "#md5,file", then one "md5,name" line for each file of the folder. */
    static String checksumList(Path folder) throws IOException {
        StringBuilder list = new StringBuilder("#md5,file\n");
        if (Files.isDirectory(folder)) {
            List<Path> files;
            try (Stream<Path> entries = Files.list(folder)) {
                files = entries.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                list.append(md5(file)).append(',').append(file.getFileName()).append('\n');
            }
        }
        return list.toString();
    }

    static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1 << 14];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (java.security.NoSuchAlgorithmException err) {
            throw new IOException(err);
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
