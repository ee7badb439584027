/*
 * Checks whether a component may run, using a signed license property list stored in the
 * component-license directory and named after the component identifier. The constructor parses the
 * plist once and keeps its root dictionary. validate() first verifies the plist file's RSA
 * signature against a certificate bundled in the app assets. It then compares the device
 * identifier, the component identifier and the expiration date, and uses the license type once the
 * date has passed. The outcome is cached in validationResult, which starts as the unknown-error
 * value and is recomputed only while it still holds that value.
 */
package com.zalnolin.mobl;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;

@SuppressWarnings("ALL")
public class MOBLComponentLicense {

    // region Portal License Plist keys
    private static final String kDeviceId = "deviceUniqueIdentifier";
    private static final String kComponentId = "componentUniqueIdentifier";
    private static final String kExpirationDate = "expirationDate";
    private static final String kLicenseType = "licenseType";
    // endregion

    public enum LicenseValidationResult {
        /**
         * Outcomes of validate(). The unknown-error value also marks a result not yet computed,
         * because validate() reruns only while the cached result equals it.
         */
        LicenseValidationResultUnknownError,
        LicenseValidationResultOK,
        LicenseValidationResultMissingPlist,
        LicenseValidationResultBadPlistSignature,
        LicenseValidationResultIncorrectDeviceId,
        LicenseValidationResultIncorrectComponentId,
        LicenseValidationResultSubscriptionExpired,
        LicenseValidationResultMissingPlistSignature,
        LicenseValidationResultMissingPublicKey
    }

    private MOBLComponent component;
    private Dict plist;
    /**
     * Cached outcome of validate(). The constructor sets it to the unknown-error value so that the
     * first validate() call does the work.
     */
    private LicenseValidationResult validationResult;

    /**
     * Builds <component-license dir>/<identifier>.plist. The returned path may point at no file;
     * confirmPlistSignature checks for that before reading.
     */
    private static File fileForLicensePlistForComponentIdentifier(String componentIdentifier) {
        File file = new File(MOBL.pathForComponentLicenses(), componentIdentifier + ".plist");
        file.exists();
        return file;
    }

    /**
     * Same directory and name as the plist with .sig appended, so identifier abc gives
     * abc.plist.sig. The file holds the raw signature bytes over the plist file.
     */
    private static File fileForLicenseSignatureForComponentIdentifier(String componentIdentifier) {
        File file = new File(MOBL.pathForComponentLicenses(), componentIdentifier + ".plist.sig");
        file.exists();
        return file;
    }

    private File fileForPList() {
        return MOBLComponentLicense.fileForLicensePlistForComponentIdentifier(component.identifier());
    }

