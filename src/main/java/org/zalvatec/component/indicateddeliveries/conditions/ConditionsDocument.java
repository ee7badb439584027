package org.zalvatec.component.indicateddeliveries.conditions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition of the conditions feed, read from its JSON text (an element of "documents").
 * Timings read "W D/N", e.g. "34 0/7", with an optional trailing "*". Missing keys give "".
 */
public class ConditionsDocument {

	private String id;
	private String condition;
	private String startTiming;
	private String endTiming;
	private String additionalInfo;
	private String details;

	public ConditionsDocument(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		id = json.optString("identifier", "");
		condition = json.optString("condition", "");
		startTiming = json.optString("startTiming", "");
		endTiming = json.optString("endTiming", "");
		additionalInfo = json.optString("additionalInfo", "");
		details = json.optString("details", "");
	}

	public String getId() {
		return id;
	}

	public String getCondition() {
		return condition;
	}

	public String getStartTiming() {
		return startTiming;
	}

	public String getEndTiming() {
		return endTiming;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * A whole HTML page; its body is shown in the details dialog and printed in the PDF.
	 */
	public String getDetails() {
		return details;
	}
}
