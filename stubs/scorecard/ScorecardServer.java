/*
 * Stand-in for the Global Scorecard, the game's server, which can't be had.
 * It keeps the scores sent to it while it runs, in memory, and speaks the plain
 * text that ScoreScreen and TitleScreen speak: a POST of "score name" adds a
 * score; every request is answered with all scores, one "score name" a line,
 * highest first.
 *
 * Start: java stubs/scorecard/ScorecardServer.java [port]   (port 8099 by default)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScorecardServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Global Scorecard stand-in on http://localhost:" + server.getAddress().getPort() + "/scorecard");
    }

    public static HttpServer start(int port) throws IOException
    {
        List<String> lines = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/scorecard", exchange -> {
            if ("POST".equals(exchange.getRequestMethod()))
            {
                String line = read(exchange.getRequestBody());
                int space = line.indexOf(' ');
                if (space < 1 || !line.substring(0, space).matches("-?\\d+"))
                {
                    exchange.sendResponseHeaders(400, -1);
                    exchange.close();
                    return;
                }
                synchronized (lines)
                {
                    int at = 0;
                    while (at < lines.size() && score(lines.get(at)) >= score(line))
                        at++;
                    lines.add(at, line);
                }
            }
            StringBuilder answer = new StringBuilder();
            synchronized (lines)
            {
                for (String line : lines)
                    answer.append(line).append('\n');
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static int score(String line)
    {
        return Integer.parseInt(line.substring(0, line.indexOf(' ')));
    }

    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
