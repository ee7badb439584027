/*
 * Decodes a whole stream in the given charset into a StringBuilder, reading 4096-char chunks until
 * read returns -1. The reader, and with it the stream, is closed afterwards, even when an unknown
 * charset or a read failure throws.
 */
package com.zalnolin.fmslib.xml.plist.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/** Reads a whole stream into a StringBuilder. */
public class Stringer {

	private final StringBuilder builder = new StringBuilder();

	public static Stringer convert(InputStream inputStream, java.lang.String charset) throws IOException {
		Stringer stringer = new Stringer();
		try (Reader reader = new InputStreamReader(inputStream, charset)) {
			char[] buffer = new char[4096];
			int read;
			while ((read = reader.read(buffer)) != -1) {
				stringer.builder.append(buffer, 0, read);
			}
		}
		return stringer;
	}

	public StringBuilder getBuilder() {
		return builder;
	}
}
