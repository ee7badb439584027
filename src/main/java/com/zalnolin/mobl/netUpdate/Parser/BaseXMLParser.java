/*
 * Adapts SAX callbacks to a single replaceable delegate, which receives each event along with the
 * parser that produced it. When no delegate is set, element and text events are dropped. Only the
 * document start and end still reach DefaultHandler.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXMLParser extends DefaultHandler 
{
	public interface XMLParserInterface
	{
		void startDocument() throws SAXException;

		void endDocument() throws SAXException;

		void startElement(XMLParser parser, String uri, String localName, String qName, Attributes attributes) throws SAXException;

		void endElement(XMLParser parser, String uri, String localName, String qName) throws SAXException;

		void characters(XMLParser parser, char[] ch, int start, int length) throws SAXException;
	}
	
	/**
	 * Swapping this field mid-parse redirects every later event to the new handler.
	 */
	public XMLParserInterface delegate;
	
	public BaseXMLParser()
	{
		delegate = null;
	}
	
	@Override
	public void startDocument() throws SAXException {
		if(delegate != null) delegate.startDocument();
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		if(delegate != null) delegate.endDocument();
		super.endDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// The cast to XMLParser means the handler must actually be an XMLParser instance. A plain
		// BaseXMLParser with a delegate set would throw ClassCastException here.
		if(delegate != null) delegate.startElement((XMLParser)this, uri, localName, qName, attributes);
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		if(delegate != null) delegate.endElement((XMLParser)this, uri, localName, qName);
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if(delegate != null) delegate.characters((XMLParser)this, ch, start, length);
		
	}

}
