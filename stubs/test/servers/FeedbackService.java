/*
 * Stand-in for the feedback service (config.plist services/feedback), which can't be had here: it
 * keeps the JSON body of each feedback POSTed to it, for received() to read back.
 */
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.List;

public final class FeedbackService extends Dispatcher {

    private final List<JsonObject> received = new ArrayList<>();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        synchronized (received) {
            received.add(JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject());
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"success\":1}");
    }

    public List<JsonObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
