/*
 * Drives one update run on its own thread. makeUpdate builds the updates request from the device's
 * components. send POSTs it and feeds the XML answer back through startElement, which fills
 * actions with DownloadAction and RPCItem objects that ActionPhase then groups by package. install
 * stages each package under the cache, renames it into the installed-components folder, performs
 * the RPCs and sends goodbye. Every notification goes through post, which drops it once cancel()
 * has set the volatile flag.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionPhase;
import com.zalnolin.mobl.netUpdate.ActionItems.DownloadAction;
import com.zalnolin.mobl.netUpdate.ActionItems.RPCItem;
import com.zalnolin.mobl.netUpdate.NULog.NULog;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.Parser.BaseXMLParser;
import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.requests.NURequest;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetConfig;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.utils.StorageFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The update engine. A run sends the updates request with the components on the device and
 * posts what the server answers (UpdatesCount). A dry run stops there unless the answer holds
 * RPCs and nothing to download, which turns it into a real run; a real run then downloads each
 * package, installs it as a bundle under MOBL.urlForInstalledComponents(), performs the server's
 * RPCs and reports them in a goodbye request. Notifications are posted on the run's
 * thread; after cancel() nothing more is posted. Protocol names: NUProtocol.
 */
public class Updater implements BaseXMLParser.XMLParserInterface, DownloadAction.ProgressListener {
	private static final MediaType XML = MediaType.parse("text/xml; charset=UTF-8");
	private static final OkHttpClient client = new OkHttpClient();

	private final Context context;
	private final String componentId;
	/**
	 * A random id per instance; it is sent in every request of this run and names the staging
	 * folder, so two instances never share one.
	 */
	private final String updateId = UUID.randomUUID().toString();
	/**
	 * request() reads this flag each time it builds a request, so the goodbye built in install
	 * carries the value that the switch in makeUpdate left.
	 */
	private boolean isDryRun = true;
	/**
	 * Volatile because cancel() is called from a thread other than the run's.
	 */
	private volatile boolean cancelled;
	private volatile ActionPhase curentActionPhase;
	private final Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
	/** Filled while an answer is parsed. */
	private final ArrayList<Object> actions = new ArrayList<Object>();
	private String updatePackage;
	private String updateName;

	public Updater() {
		// The shared profile must be set before construction; if it is null, this line throws
		// NullPointerException.
		UpdateProfile profile = UpdateProfile.getSharedUpdateProfile();
		context = profile.context;
		componentId = profile.componentId;
	}

