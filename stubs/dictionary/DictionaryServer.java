/*
 * Stand-in for the online dictionary, which can't be reached here. Run from the project's root:
 *   java stubs/dictionary/DictionaryServer.java PORT
 * GET or POST /dictionary?p=WORD answers an HTML page with <div class="explanation">...</div> for
 * a word listed in stubs/dictionary/words.txt (word<TAB>explanation a line), and a page without
 * that element for any other word.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DictionaryServer {
  public static void main(String[] args) throws IOException {
    Map<String, String> words = new HashMap<>();
    for (String line : Files.readAllLines(Paths.get("stubs/dictionary/words.txt"))) {
      String[] parts = line.split("\t", 2);
      if (parts.length == 2) {
        words.put(parts[0].trim().toLowerCase(Locale.ROOT), parts[1].trim());
      }
    }
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/dictionary", exchange -> answer(exchange, words));
    server.start();
    System.out.println("dictionary stand-in listening on port " + args[0]);
  }

  static void answer(HttpExchange exchange, Map<String, String> words) throws IOException {
    String word = "";
    String query = exchange.getRequestURI().getRawQuery();
    for (String param : query == null ? new String[0] : query.split("&")) {
      if (param.startsWith("p=")) {
        word = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8);
      }
    }
    String explanation = words.get(word.trim().toLowerCase(Locale.ROOT));
    String body = "<html><body><h1>" + word + "</h1>"
        + (explanation == null ? "<p>No result.</p>"
            : "<div class=\"explanation\">" + explanation + "</div>")
        + "</body></html>";
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
