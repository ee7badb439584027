/*
 * Stand-in for the content update server (config.plist services/updater). It answers the update
 * protocol (names in com.zalnolin.mobl.netUpdate.NUProtocol) from the component bundles it holds
 * in a folder, one sub-folder per bundle: a bundle whose PDAV-UniqueID the request does not list
 * with the bundle's CFBundleVersion is offered for download, file by file; an installed
 * component it does not hold (and is not withheld) is ordered removed by RPC. It serves the
 * bundles' files at /updater/files/<folder>/<path>. It makes no licence, key or signature.
 */
package servers;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zalnolin.mobl.netUpdate.NUProtocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okio.Buffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateServer extends Dispatcher {
	private static final String FILES = "/updater/files/";
	private final File folder;
	private final Set<String> withheld;
	/** What the devices told: "first-time <device>", "installed <id>", "rpc-result <uuid> <result>". */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/** withheld: ids of components the account has disabled; they are not offered again. */
	public UpdateServer(File folder, Set<String> withheld) {
		this.folder = folder;
		this.withheld = withheld;
	}

	@Override
	public MockResponse dispatch(RecordedRequest request) {
		try {
			if (request.getPath().startsWith(FILES)) {
				File file = new File(folder, request.getPath().substring(FILES.length()));
				return file.isFile() ? new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
						: new MockResponse().setResponseCode(404);
			}
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.getBody().readByteArray())).getDocumentElement();
			String device = root.getAttribute(NUProtocol.DEVICE_ID);
			StringBuilder answer = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
			switch (root.getTagName()) {
			case NUProtocol.FIRST_TIME:
				received.add("first-time " + device);
				answer.append(tag(NUProtocol.FIRST_TIME, true, NUProtocol.DEVICE_ID, device));
				break;
			case NUProtocol.UPDATES:
				updates(root, "http://" + request.getHeader("Host") + FILES, answer);
				break;
			case NUProtocol.GOODBYE:
				for (Element e : children(root, NUProtocol.INSTALLED)) received.add("installed " + e.getAttribute(NUProtocol.ID));
				for (Element e : children(root, NUProtocol.RPC_RESULT)) {
					received.add("rpc-result " + e.getAttribute(NUProtocol.UUID) + " " + e.getAttribute(NUProtocol.RESULT));
				}
				answer.append(tag(NUProtocol.GOODBYE, true, NUProtocol.UPDATE_ID, root.getAttribute(NUProtocol.UPDATE_ID)));
				break;
			default:
				return new MockResponse().setResponseCode(400);
			}
			return new MockResponse().setHeader("Content-Type", "text/xml; charset=UTF-8").setBody(answer.toString());
		} catch (Exception e) {
			return new MockResponse().setResponseCode(400).setBody(String.valueOf(e));
		}
	}

	private void updates(Element root, String filesUrl, StringBuilder answer) throws IOException {
		Map<String, String> versions = new HashMap<String, String>();
		Set<String> installed = new HashSet<String>();
		for (Element e : children(root, NUProtocol.COMPONENT)) {
			versions.put(e.getAttribute(NUProtocol.ID), e.getAttribute(NUProtocol.VERSION));
			if (NUProtocol.LOCATION_INSTALLED.equals(e.getAttribute(NUProtocol.LOCATION))) installed.add(e.getAttribute(NUProtocol.ID));
		}
		String only = root.getAttribute(NUProtocol.COMPONENT_ID);
		answer.append(tag(NUProtocol.UPDATES, false, NUProtocol.UPDATE_ID, root.getAttribute(NUProtocol.UPDATE_ID)));
		answer.append(tag(NUProtocol.PROGRAM, true, NUProtocol.NAME, root.getAttribute(NUProtocol.PROFILE), "renewal-date", ""));
		File[] bundles = folder.listFiles(File::isDirectory);
		for (File bundle : bundles != null ? bundles : new File[0]) {
			String plist = new String(Files.readAllBytes(new File(bundle, "Info.plist").toPath()), StandardCharsets.UTF_8);
			String id = plistString(plist, "PDAV-UniqueID");
			String version = plistString(plist, "CFBundleVersion");
			installed.remove(id);
			if ((!only.isEmpty() && !only.equals(id)) || withheld.contains(id) || version.equals(versions.get(id))) continue;
			answer.append(tag(NUProtocol.UPDATE, false, NUProtocol.ID, id, NUProtocol.NAME, plistString(plist, "PDAV-ComponentName"), NUProtocol.VERSION, version));
			String icon = new File(bundle, "Icon.png").isFile() ? filesUrl + bundle.getName() + "/Icon.png" : "";
			for (File file : files(bundle, new ArrayList<File>())) {
				String path = bundle.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
				answer.append(tag(NUProtocol.DOWNLOAD, true, NUProtocol.URL, filesUrl + bundle.getName() + "/" + path, NUProtocol.PATH, path,
						NUProtocol.SIZE, String.valueOf(file.length()), NUProtocol.ICON, icon));
			}
			answer.append("</").append(NUProtocol.UPDATE).append('>');
		}
		for (String id : installed) {
			if (withheld.contains(id)) continue;
			answer.append(tag(NUProtocol.RPC, false, NUProtocol.UUID, UUID.randomUUID().toString(), "action-code", String.valueOf(NUProtocol.RPC_REMOVE_COMPONENT),
					"data", Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8)), "report-result", "yes"));
			answer.append(tag(NUProtocol.IPHONE_TARGET, true, "target", NUProtocol.RPC_TARGET_COMPONENTS)).append("</").append(NUProtocol.RPC).append('>');
		}
		answer.append("</").append(NUProtocol.UPDATES).append('>');
	}

	private static List<File> files(File dir, List<File> into) {
		File[] entries = dir.listFiles();
		for (File entry : entries != null ? entries : new File[0]) {
			if (entry.isDirectory()) files(entry, into);
			else into.add(entry);
		}
		return into;
	}

	private static String plistString(String plist, String key) {
		Matcher m = Pattern.compile("<key>" + Pattern.quote(key) + "</key>\\s*<string>([^<]*)</string>").matcher(plist);
		return m.find() ? m.group(1) : "";
	}

	private static List<Element> children(Element root, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) list.add((Element) nodes.item(i));
		return list;
	}

	/** An element start (or an empty element); nameValues alternate attribute names and values. */
	private static String tag(String name, boolean empty, String... nameValues) {
		StringBuilder s = new StringBuilder("<").append(name);
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			s.append(' ').append(nameValues[i]).append("='").append(nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;")).append('\'');
		}
		return s.append(empty ? "/>" : ">").toString();
	}
}
