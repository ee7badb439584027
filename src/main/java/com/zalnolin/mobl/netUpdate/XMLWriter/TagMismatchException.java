package com.zalnolin.mobl.netUpdate.XMLWriter;

import java.io.IOException;

/**
 * Thrown when a tag other than the innermost open one is closed.
 */
public class TagMismatchException extends IOException {
	public TagMismatchException() {
		super("closing tag does not match the innermost open tag");
	}
}