	/**
	 * To affect the run, this must be called before makeUpdate starts, because the updates request
	 * and each parsed RPCItem take the flag when they are built.
	 */
	public void setIsDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
	}

	public ActionPhase getCurentActionPhase() {
		return curentActionPhase;
	}

	public void cancel() {
		cancelled = true;
	}

	/**
	 * The set name is the outer key and the property name the inner key; a repeated name in the
	 * same set overwrites the earlier value.
	 */
	public synchronized void setPropertyForKeyInSet(String value, String name, String set) {
		Map<String, String> properties = this.properties.get(set);
		if (properties == null) {
			properties = new HashMap<String, String>();
			this.properties.put(set, properties);
		}
		properties.put(name, value);
	}

	/** The one-time registration of this subscription; a failure is only logged. */
	public void sendFirstTimeReqest() {
		try {
			send(request(NUProtocol.FIRST_TIME));
		} catch (Exception e) {
			NULog.NULogWriter("first request failed: %@", e);
		}
	}

	/**
	 * Each call starts a new thread; nothing stops two runs on the same instance.
	 */
	public void makeUpdateAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				makeUpdate();
			}
		}, "Updater").start();
	}

	private void makeUpdate() {
		try {
			NURequest request = request(NUProtocol.UPDATES).attribute(NUProtocol.TOKEN, AccountClass.getInstance(context).getAuthen_token());
			// A non-null componentId asks the server about that one component; the request still
			// lists every component on the device.
			if (componentId != null) request.attribute(NUProtocol.COMPONENT_ID, componentId);
			for (MOBLComponent component : BaseTargetFactory.getInstance().componentManager().components()) {
				request.child(NUProtocol.COMPONENT, NUProtocol.ID, component.identifier(), NUProtocol.VERSION, component.version(),
						NUProtocol.LOCATION, component.location() == ComponentLocation.ComponentLocationInstalled ? NUProtocol.LOCATION_INSTALLED : NUProtocol.LOCATION_BUNDLED);
			}
			post(Notifications.NUNotificationUpdatesRequest, null);
			send(request);
			// ActionPhase keeps this same list as its original actions, so the RPCs run in install
			// come in the order the server sent them.
			curentActionPhase = new ActionPhase(actions);
			// RPCs with nothing to download ask for no install: this run performs them as a real one.
			if (isDryRun && !actions.isEmpty() && curentActionPhase.getActionsDownload().isEmpty()) isDryRun = false;
			// Only a dry run whose answer was empty records the last-updates time; for example, an
			// answer with one download leaves the time unchanged.
			if (isDryRun && actions.isEmpty()) {
				// Nothing to do: the content is up to date as of now.
				ReminderManager.getInstance(context).setLastUpdatesTime(System.currentTimeMillis());
			}
			// Posted even when the phase is empty, with the dry-run flag as it stands after the
			// switch above.
			post(Notifications.NUNotificationUpdatesCount, null, "phase", curentActionPhase, "isDryRun", isDryRun);
			if (!isDryRun && !cancelled) install();
			// After a cancel, neither UpdatesEnding nor NetupdateEnding is posted.
			if (cancelled) return;
			post(Notifications.NUNotificationUpdatesEnding, null, "isError", false, "isDryRun", isDryRun);
		} catch (Exception e) {
			// An exception that follows a cancel, for example from an interrupted transfer, is not
			// reported as an error.
			if (cancelled) return;
			NULog.NULogWriter("update failed: %@", e);
			ArrayList<Exception> errors = new ArrayList<Exception>();
			// An IOException, whether from the network or from the rename in install, selects
			// error_connection; every other exception, such as the SAXException for a non-2xx
			// status, selects error_bad_response.
			errors.add(new Exception(context.getString(e instanceof IOException ? R.string.error_connection : R.string.error_bad_response), e));
			post(Notifications.NUNotificationUpdateError, null, "errors", errors);
			if (cancelled) return;
			post(Notifications.NUNotificationUpdatesEnding, null, "isError", true, "isDryRun", isDryRun);
		}
		// Reached after both the success path and the error path, as long as the run was not
		// cancelled.
		post(Notifications.NUNotificationNetupdateEnding, null, "isDryRun", isDryRun);
	}

	private void install() throws Exception {
		// The finally below deletes this folder however install ends.
		File staging = new File(context.getCacheDir(), "netupdate/" + updateId);
		File installed = new File(MOBL.urlForInstalledComponents().getPath());
		NURequest goodbye = request(NUProtocol.GOODBYE);
		try {
			post(Notifications.NUNotificationActionPhaseStarting, null, "phase", curentActionPhase);
			for (DownloadItem item : curentActionPhase.getActionsDownload()) {
				File bundle = new File(staging, item.pakageName);
				for (ActionItem action : item.itemProduct) {
					post(Notifications.NUNotificationActionItemStarting, action);
					// False means cancel() was called: the RPCs and goodbye are skipped, and
					// packages installed before this one stay in place.
					if (!((DownloadAction) action).download(bundle, this)) return;
				}
				// Every file of the package is downloaded before any of them is marked as
				// installing.
				for (ActionItem action : item.itemProduct) {
					((DownloadAction) action).setInstalling();
				}
				File target = new File(installed, item.pakageName);
				// Clears any earlier copy of the package so that the rename has a free target.
				StorageFactory.deleteFiles(target);
				installed.mkdirs();
				// A failed rename throws IOException, which makeUpdate reports as a connection
				// error.
				if (!bundle.renameTo(target)) throw new IOException("cannot install " + target);
				for (ActionItem action : item.itemProduct) {
					((DownloadAction) action).setFinished();
					// Posts progress at full size, because the whole package is installed once the
					// rename succeeds.
					post(Notifications.NUNotificationDownloadItemProcessInstall, action, "size", (int) action.size, "process", (int) action.size);
					post(Notifications.NUNotificationDownloadActionCompliteInstall, action);
				}
				post(Notifications.NUNotificationInstallDownloadItemFinish, item);
				goodbye.child(NUProtocol.INSTALLED, NUProtocol.ID, item.pakageName);
				// Cancel is checked only between packages, so a package that has started
				// installing always finishes installing.
				if (cancelled) return;
			}
			for (Object action : curentActionPhase.getOriginalActions()) {
				if (!(action instanceof RPCItem)) continue;
				RPCItem rpc = (RPCItem) action;
				// RPCs run only after every package is installed, in the server's order.
				rpc.perform(null);
				// A result goes into goodbye only when the RPC asked for it.
				if (rpc.shouldReportResult) goodbye.child(NUProtocol.RPC_RESULT, NUProtocol.UUID, rpc.uuid, NUProtocol.RESULT, String.valueOf(rpc.result));
				post(Notifications.NUNotificationActionItemEndingRPC, rpc);
			}
			// Reached only when no cancel stopped the package loop; the answer is parsed through
			// this updater like the others.
			send(goodbye);
		} finally {
			StorageFactory.deleteFiles(staging);
		}
	}

	@Override
	public boolean downloadProgressed(DownloadAction action) {
		// Called after each chunk of up to 8192 bytes; once cancel() is called, the next chunk
		// returns false and the download stops.
		post(Notifications.NUNotificationDownloadItemProcessDownload, action, "size", (int) action.size, "process", (int) action.processed);
		return !cancelled;
	}

	private NURequest request(String root) {
		BaseTargetConfig config = BaseTargetFactory.getInstance().getTargetConfig();
		return new NURequest(root, isDryRun, updateId).attribute(NUProtocol.DEVICE_ID, config.getDeviceId())
				.attribute(NUProtocol.NETUPDATE_VERSION, config.getNetUpdateVersion()).attribute(NUProtocol.PROFILE, config.getProfileName());
	}

	/** POSTs the request and parses the answer into this updater. */
	private void send(NURequest request) throws Exception {
		Request httpRequest = new Request.Builder().url(BaseTargetFactory.getInstance().getTargetConfig().getUpdaterHost())
				.post(RequestBody.create(XML, request.xmlData())).build();
		Response response = client.newCall(httpRequest).execute();
		try {
			// A non-2xx status becomes a SAXException, so makeUpdate reports it as a bad response.
			if (!response.isSuccessful()) throw new SAXException("code:nuerrServerResponse " + response.code());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// RPCItem matches its child by local name, which only a namespace-aware parser gives.
			factory.setNamespaceAware(true);
			XMLParser parser = new XMLParser();
			// This updater is the first delegate; startElement pushes an RPCItem for each rpc
			// element so that its children reach it.
			parser.PushDelegate(this);
			factory.newSAXParser().parse(response.body().byteStream(), parser);
			// An error the parser recorded without throwing is rethrown here after the parse.
			if (parser.GetValidationError() != null) throw parser.GetValidationError();
		} finally {
			response.body().close();
		}
	}

	/**
	 * Pairs are read two at a time, and a trailing key without a value is ignored: ("size", 10,
	 * "x") gives {size=10}.
	 */
	private void post(Notifications name, Object obj, Object... keysAndValues) {
		if (cancelled) return;
		Map<String, Object> userInfo = new HashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			userInfo.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		NUNotificationCenter.post(name, obj, userInfo);
	}

	@Override
	public void startElement(XMLParser parser, String uri, String localName, String qName, Attributes attrs) throws SAXException {
		if (NUProtocol.PROGRAM.equals(localName)) {
			parser.ProcessProgram(attrs);
		} else if (NUProtocol.PROPERTY.equals(localName)) {
			parser.ProcessProperty(attrs, this);
		} else if (NUProtocol.UPDATE.equals(localName)) {
			// A download element takes its package id and display name from the last update
			// element before it; a download with no update before it gets null for both.
			updatePackage = attrs.getValue(NUProtocol.ID);
			updateName = attrs.getValue(NUProtocol.NAME);
		} else if (NUProtocol.DOWNLOAD.equals(localName)) {
			try {
				// A missing url gives new URL(null), which throws MalformedURLException; a missing
				// or non-numeric size makes parseLong throw NumberFormatException. Both become the
				// SAXException below.
				actions.add(new DownloadAction(updatePackage, updateName, new URL(attrs.getValue(NUProtocol.URL)),
						attrs.getValue(NUProtocol.PATH), Long.parseLong(attrs.getValue(NUProtocol.SIZE)), attrs.getValue(NUProtocol.ICON)));
			} catch (MalformedURLException | NumberFormatException e) {
				throw new SAXException("code:nuerrInvalidXMLMissingAttribute", e);
			}
		} else if (NUProtocol.RPC.equals(localName)) {
			RPCItem rpc = new RPCItem(attrs);
			// Each RPCItem takes the flag at parse time, before makeUpdate may switch it to a real
			// run.
			rpc.isDryRun = isDryRun;
			actions.add(rpc);
			parser.PushDelegate(rpc);
		}
	}

	@Override
	public void endElement(XMLParser parser, String uri, String localName, String qName) throws SAXException {
	}

	@Override
	public void characters(XMLParser parser, char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}
}
