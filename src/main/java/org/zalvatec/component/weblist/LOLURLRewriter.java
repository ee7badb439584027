/*
 * Declares one method that takes a URL string and returns a rewritten string.
 */
package org.zalvatec.component.weblist;

public interface LOLURLRewriter {

	String rewriteURL(String u);
	
}
