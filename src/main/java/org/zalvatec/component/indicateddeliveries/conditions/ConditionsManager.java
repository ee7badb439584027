/*
 * Holds the conditions model and the user's checked condition ids for one component, as a
 * process-wide singleton. Construction reads the component name, id and base URL from the
 * launching Activity's intent extras, loads the model from the cache file or, failing that, from a
 * bundled conditions.json, and starts a network fetch when the cache is missing or stale and the
 * device is online. A successful fetch rebuilds the model and rewrites the cache with a timestamp.
 * The two comparators and the earliest/latest methods split and order checked ids by the week/day
 * timings of their documents, looking items up through the singleton's model, and destroy resets
 * the shared state.
 */
package org.zalvatec.component.indicateddeliveries.conditions;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.MOBL;
import com.squareup.okhttp.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.component.indicateddeliveries.utils.UIUtility;

public class ConditionsManager {
	
	private File componentCacheFolder;
	private String componentName;
	private Uri componentURL;
	/**
	 * Created by the first getInstance call and cleared by destroy; the comparators reach the
	 * model through it.
	 */
	private static ConditionsManager instance;
	private String componentId; 
	private Context mContext;
	private ConditionsModel model;
	/**
	 * Used both to stamp the cache in cacheItemData and to read the stamp back in getCachedData,
	 * so the two must match; a stamp that fails to parse makes getCachedData return false.
	 */
	DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	/**
	 * Ids of checked documents in insertion order; add does not check for duplicates, and
	 * getEarliestConditions sorts this same list in place.
	 */
	private ArrayList <String> checkedConditions = new ArrayList<String>();
	/**
	 * Nullable, and set back to null by destroy.
	 */
	private Integer savedMode;
	
	
	/**
	 * Runs initModel before cacheItemData, so the model is replaced even when the text cannot be
	 * re-serialized with a date; a failure while reading the stream, and any error response, leave
	 * the previous model in place.
	 */
	ResponseListener getConditionsResponseListener = new ResponseListener() {
		
		@Override
		public void onResponseReceivedSuccess(InputStream inputStream) {
			try {
				String json = OkhttpClientServerFactory.getJsonFromInputStream(inputStream);
				initModel(json);
				cacheItemData(json);
			}catch (Exception e) {
				// ignored
			}		
		}
		
		@Override
		public void onResponseReceivedError(String fmsMessage) {
		}
	};

	/**
	 * Requires context to be an Activity whose intent extras carry componentName, UniqueID and
	 * componentURL. The cache folder, named by componentName under MOBL's cache path, is created
	 * before initConditions needs the cache file path.
	 */
	public ConditionsManager(Context context) {
		mContext=context;
		Bundle bundle = ((Activity)context).getIntent().getExtras();
		componentName = bundle.getString("componentName");
		componentId = bundle.getString("UniqueID");
		componentCacheFolder = new File(MOBL.pathForCaches(), componentName);
		if (!componentCacheFolder.exists()) {
			componentCacheFolder.mkdir();
		}
		String url = ((Activity)context).getIntent().getExtras().getString("componentURL");
		componentURL = Uri.parse(url);
		
		initConditions();
	}
	
