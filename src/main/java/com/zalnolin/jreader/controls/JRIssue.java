package com.zalnolin.jreader.controls;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A document to read: where it comes from, the folder its local copy lives in and its title. The
 * local copy is "<issuePath>/<uniqueid>.pdf"; the unique id is the MD5 of the URL, so the same URL
 * always finds the same file.
 */
public class JRIssue {
	private final String url;
	private final String issuePath;
	private final String title;
	private final String uniqueid;

	public JRIssue(String url, String issuePath, String title) {
		this.url = url;
		this.issuePath = issuePath;
		this.title = title;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
			uniqueid = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getUrl() {
		return url;
	}

	public String getIssuePath() {
		return issuePath;
	}

	public String getTitle() {
		return title;
	}

	public String getUniqueid() {
		return uniqueid;
	}
}
