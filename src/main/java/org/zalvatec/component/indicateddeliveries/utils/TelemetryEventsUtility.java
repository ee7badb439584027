/*
 * Holds the event names and property strings for this component's telemetry, plus two helpers that
 * record an event. Each helper builds a one-entry ordered map from a fixed key to the caller's
 * value. It then passes that map to FMSTelemetry.addEntry together with the event name and the
 * component id from the shared ConditionsManager. Names starting with k are property keys, and
 * those starting with v are the values meant for them.
 */
package org.zalvatec.component.indicateddeliveries.utils;

import android.content.Context;

import com.zalnolin.fmslib.telemetry.FMSTelemetry;

import java.util.LinkedHashMap;

import org.zalvatec.component.indicateddeliveries.conditions.ConditionsManager;

public class TelemetryEventsUtility {

    //region Telemetry Events Structure

    public static String TELEMETRY_EVENT_CALCULATE = "calculate";

    /**
     * The calculate event's method key takes ega or edd; conditionIdentifiers is a second key for
     * the same event.
     */
    public static String kCalculateMethod = "method";
    public static String vCalculateMethodEga = "ega";
    public static String vCalculateMethodEdd = "edd";

    public static String kCalculateConditionIdentifiers = "conditionIdentifiers";


    public static String TELEMETRY_EVENT_SHARED_RESULTS = "sharedResults";

    /**
     * This key is the same "method" string as the calculate key; the two stay distinct because
     * they are sent under different event names.
     */
    public static String kSharedResultsMethod = "method";
    public static String vSharedResultsMethodPrint = "print";
    public static String vSharedResultsMethodEmail = "email";


    public static String TELEMETRY_EVENT_SHOWED_DOCUMENT = "showedDocument";

    public static String kShowedDocument = "document";
    public static String vShowedDocumentDisclaimer = "disclaimer";
    public static String vShowedDocumentTerms = "terms";
    public static String vShowedDocumentAbout = "about";
    public static String vShowedDocumentHelp = "help";
    public static String vShowedDocumentAcknowledgements = "acknowledgements";
    public static String vShowedDocumentUnknown = "unknown";

    //endregion

    //region Telemetry Tracking

    public static void addShowedDocumentEvent(Context context, String showedDocumentType){

        // The value is not checked against the vShowedDocument constants, so any string the caller
        // passes is recorded as given.
        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        properties.put(TelemetryEventsUtility.kShowedDocument, showedDocumentType);

        FMSTelemetry.addEntry(TelemetryEventsUtility.TELEMETRY_EVENT_SHOWED_DOCUMENT,
                ConditionsManager.getInstance(context).getComponentId(), properties);
    }

    public static void addSharedResultsEvent(Context context, String shareMethod){

        LinkedHashMap<String, String> properties = new LinkedHashMap<>();
        properties.put(TelemetryEventsUtility.kSharedResultsMethod, shareMethod);

        // The event carries the shared manager's component id, so entries are attributed to
        // whichever component the manager reports.
        FMSTelemetry.addEntry(TelemetryEventsUtility.TELEMETRY_EVENT_SHARED_RESULTS,
                ConditionsManager.getInstance(context).getComponentId(), properties);
    }

    //endregion

}
