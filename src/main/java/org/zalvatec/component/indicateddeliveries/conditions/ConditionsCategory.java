package org.zalvatec.component.indicateddeliveries.conditions;

import java.util.ArrayList;

/**
 * A category of the conditions tree; its items are ids of documents or of sub-categories.
 */
public class ConditionsCategory {

	private String id;
	private String title;
	private ArrayList<String> items;

	public ConditionsCategory(String identifier, String title, ArrayList<String> items) {
		this.id = identifier;
		this.title = title;
		this.items = items;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<String> getItems() {
		return items;
	}
}
