/*
 * A plist <date> value wrapping a parsed java.util.Date, which is therefore written out in full.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class Date implements PListObject {

	private final java.util.Date value;

	public Date(java.util.Date value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.DATE;
	}

	public java.util.Date getValue() {
		return value;
	}
}