	/**
	 * Not synchronized; the context from the first call is kept until destroy, and contexts passed
	 * later are ignored.
	 */
	public static ConditionsManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConditionsManager(context);
		}
		return instance;
	}

	public String getComponentId() {
		return componentId;
	}
	
	public void addCheckedConditions(String condition){
		if(checkedConditions == null) {
			checkedConditions = new ArrayList<String>();
		}
		checkedConditions.add(condition);
	}
	
	public ArrayList<String> getCheckedConditions(){
		return checkedConditions;
	}

	public boolean isConditionCheked(String condition){
		return checkedConditions.contains(condition);
	}
	
	public void setCheckedConditions(ArrayList<String> checkedConditions){
		this.checkedConditions = checkedConditions;
	}
	
	public void removeCheckedCondition(String condition){
		for (int i=0; i<checkedConditions.size(); i++){
			if(checkedConditions.get(i).equals(condition)){
				checkedConditions.remove(i);
			}
		}
	}
	
	/**
	 * Joins ids with commas and drops the trailing one: [a, b] gives "a,b", and an empty list
	 * gives "".
	 */
	public String getCheckedConditionsString(){
		StringBuilder sb = new StringBuilder();
		for (String condition : checkedConditions) {
			sb.append(condition);
			sb.append(",");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}		
		
		return sb.toString();
	}
	
	public void clearAllCheckedConditions(){
		checkedConditions.clear();
	}
	
	
	
	private void initConditions() {
			
			// getCachedData loads the model from any existing cache file, fresh or stale. The
			// bundled asset is read only when no cache file exists, before the fetch starts, so it
			// never replaces a fetched model. A successful fetch replaces the model and rewrites
			// the cache.
			boolean cached = getCachedData();
			if(model==null){
				String json = readStringfromAssets("conditions.json");
				initModel(json);
			}			
			if (!cached){
				if(OkhttpClientServerFactory.isOnline(mContext)){
					startFetchConditions();
				}				
			}
		
	}
	
	private void initModel(String json) {
		model = new ConditionsModel(json);
	}

	/**
	 * Returns true when the cache is recent enough to skip fetching. The model is built from the
	 * file before any freshness test, so a stale or undated cache is still used until a fetch
	 * replaces it. Example: stamped 10 hours ago, 36,000,000 ms is at most 86,400,000, so true;
	 * stamped two days ago while online, false.
	 */
	private boolean getCachedData() {
		
		File file = new File(getCacheJsonFilePath());
		if (file.exists()) {
			String string = OkhttpClientServerFactory.getStringFromFile(file);
			initModel(string);
			try {
				JSONObject json = new JSONObject(string);
				if(json.has("date")){
					Date date = dateFormat.parse(json.getString("date")); 
					Date currentDate = new Date();
					// Cached data is used if it is at most one day old or the device is offline
					if(currentDate.getTime()-date.getTime()<=24*60*60*1000 || !OkhttpClientServerFactory.isOnline(mContext)){
						return true;
					}else{
						return false;
					}
					
				}
				// A file without a date field, unlike one written by cacheItemData, counts as
				// stale.
				return false;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Adds a date field with the current time in dateFormat, which getCachedData reads later; if
	 * the text is not a JSON object, nothing is written and any old cache file stays.
	 */
	private void cacheItemData(String string) {
		JSONObject json ;
		try {
			Date date = new Date();
			json = new JSONObject(string);
			json.put("date", dateFormat.format(date));
			string = json.toString();
		} catch (Exception e) {
			return;
		}		
		File file = new File(getCacheJsonFilePath());
		OkhttpClientServerFactory.saveStringToFile(file, string);
	}
	
	public String getCacheJsonFilePath(){
		return componentCacheFolder.getAbsolutePath() + "/conditions.json";
	}
	
	private void startFetchConditions(){
		new OkhttpClientServerFactory().sendRequest(fetchConditionsRequest(), getConditionsResponseListener);
		
	}
	
	/**
	 * The URL comes from the active-component lookup for indicateddeliveries, not from
	 * componentURL, which is used only for bundled assets.
	 */
	private Request fetchConditionsRequest(){
		
		Request request = new Request.Builder()
		.url(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponentActiveUrl(mContext, "indicateddeliveries"))
		.header("Content-Encoding", "gzip")
		.addHeader("CONNECTION", "keep-alive")
		.addHeader("Content-Type", "application/json; charset=UTF-8")
		.addHeader("X-Accept","application/json")
		.build();
		return request;
	}
	
	/**
	 * Resolves path against componentURL through MOBL and copies it in 2048-char UTF-8 chunks. A
	 * failure mid-read returns the text read so far; a failure before the writer exists returns an
	 * empty string, which ConditionsModel parses into empty collections.
	 */
	public String readStringfromAssets(String path) {
        InputStream is = null;
        Writer writer = null;
        try {
            is = MOBL.inputStreamForURL(Uri.withAppendedPath(componentURL,
                    path));
            writer = new StringWriter();

            final char[] buffer = new char[2048];

            @SuppressWarnings("resource")
            Reader reader = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception ex) {
            // ignoring
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
        if (writer != null) {
            return writer.toString();
        }
        return "";
    }
	
	public ConditionsModel getModel(){
		return model;	
	}

	/**
	 * Turns each timing into a date by moving currentDate back 280 minus (weeks*7 + days) days.
	 * Example: start "37 2/7" gives 280 - 261 = 19, so the start date is 19 days before
	 * currentDate. The result is "start - end", just start, " - end" when only the end timing is
	 * set, or "" if a timing fails to parse.
	 */
	public static String calculateDatesForConditions(ConditionsDocument selectedCondition, Date currentDate) {
		String startDate;
		String endDate;
		String condition="";
		try {
			if(selectedCondition.getStartTiming().isEmpty()){
				startDate = "";
			}else{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentDate);
				int currentDeliveryDay = getDays(selectedCondition.getStartTiming());
				int currentDeliveryWeek = getWeeks(selectedCondition.getStartTiming());
				int currentDeliveryT = 280 - (currentDeliveryWeek*7+currentDeliveryDay);
				calendar.add(Calendar.DATE, -currentDeliveryT);
				startDate = UIUtility.getDateFormatterWithMonthLettersWithoutWeekday().format(calendar.getTime());
				condition = startDate;
			}
			if(selectedCondition.getEndTiming().isEmpty()){
				endDate = "";			
			}else{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(currentDate);
				int currentDeliveryDay = getDays(selectedCondition.getEndTiming());
				int currentDeliveryWeek = getWeeks(selectedCondition.getEndTiming());
				int currentDeliveryT = 280 - (currentDeliveryWeek*7+currentDeliveryDay);
				calendar.add(Calendar.DATE, -currentDeliveryT);
				endDate = UIUtility.getDateFormatterWithMonthLettersWithoutWeekday().format(calendar.getTime());
				condition = condition+" - "+endDate;
			}
			return condition;
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Sorts the shared checked list in place with ItemComparatorEarliest, then keeps every untimed
	 * id plus the run of timed ids whose start timing, with asterisks removed, equals the first
	 * timed one; the loop stops at the first different start. Example: starts 34 0/7, 34 0/7*, 36
	 * 0/7 keep the first two. The result is re-sorted with ItemComparator.
	 */
	public ArrayList<String> getEarliestConditions(){
		ArrayList<String> earliestConditionsItems = new ArrayList<String>();
		ArrayList<String> conditionsIDs = this.checkedConditions;
		Collections.sort(conditionsIDs, ItemComparatorEarliest);
		ConditionsModel model = ConditionsManager.getInstance(mContext).getModel();
		String firstConditionStartTime = "";
		for(String id : conditionsIDs){
			// Assumes every checked id names a document in the current model; an id found in
			// neither map yields null here.
			ConditionsDocument item = (ConditionsDocument) model.getItemById(id);
			if (item.getStartTiming().isEmpty() && item.getEndTiming().isEmpty()){
				earliestConditionsItems.add(id);
			} else {
				String newTiming = item.getStartTiming().replace("*", "");
				if (firstConditionStartTime.isEmpty()){
					firstConditionStartTime = newTiming;
					earliestConditionsItems.add(id);
				} else if (newTiming.equals(firstConditionStartTime)){
					earliestConditionsItems.add(id);
				} else {
					break;
				}
			}			
		}
		Collections.sort(earliestConditionsItems, ItemComparator);
		return earliestConditionsItems;
	}
	
	
	 
	/**
	 * Returns the checked ids absent from the given list, in ItemComparator order, so together
	 * with getEarliestConditions it partitions the checked list.
	 */
	public ArrayList<String> getLatestConditions(ArrayList<String> earliestConditionsItems){
		ArrayList<String> otherConditionsItems = new ArrayList<String>();
		for(String id : checkedConditions){
			if(!earliestConditionsItems.contains(id)){
				otherConditionsItems.add(id);
			}
		}
		Collections.sort(otherConditionsItems, ItemComparator);
		return otherConditionsItems;
	}

	// Comparator which orders condition ids by the start timing of their deliveries
		public Comparator<String> ItemComparatorEarliest = new Comparator<String>() {

			// Orders ids with neither timing first, then ids with only an end timing, then by
			// parsed start ascending, e.g. 34 1/7 (about 34.14) before 35 0/7.
			@Override
			public int compare(String id1, String id2) {

				ConditionsModel model = ConditionsManager.getInstance(mContext).getModel();
				ConditionsDocument item1 = (ConditionsDocument) model.getItemById(id1);
				ConditionsDocument item2 = (ConditionsDocument) model.getItemById(id2);
				
				String time1Start = item1.getStartTiming();
				String time2Start = item2.getStartTiming();
				String time1End = item1.getEndTiming();
				String time2End = item2.getEndTiming();
				
				if(time1Start.isEmpty() && time1End.isEmpty()){
					return (time2Start.isEmpty() && time2End.isEmpty()) ? 0 : -1;
				}
				if(time2Start.isEmpty() && time2End.isEmpty()){
					return 1;
				}
				if(time1Start.isEmpty()){
					return time2Start.isEmpty() ? 0 : -1;
				}
				if(time2Start.isEmpty()){
					return 1;
				}
				
				double day1 = ConditionsManager.parse(item1.getStartTiming());
				double day2 = ConditionsManager.parse(item2.getStartTiming());
				return Double.valueOf(day1).compareTo(day2);
			}
		};
		
		// Comparator which orders condition ids by start timing, then by the duration of their deliveries
		public Comparator<String> ItemComparator = new Comparator<String>() {

			// Rules apply in sequence: the "Soon after maternal stabilization" item first; any
			// timed item before a fully untimed one, the opposite of ItemComparatorEarliest; with
			// both starts set, the smaller start first, then a bounded item before an open-ended
			// one, then phrase ranking for two open-ended items or the shorter span for two
			// bounded ones; when either start is missing, only the phrase ranking applies.
			@Override
			public int compare(String id1, String id2) {

				ConditionsModel model = ConditionsManager.getInstance(mContext).getModel();
				ConditionsDocument item1 = (ConditionsDocument) model.getItemById(id1);
				ConditionsDocument item2 = (ConditionsDocument) model.getItemById(id2);
				
				String time1Start = item1.getStartTiming();
				String time2Start = item2.getStartTiming();
				String time1End = item1.getEndTiming();
				String time2End = item2.getEndTiming();
				String info1 = item1.getAdditionalInfo();
				String info2 = item2.getAdditionalInfo();
				
				if(info1.equals("Soon after maternal stabilization")){
					return -1;
				}else if(info2.equals("Soon after maternal stabilization")){
					return 1;
				}
				
				if(time2Start.isEmpty() && time2End.isEmpty()){
					return (time1Start.isEmpty() && time1End.isEmpty()) ? 0 : -1;
				}
				if(time1Start.isEmpty() && time1End.isEmpty()){
					return 1;
				}
				if((!time1Start.isEmpty() && !time2Start.isEmpty())){

					if(ConditionsManager.parse(item1.getStartTiming())<ConditionsManager.parse(item2.getStartTiming())){
						return -1;
					}else if(ConditionsManager.parse(item1.getStartTiming())>ConditionsManager.parse(item2.getStartTiming())){
						return 1;
					}else{
						if(time1End.isEmpty() && !time2End.isEmpty()){
							return 1;
						}else if(!time1End.isEmpty() && time2End.isEmpty()){
							return -1;
						}else if(time1End.isEmpty() && time2End.isEmpty()){
							// When both are open-ended, the additionalInfo phrases rank in this
							// order. A pair matching none compares equal.
							if(info1.contains("Individualized, consider at")){
								return -1;
							}else if(info2.contains("Individualized, consider at")){
								return 1;
							}else if(info1.contains("weeks or at diagnosis if")){
								return -1;
							}else if(info2.contains("weeks or at diagnosis if")){
								return 1;
							}else if(info1.contains("Generally, at")){
								return -1;
							}else if(info2.contains("Generally, at")){
								return 1;
							}else {
								return 0;
							}
						}else {
							double day1Start = ConditionsManager.parse(item1.getStartTiming());
							double day2Start = ConditionsManager.parse(item2.getStartTiming());
							double day1End = ConditionsManager.parse(item1.getEndTiming());
							double day2End = ConditionsManager.parse(item2.getEndTiming());
							// Span example: 34 0/7 to 36 6/7 is about 2.857 weeks, so it sorts
							// before 34 0/7 to 37 0/7 at 3.0.
							return Double.valueOf(day1End-day1Start).compareTo(day2End-day2Start);
					 	}
					}
				}else{

					if(info1.contains("Individualized, consider at")){
						return -1;
					}else if(info2.contains("Individualized, consider at")){
						return 1;
					}else if(info1.contains("weeks or at diagnosis if")){
						return -1;
					}else if(info2.contains("weeks or at diagnosis if")){
						return 1;
					}else if(info1.contains("Generally, at")){
						return -1;
					}else if(info2.contains("Generally, at")){
						return 1;
					}else{
						return 0;
					}
				}
			}
		};
		
		/**
		 * Reads "W D/N" as W + D/N weeks: "37 2/7" gives 37 + 2/7, about 37.29. Only the one
		 * character after the slash is taken as N, so trailing text such as an asterisk is
		 * ignored; a missing space or slash throws.
		 */
		public static double parse(String time) {
	        int index1 = time.indexOf(" ");
	        String timeWeek = time.substring(0, index1);
	        
	        int index2 = time.indexOf("/");
	        String timeDay = time.substring(index1+1, index2);
	        String timeDen = time.substring(index2+1, index2+2);
	        
	        return Double.parseDouble(timeDay) / Double.parseDouble(timeDen) + Double.parseDouble(timeWeek);
	    }
		
		/**
		 * Whole weeks before the first space, e.g. 37 from "37 2/7"; throws when there is no
		 * space.
		 */
		public static int getWeeks(String time){
			int index1 = time.indexOf(" ");
	        String timeWeek = time.substring(0, index1);
			return Integer.parseInt(timeWeek);
		}
		
		/**
		 * Days between the space and the slash, e.g. 2 from "37 2/7".
		 */
		public static int getDays(String time){
			int index1 = time.indexOf(" ");
			int index2 = time.indexOf("/");
			String timeDays = time.substring(index1+1, index2);
			return Integer.parseInt(timeDays);
		}
		

		/**
		 * Decomposes to NFD and deletes combining marks, so "é" becomes "e" while letters without
		 * a decomposition are kept.
		 */
		public static String stripAccents(String s)   
		{  
		    s = Normalizer.normalize(s, Normalizer.Form.NFD);  
		    s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");  
		    return s;  
		} 

		public Integer getSavedMode() {
			return savedMode;
		}

		public void setSavedMode(Integer savedMode) {
			this.savedMode = savedMode;
		}
		
		/**
		 * Resets mode and checked ids on this object, then drops the singleton so the next
		 * getInstance builds a new manager from its context and reloads the model.
		 */
		public void destroy() {
			this.setSavedMode(null);
			this.clearAllCheckedConditions();
			instance = null;
	    }
}
