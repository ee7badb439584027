/*
 * The plist <true/> value, which carries only its type.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class True implements PListObject {

	public PListObjectType getType() {
		return PListObjectType.TRUE;
	}
}
