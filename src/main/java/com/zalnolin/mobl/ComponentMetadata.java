package com.zalnolin.mobl;

/**
 * The metadata documents a component bundle may carry (about.html, licensetext.html,
 * disclaimer.html, tos.html, privacy.html).
 */
public enum ComponentMetadata {
	ComponentMetadataAbout,
	ComponentMetadataLicense,
	ComponentMetadataDisclaimer,
	ComponentMetadataTOS,
	ComponentMetadataPrivacy
}
