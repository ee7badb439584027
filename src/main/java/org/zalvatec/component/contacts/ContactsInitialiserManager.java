/*
 * Holds the contact data shared by the contacts screens and derives sectioned and searchable views
 * of it. loadJson or getJson reads contacts.json from the component's per-id directory, falling
 * back to a bundled asset named after the brand, and parses it into a ContactsObject; loadJson
 * also reports the outcome through a Handler. makeArray then rebuilds the header list, the section
 * lists and two index maps from that object, and callers read them through the getters afterwards.
 * makeSearch needs a load to have run first, while getContactById returns null without one.
 */
package org.zalvatec.component.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalnolin.mobl.MOBL;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;
import org.zalvatec.absmodel.search.SearchParams;
import org.zalvatec.absmodel.target.AbsTargetFactory;

public class ContactsInitialiserManager {
	
	  /**
	   * One instance per process, created by the first getInstance call; later calls ignore their
	   * context argument.
	   */
	  private static ContactsInitialiserManager instance = null;

	  /**
	   * Fixes section order; a key whose first character is none of these letters, in either case,
	   * never appears in any section.
	   */
	  String[] alpha = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z" };
	  
	  /**
	   * These lists and the two maps are replaced, not cleared, by makeArray, so callers must
	   * fetch them again after each rebuild.
	   */
	  ArrayList<String> groupDT = new ArrayList<String>();
	  ArrayList<ArrayList<ContactsItem>> childData = new ArrayList<ArrayList<ContactsItem>>();
	  ArrayList<ContactsItem> contactsListChild = new ArrayList<ContactsItem>();
	  /**
	   * pageArray maps a position counted across all sections to the contact's index in the sorted
	   * list; seachArray maps a contact ID back to that position. Both are null until the first
	   * makeArray call.
	   */
	  private HashMap<Integer, Integer> pageArray;
	  private HashMap<Integer, Integer> seachArray;

	  private ContactsObject contactsObject;
	  
	  public static ContactsInitialiserManager getInstance(Context inCont) {
	      if (instance == null)
	         instance = new ContactsInitialiserManager(inCont);

	      return instance;
	   }

	   /**
	    * Keeps only the application context, so the shared instance does not hold the activity
	    * that created it.
	    */
	   ContactsInitialiserManager(Context inCont) {
	      this.mContext = inCont.getApplicationContext();
	   }
	   
	public ArrayList<String> getGroupDT() {
		return groupDT;
	}

	public ArrayList<ArrayList<ContactsItem>> getChildData() {
		return childData;
	}

	public ContactsObject getAllContacts() {
		return contactsObject;
	}
	
	
	private Context mContext;
	
