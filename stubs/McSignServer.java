/*
 * A stand-in for the sign server (the management centre's getMetaSign API), which cannot be had.
 * As a licence server's stand-in it always refuses: every request is answered
 * {"success":true,"data":{"isSuccess":false}}, so ISVSignUtils hands back an empty sign.
 * Run: java stubs/McSignServer.java PORT   (listens on 127.0.0.1:PORT)
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class McSignServer {

    public static void main(String[] args) throws Exception {
        byte[] refusal = "{\"success\":true,\"data\":{\"isSuccess\":false}}".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        server.start();
        System.out.println("McSignServer listening on " + args[0]);
    }
}
