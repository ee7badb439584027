/*
 * A plist <real> value, held as a Float, so only single precision is kept.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class Real implements PListObject {

	private final Float value;

	public Real(Float value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.REAL;
	}

	public Float getValue() {
		return value;
	}
}
