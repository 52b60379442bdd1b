// Stand-in for the remote log back end, which can't be had here: listens on 127.0.0.1 at the
// given port, prints each POSTed body on a line of its own and answers 200.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LogServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
