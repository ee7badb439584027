/*
 * Parses an XML property list into a tree of PListObject values using a pull parser. PList skips
 * forward to the first start tag other than <plist>, and readObject builds that value recursively.
 * Dictionaries and arrays step from child to child with nextTag, which passes over whitespace
 * text, while scalar elements read their content with nextText. Unknown elements and an early end
 * of document raise XmlPullParserException. Bad numbers raise NumberFormatException, and bad dates
 * raise ParseException.
 */
package com.zalnolin.fmslib.xml.plist;

import android.util.Base64;
import android.util.Xml;

import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Data;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.False;
import com.zalnolin.fmslib.xml.plist.domain.Integer;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.fmslib.xml.plist.domain.String;
import com.zalnolin.fmslib.xml.plist.domain.True;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An XML property list (config.plist, a bundle's Info.plist, a licence). Its root element is the
 * first value inside &lt;plist&gt;.
 */
public class PListFile {

	private final PListObject rootElement;

	private PListFile(PListObject rootElement) {
		this.rootElement = rootElement;
	}

	public PListObject getRootElement() {
		return rootElement;
	}

	public static PListFile PList(File file) throws IOException, XmlPullParserException, ParseException {
		// The file stream is closed whether parsing returns or throws.
		try (InputStream inputStream = new FileInputStream(file)) {
			return PList(inputStream);
		}
	}

	public static PListFile PList(InputStream inputStream) throws IOException, XmlPullParserException, ParseException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser take the encoding from the XML declaration or its
		// default.
		parser.setInput(inputStream, null);
		int event = parser.next();
		// Stops on the first start tag that is not plist, such as <dict>, so the prolog and the
		// wrapper are passed over; if no such tag exists, END_DOCUMENT raises the exception below.
		while (event != XmlPullParser.START_TAG || parser.getName().equals("plist")) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no value in the property list");
			}
			event = parser.next();
		}
		return new PListFile(readObject(parser));
	}

	/** Reads the value whose start tag the parser is on, leaving it on the value's end tag. */
	private static PListObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
		java.lang.String tag = parser.getName();
		switch (tag) {
			case "dict": {
				Dict dict = new Dict();
				// Holds the last <key> text, and the next value element is stored under it; a
				// value that comes before any key is put under null.
				java.lang.String key = null;
				// Each readObject call leaves the parser on its child's end tag, so this loop
				// meets the dict's own end tag last: <dict><key>a</key><string>x</string></dict>
				// stores "a" mapped to "x" and then stops at </dict>.
				while (nextTag(parser) == XmlPullParser.START_TAG) {
					if (parser.getName().equals("key")) {
						key = parser.nextText();
					} else {
						dict.putConfig(key, readObject(parser));
					}
				}
				return dict;
			}
			case "array": {
				Array array = new Array();
				while (nextTag(parser) == XmlPullParser.START_TAG) {
					array.add(readObject(parser));
				}
				return array;
			}
			case "string":
				return new String(parser.nextText());
			case "integer":
				// The text is trimmed because nextText keeps surrounding whitespace; a value
				// outside the int range, such as 3000000000, throws NumberFormatException.
				return new Integer(java.lang.Integer.valueOf(parser.nextText().trim()));
			case "real":
				return new Real(Float.valueOf(parser.nextText().trim()));
			case "date":
				// A new formatter is built on every call because SimpleDateFormat keeps mutable
				// parse state and is not shared between threads here.
				return new Date(dateFormat().parse(parser.nextText().trim()));
			case "data":
				return new Data(Base64.decode(parser.nextText(), Base64.DEFAULT));
			case "true":
				// An empty <true/> element produces a start tag and then an end tag; nextTag moves
				// onto the end tag, as every case must leave the parser there.
				nextTag(parser);
				return new True();
			case "false":
				nextTag(parser);
				return new False();
			default:
				throw new XmlPullParserException("unknown property list element " + tag);
		}
	}

	/** Skips text and comments up to the next start or end tag. */
	private static int nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.next();
		// Inside a container this returns START_TAG for the next child, or END_TAG for the
		// container's own end.
		while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of the property list");
			}
			event = parser.next();
		}
		return event;
	}

	private static SimpleDateFormat dateFormat() {
		// The 'Z' is a literal character, so the text carries no zone, and the UTC time zone set
		// next decides how it is read.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