    /**
     * Parses the license plist right away. If the file is missing or unreadable, the exception is
     * swallowed and plist stays null, which licenseType() reports as the unknown type.
     */
    public MOBLComponentLicense(MOBLComponent component) {
        this.component = component;
        this.validationResult = LicenseValidationResult.LicenseValidationResultUnknownError;
        try {
            this.plist = (Dict)PListFile.PList(fileForPList()).getRootElement();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a whole file into memory. It returns null when the file does not exist and throws if
     * the length cannot fit an int-indexed array. read() may return fewer bytes than asked, so the
     * loop repeats until the buffer is full or read() returns -1; a file that ends early then
     * leads to the IOException below.
     */
    private static byte[] getBytesFromFile(File file) throws IOException {
        if (!file.exists()) {
            return null;
        }

        long length = file.length();
        if (length > Integer.MAX_VALUE) {
            throw new IOException(String.format("The file %s is too large to be held in a byte array", file.getName()));
        }

        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int bytesRead = 0;
        InputStream inputStream = new FileInputStream(file);
        while (offset < bytes.length && bytesRead >= 0) {
            bytesRead = inputStream.read(bytes, offset, bytes.length - offset);
            offset += bytesRead;
        }

        if (offset < bytes.length) {
            inputStream.close();
            throw new IOException("Failed to read all contents of file: " + file.getName());
        }

        inputStream.close();
        return bytes;
    }

    /**
     * Verifies the plist file's SHA1withRSA signature with the public key of an X.509 certificate
     * loaded from the app assets under files/. The first call uses the primary certificate; if
     * verify() returns false, it calls itself once with the alternate certificate, and a false
     * result there gives the bad-signature value. The certificate loads before the files are
     * checked, so an asset failure reports unknown error rather than a missing file. Any
     * exception, including a malformed signature that makes verify() throw, is logged and mapped
     * to unknown error.
     */
    private LicenseValidationResult confirmPlistSignature(Boolean useLeakedCertificate) {
        LicenseValidationResult result = LicenseValidationResult.LicenseValidationResultUnknownError;
        String certFileName = (useLeakedCertificate ? "zalnorix.leaked" : "zalnorix") + ".cert";
        try {
            InputStream inputStream = FMSApplication.appContext().getAssets().open("files/" + certFileName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            PublicKey publicKey = cf.generateCertificate(inputStream).getPublicKey();
            Signature signature = Signature.getInstance("SHA1withRSA");
            File licenseFile = fileForPList();
            if (!licenseFile.exists()) {
                return LicenseValidationResult.LicenseValidationResultMissingPlist;
            }
            File signatureFile = fileForLicenseSignatureForComponentIdentifier(component.identifier());
            if (!signatureFile.exists()) {
                return LicenseValidationResult.LicenseValidationResultMissingPlistSignature;
            }
            byte[] data = getBytesFromFile(licenseFile);
            signature.initVerify(publicKey);
            signature.update(data);
            if (signature.verify(getBytesFromFile(signatureFile))) {
                result = LicenseValidationResult.LicenseValidationResultOK;
            } else if (!useLeakedCertificate) {
                result = confirmPlistSignature(true);
            } else {
                result = LicenseValidationResult.LicenseValidationResultBadPlistSignature;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = LicenseValidationResult.LicenseValidationResultUnknownError;
        }
        return result;
    }

    /**
     * Recomputes only while the cached result is the unknown-error value; any other outcome is
     * returned on later calls without rereading anything. The checks run in the order signature,
     * device id, component id, expiry, and the first mismatch decides. After expiry the license
     * type chooses: permanent and permsub still pass, trial, subexp and restricted report an
     * expired subscription, and none or unrecognized types give unknown error, so the next call
     * validates again.
     */
    public LicenseValidationResult validate() {
        if (validationResult == LicenseValidationResult.LicenseValidationResultUnknownError) {
            validationResult = confirmPlistSignature(false);
            if (validationResult == LicenseValidationResult.LicenseValidationResultOK) {
                String deviceId = ((com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject(kDeviceId)).getValue();
                if (!deviceId.equals(MOBL.deviceIdentifier())) {
                    validationResult = LicenseValidationResult.LicenseValidationResultIncorrectDeviceId;
                } else {
                    String componentId = ((com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject(kComponentId)).getValue();
                    if (!componentId.equals(component.identifier())) {
                        validationResult = LicenseValidationResult.LicenseValidationResultIncorrectComponentId;
                    } else {
                        // Passes only when the current time is strictly before the stored
                        // expiration date; an equal time counts as expired.
                        Boolean notExpired =
                                (new java.util.Date(System.currentTimeMillis())).before(((Date)plist.getConfigurationObject(kExpirationDate)).getValue());
                        if (notExpired) {
                            validationResult = LicenseValidationResult.LicenseValidationResultOK;
                        } else {
                            LicenseTypes licenseType = licenseType();
                            switch (licenseType) {
                                case LicenseTypeUnknown:
                                case LicenseTypeNone:
                                    validationResult = LicenseValidationResult.LicenseValidationResultUnknownError;
                                    break;
                                case LicenseTypeTrial:
                                case LicenseTypeSubExp:
                                case LicenseTypeRestricted:
                                    validationResult = LicenseValidationResult.LicenseValidationResultSubscriptionExpired;
                                    break;
                                case LicenseTypePermanent:
                                case LicenseTypePermSub:
                                    validationResult = LicenseValidationResult.LicenseValidationResultOK;
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return this.validationResult;
    }

    public java.util.Date subscriptionEnd() {
        return ((Date)plist.getConfigurationObject(kExpirationDate)).getValue();
    }

    /**
     * Reads the licenseType string from the plist and maps it. A null plist, as left by a failed
     * parse in the constructor, gives the unknown type.
     */
    public LicenseTypes licenseType() {
        if (plist != null) {
            return moblLicenseType(((com.zalnolin.fmslib.xml.plist.domain.String)plist.getConfigurationObject(kLicenseType)).getValue());
        } else {
            return LicenseTypes.LicenseTypeUnknown;
        }
    }

    /**
     * Matches the exact, case-sensitive portal strings; for example "Trial" does not equal "trial"
     * and falls through to the unknown type.
     */
    private static LicenseTypes moblLicenseType(String portalLicenseType) {
        if (portalLicenseType.equals("none")) {
            return LicenseTypes.LicenseTypeNone;
        } else if (portalLicenseType.equals("trial")) {
            return LicenseTypes.LicenseTypeTrial;
        } else if (portalLicenseType.equals("subexp")) {
            return LicenseTypes.LicenseTypeSubExp;
        } else if (portalLicenseType.equals("permsub")) {
            return LicenseTypes.LicenseTypePermSub;
        } else if (portalLicenseType.equals("permanent")) {
            return LicenseTypes.LicenseTypePermanent;
        } else if (portalLicenseType.equals("restricted")) {
            return LicenseTypes.LicenseTypeRestricted;
        } else {
            return LicenseTypes.LicenseTypeUnknown;
        }
    }
}