	/**
	 * Same source choice and parsing as loadJson, but silent: if no stream opens, contactsObject
	 * keeps its previous value and nobody is told.
	 */
	public void getJson(String cid) {
		InputStream contactsStream = null; 
		File compnonentContent = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), cid);
		try {
			if (compnonentContent.exists()) {
				File file = new File(compnonentContent, "contacts.json");
				contactsStream = new FileInputStream(file);
			} else {
				String brandName = AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName();
				contactsStream = mContext.getAssets().open("components/Contacts/data/contacts." + brandName + ".json");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (contactsStream != null) {
			try {
				JSONObject obj = FileIO.fileToJson(contactsStream, mContext);
				contactsObject = new ContactsObject(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The per-id directory wins whenever it exists; if contacts.json is missing inside it,
	 * FileInputStream throws, contactsStream stays null and the failure is reported without trying
	 * the asset.
	 */
	public void loadJson(String path, String cid, Handler handler) {
		InputStream contactsStream = null;
		File compnonentContent = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), cid);
		try {
			if (compnonentContent.exists()) {
				File file = new File(compnonentContent, "contacts.json");
				contactsStream = new FileInputStream(file);
			} else {
				String brandName = AbsTargetFactory.getAbsInstance().getDelegateActions().getBrandName();
				contactsStream = mContext.getAssets().open("components/Contacts/data/contacts." + brandName + ".json");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Message message = new Message();

		if (contactsStream != null) {
			try {
				// fileToJson returns null instead of throwing on bad JSON, and ContactsObject then
				// yields an empty list, so a malformed file still reports arg1 = 1 with no
				// contacts.
				JSONObject obj = FileIO.fileToJson(contactsStream, mContext);
				contactsObject = new ContactsObject(obj);
				message.arg1 = 1;
			} catch (Exception e) {
				message.arg1 = -1;
				message.obj = "Error while reading contacts data.";
			}
		} else {
			message.arg1 = -1;
			message.obj = "Contacts information does not exist.";
		}

		// With a null handler the result is visible only through contactsObject.
		if (handler != null) {
			handler.sendMessage(message);
		}
	}
	
	
	/**
	 * Rebuilds sections from A to Z in order. A letter gets its header the first time a contact in
	 * the sorted list qualifies for it, and loses it again if its section stays empty. From that
	 * index on, the inner loop collects every contact
	 * under the letter whose key matches the search at its start or after a space. Example:
	 * searching "sm" puts "Smith Co" under S and "John Smith" under J. Keys not starting with A to
	 * Z never appear.
	 */
	public void makeArray(String searchStr) {
		// Reset before the null check, so without loaded data the getters return empty lists and
		// empty maps rather than the previous results.
		pageArray=new HashMap<>();  
		seachArray=new HashMap<>();  
		int pageInd = 0;
		groupDT = new ArrayList<String>();
		childData = new ArrayList<ArrayList<ContactsItem>>();
		if (contactsObject == null) {
			return;
		}
		
		contactsListChild = new ArrayList<ContactsItem>();
		
	 	 // Rescans the whole contact list for each of the 26 letters, running the inner collection
	 	 // loop for every letter that gets a header.
	 	 for (int a = 0; a < alpha.length; a++) {
			for (int b = 0; b < contactsObject.getContactList().size(); b++) {
				ContactsItem contactItem = contactsObject.getContactList().get(b);
				// The product decides the key: firstName for this product, company for every
				// other; the two branches are otherwise the same.
				if (MOBL.product().equals("acog3")) {
					// Gate for a header: the key starts with the letter, and the search is empty,
					// itself starts with the letter, or follows a space in the key.
					if ((searchStr.toLowerCase().startsWith(alpha[a].toLowerCase()) || searchStr.length() == 0 || contactItem
							.getfirstName().toLowerCase().indexOf(" " + searchStr.toLowerCase()) != -1)
							&& contactItem.getfirstName().toLowerCase().startsWith(alpha[a].toLowerCase())) {

						// A letter is collected at most once while its section is non-empty; if it
						// was removed as empty, the next contact passing the gate adds and rescans
						// it, and that rescan from a later index also ends empty.
						if (!groupDT.contains(alpha[a]) && 
							!groupDT.contains(alpha[a].toLowerCase())) {

							groupDT.add(alpha[a]);
							contactsListChild = new ArrayList<ContactsItem>();
							childData.add(contactsListChild);

							// Starting at b misses nothing: any contact passing the inner test
							// also passes the gate above, so none before b can match.
							for (int t = b; t < contactsObject.getContactList().size(); t++) {
								ContactsItem contactItemDT = contactsObject.getContactList().get(t);
								// Same letter test as the gate, plus the search must start the key
								// or follow a space in it.
								if ((contactItemDT.getfirstName().startsWith(alpha[a]) ||
									contactItemDT.getfirstName().startsWith(alpha[a].toLowerCase()))
									&& (contactItemDT.getfirstName().toLowerCase().startsWith(searchStr.toLowerCase()) || contactItemDT
											.getfirstName().toLowerCase().indexOf(" " + searchStr.toLowerCase()) != -1)) {

									contactsListChild.add(contactItemDT);
									
									// Positions count across all sections. Example: an empty
									// search over "Apple", "Avon", "Bell" gives pageArray {0 to
									// Apple's index in the sorted list, 1 to Avon's, 2 to Bell's},
									// and seachArray {Apple's ID to 0, Avon's to 1, Bell's to 2}.
									pageArray.put(pageInd, t);
									seachArray.put(contactItemDT.getID(), pageInd);
									
									pageInd++;
								}
							}
							// Drops the header and section just added when nothing under this
							// letter matched, so headers and sections stay paired.
							if (contactsListChild.isEmpty()) {
								groupDT.remove(groupDT.size() - 1);
								childData.remove(childData.size() - 1);
							}
						}
					}
				} else {
					// Same gate and collection as the firstName branch, applied to the company
					// field.
					if ((searchStr.toLowerCase().startsWith(alpha[a].toLowerCase()) || searchStr.length() == 0 || contactItem
							.getCompany().toLowerCase().indexOf(" " + searchStr.toLowerCase()) != -1)
							&& contactItem.getCompany().toLowerCase().startsWith(alpha[a].toLowerCase())) {
	
						if (!groupDT.contains(alpha[a]) && 
								!groupDT.contains(alpha[a].toLowerCase())) {
	
							groupDT.add(alpha[a]);
							contactsListChild = new ArrayList<ContactsItem>();
							childData.add(contactsListChild);
	
							for (int t = b; t < contactsObject.getContactList().size(); t++) {
								ContactsItem contactItemDT = contactsObject.getContactList().get(t);
								if ((contactItemDT.getCompany().startsWith(alpha[a]) ||
									contactItemDT.getCompany().startsWith(alpha[a].toLowerCase()))
									&& (contactItemDT.getCompany().toLowerCase().startsWith(searchStr.toLowerCase()) || contactItemDT
											.getCompany().toLowerCase().indexOf(" " + searchStr.toLowerCase()) != -1)) {
	
									contactsListChild.add(contactItemDT);

									pageArray.put(pageInd, t);
									seachArray.put(contactItemDT.getID(), pageInd);

									pageInd++;
								}
							}
							if (contactsListChild.isEmpty()) {
								groupDT.remove(groupDT.size() - 1);
								childData.remove(childData.size() - 1);
							}
						}
					}
				}
			}
		 }
	 
	}

	/**
	 * Null before the first makeArray call; openDescription passes it on as it is.
	 */
	public HashMap<Integer, Integer> getPageArray() {
		return pageArray;
	}

	public HashMap<Integer, Integer> getSeachArray() {
		return seachArray;
	}
	
	/**
	 * Needs contactsObject loaded; with none, the first size call throws NullPointerException.
	 */
	public ArrayList<ContactsItem> makeSearch(SearchParams searchParams) {
		ArrayList<ContactsItem> resultItems = new ArrayList<ContactsItem>();
		String querry = searchParams.getSearchString();
		SearchParams.SearchType searchType = searchParams.getSearchType();
		querry = querry.trim();
		Vector<String> valueList = new Vector<String>();
		// Splits the trimmed query on single spaces; the loop drops the empty pieces left by
		// repeated spaces and lowercases the rest, so "Main  Street" gives main and street.
		valueList.addAll(Arrays.asList(querry.split(" ")));
		Vector<String> searchTerms = new Vector<String>();
		for (int sg = 0; sg < valueList.size(); sg++) {
			if (valueList.get(sg).length() > 0) {
				searchTerms.add(valueList.get(sg).toLowerCase());
			}
		}
		// An empty query leaves no terms, so here 0 equals 0 and every contact is returned, while
		// the Any and Quick branches return none.
		if (searchType == SearchParams.SearchType.SearchTypeAll) {
			// every term must match
			for (int i = 0; i < contactsObject.getContactList().size(); i++) {
				ContactsItem contactsItem = contactsObject.getContactList().get(i);
				int checkTotal = 0;
				for (int j = 0; j < searchTerms.size(); j++) {
					String seachString = searchTerms.get(j).toLowerCase();
					if (isInContactItem(contactsItem, seachString)) {
						checkTotal++;
					}
				}
	
				// Terms may match different fields: main in address1 and boston in city still
				// count as both.
				if (checkTotal == searchTerms.size() && !resultItems.contains(contactsItem)) {
					resultItems.add(contactsItem);
				}
			}
		} else if (searchType == SearchParams.SearchType.SearchTypeAny) {
			// any term may match
			for (int i = 0; i < contactsObject.getContactList().size(); i++) {
				ContactsItem contactsItem = contactsObject.getContactList().get(i);
				int checkTotal = 0;
	
				for (int j = 0; j < searchTerms.size(); j++) {
					String seachString = searchTerms.get(j).toLowerCase();
					if (isInContactItem(contactsItem, seachString)) {
						checkTotal++;
					}
				}
	
				// Any and Quick select the same contacts: those with at least one term found.
				if (checkTotal > 0 && !resultItems.contains(contactsItem)) {
					resultItems.add(contactsItem);
				}
			}
		} else if(searchType == SearchParams.SearchType.SearchTypeQuick) {
			// any term may match
			for (int i = 0; i < contactsObject.getContactList().size(); i++) {
				ContactsItem contactsItem = contactsObject.getContactList().get(i);
				int checkTotal = 0;
	
				for (int j = 0; j < searchTerms.size(); j++) {
					String seachString = searchTerms.get(j).toLowerCase();
					if (isInContactItem(contactsItem, seachString)) {
						checkTotal++;
					}
				}
	
				if (checkTotal > 0 && !resultItems.contains(contactsItem)) {
					resultItems.add(contactsItem);
				}
			}
		} else {
			// Any other type treats the whole trimmed query, spaces included, as one substring; an
			// empty query matches every contact.
			for (int i = 0; i < contactsObject.getContactList().size(); i++) {
				ContactsItem contactsItem = contactsObject.getContactList().get(i);
				
				if(isInContactItem(contactsItem, searchParams.getSearchString().trim().toLowerCase())
						&& !resultItems.contains(contactsItem)){
					resultItems.add(contactsItem);
				}
			}
		}
		return resultItems;
	}

	/**
	 * Plain substring test over ten fields, so seachString must already be lowercase, as every
	 * caller passes it. It matches anywhere in a field, unlike makeArray's start-or-after-space
	 * rule.
	 */
	public boolean isInContactItem(ContactsItem contactsItem, String seachString) {
		return contactsItem.getAddress1().toLowerCase().contains(seachString) ||
				contactsItem.getCity().toLowerCase().contains(seachString) ||
				contactsItem.getCompany().toLowerCase().contains(seachString) ||
				contactsItem.getEmail().toLowerCase().contains(seachString) ||
				contactsItem.getFax().toLowerCase().contains(seachString) ||
				contactsItem.getfirstName().toLowerCase().contains(seachString) ||
				contactsItem.getPhone().toLowerCase().contains(seachString) ||
				contactsItem.getState().toLowerCase().contains(seachString) ||
				contactsItem.getTollfreePhone().toLowerCase().contains(seachString) ||
				contactsItem.getZip().toLowerCase().contains(seachString);
	}

	/**
	 * Linear search by ID, the entry's position in the source JSON, which after sorting need not
	 * equal its list index; returns null when nothing is loaded or no entry has that ID.
	 */
	public ContactsItem getContactById(int id) {
		if(contactsObject != null){
			for (int i = 0; i < contactsObject.getContactList().size(); i++) {
				if(contactsObject.getContactList().get(i).getID() == id){
					return contactsObject.getContactList().get(i);
				}
			}
		}
		return null;
	}
}
