/*
 * Base for update requests, which turn themselves into XML through the subclass's _generateXML,
 * either into a cached in-memory byte array or into a file at xmlPath. Both paths attach a fresh
 * XMLWriter to the target stream before generation. Whatever _generateXML writes through xmlWriter
 * lands in that stream.
 */
package com.zalnolin.mobl.netUpdate.requests;

import com.zalnolin.mobl.netUpdate.XMLWriter.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseRequest {
	
	public boolean isDryRun;
	protected String xmlPath;
	
	protected byte[] xmlData;
	protected XMLWriter xmlWriter;
	protected String updateId;
	
	public String xml() 
	{
		byte[] data = xmlData(); 
		// The bytes are decoded with the platform default charset.
		if(data != null) return new String(data);
		
		return null;
	}
	
	public byte[] xmlData()
	{
		// The XML is generated once and cached. After an IOException, xmlData stays null and the
		// next call tries again.
		if(xmlData == null)
		{
			ByteArrayOutputStream os = null;
			try {
				os = new ByteArrayOutputStream();
				xmlWriter = new XMLWriter(os);
				_generateXML();
				xmlData = os.toByteArray();
				os.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return xmlData;
	}
	
	public String xmlPath()
	{
		if(xmlPath != null)
		{
			File file = new File(xmlPath);
			// An existing file is returned as it is and never regenerated.
			if(!file.exists())
			{
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(xmlPath);
					xmlWriter = new XMLWriter(fos);
					_generateXML();
					fos.close();
				} catch (IOException e) {
					// ignore
					if(fos != null) try { fos.close(); } catch (IOException e2) { }
					// The partial file is deleted so that a later call generates it again. The
					// path is still returned.
					file.delete();
				}
			}
		}
		return xmlPath;
	}
	
	public abstract void _generateXML() throws IOException;
	
	protected String[] DRYRUN_ATTR() {
		// The pair is shaped for the writer's single-attribute tag methods.
		return new String[] {"dry-run", isDryRun ? "yes" : "no" };
	}
	
	protected String[] UPDATE_ID_ATTR() {
		return new String[] {"update-id", updateId };
	}

}
