package standin;

/**
 * The tests' own faults: the next request to one path of the stand-in gets an HTTP error status
 * with no body, as from a failing server; the requests after it are answered as before.
 */
public class TestFaults {
    public static void failNext(ApiServer server, String path, int status) {
        server.server.createContext(path, exchange -> {
            server.server.removeContext(exchange.getHttpContext());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }
}
