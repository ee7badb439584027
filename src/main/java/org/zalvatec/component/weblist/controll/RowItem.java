package org.zalvatec.component.weblist.controll;

/**
 * One row of the link list: its title, its icon URL ("" for none) and its JSON "type" ("3" for a
 * folder).
 */
public class RowItem {
	private final String title;
	private final String desc;
	private final String type;

	public RowItem(String title, String desc, String type) {
		this.title = title;
		this.desc = desc;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getType() {
		return type;
	}
}
