/*
 * A plist <data> value: the decoded bytes, held as the array passed in.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class Data implements PListObject {

	private final byte[] value;

	public Data(byte[] value) {
		this.value = value;
	}

	public PListObjectType getType() {
		return PListObjectType.DATA;
	}

	public byte[] getValue() {
		return value;
	}
}
