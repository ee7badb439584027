/*
 * Stand-in for the catalog service (config.plist services/catalog). GET .../catalog/products
 * answers the products file it holds; POST .../catalog/identifiers {"identifier"} answers the
 * server id of the product with that pdav-uniqueid; POST .../catalog/disable {"id"} records the
 * product's component as disabled for the account. Unknown products get {"success":"0"}.
 */
package servers;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogServer extends Dispatcher {
	private final File productsFile;
	/** pdav-uniqueid of every component disabled through the delete calls. */
	public final Set<String> disabled = ConcurrentHashMap.newKeySet();

	public CatalogServer(File productsFile) {
		this.productsFile = productsFile;
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		try {
			String products = new String(Files.readAllBytes(productsFile.toPath()), StandardCharsets.UTF_8);
			String call = request.getPath().replaceFirst("^/catalog/", "");
			if (call.equals("products") && request.getMethod().equals("GET")) {
				return json(products);
			}
			JSONObject body = new JSONObject(request.getBody().readUtf8());
			JSONArray list = new JSONObject(products).getJSONObject("catalog").getJSONArray("products");
			for (int i = 0; i < list.length(); i++) {
				JSONObject product = list.getJSONObject(i);
				if (call.equals("identifiers") && product.getString("pdav-uniqueid").equals(body.getString("identifier"))) {
					return json(new JSONObject().put("success", "1").put("ids", new JSONObject().put("id", product.getString("id"))).toString());
				}
				if (call.equals("disable") && product.getString("id").equals(body.getString("id"))) {
					disabled.add(product.getString("pdav-uniqueid"));
					return json(new JSONObject().put("success", "1").toString());
				}
			}
			return json(new JSONObject().put("success", "0").toString());
		} catch (Exception e) {
			return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
		}
	}

	private static MockResponse json(String body) {
		return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
	}
}
