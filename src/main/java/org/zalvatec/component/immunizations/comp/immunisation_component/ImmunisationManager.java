/*
 * Holds one immunisation JSON document in memory and answers queries against it: chapter content
 * titles and HTML pages, age ranges, condition and circumstance lists, a disclaimer, and vaccine
 * recommendations. readJsonfromFile parses the document from a cached file or from the component
 * bundle and keeps it; writeJsonToFile replaces that cache. A read or setImmunisation must come
 * first, or the JSON queries return empty or null results. Recommendations add up integer matrices
 * whose positions line up with the "monographs" array: an age row, plus rows for each condition
 * and circumstance in the two checked lists. Any position with a positive sum selects that
 * monograph's name.
 */
package org.zalvatec.component.immunizations.comp.immunisation_component;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.MOBL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalvatec.component.immunizations.bll.ImmunisationFactory;

public class ImmunisationManager {

	/**
	 * The shared instance. getInstance creates it on its first call with the context passed then;
	 * later contexts are ignored. The constructor is public, so separate instances can also be
	 * made.
	 */
	private static ImmunisationManager inctance;
	private Context mContext;
	/**
	 * Maps each content title to its "html" value. getBasicContents fills it.
	 */
	HashMap<String, String> title_html_map = new HashMap<String, String>();
	/**
	 * Maps each recommended monograph name to its content "html" key. The recommendVaccins
	 * variants and recommendPregnancyVaccins fill it, and entries are added but never cleared
	 * here.
	 */
	HashMap<String, String> rec_vaccins = new HashMap<String, String>();

	/**
	 * Parsed document. It is null until readJsonfromFile parses something or setImmunisation is
	 * called, and every query checks it first.
	 */
	private JSONObject immunisation = null;
	/**
	 * Selected conditions. recommendVaccins(range, calcType) matches them by exact string equality
	 * against each "condition" value.
	 */
	private ArrayList<String> checked_conditions = new ArrayList<String>();
	private ArrayList<String> checked_circums = new ArrayList<String>();

	public static ImmunisationManager getInstance(Context context) {
		if (inctance == null) {
			inctance = new ImmunisationManager(context);
		}

		return inctance;
	}

	public ImmunisationManager(Context ctx) {
		this.mContext = ctx;

	}

	/**
	 * @return the immunisation JSON
	 */
	public JSONObject getImmunisation() {
		return immunisation;
	}

	/**
	 * @param obj
	 *            the immunisation JSON to set
	 */
	public void setImmunisation(JSONObject obj) {
		immunisation = obj;
	}

	/**
	 * Recreates the list if setChecked_Conditions stored null. There is no duplicate check, so
	 * adding a condition twice makes recommendVaccins add its matrix twice.
	 */
	public void addChecked_Conditions(String condition) {
		if (checked_conditions == null) {
			checked_conditions = new ArrayList<String>();
		}
		checked_conditions.add(condition);
	}

	/**
	 * Same as addChecked_Conditions, but for circumstances.
	 */
	public void addChecked_Circums(String circumstance) {
		if (checked_circums == null) {
			checked_circums = new ArrayList<String>();
		}
		checked_circums.add(circumstance);
	}

	/**
	 * @return the checked_conditions
	 */
	public ArrayList<String> getChecked_Conditions() {
		return checked_conditions;
	}

	/**
	 * @param checked_conditions
	 *            the checked_conditions to set
	 */
	public void setChecked_Conditions(ArrayList<String> checked_conditions) {
		// Stores the caller's list reference itself, so later changes the caller makes to that
		// list affect recommendations.
		this.checked_conditions = checked_conditions;
	}

	/**
	 * @return the checked_circums
	 */
	public ArrayList<String> getChecked_Circums() {
		return checked_circums;
	}

	/**
	 * @param checked_circums
	 *            the checked_circums to set
	 */
	public void setChecked_Circums(ArrayList<String> checked_circums) {
		this.checked_circums = checked_circums;
	}

