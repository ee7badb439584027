/*
 * Stand-in for the kill-switch service (config.plist services/killswitch), which can't be had
 * here. It answers FMSKillSwitchClient's POST {"key","id","version","bundleId"} with
 * {"action","title","message"} from the rules it holds by id and version: the rule for the id at
 * that version, else the id's rule for every version, else "ok".
 */
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KillSwitchService extends Dispatcher {

    private final Map<String, JsonObject> rules = new ConcurrentHashMap<>();

    /** From now on answers action (ok, alert, abort, kill) for id at version (null: any version). */
    public KillSwitchService rule(String id, String version, String action, String title, String message) {
        JsonObject verdict = new JsonObject();
        verdict.addProperty("action", action);
        verdict.addProperty("title", title);
        verdict.addProperty("message", message);
        rules.put(id + "|" + version, verdict);
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JsonObject query = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String id = query.get("id").getAsString();
        String version = query.has("version") ? query.get("version").getAsString() : null;
        JsonObject verdict = rules.get(id + "|" + version);
        if (verdict == null) {
            verdict = rules.get(id + "|null");
        }
        if (verdict == null) {
            verdict = new JsonObject();
            verdict.addProperty("action", "ok");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(verdict.toString());
    }
}
