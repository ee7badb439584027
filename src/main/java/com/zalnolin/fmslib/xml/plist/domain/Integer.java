/*
 * A plist <integer> value held as a boxed int; its name shadows java.lang.Integer.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class Integer implements PListObject {

	private final java.lang.Integer value;

	public Integer(java.lang.Integer value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.INTEGER;
	}

	public java.lang.Integer getValue() {
		return value;
	}
}
