package com.zalnolin.mobl.netUpdate.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One request of the update protocol (NUProtocol names): a root element carrying dry-run,
 * update-id and the added attributes, holding the added empty child elements.
 */
public class NURequest extends BaseRequest {
	private final String root;
	private final List<String[]> attributes = new ArrayList<String[]>();
	private final List<String> childNames = new ArrayList<String>();
	private final List<List<String[]>> childAttributes = new ArrayList<List<String[]>>();

	public NURequest(String root, boolean isDryRun, String updateId) {
		this.root = root;
		this.isDryRun = isDryRun;
		this.updateId = updateId;
	}

	public NURequest attribute(String name, String value) {
		attributes.add(new String[] {name, value});
		return this;
	}

	/** Adds a child element; nameValues alternate attribute names and values. */
	public NURequest child(String name, String... nameValues) {
		List<String[]> attrs = new ArrayList<String[]>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			attrs.add(new String[] {nameValues[i], nameValues[i + 1]});
		}
		childNames.add(name);
		childAttributes.add(attrs);
		return this;
	}

	@Override
	public void _generateXML() throws IOException {
		xmlWriter.writeXMLHead("UTF-8");
		List<String[]> attrs = new ArrayList<String[]>();
		attrs.add(DRYRUN_ATTR());
		attrs.add(UPDATE_ID_ATTR());
		attrs.addAll(attributes);
		xmlWriter.writeStartTag(root, attrs);
		for (int i = 0; i < childNames.size(); i++) {
			xmlWriter.writeEmptyTag(childNames.get(i), childAttributes.get(i));
		}
		xmlWriter.writeCloseTag(root);
	}
}
