/*
 * The plist <false/> value, which carries only its type.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class False implements PListObject {

	public PListObjectType getType() {
		return PListObjectType.FALSE;
	}
}
