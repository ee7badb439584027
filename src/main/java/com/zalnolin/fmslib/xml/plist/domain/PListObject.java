package com.zalnolin.fmslib.xml.plist.domain;

/** A value read from a property list. */
public interface PListObject {
	PListObjectType getType();
}
