package com.zalnolin.mobl.netUpdate;

/**
 * Element and attribute names of the update protocol, in one place for the client and the
 * replacement server. Requests are POSTed as text/xml to the updater URL:
 * <ul>
 * <li>first-time (once per subscription): &lt;first-time dry-run update-id device-id
 * netupdate-version profile/&gt;, answered by &lt;first-time device-id/&gt;;</li>
 * <li>updates: &lt;updates dry-run update-id device-id netupdate-version profile token
 * [component-id]&gt; with one &lt;component id version location/&gt; per component on the
 * device, answered by &lt;updates update-id&gt; holding &lt;program name renewal-date/&gt;,
 * &lt;property name value type/&gt;, &lt;update id name version&gt;&lt;download url path size
 * icon/&gt;...&lt;/update&gt; and &lt;rpc uuid action-code data report-result&gt;&lt;iphone-target
 * target/&gt;&lt;/rpc&gt; elements;</li>
 * <li>goodbye (after an install): &lt;goodbye dry-run update-id device-id&gt; with
 * &lt;installed id version/&gt; and &lt;rpc-result uuid result/&gt; children, answered by
 * &lt;goodbye update-id/&gt;.</li>
 * </ul>
 * program, property, rpc, iphone-target, dry-run and update-id are the names the parser and
 * BaseRequest already use.
 */
public final class NUProtocol {
	public static final String FIRST_TIME = "first-time";
	public static final String UPDATES = "updates";
	public static final String GOODBYE = "goodbye";
	public static final String COMPONENT = "component";
	public static final String PROGRAM = "program";
	public static final String PROPERTY = "property";
	public static final String UPDATE = "update";
	public static final String DOWNLOAD = "download";
	public static final String RPC = "rpc";
	public static final String IPHONE_TARGET = "iphone-target";
	public static final String INSTALLED = "installed";
	public static final String RPC_RESULT = "rpc-result";

	public static final String UPDATE_ID = "update-id";
	public static final String DEVICE_ID = "device-id";
	public static final String NETUPDATE_VERSION = "netupdate-version";
	public static final String PROFILE = "profile";
	public static final String TOKEN = "token";
	public static final String COMPONENT_ID = "component-id";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String VERSION = "version";
	public static final String LOCATION = "location";
	public static final String URL = "url";
	public static final String PATH = "path";
	public static final String SIZE = "size";
	public static final String ICON = "icon";
	public static final String UUID = "uuid";
	public static final String RESULT = "result";

	/** Values of the component location attribute. */
	public static final String LOCATION_INSTALLED = "installed";
	public static final String LOCATION_BUNDLED = "bundled";

	/** The RPC target that handles the components on the device, and its action: remove the installed component whose identifier is the RPC's data. */
	public static final String RPC_TARGET_COMPONENTS = "components";
	public static final int RPC_REMOVE_COMPONENT = 1;

	private NUProtocol() {
	}
}
