package org.zalnorix.acog;

import com.zalnolin.fmslib.net.feedback.FMSFeedback;
import com.google.gson.annotations.SerializedName;

/**
 * This class extends the FMSFeedback class. Adds support
 * for additional fields needed by ACOG
 */
public class ACOGFeedback extends FMSFeedback {
    /**
     * Gson writes these fields under hyphenated JSON keys.
     */
    @SerializedName("information-not-found")
    public boolean informationNotFound;
    @SerializedName("disappointing-functionality")
    public boolean disappointingFunctionality;

    public String userIdentifier;
}
