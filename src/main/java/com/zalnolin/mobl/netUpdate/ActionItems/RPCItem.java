/*
 * Represents one remote action read from an rpc element of an update document. The attribute
 * constructor sets the action code, the decoded payload and the report flag. While the item is the
 * parser's delegate it reads a nested iphone-target element, and it hands control back when the
 * rpc element closes. perform() asks the shared update environment's delegate for a target that
 * matches the parsed target ID, then runs the action on it and stores the returned code in result.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.netUpdate.NULog.NULog;
import com.zalnolin.mobl.netUpdate.Parser.BaseXMLParser;
import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.RPCTarget;
import com.zalnolin.mobl.netUpdate.UpdateEnvironment;
import com.zalnolin.mobl.netUpdate.UpdateEnvironmentDelegate;
import com.zalnolin.mobl.netUpdate.iPhoneRPCTarget;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RPCItem implements BaseXMLParser.XMLParserInterface {
	
	public RPCItem(Context context, String updateID_)
	{
		mContext = context;
		uuid = updateID_;
	}
	
	/**
	 * Builds the item from the attributes of an rpc element.
	 * @param attrs
	 */
	public RPCItem(Attributes attrs)
	{
		super();

		uuid = attrs.getValue("uuid");
		// Integer.parseInt throws NumberFormatException if action-code is missing or not a number,
		// so the item is never built with a default code.
		actionCode = Integer.parseInt(attrs.getValue("action-code"));
		// Data is set only for a present, non-empty attribute. Otherwise it stays null and is
		// passed to performRPC as null.
		if( (attrs.getValue("data") != null) && !"".equals(attrs.getValue("data")) )
		{
			byte[] d = Base64.decode(attrs.getValue("data"), Base64.DEFAULT);
			data = d;
			String s;
			try {
				// The UTF-8 text is built only for the log line; data keeps the raw decoded bytes.
				s = new String(d, "UTF-8");
				Log.i(FMSApplication.APP_LOG_TAG, "RPC: s:" + s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}	
		String report = attrs.getValue("report-result");
		if(report != null)
		{
			// Only the exact value "yes" turns reporting on; any other value, or no attribute at
			// all, leaves it false.
			shouldReportResult = report.equals("yes");
		}
	}
	
	public iPhoneRPCTarget target;
	
	public int actionCode;
	public byte[] resultData;
	public boolean shouldReportResult;
	public String uuid;
	public byte[] data;
	public int result;
	public boolean isDryRun;
	Context mContext;
	
	public boolean perform(Exception exptr)
	{
		NULog.NULogWriter("Performing RPC %@", uuid);

		// Result is reset first, so a run that finds no target leaves 0 rather than a value from
		// an earlier call.
		result = 0;
		
		RPCTarget target = null;

		UpdateEnvironmentDelegate delegate = UpdateEnvironment.getSharedUpdateEnvironment().delegate;

		if(delegate == null) 
		{
			NULog.NULogWriter("RPC failed because updater delegate is not set");
			return false;
		}
		else
		{
			// No target is requested unless an iphone-target element was parsed into this.target.
			target = (this.target == null) ? null : delegate.newRPCTarget(this.target.getTargetID());
			if(target == null) { NULog.NULogWriter("RPC failed because updater delegate did not instantiate a target"); }
		}

		if(target != null)
		{
			result = target.performRPC(actionCode, data, resultData, null);
		}
		// False comes back only when the delegate is unset. A missing target still returns true,
		// with result left at 0.
		return true;
	}

	@Override
	public void characters(XMLParser parser, char[] ch, int start, int length)
			throws SAXException {
		
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void endElement(XMLParser parser, String uri, String localName,
			String qName) throws SAXException {
		// Closing the rpc element pops this item from the parser's delegate stack, so later events
		// go back to the enclosing delegate.
		if("rpc".equals(qName)) parser.PopDelegate();
	}

	@Override
	public void startDocument() throws SAXException {
	
	}

	@Override
	public void startElement(XMLParser parser, String uri, String localName,
			String qName, Attributes attrs) throws SAXException 
	{
		if(localName.equals("iphone-target"))
		{
			ArrayList<String> attrList = new ArrayList<String>();
			attrList.add("target");
			// A missing target attribute only records a validation error on the parser. The target
			// is still built, with a null ID.
			parser.testAttribute(attrs, localName, attrList);
			target = new iPhoneRPCTarget(attrs.getValue("target"));
		}
	}
}
