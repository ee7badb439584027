/*
 * Supplies the user identifier and email from the shared ACOG member's user id and username.
 */
package com.zalnolin.mobl.customizations;

import com.zalnolin.mobl.MOBLCustomizations;

import org.zalnorix.acog.ACOGMember;

public class ACOGCustomizations extends MOBLCustomizations {

	@Override
	public String userIdentifier() {
		return ACOGMember.member().userid();
	}

	@Override
	public String userEmail() {
		return org.zalnorix.acog.ACOGMember.member().username();
	}

}
