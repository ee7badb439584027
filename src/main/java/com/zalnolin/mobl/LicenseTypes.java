package com.zalnolin.mobl;

/**
 * Licence types of a component licence plist ("none", "trial", "subexp", "permsub", "permanent",
 * "restricted"); Unknown for anything else.
 */
public enum LicenseTypes {
	LicenseTypeUnknown,
	LicenseTypeNone,
	LicenseTypeTrial,
	LicenseTypeSubExp,
	LicenseTypePermSub,
	LicenseTypePermanent,
	LicenseTypeRestricted
}
