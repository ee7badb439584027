/*
 * Stand-in for the kill-switch service (config.plist services/killswitch), which can't be had
 * here. It answers FMSKillSwitchClient's POST {"key", "id", "version", "bundleId"} with the
 * verdict that data/killswitch.json lists for that id and version ("*" matches any version):
 * {"action", "title", "message"}; an id and version not listed get {"action": "ok"}.
 */
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public class KillSwitchService extends Dispatcher {

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(405);
        }
        JsonObject query;
        try {
            query = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        } catch (RuntimeException e) {
            return new MockResponse().setResponseCode(400);
        }
        String id = string(query, "id");
        String version = string(query, "version");
        JsonObject verdict = new JsonObject();
        verdict.addProperty("action", "ok");
        try (Reader data = new FileReader("stubs/test/servers/data/killswitch.json")) {
            JsonArray verdicts = JsonParser.parseReader(data).getAsJsonObject().getAsJsonArray("verdicts");
            for (JsonElement element : verdicts) {
                JsonObject entry = element.getAsJsonObject();
                String entryVersion = string(entry, "version");
                if (string(entry, "id").equals(id) && (entryVersion.equals("*") || entryVersion.equals(version))) {
                    verdict = entry.deepCopy();
                    verdict.remove("id");
                    verdict.remove("version");
                    break;
                }
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(verdict.toString());
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }
}
