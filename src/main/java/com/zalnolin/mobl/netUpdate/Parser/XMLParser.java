/*
 * Adds a stack of delegates to the base SAX handler, so nested elements can hand parsing to
 * sub-objects and return control when they close. It also keeps a validation error, a text
 * accumulator, and helpers that copy program and property attributes into the account and the
 * updater.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.NUAccount;
import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class XMLParser extends BaseXMLParser {
	
	/**
	 * The top of this list always mirrors the inherited delegate field, as long as callers change
	 * it only through PushDelegate and PopDelegate.
	 */
	private ArrayList<Object> delegateStack_;
	private Exception validationError_;
	private StringBuilder accumulator_;  // not alloc
	
	public XMLParser(){
		super();
		delegateStack_ = new ArrayList<Object>();
	}
	
	public Exception GetValidationError() { return validationError_; }
	
	public void NewAccumulator() { accumulator_ = new StringBuilder(); }
	/**
	 * NewAccumulator must have been called first, or toString fails on null. Afterwards Accumulate
	 * ignores input until a new accumulator is made.
	 */
	public String CopyAccumulatorAndReset() { String acc = accumulator_.toString(); accumulator_ = null; return acc; }
	public void Accumulate(String s) { if(accumulator_ != null) accumulator_.append(s); }

	public void testAttribute(Attributes attrs, String elementName, ArrayList<String> attributeList)
	{
		for (String attribute : attributeList) {
			// Each missing attribute overwrites the error. A later check that passes does not
			// clear it, so an error stays visible through GetValidationError.
			if(attrs.getValue(attribute) == null) validationError_ = new Exception("code:nuerrInvalidXMLMissingAttribute");
		}
	}
	
	public void PushDelegate(XMLParserInterface d) {
		delegateStack_.add(d);
		this.delegate = d;
	}
	
	public void PopDelegate() {
		int dlgCount = delegateStack_.size();
		// Popping an empty stack does nothing. For example, push A then B and pop once: the
		// delegate is A; pop again and it is null.
		if(dlgCount != 0) delegateStack_.remove(dlgCount - 1);
		dlgCount = delegateStack_.size();
		delegate = (dlgCount != 0) ? (XMLParserInterface)delegateStack_.get(dlgCount - 1) : null;
	}
	
	private Date getProgramExpiration(String dateString)
	{
		Date expirationResult;

		// convert XML "YYYY-m-d" to Date
		String[] datePieces = dateString.split("-");
		if(datePieces.length != 3) {
			// invalid
			expirationResult = null;
		}
		else
		{
			// A piece that is not a number throws NumberFormatException; only a wrong piece count
			// yields null.
			int year = Integer.parseInt(datePieces[0]);
			int month = Integer.parseInt(datePieces[1]);
			int day = Integer.parseInt(datePieces[2]);
			
			// This Date constructor takes the year minus 1900 and a zero-based month, so
			// "2099-12-31" becomes Date(199, 11, 31).
			expirationResult = new Date(year - 1900, month-1, day);
		}
		
		return expirationResult;
	}
	
	public void ProcessProgram(Attributes attrs)
	{
		NUAccount.getAccount().programName(attrs.getValue("name"));

		String expirationDateString = attrs.getValue("renewal-date");

		/* Default program expiry if no date provided */
		if ("".equals(expirationDateString)) expirationDateString = "2099-12-31";

		Date programExpiration = getProgramExpiration(expirationDateString);
		
		NUAccount.getAccount().programExpiration(programExpiration);
	}
	
	public void ProcessProperty(Attributes attrs, Updater updater)
	{
		String value		= attrs.getValue("value");
		String propertyName = attrs.getValue("name");
		String propertySet  = attrs.getValue("type");

		updater.setPropertyForKeyInSet(value, propertyName, propertySet);
	}
}
