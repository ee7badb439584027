/*
 * Stand-in host for the web services the app talks to, none of which can be had here: one
 * MockWebServer on localhost (the port that assets/files/config.plist "services" names), handing
 * each request to the replacement service registered for the first segment of its path. Every
 * reply carries a Date header, as a web server's does.
 */
package servers;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
    public static final int PORT = 8089;
    private static final Map<String, Dispatcher> SERVICES = new ConcurrentHashMap<>();
    private static MockWebServer server;

    private StubServer() {
    }

    /** Serves requests whose path starts with "/" + pathSegment through the given service. */
    public static void register(String pathSegment, Dispatcher service) {
        SERVICES.put(pathSegment, service);
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String segment = request.getPath().replaceFirst("^/", "").split("[/?]")[0];
                Dispatcher service = SERVICES.get(segment);
                MockResponse response = service != null ? service.dispatch(request) : new MockResponse().setResponseCode(404);
                return response.setHeader("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            }
        });
        try {
            server.start(InetAddress.getByName("localhost"), PORT);
        } catch (IOException e) {
            server = null;
            throw e;
        }
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }
}
