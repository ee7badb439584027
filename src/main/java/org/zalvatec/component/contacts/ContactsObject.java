/*
 * Turns the parsed contacts JSON into a list of ContactsItem objects, then sorts that list by
 * ContactsItem's own ordering.
 */
package org.zalvatec.component.contacts;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsObject {
	private ArrayList<ContactsItem> contactList = new ArrayList<ContactsItem>();

	public ContactsObject(JSONObject obj) {
		JSONArray contacts = null;
		try {
			// A null object or a missing or non-array contacts key leaves contacts null, which
			// yields an empty list.
			contacts = obj.getJSONArray("contacts");
		} catch (Exception e) {
		}
		if (contacts != null) {
			for (int i = 0; i < contacts.length(); i++) {
				try {
					JSONObject contact = contacts.getJSONObject(i);

					ContactsItem cItem = new ContactsItem();
					// The ID is the entry's position in the JSON array, set before sorting;
					// skipped entries leave gaps, so IDs need not match list positions.
					cItem.setID(i);
					// Absent keys leave the item's default value for that field.
					if (contact.has("phone")) {
						cItem.setPhone(contact.getString("phone"));
					}
					if (contact.has("state")) {
						cItem.setState(contact.getString("state"));
					}
					if (contact.has("email")) {
						cItem.setEmail(contact.getString("email"));
					}
					if (contact.has("city")) {
						cItem.setCity(contact.getString("city"));
					}
					if (contact.has("zip")) {
						cItem.setZip(contact.getString("zip"));
					}
					if (contact.has("fax")) {
						cItem.setFax(contact.getString("fax"));
					}
					if (contact.has("address1")) {
						cItem.setAddress1(contact.getString("address1"));
					}
					if (contact.has("company")) {
						cItem.setCompany(contact.getString("company"));
					}
					if (contact.has("tollfreePhone")) {
						cItem.setTollfreePhone(contact.getString("tollfreePhone"));
					}
					if (contact.has("firstName")) {
						cItem.setfirstName(contact.getString("firstName"));
					}

					contactList.add(cItem);
				} catch (Exception e) {
					// malformed entries are skipped
				}
			}
		}
		sortContactItems();
	}

	public void sortContactItems() {
		Collections.sort(contactList);
	}

	public ArrayList<ContactsItem> getContactList() {
		return contactList;
	}

	/**
	 * Replaces the list as given, without sorting it.
	 */
	public void setContactList(ArrayList<ContactsItem> contacList) {
		this.contactList = contacList;
	}
}