	/**
	 * Collects the content titles of every chapter whose "title" equals the argument and records
	 * each title's html in title_html_map. For example, a chapter "X" with contents [{title:"A",
	 * html:"a1"}] gives ["A"] and maps A to a1. A JSONException stops the walk and returns
	 * whatever was collected up to that point.
	 */
	public List<String> getBasicContents(String title) {

		List<String> content_array = new ArrayList<String>();
		if (immunisation != null) {

			try {
				JSONArray json_array = immunisation.getJSONArray("chapters");

				if (json_array != null) {

					for (int i = 0; i < json_array.length(); i++) {
						JSONObject json_object = json_array.getJSONObject(i);
						if (json_object.getString("title").equals(title)) {

							JSONArray json_contents_array = json_object
									.getJSONArray("contents");

							for (int j = 0; j < json_contents_array.length(); j++) {
								content_array.add(json_contents_array
										.getJSONObject(j).getString("title"));
								title_html_map.put(json_contents_array
										.getJSONObject(j).getString("title"),
										json_contents_array.getJSONObject(j)
												.getString("html"));
							}
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return content_array;
	}

	/**
	 * Returns the contents array of the first chapter with a matching title. It returns null if no
	 * chapter matches, if there is no document, or if the JSON walk throws.
	 */
	public JSONArray getContentContents(String title) {

		if (immunisation != null) {
			try {
				JSONArray json_array = immunisation.getJSONArray("chapters");
				if (json_array != null) {

					for (int i = 0; i < json_array.length(); i++) {
						JSONObject json_object = json_array.getJSONObject(i);
						if (json_object.getString("title").equals(title)) {

							JSONArray json_contents_array = json_object
									.getJSONArray("contents");
							return json_contents_array;
						}

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The title is used as a key in the "html" object, and its fragment is wrapped between
	 * html_header and html_footer. If that key is missing, the header has already been appended,
	 * so only the header comes back.
	 */
	public String getHtmlByTitle(String title) {
		StringBuilder sb = new StringBuilder();
		if (immunisation != null) {
			try {
				JSONObject json_object = immunisation.getJSONObject("html");

				if (json_object != null) {
					sb.append(json_object.getString("html_header"));
					sb.append(json_object.getString(title));
					sb.append(json_object.getString("html_footer"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public String getHtmlRecommend(String name) {
		StringBuilder sb = new StringBuilder();
		if (immunisation != null) {
			try {
				JSONObject calculation = immunisation
						.getJSONObject("calculation");

				// Scans every monograph. If several share the name, the html key of the last match
				// is used.
				JSONArray monographs = calculation.getJSONArray("monographs");

				String htmlName = null;
				if (monographs != null) {

					for (int i = 0; i < monographs.length(); i++) {
						JSONObject json_object_name = monographs
								.getJSONObject(i);
						if (json_object_name.getString("name").equals(name)) {

							JSONObject json = monographs.getJSONObject(i)
									.getJSONObject("content");

							htmlName = json.getString("html");
						}

					}
				}

				// Builds the page the same way getHtmlByTitle does, with the monograph's html key
				// standing in for the title.
				JSONObject json_html = immunisation.getJSONObject("html");

				if (json_html != null) {
					sb.append(json_html.getString("html_header"));
					sb.append(json_html.getString(htmlName));
					sb.append(json_html.getString("html_footer"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Lists age ranges in ageMatrixes order for the chosen mode. In children mode, an entry
	 * without showForChildren counts as hidden. In any other mode, showForAdults is read with
	 * getInt, so a missing key throws and cuts the list short.
	 */
	public ArrayList<String> getAgesStringArray(Immunisation_CalculationForTabs.TypeCalcEnum typeCalc) {
		ArrayList<String> array = new ArrayList<String>();
		if (immunisation != null) {
			try {
				JSONArray json_array;
				JSONObject json_object;

				json_object = immunisation.getJSONObject("calculation");

				json_array = json_object.getJSONArray("ageMatrixes");

				for (int i = 0; i < json_array.length(); i++) {
					json_object = json_array.getJSONObject(i);

					if (typeCalc == Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_CHILDREN) {
						if (json_object.has("showForChildren") && json_object.getInt("showForChildren") == 1) {
							array.add(json_object.getString("range"));
						}
					} else {
						if (json_object.getInt("showForAdults") == 1) {
							array.add(json_object.getString("range"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return array;
	}

	/**
	 * Lists condition names in document order. An entry without a "condition" key ends the list
	 * early.
	 */
	public ArrayList<String> getConditionsArray() {
		ArrayList<String> array = new ArrayList<String>();
		if (immunisation != null) {
			try {
				JSONArray json_array;
				JSONObject json_object;

				json_object = immunisation.getJSONObject("calculation");

				json_array = json_object.getJSONArray("conditionMatrixes");

				for (int i = 0; i < json_array.length(); i++) {
					json_object = json_array.getJSONObject(i);
					array.add(json_object.getString("condition"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * Lists circumstance names in document order, with the same early stop as getConditionsArray.
	 */
	public ArrayList<String> getCircumsArray() {
		ArrayList<String> array = new ArrayList<String>();
		if (immunisation != null) {
			try {
				JSONArray json_array;
				JSONObject json_object;

				json_object = immunisation.getJSONObject("calculation");
				json_array = json_object.getJSONArray("circumstanceMatrixes");

				for (int i = 0; i < json_array.length(); i++) {
					json_object = json_array.getJSONObject(i);
					array.add(json_object.getString("circumstance"));

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	/**
	 * optJSONObject gives null for a missing disclaimer without throwing. A missing "calculation"
	 * object reaches the catch block and also gives null.
	 */
	public JSONObject getDisclaimerJson() {

		if (immunisation != null) {
			try {
				JSONObject obj = immunisation.getJSONObject("calculation")
						.optJSONObject("disclaimer");
				return obj;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Checks the active network through ConnectivityManager, which needs the ACCESS_NETWORK_STATE
	 * permission, and logs the result.
	 */
	public boolean isOnline(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			Log.v(FMSApplication.APP_LOG_TAG, "status: ONLINE");
			return true;
		}
		Log.v(FMSApplication.APP_LOG_TAG, "status: OFFLINE");
		return false;

	}

	/**
	 * Sums every age row that has this range and is visible in the mode, then the rows of the
	 * checked conditions and circumstances. It returns the monographs whose sum is positive, in
	 * monograph order. Example: monographs [A,B,C], age row [1,0,0], condition row [0,1,-1]: the
	 * sum is [1,1,-1], giving [A,B]. Negative entries can cancel out a recommendation.
	 */
	public ArrayList<String> recommendVaccins(String range,
			Immunisation_CalculationForTabs.TypeCalcEnum calcType) {
		ArrayList<String> matrix_output = new ArrayList<String>();
		if (immunisation != null) {
			try {
				JSONArray jsonArray;
				JSONObject jsonObject;
				JSONArray matrix;
				// Stays null until the first matching age row. That row's length sets the size of
				// the vector, and later matrices are added position by position, so each row
				// should be as long as monographs.
				int[] matrix_output_int_arr = null;

				jsonObject = immunisation.getJSONObject("calculation");
				jsonArray = jsonObject.getJSONArray("ageMatrixes");

				// All matching age rows are added together, not just the first one.
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);

					boolean isAgeItemValid = false;
					if (calcType == Immunisation_CalculationForTabs.TypeCalcEnum.AIPVC_MODE_CHILDREN) {
						isAgeItemValid = (jsonObject.has("showForChildren") && jsonObject.getInt("showForChildren") == 1);
					} else {
						isAgeItemValid = (jsonObject.getInt("showForAdults") == 1);
					}
					if (jsonObject.getString("range").equals(range)
							&& isAgeItemValid) {
						matrix = jsonObject.getJSONArray("matrix");

                        if(matrix_output_int_arr==null)
						{
							matrix_output_int_arr=new int[matrix.length()];
						}
						for (int j = 0; j < matrix.length(); j++) {
							int a=matrix_output_int_arr[j];
							int b=matrix.getInt(j);
							matrix_output_int_arr[j] = a + b;
						}

					}
				}

				// With no matching age row, nothing is recommended, whatever conditions are
				// checked.
				if (matrix_output_int_arr == null) {
					return matrix_output;
				}

				if (checked_conditions != null) {
					jsonObject = immunisation.getJSONObject("calculation");
					jsonArray = jsonObject.getJSONArray("conditionMatrixes");

					if (jsonArray != null) {

						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);

							// Every checked entry equal to this condition adds the matrix again,
							// so duplicates in the list weigh more.
							for (int j = 0; j < checked_conditions.size(); j++) {
								if (jsonObject.getString("condition").equals(
										checked_conditions.get(j))) {
									matrix = jsonObject.getJSONArray("matrix");

									for (int k = 0; k < matrix.length(); k++) {
										matrix_output_int_arr[k] = matrix_output_int_arr[k]
												+ matrix.getInt(k);

									}

								}

							}

						}

					}
				}

				if (checked_circums != null) {
					jsonObject = immunisation.getJSONObject("calculation");
					jsonArray = jsonObject.getJSONArray("circumstanceMatrixes");

					if (jsonArray != null) {

						for (int i = 0; i < jsonArray.length(); i++) {
							jsonObject = jsonArray.getJSONObject(i);

							for (int j = 0; j < checked_circums.size(); j++) {
								if (jsonObject.getString("circumstance").equals(
										checked_circums.get(j))) {
									matrix = jsonObject.getJSONArray("matrix");

									for (int k = 0; k < matrix.length(); k++) {
										matrix_output_int_arr[k] = matrix_output_int_arr[k]
												+ matrix.getInt(k);

									}

								}

							}

						}

					}
				}

				jsonObject = immunisation.getJSONObject("calculation");
				jsonArray = jsonObject.getJSONArray("monographs");

				// Position i of the summed vector stands for monographs[i]. Each position is
				// logged before it is tested.
				for (int i = 0; i < matrix_output_int_arr.length; i++) {
					Log.v(FMSApplication.APP_LOG_TAG, "matrix_output item: "
							+ i + ":" +

							jsonArray.getJSONObject(i).getString("name"));

					if (matrix_output_int_arr[i] > 0) {
						matrix_output
								.add(jsonArray.getJSONObject(i).getString(
										"name"));
						rec_vaccins.put(jsonArray.getJSONObject(i).getString(
								"name"),
								jsonArray.getJSONObject(i)
										.getJSONObject("content")
										.getString("html"));
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return matrix_output;
	}

	/**
	 * Removes every entry equal to the argument. The i-- keeps the index on the element that moved
	 * into the removed slot. Example: [a,a,b] minus a removes index 0, steps back, removes the new
	 * index 0, and leaves [b].
	 */
	public void removeChecked_Circums(String removeCircums) {
		if (checked_circums != null) {
			for (int i = 0; i < checked_circums.size(); i++) {
				if (checked_circums.get(i).equals(removeCircums)) {
					checked_circums.remove(i);
					i--;
				}

			}

		}
	}

	/**
	 * Uses the same duplicate-removing walk as removeChecked_Circums, on the condition list.
	 */
	public void removeChecked_Condition(String removeCondition) {
		for (int i = 0; i < checked_conditions.size(); i++) {
			if (checked_conditions.get(i).equals(removeCondition)) {
				checked_conditions.remove(i);
				i--;
			}

		}

	}

	/**
	 * Ignores age and the checked lists. It returns every monograph name in order and records each
	 * one's html key in rec_vaccins.
	 */
	public ArrayList<String> recommendVaccins() {
		ArrayList<String> matrix_output = new ArrayList<String>();
		if (immunisation != null) {
			try {
				JSONArray jsonArray;
				JSONObject jsonObject;

				jsonObject = immunisation.getJSONObject("calculation");
				jsonArray = jsonObject.getJSONArray("monographs");

				for (int i = 0; i < jsonArray.length(); i++) {
					matrix_output.add(jsonArray.getJSONObject(i)
							.getString("name"));
					rec_vaccins.put(
							jsonArray.getJSONObject(i).getString("name"),
							jsonArray.getJSONObject(i)
									.getJSONObject("content")
									.getString("html"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return matrix_output;
	}

	/**
	 * Function to get Recommend Vaccins For Pregnancy for Childbearing Age
	 * Women.
	 */
	public ArrayList<String> recommendPregnancyVaccins() {
		// Starts from the age rows whose range is the literal "Select...". Each condition flagged
		// pregnancy==1 is then tested against that base on its own; condition rows are not summed
		// together as they are in recommendVaccins.
		ArrayList<String> matrix_output = new ArrayList<String>();

		try {
			if (immunisation != null) {
				JSONArray jsonArray;
				JSONObject jsonObject;
				JSONArray matrix;
				// Created only if some age row has the range "Select..."; the condition loop below
				// indexes into it.
				int[] matrix_output_int_arr = null;

				jsonObject = immunisation.getJSONObject("calculation");
				jsonArray = jsonObject.getJSONArray("ageMatrixes");

				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					if (jsonObject.getString("range").equals("Select...")) {
						matrix = jsonObject.getJSONArray("matrix");

						if (matrix_output_int_arr == null) {
							matrix_output_int_arr = new int[matrix.length()];
						}

						for (int j = 0; j < matrix.length(); j++) {
							matrix_output_int_arr[j] = matrix_output_int_arr[j]
									+ matrix.getInt(j);
						}
					}
				}

				jsonObject = immunisation.getJSONObject("calculation");
				jsonArray = jsonObject.getJSONArray("conditionMatrixes");

				if (jsonArray != null) {

					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);

						if (jsonObject.has("pregnancy") && jsonObject.getInt("pregnancy") == 1) {
							matrix = jsonObject.getJSONArray("matrix");

							for (int j = 0; j < matrix.length(); j++) {
								// A monograph is added when base plus this condition's value is
								// positive, and the contains check keeps it to one entry. Example:
								// base [0,1,0] with condition [1,0,-1] adds indexes 0 and 1. A
								// second condition [0,0,1] then adds only index 2.
								if ((matrix_output_int_arr[j] + matrix
										.getInt(j)) > 0
										&& !matrix_output.contains(immunisation
												.getJSONObject("calculation")
												.getJSONArray("monographs")
												.getJSONObject(j)
												.getString("name"))) {

									JSONArray monographs = immunisation
											.getJSONObject("calculation")
											.getJSONArray("monographs");

									matrix_output
											.add(monographs.getJSONObject(j)
													.getString("name"));
									rec_vaccins
											.put(monographs.getJSONObject(j)
													.getString("name"),
													monographs
															.getJSONObject(j)
															.getJSONObject(
																	"content")
															.getString("html"));
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return matrix_output;
	}

	/**
	 * Deletes any existing cache, then writes the response as UTF-8 at the factory's cache path.
	 * It does not parse the text or update immunisation, so readJsonfromFile must run afterwards
	 * to use it. If opening the file fails after the delete, the next read falls back to the
	 * bundled file.
	 */
	public void writeJsonToFile(String response) {
		File file;
		String cache_json_path = ImmunisationFactory.getInstance(mContext)
				.getChachJsonFilePath();

		if (new File(cache_json_path).exists()) {
			file = new File(cache_json_path);
			file.delete();
		}

		file = new File(cache_json_path);

		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					new FileOutputStream(file), "utf-8"));
			writer.write(response);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Loads the immunisation JSON from the cached file if present, otherwise
	 * from the component bundle.
	 */
	public JSONObject readJsonfromFile() {
		String chach_json_path = ImmunisationFactory.getInstance(mContext)
				.getChachJsonFilePath();
		Writer writer = null;
		InputStream file = null;
		try {
			// Whether the cache file exists decides the source. Without it, the bundled
			// immunizations.json is read from the component URL through MOBL.
			if (!new File(chach_json_path).exists()) {
				file = MOBL.inputStreamForURL(Uri.withAppendedPath(
						ImmunisationFactory.getInstance(mContext)
								.getComponentURL(),
						"immunizations.json"));
			} else {
				System.out.println("from sd");
				file = new FileInputStream(chach_json_path);
			}

			writer = new StringWriter();

			// Copies the stream into the StringWriter in 2048-char chunks decoded as UTF-8.
			char[] buffer = new char[2048];
			Reader reader = new BufferedReader(new InputStreamReader(file,
					"UTF-8"));

			int actual;
			while ((actual = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, actual);

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Only the underlying stream is closed; the reader wraps that same stream.
			if (file != null)
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		// The writer is null only if opening the source failed, and then the previous document is
		// returned. If reading failed partway, the partial text is parsed. A parse failure leaves
		// immunisation at its previous value, which is what gets returned.
		if (writer != null) {
			String json_string = writer.toString();

			try {
				immunisation = new JSONObject(json_string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return immunisation;
	}

}
