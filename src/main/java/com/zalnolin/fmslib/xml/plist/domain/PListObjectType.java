/*
 * The kinds of plist value, one for each PListObject class's getType.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public enum PListObjectType {
	DICT, ARRAY, STRING, INTEGER, REAL, DATE, DATA, TRUE, FALSE
}
