/*
 * Reads a contacts JSON stream on a new background thread and wraps it in a ContactsObject. The
 * outcome is posted to the given Handler, so the receiver runs on that handler's thread. arg1 is 1
 * with the ContactsObject in obj on success. On a null stream or any exception, arg1 is -1 and obj
 * holds an error string.
 */
package org.zalvatec.component.contacts;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

import org.json.JSONObject;

public class getJSON {
	
	public static  void LoadJson(final Handler internetCheckHandler, final Context mContext, final InputStream inputStream){
		Thread InternetCheckThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				if(inputStream != null)
				{
						JSONObject jsonObj;
						try {
							jsonObj = FileIO.fileToJson(inputStream, mContext);
							msg.obj = new ContactsObject(jsonObj);
					
						} catch (Exception e) {
							msg.arg1 = -1;
							msg.obj = "Error while reading contacts data.";
						}
					
				}
				else
				{
					msg.arg1 = -1;
					msg.obj = "Contacts information does not exist.";
				}
				// With no handler the thread still does the parsing, but the result is dropped.
				if(internetCheckHandler != null)
					internetCheckHandler.sendMessage(msg);
                
			}
		});
		InternetCheckThread.start();
	}
	}
