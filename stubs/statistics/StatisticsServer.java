// Stand-in for the match statistics server that HttpStatistic reports to: it answers the GET of
// /virtustatistics.php and records each match value, one line each, printed and appended to a file.
// Start: java stubs/statistics/StatisticsServer.java [port, default 8089] [file, default statistics.log]
// The app reaches it through the JVM's proxy settings (http.proxyHost/http.proxyPort, see pom.xml).

package statistics;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class StatisticsServer {

    public static HttpServer start(int port, Path log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/virtustatistics.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int status = 400;
            if (query != null && query.startsWith("match=")) {
                String match = URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8);
                System.out.println("match " + match);
                synchronized (StatisticsServer.class) {
                    Files.write(log, (match + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                status = 200;
            }
            byte[] body = (status == 200 ? "ok\n" : "no match\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path log = Paths.get(args.length > 1 ? args[1] : "statistics.log");
        start(port, log);
        System.out.println("statistics server on 127.0.0.1:" + port + ", recording to " + log);
    }
}
