package com.zalnolin.mobl.catalog;

/**
 * One product row of the catalog list: its title and the URL of its image (getDesc). The same
 * shape as a link-list row, so it is one.
 */
public class RowItem extends org.zalvatec.component.weblist.controll.RowItem {
	public RowItem(String title, String imageUrl, String type) {
		super(title, imageUrl, type);
	}
}
