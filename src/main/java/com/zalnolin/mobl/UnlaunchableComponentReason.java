package com.zalnolin.mobl;

/**
 * Why a component could not be launched. componentUnlaunchableNotUnlaunchable means it launched.
 */
public enum UnlaunchableComponentReason {
	componentUnlaunchableNotUnlaunchable,
	componentUnlaunchableBecauseOfUnknownReason,
	componentUnlaunchableBecauseMissingLicensePlist,
	componentUnlaunchableBecauseBadLicensePlistSig,
	componentUnlaunchableBecauseIncorrectDeviceIdInLicense,
	componentUnlaunchableBecauseIncorrectComponentIdInLicense,
	componentUnlaunchableBecauseTrialExpired,
	componentUnlaunchableBecauseSubscriptionExpired,
	componentUnlaunchableBecauseMissingLicensePlistSig,
	componentUnlaunchableBecauseMissingPublicKeyForLicense,
	componentUnlaunchableBecausePrelaunchClassIsMissing,
	componentUnlaunchableBecauseKillSwitchPreventedLaunch,
	componentUnlaunchableBecauseOfOtherError,
	componentUnlaunchableBecauseCustomReason,
	componentUnlaunchableBecauseMissingInfoPlist,
	componentUnlaunchableBecauseMissingInfoPlistSig,
	componentUnlaunchableBecauseBadInfoPlistSig,
	componentUnlaunchableBecauseMissingPublicKeyForInfoPlist,
	componentUnlaunchableBecauseLaunchCanceledByUser;

	/**
	 * No failure alert for a launch that succeeded, one the user cancelled, or one the kill switch
	 * stopped (its own alert has already been shown).
	 */
	public boolean shouldSuppressAlert() {
		return this == componentUnlaunchableNotUnlaunchable
				|| this == componentUnlaunchableBecauseLaunchCanceledByUser
				|| this == componentUnlaunchableBecauseKillSwitchPreventedLaunch;
	}
}
