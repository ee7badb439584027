package pelsaTra.vReader.share;

import pelsaTra.iface.vReader.VR2Document;

/**
 * Sends an image document's picture by email.
 */
public class ImageEmailTask extends EmailTask {

	public ImageEmailTask(VR2Document document) {
		super(document);
	}

	@Override
	protected String mimeType() {
		return "image/png";
	}
}
