// Stand-in for the rates server (it can't be reached from here): a small HTTP server on this machine that
// answers the rates request of MainActivity.FetchRatesTask with the rates it was started with, in reais.
package rates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RatesServer {

    private final HttpServer server;

    // rates: the price of one unit in reais, by currency code (USD, EUR)
    public RatesServer(final Map<String, Double> rates) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cotacao/v1/valores", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Answers {"valores":{"USD":{"valor":5.0},...}} for the currencies asked in moedas=
                StringBuilder json = new StringBuilder("{\"valores\":{");
                String query = exchange.getRequestURI().getQuery();
                for (String parameter : query == null ? new String[0] : query.split("&")) {
                    if (!parameter.startsWith("moedas=")) {
                        continue;
                    }
                    for (String code : parameter.substring("moedas=".length()).split(",")) {
                        if (rates.containsKey(code)) {
                            if (json.charAt(json.length() - 1) != '{') {
                                json.append(',');
                            }
                            json.append('"').append(code).append("\":{\"valor\":").append(rates.get(code).doubleValue()).append('}');
                        }
                    }
                }
                byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    // What the app's rates.host setting points at
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
