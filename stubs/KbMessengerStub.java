// Stand-in for the KB Messenger HTTP API, which can't be had here.
// It takes the form body that MessengerLinkKB posts, checks it as
// MessengerLinkKBConstants.ResponseCode describes, prints one line for each message
// it delivers and answers the JSON that ResponseDto reads.
// Run with the JDK alone: java stubs/KbMessengerStub.java <port> <registered SRV_CODE>...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KbMessengerStub {

    private static List<String> registeredSrvCodes;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        registeredSrvCodes = List.of(args).subList(1, args.length);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", KbMessengerStub::handle);
        server.start();
        System.out.println("KB Messenger stand-in listening on 127.0.0.1:" + port + ", SRV_CODE " + registeredSrvCodes);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("?")) {
            body = body.substring(1);
        }
        Map<String, String> param = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                param.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }

        // a missing parameter is answered 33 to 37, in this order
        List<String> required = List.of("SRV_CODE", "RECIPIENT", "SEND", "TITLE", "BODY");
        int code = 0;
        String description = "delivered";
        for (String name : required) {
            if (isBlank(param.get(name))) {
                code = 33 + required.indexOf(name);
                description = name + " is missing";
                break;
            }
        }
        if (code == 0 && !registeredSrvCodes.contains(param.get("SRV_CODE"))) {
            code = 38;
            description = "SRV_CODE is not registered";
        } else if (code == 0) {
            System.out.println("delivered: recipient=" + param.get("RECIPIENT") + ", sender=" + param.get("SEND")
                    + ", title=" + param.get("TITLE") + ", body=" + param.get("BODY"));
        }

        String answer = "{\"code\":" + code + ",\"returnValue\":\"" + (code == 0 ? "SUCCESS" : "FAIL")
                + "\",\"description\":\"" + description + "\"}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
