/*
 * Streams XML text to an output stream and keeps a stack of open tag names, so closing tags can be
 * checked against the innermost open one or all written at once. Text is encoded with the platform
 * default charset until writeXMLHead(encoding) switches it. Calling that head method first makes
 * all later bytes match the declared encoding.
 */
package com.zalnolin.mobl.netUpdate.XMLWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class XMLWriter {
	
	private List<String> closeTagStack;
	private DataOutputStream stream;
	private Charset encodingCharset;
	
	public XMLWriter(OutputStream outputStream)
	{
		super();
		
		stream = new DataOutputStream(outputStream);
		closeTagStack = new ArrayList<String>();
		encodingCharset = Charset.defaultCharset();
	}
	
	public void writeString(String string) throws IOException
	{
		// The charset's display name is used as the encoding name for getBytes.
		stream.write(string.getBytes(encodingCharset.displayName()));
	}
	
	public void writeXMLHead() throws IOException
	{
		writeString("<?xml version='1.0' ?>");
	}
	
	public void writeXMLHead(String encoding) throws IOException, IllegalCharsetNameException, UnsupportedCharsetException, IllegalArgumentException
	{
		// Charset.forName throws for an unknown or illegal name before anything is written.
		encodingCharset = Charset.forName(encoding);
		writeString("<?xml version='1.0' encoding='" + encoding + "' ?>");
	}
	
	public void writeCloseTag() throws IOException
	{
		if(closeTagStack.isEmpty()) return;
		
		writeCloseTag( closeTagStack.get(closeTagStack.size() - 1) );
	}
	
	public void writeCloseTag(String tagName) throws IOException, TagMismatchException
	{
		// With no open tags, any name is silently ignored instead of being checked.
		if(closeTagStack.isEmpty()) return;

		// Only the innermost tag may be closed. With a and then b open, writeCloseTag("a") throws.
		if(!tagName.equals( closeTagStack.get(closeTagStack.size() - 1) ))
		{
			throw new TagMismatchException();
		}
			
		writeString("</" + tagName + ">");
		
		// The name is removed only after the write succeeds, so a failed write leaves the tag
		// open.
		closeTagStack.remove(closeTagStack.size() - 1);
	}
	
	public void stackToEmpty() throws IOException, TagMismatchException
	{
		/* Close the tags from the top of the stack down. The iterator walks
		 * a copy, since writeCloseTag removes from the stack itself.
		 */
		
		if(closeTagStack.isEmpty()) return;

		// The iterator starts at the end and walks backward, so the stack [a, b] is written as
		// </b></a>.
		ListIterator<String> i = new ArrayList<String>(closeTagStack).listIterator(closeTagStack.size());
		while( i.hasPrevious() )
		{
			writeCloseTag(i.previous());
		}
	}
	
	public void writeEntity(String name) throws IOException
	{
		writeString("&" + name + ";");
	}
	
	private void writeTagBeginning(String tagBaseName, List<String[]> attrs) throws IOException
	{
		writeString("<" + tagBaseName);
		
		// Each attribute is followed by a space, so name "item" with pair {k, v} comes out as
		// <item k='v' before the closing > or />. Values are escaped, but names are written as
		// given.
		if(!attrs.isEmpty())
		{
			writeString(" ");
			for(String[] attr : attrs)
			{
				// Each entry is a two-element array: the name at index 0, the value at index 1.
				writeString(attr[0] + "='" + convertStringToCorrect(attr[1]) + "' ");
			}
		}
	}
	
	private String convertStringToCorrect( String input )
	{
		// A null value is written as an empty attribute value.
		String s = input != null ? new String(input) : "";
		
		// Applied to a<b, these rules give a&lt;b, and a'b gives a&apos;b.
		String[][] uclEntityRefs = { { "&" , "&amp;" },
									 { "<" , "&lt;" },
									 { ">" , "&gt;" },
									 { "'" , "&apos;" },
									 { "\"", "&quot;" } };
											
		for(String[] entityRef: uclEntityRefs)
		{
		  // & is replaced first. Otherwise the & in the entities added later would be escaped
		  // again, and "<" would end up as "&amp;lt;".
		  s = s.replace(entityRef[0], entityRef[1]);
		}
		
		return s;
	}
	
	public void writeStartTag(String tagBaseName) throws IOException
	{
		writeStartTag(tagBaseName, new ArrayList<String[]>());
	}
	
	public void writeStartTag(String tagBaseName, String[] tagAttr) throws IOException
	{
		List<String[]> attrs = new ArrayList<String[]>();
		attrs.add(tagAttr);
		writeStartTag(tagBaseName, attrs);

	}
	
	public void writeStartTag(String tagBaseName, List<String[]> attrs) throws IOException
	{
		writeTagBeginning(tagBaseName, attrs);
		
		writeString(">");
		// The name is pushed so that the writeCloseTag variants can match and emit it later.
		closeTagStack.add(tagBaseName);
	}
	
	public void writeEmptyTag(String tagBaseName) throws IOException
	{
		writeEmptyTag(tagBaseName, new ArrayList<String[]>());
	}
	
	public void writeEmptyTag(String tagBaseName, String[] tagAttr) throws IOException
	{
		List<String[]> attrs = new ArrayList<String[]>();
		attrs.add(tagAttr);
		writeEmptyTag(tagBaseName, attrs);
	}
	
	public void writeEmptyTag(String tagBaseName, List<String[]> attrs) throws IOException
	{
		writeTagBeginning(tagBaseName, attrs);
		
		// Self-closed tags are never pushed, so they need no closing call.
		writeString("/>");
	}
	
}
