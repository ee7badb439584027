/*
 * A plist <string> value; because its name shadows java.lang.String, that class is written out in
 * full here.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class String implements PListObject {

	private final java.lang.String value;

	public String(java.lang.String value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.STRING;
	}

	public java.lang.String getValue() {
		return value;
	}
}
