/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on localhost with
 * its users in memory. Google and Facebook sign-in are plain stand-ins: the token names the
 * account, which is created on its first use. A reset request "mails" its one-time sign-in link
 * by printing it.
 *
 * Start: java stubs/BackendServer.java [port]   (the app's api_base_url setting names port 8765)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static class User {
        int id;
        String email;
        String firstName;
        String password;
        String token = UUID.randomUUID().toString();
        int signInCount;

        String toJson() {
            return String.format("{\"id\":%d,\"email\":%s,\"first_name\":%s,\"authentication_token\":\"%s\",\"sign_in_count\":%d}",
                id, quote(email), quote(firstName), token, signInCount);
        }
    }

    /** Users by email, and by "google:" or "facebook:" followed by their sign-in token. */
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, User> ONE_TIME_TOKENS = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        System.out.println("Backend stub listening on port " + port);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String email = field(body, "email");
        String password = field(body, "password");

        switch (route) {
            case "POST /users": {
                if (email == null || password == null) {
                    reply(exchange, 422, message("Email and password are required"));
                } else if (USERS.containsKey(email)) {
                    reply(exchange, 422, message("Email has already been taken"));
                } else {
                    User user = create(email, email, field(body, "first_name"));
                    user.password = password;
                    user.signInCount = 1;
                    reply(exchange, 201, user.toJson());
                }
                break;
            }
            case "POST /users/sign_in": {
                String google = field(body, "google_authentication_token");
                String facebook = field(body, "facebook_authentication_token");
                String oneTime = field(body, "admin_login_token");
                User user;
                if (google != null || facebook != null) {
                    String key = google != null ? "google:" + google : "facebook:" + facebook;
                    user = USERS.get(key);
                    if (user == null) {
                        user = create(key, google != null ? google : facebook, null);
                    }
                } else if (oneTime != null) {
                    user = ONE_TIME_TOKENS.remove(oneTime);
                    if (user == null) {
                        reply(exchange, 401, message("This sign-in link is invalid or has expired"));
                        return;
                    }
                } else {
                    user = email != null ? USERS.get(email) : null;
                    if (user == null) {
                        reply(exchange, 422, message("No account exists for this email"));
                        return;
                    }
                    if (!user.password.equals(password)) {
                        reply(exchange, 401, message("Invalid email or password"));
                        return;
                    }
                }
                user.signInCount++;
                reply(exchange, 200, user.toJson());
                break;
            }
            case "POST /users/password": {
                User user = email != null ? USERS.get(email) : null;
                if (user != null) {
                    String token = UUID.randomUUID().toString();
                    ONE_TIME_TOKENS.put(token, user);
                    System.out.println("Mail to " + email + ": sign in at qualadex://user?otp=" + token);
                }
                // The answer does not tell whether the email has an account.
                reply(exchange, 200, message("Email sent"));
                break;
            }
            case "PUT /users/password": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                User user = USERS.values().stream()
                    .filter(candidate -> ("Bearer " + candidate.token).equals(authorization))
                    .findFirst().orElse(null);
                if (user == null) {
                    reply(exchange, 401, message("You need to sign in first"));
                } else if (password == null || password.length() < 8) {
                    reply(exchange, 422, message("Password is too short (minimum is 8 characters)"));
                } else {
                    user.password = password;
                    reply(exchange, 200, message("Password updated"));
                }
                break;
            }
            default:
                reply(exchange, 404, message("Not found"));
        }
    }

    private static User create(String key, String email, String firstName) {
        User user = new User();
        user.id = USERS.size() + 1;
        user.email = email;
        user.firstName = firstName;
        USERS.put(key, user);
        return user;
    }

    /** A string value of the request's flat JSON, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String message(String text) {
        return "{\"message\":" + quote(text) + "}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
