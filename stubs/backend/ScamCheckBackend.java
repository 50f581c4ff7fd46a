/*
 * Stand-in for the app's scam-check backend, which can't be had here: the JDK's HTTP server on this
 * machine, answering the two requests that the app makes with {"blocked": true} for a sender on the
 * list that it is given at start, else {"blocked": false}:
 *   POST /api/check/call-android, form fields sender and deviceId;
 *   POST /api/check/sms-android, JSON {"query": {"sender", "message": {"text"}}, "deviceId"}.
 * Start: java stubs/backend/ScamCheckBackend.java <port> [blocked sender ...]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScamCheckBackend {

  /** Starts the server; the fields of each request it answers are added to received. */
  public static HttpServer start(int port, Collection<String> blockedSenders, List<Map<String, String>> received)
      throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/api/check/call-android", exchange -> {
      Map<String, String> fields = new LinkedHashMap<>();
      for (String pair : body(exchange).split("&")) {
        String[] nameAndValue = pair.split("=", 2);
        if (nameAndValue.length == 2) {
          fields.put(decode(nameAndValue[0]), decode(nameAndValue[1]));
        }
      }
      answer(exchange, fields, blockedSenders, received);
    });
    server.createContext("/api/check/sms-android", exchange -> {
      String body = body(exchange);
      Map<String, String> fields = new LinkedHashMap<>();
      for (String name : List.of("sender", "text", "deviceId")) {
        Matcher value = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (value.find()) {
          fields.put(name, value.group(1).replaceAll("\\\\(.)", "$1"));
        }
      }
      answer(exchange, fields, blockedSenders, received);
    });
    server.start();
    return server;
  }

  private static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static String decode(String formValue) {
    return URLDecoder.decode(formValue, StandardCharsets.UTF_8);
  }

  private static void answer(HttpExchange exchange, Map<String, String> fields, Collection<String> blockedSenders,
      List<Map<String, String>> received) throws IOException {
    received.add(fields);
    System.out.println(exchange.getRequestURI() + " " + fields);
    byte[] response = ("{\"blocked\": " + blockedSenders.contains(fields.get("sender")) + "}")
        .getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, response.length);
    exchange.getResponseBody().write(response);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), List.of(args).subList(1, args.length), new ArrayList<>());
    System.out.println("Scam-check backend stand-in on http://localhost:" + args[0] + "/api");
  }
}
