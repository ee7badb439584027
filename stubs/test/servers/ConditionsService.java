/*
 * Stand-in for the Indicated Deliveries conditions feed (config.plist services/indicateddeliveries),
 * which can't be had here: answers a GET of /indicateddeliveries with the conditions JSON held in
 * stubs/test/servers/data/conditions.json, read at each request. Register it with
 * StubServer.register("indicateddeliveries", new ConditionsService()).
 */
package servers;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConditionsService extends Dispatcher {
    static final Path DATA = Paths.get("stubs/test/servers/data/conditions.json");

    /** Number of feed requests answered, for tests that check whether the app asked. */
    public volatile int requests;

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"GET".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        if (!request.getPath().matches("/indicateddeliveries/?(\\?.*)?")) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            String json = new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8);
            requests++;
            return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(json);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
