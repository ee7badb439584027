/*
 * A plist <array>: an ArrayList of parsed values that reports its type as ARRAY.
 */
package com.zalnolin.fmslib.xml.plist.domain;

import java.util.ArrayList;

public class Array extends ArrayList<PListObject> implements PListObject {

	public Array() {
	}

	public Array(int capacity) {
		super(capacity);
	}

	public PListObjectType getType() {
		return PListObjectType.ARRAY;
	}
}
