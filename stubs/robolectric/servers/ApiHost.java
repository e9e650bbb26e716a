// Stand-in for the body-measurement SDK's API host (a host the endpoint list names, https): a server
// on this machine that answers the calls MWApi makes and the profile viewer's link:
//   GET server_validation                      200 {}
//   GET check_sdk/{client_id}/{api_key}        200 {"valid": false}: the SDK's server check of its
//                                              keys is a licence check, and this stand-in always
//                                              refuses it
//   GET get_app_config                         200 the app config it was given ({} at first)
//   GET show_3d_models_in_js_viewer_by_profile_id/{profile_id}/true/{mode}/null/null
//                                              302 to viewer/{profile_id}?mode={mode}
//   GET viewer/{profile_id}                    200 the viewer page (plain HTML)
// and 404 to anything else.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ApiHost implements AutoCloseable {
    private final HttpsServer server;
    private volatile String appConfig = "{}";

    public ApiHost() throws IOException {
        server = Https.start(0, this::serve);
    }

    /** The host as the endpoint list names it: "localhost:port". */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void setAppConfig(String json) {
        appConfig = json;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        if (path[0].equals("server_validation")) {
            send(exchange, 200, "application/json", "{}");
        } else if (path[0].equals("check_sdk") && path.length == 3) {
            send(exchange, 200, "application/json", "{\"valid\": false}");
        } else if (path[0].equals("get_app_config")) {
            send(exchange, 200, "application/json", appConfig);
        } else if (path[0].equals("show_3d_models_in_js_viewer_by_profile_id") && path.length == 6) {
            exchange.getResponseHeaders().set("Location", "/viewer/" + path[1] + "?mode=" + path[3]);
            send(exchange, 302, "text/plain", "");
        } else if (path[0].equals("viewer") && path.length == 2) {
            send(exchange, 200, "text/html", "<html><body>profile " + path[1] + "</body></html>");
        } else {
            send(exchange, 404, "text/plain", "");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
