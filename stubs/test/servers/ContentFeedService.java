/*
 * Stand-in for a content delivery service the components read from (the Immunizations feed, the
 * List of Links feed with its row icons and documents). It serves the files it holds under
 * stubs/test/servers/data/<folder>/: "/<segment>" answers the feed file, "/<segment>/<name>" the
 * file of that name, with the content type of its extension; anything else is 404.
 */
package servers;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

public class ContentFeedService extends Dispatcher {
    private final File folder;
    private final String feedFile;
    /** Paths asked for, in order, so tests can tell what was fetched. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ContentFeedService(String folder, String feedFile) {
        this.folder = new File("stubs/test/servers/data", folder);
        this.feedFile = feedFile;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceFirst("\\?.*", "");
        requests.add(path);
        String[] parts = path.replaceFirst("^/", "").split("/", 2);
        String name = parts.length == 1 || parts[1].isEmpty() ? feedFile : parts[1];
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse()
                    .setHeader("Content-Type", contentType(name))
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=UTF-8";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".png")) return "image/png";
        return "text/html; charset=UTF-8";
    }
}
