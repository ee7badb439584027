/*
 * Downloads a product catalog as JSON, keeps the parsed object in one static field, and answers
 * lookups from it. The field is filled by one of two loaders: get_json blocks the calling thread,
 * and getJSONProducts reads on a background thread and reports to a Handler with what set to 1 on
 * success or -1 on failure. Once the field is set, both loaders return or report it without
 * another request. The lookup methods only read the field, so a loader must succeed before they
 * can find anything. get_json also stores the server's Date header in ApplicationPDB.serverDate.
 */
package com.zalnolin.mobl.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Work_Json {
	/**单例实例*/
	private static Work_Json inctance=null;
	/**单例设计模式,得到一个实例*/
	public static Work_Json getInstance(){
		// Created on the first call and reused after that; the static methods below do not need
		// this instance.
		if(inctance==null){
			inctance=new Work_Json();
		}
		return inctance;
	}

	/**
	 * Shared by every method here; it is assigned only by the two loaders.
	 */
	private static JSONObject json=null;

	
	static int hash=0;
	
	/**从服务器得到数据的json的object*/
	public static JSONObject get_json(String path) throws JSONException{
		// The path is used only while nothing is cached; a later call with another path still
		// returns the first catalog.
		if(json==null){
			String res = null;
			HttpURLConnection urlConnection = null;
			try{
				URL url = new URL(path);
				urlConnection = (HttpURLConnection) url.openConnection();
				int rCode =	 urlConnection.getResponseCode();
				
				// On any other status res stays null, so the parse below fails inside its catch
				// and json stays null.
				if (rCode == HttpURLConnection.HTTP_OK){   				
					Log.e(FMSApplication.APP_LOG_TAG, "Connection: RETURN CODE: " + rCode);
					InputStream in = urlConnection.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				    String line = ""; 
				    res = ""; 
					// Lines are joined with their breaks dropped, which JSON treats as
					// insignificant whitespace between tokens.
					while(true){     
					    line = reader.readLine(); 
					    if (line == null) break;
					    res += line; 
					} 
					try{
						// Date parsing has its own catch, so a bad or missing header does not stop
						// the body from being parsed.
						String dateStr = urlConnection.getHeaderField("Date");
						ApplicationPDB.serverDate = ApplicationPDB.convertDateFromServer(dateStr);	
				    }catch(Exception E){
				    	E.printStackTrace();
				    }
				}else{
					Log.e(FMSApplication.APP_LOG_TAG, "Connection: INCORRECT RETURN CODE: " + rCode);
				}
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(urlConnection != null) urlConnection.disconnect();
			}

			try {
				json= new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		return json;
	}
	/**
	 * Scans catalog.products in order and returns the first entry whose name matches exactly. A
	 * miss sets p_json to null, so a non-empty list with no match returns null, while an empty
	 * list returns the fresh empty object. If an entry has no name, the scan stops and that entry
	 * is returned.
	 */
	public static JSONObject getProductByName(String name){
		JSONObject p_json = new JSONObject();
		JSONArray products = null;
		try {
			products = json.getJSONObject("catalog").
					   getJSONArray("products");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			for(int i = 0; i < products.length(); i++){
				p_json = products.getJSONObject(i);
				 if(p_json.getString("name").equals(name))
					 return p_json;
				 p_json = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return p_json;
	}
	/**
	 * Returns null when nothing is cached or the catalog has no products array.
	 */
	public static JSONArray getProducts_Array(){
		JSONArray products = null;
		if(json != null){
			try {
				products = json.getJSONObject("catalog").getJSONArray("products");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return products;
	}
	/**根据id获取产品*/
	public static JSONObject getProductById(String id){
		if(json == null)return null;
		JSONObject p_json = new JSONObject();
		JSONArray products = null;
		
		try {
			products = json.getJSONObject("catalog").getJSONArray("products");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			for(int i = 0; i < products.length(); i++){
				p_json = products.getJSONObject(i);
				 if(p_json.getString("pdav-uniqueid").equals(id))
					 return p_json;
				 p_json = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return p_json;
	}
	
	/**
	 * When the catalog is already cached, this queues what = 1 straight away without starting a
	 * thread.
	 */
	public static void getJSONProducts(final Handler handler, final Context mContext){
		if(json ==null){
			new Thread(new Runnable(){
				@Override
				   public void run() {
						// If opening the connection fails, conn stays null, getInputStream below
						// throws, and the catch reports -1.
						URL product_url = OkhttpNetProccess.getInstance(mContext).getProductsUrl();
						HttpURLConnection conn = null;
						try {
							conn = (HttpURLConnection)product_url.openConnection();
						} catch (IOException e) {
							e.printStackTrace();
						}
				      
				      Message msg = new Message();
					
					try {
						// An error status makes HttpURLConnection's getInputStream throw, which
						// also yields -1.
						InputStream in = conn.getInputStream();
						  BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						  String line = ""; 
						    String res = ""; 
							while(true){     
							    line = reader.readLine(); 
							    if (line == null) break;
							    res += line; 
							} 
							// res starts as "" and is never null here, so an empty body reaches
							// the parser and fails, giving -1.
							if(res != null){
								json = new JSONObject(res);
								msg.what = 1;
							}
					} catch (Exception e) {
						msg.what = -1;
						e.printStackTrace();
					} finally {
						if(conn != null) conn.disconnect();
					}
					  // Sent after the finally block, so the handler hears about both success and
					  // failure.
					  handler.sendMessage(msg);
				   }
			}).start();
		}else{
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}

	}
	
	
}
