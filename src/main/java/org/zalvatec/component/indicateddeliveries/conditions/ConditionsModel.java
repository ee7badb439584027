/*
 * Parses the conditions JSON into root category ids, categories keyed by identifier and documents
 * keyed by id, and answers lookups across them. Each of the three keys is optional; a parse error
 * stops reading at that point, is printed, and leaves whatever was read so far. Documents without
 * an id or condition are dropped, and the flattened id tree is built lazily and then cached.
 */
package org.zalvatec.component.indicateddeliveries.conditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionsModel {

	ArrayList<String> rootCategories = new ArrayList<String>();
	HashMap<String, ConditionsCategory> categories = new HashMap<String, ConditionsCategory>();
	HashMap<String, ConditionsDocument> documents = new HashMap<String, ConditionsDocument>();

	ArrayList<String> objectIdTree;

	public ConditionsModel(String jsonString) {
		try {
			JSONObject modelJson = new JSONObject(jsonString);
			if (modelJson.has("root-categories")) {
				rootCategories = new ArrayList<String>();
				JSONArray rootCategArray = modelJson
						.getJSONArray("root-categories");
				for (int i = 0; i < rootCategArray.length(); i++) {
					String string = (String) rootCategArray.get(i);
					rootCategories.add(string);
				}
			}

			if (modelJson.has("categories")) {
				categories = new HashMap<String, ConditionsCategory>();
				JSONArray categArray = modelJson.getJSONArray("categories");
				for (int i = 0; i < categArray.length(); i++) {
					JSONObject json = (JSONObject) categArray.get(i);
					String identifier = json.getString("identifier");
					String title = json.getString("title");

					JSONArray itemArray = json.getJSONArray("items");
					ArrayList<String> items = new ArrayList<String>();
					for (int j = 0; j < itemArray.length(); j++) {
						String item = (String) itemArray.get(j);
						items.add(item);
					}

					ConditionsCategory category = new ConditionsCategory(
							identifier, title, items);
					categories.put(identifier, category);
				}
			}

			if (modelJson.has("documents")) {
				documents = new HashMap<String, ConditionsDocument>();
				JSONArray docArray = modelJson.getJSONArray("documents");
				for (int i = 0; i < docArray.length(); i++) {
					String documentString = docArray.getString(i);
					ConditionsDocument document = new ConditionsDocument(
							documentString);
					if (!document.getId().isEmpty() && !document.getCondition().isEmpty()) {
						documents.put(document.getId(), document);
					}
				}
			}
			// Keeps the tree unbuilt so getObjectIDTree derives it from the freshly parsed maps on
			// first use.
			objectIdTree = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flattens at most three levels: each root id, then its items, then the items of those items
	 * that are categories; deeper levels are not visited. Example: root R with items C and D,
	 * where C holds X and Y, gives R, C, X, Y, D.
	 */
	public ArrayList<String> getObjectIDTree() {
		if (objectIdTree == null) {
			objectIdTree = new ArrayList<String>();
			for (String objectId : rootCategories) {
				objectIdTree.add(objectId);
				ConditionsCategory category = categories.get(objectId);
				if (category != null) {
					for (String objectId1 : category.getItems()) {
						objectIdTree.add(objectId1);

						ConditionsCategory category1 = categories
								.get(objectId1);
						if (category1 != null) {
							for (String objectId2 : category1.getItems()) {
								objectIdTree.add(objectId2);
							}
						}
					}
				}
			}
			return objectIdTree;
		}
		return objectIdTree;
	}

	/**
	 * A category wins over a document with the same id; null when the id is in neither map.
	 */
	public Object getItemById(String itemId) {
		final ConditionsCategory category = categories.get(itemId);
		if (category == null) {
			return documents.get(itemId);
		}
		return category;

	}

	public boolean isItemRootCategory(String itemId) {
		return rootCategories.contains(itemId);
	}

	public boolean isItemDocument(String itemId) {
		return documents.containsKey(itemId);
	}

	/**
	 * Linear scan for a category whose items list the id; HashMap order is unspecified, so with
	 * several parents any one may be returned; null when none.
	 */
	public ConditionsCategory getItemCategory(String itemId) {
		for (Map.Entry<String, ConditionsCategory> entry : categories
				.entrySet()) {
			ConditionsCategory item = entry.getValue();
			if (item.getItems().contains(itemId)) {
				return item;
			}
		}
		return null;
	}

}
