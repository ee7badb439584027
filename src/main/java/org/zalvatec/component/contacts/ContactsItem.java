package org.zalvatec.component.contacts;

import com.zalnolin.mobl.MOBL;

/**
 * One contact of the directory. Every text field is "" until set, because the list and the search
 * call toLowerCase and startsWith on them. The ID is the contact's index in the JSON file.
 */
public class ContactsItem implements Comparable<ContactsItem> {
	private int id;
	private String phone = "";
	private String state = "";
	private String email = "";
	private String city = "";
	private String zip = "";
	private String fax = "";
	private String address1 = "";
	private String company = "";
	private String tollfreePhone = "";
	private String firstName = "";

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getTollfreePhone() {
		return tollfreePhone;
	}

	public void setTollfreePhone(String tollfreePhone) {
		this.tollfreePhone = tollfreePhone;
	}

	public String getfirstName() {
		return firstName;
	}

	public void setfirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * Orders by the key ContactsInitialiserManager.makeArray sections by (the first name for
	 * product "acog3", the company otherwise), then by the other one, ignoring case.
	 */
	@Override
	public int compareTo(ContactsItem other) {
		boolean byName = MOBL.product().equals("acog3");
		int result = (byName ? firstName : company).compareToIgnoreCase(byName ? other.firstName : other.company);
		return result != 0 ? result : (byName ? company : firstName).compareToIgnoreCase(byName ? other.company : other.firstName);
	}
}
