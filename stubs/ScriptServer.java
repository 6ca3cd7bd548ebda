/*
 * Stand-in for the back end's script server at ServerHelper.ScriptFolder, which can't be had here.
 * Start it on this machine's loopback with: java stubs/ScriptServer.java 8080 some/folder
 * POST to any path: answers the body of each multipart/form-data part, in order, one per line.
 * GET: serves the file at the request's path under the folder, and 404 when there is none.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class ScriptServer {

    public static HttpServer start(int port, Path folder) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] answer = null;
            if (exchange.getRequestMethod().equals("POST"))
                answer = parts(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
            else {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
                if (Files.isRegularFile(file))
                    answer = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
            if (answer != null)
                exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    // The body of each part, joined by new lines; bytes kept as they came through ISO-8859-1.
    private static byte[] parts(String contentType, byte[] body)
    {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String[] pieces = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
        StringBuilder answer = new StringBuilder();
        for (int i = 1; i < pieces.length - 1; i++) {
            String piece = pieces[i];
            if (i > 1)
                answer.append('\n');
            answer.append(piece, piece.indexOf("\r\n\r\n") + 4, piece.length() - 2);
        }
        return answer.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }
}
