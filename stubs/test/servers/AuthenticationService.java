/*
 * Stand-in for the ACOG member sign-in service (config.plist services/authentication), which can't
 * be had here. POST <base>/authenticate {"username","password"} and POST <base>/keepalive
 * {"username","token"} are answered in the format ACOGLoginViewController reads, from the members
 * in data/members.json (username, password, acog_id, member_expire_date): a right pair, or a
 * token this instance issued, of a current member gets a new token; an expired member is told so.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers every request from the member list read once at construction and from an in-memory map
 * of the tokens it has issued. A keepalive naming a known member removes the token it presents, so
 * each token works for one renewal; the reply reports whether the token was unknown in
 * token_expired. Usernames match ignoring case, and a date that fails to parse counts as expired.
 */
public final class AuthenticationService extends Dispatcher {

    private final JsonArray members;
    private final Map<String, String> usernameByToken = new ConcurrentHashMap<>();

    public AuthenticationService() throws IOException {
        try (Reader reader = new FileReader("stubs/test/servers/data/members.json")) {
            members = JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        JsonObject query = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        JsonObject member = member(string(query, "username"));
        JsonObject reply = new JsonObject();
        if (request.getPath().endsWith("/authenticate")) {
            if (string(query, "username").isEmpty() || string(query, "password").isEmpty()) {
                fail(reply, "Please enter your username and password");
            } else if (member == null || !member.get("password").getAsString().equals(string(query, "password"))) {
                fail(reply, "The username or password is incorrect");
            } else {
                succeed(reply, member);
            }
        } else if (request.getPath().endsWith("/keepalive")) {
            String token = string(query, "token");
            boolean tokenKnown = member != null && member.get("username").getAsString().equals(usernameByToken.remove(token));
            reply.addProperty("token_expired", !tokenKnown);
            if (member != null && (tokenKnown || expired(member.get("member_expire_date").getAsString()))) {
                succeed(reply, member);
            } else {
                reply.addProperty("success", 0);
                reply.addProperty("member_expired", false);
            }
        } else {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString());
    }

    /** A current member gets a new token; an expired one is told so (success, member_expired). */
    private void succeed(JsonObject reply, JsonObject member) {
        String expiry = member.get("member_expire_date").getAsString();
        boolean expired = expired(expiry);
        reply.addProperty("success", 1);
        reply.addProperty("member_expired", expired);
        if (!expired) {
            String token = UUID.randomUUID().toString();
            usernameByToken.put(token, member.get("username").getAsString());
            reply.addProperty("acog_id", member.get("acog_id").getAsString());
            reply.addProperty("member_expire_date", expiry);
            reply.addProperty("token", token);
        }
    }

    private static void fail(JsonObject reply, String reason) {
        reply.addProperty("success", 0);
        reply.addProperty("reason", reason);
    }

    private JsonObject member(String username) {
        for (JsonElement member : members) {
            if (member.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username)) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean expired(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).before(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }
}
