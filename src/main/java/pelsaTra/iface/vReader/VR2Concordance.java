/*
 * Two document searches over the component's database, each returning weighted document ids.
 * weightedDocumentIdsForWord looks up an exact word in the concordance and scores each document
 * from its per-section weights, optionally scaled by its category's search weight. Section
 * coefficients come from the bundle's "vReader-SearchCoefficients" dictionary, with built-in
 * defaults. quickSearchForWord instead matches index-entry titles by prefix and weights hits by
 * where the search text appears in the title.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.mobl.MOBLBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import pelsaTra.vReader.VR2Database;

public class VR2Concordance {
  private VR2Database database;
  private MOBLBundle bundle;
    
  public VR2Concordance(MOBLBundle bundle, VR2Database database) {
	  this.database = database;
	  this.bundle = bundle;
  }
  
  public ArrayList<VR2WeightedDocumentIdentifier> weightedDocumentIdsForWord(String searchRequest) {
	  //--- get the current weight ---
	  float titleWeight = 1000.0f; 
	  float indexWeight = 10.0f;
	  float bodyWeight = 1.0f;
	  // The value under this key must be a plist Dict and each present coefficient a Real, or the
	  // casts throw.
	  Dict searchCoefficientsDict = (Dict)bundle.objectForInfoDictionaryKey("vReader-SearchCoefficients");
	  if(searchCoefficientsDict!=null){
		  //--- get the weight of each section, defaults:
		  //Title:         * 1000
		  //Index_term:   *10
		  //Body_text: *1
		  Real  titleWeightValue = (Real)searchCoefficientsDict.getConfigurationObject("title_weight");
		  Real  indexWeightValue = (Real)searchCoefficientsDict.getConfigurationObject("index_weight");
		  Real  bodyWeightValue = (Real)searchCoefficientsDict.getConfigurationObject("body_weight");
		  if(titleWeightValue!=null) titleWeight = titleWeightValue.getValue();
		  if(indexWeightValue!=null) indexWeight = indexWeightValue.getValue();
		  if(bodyWeightValue!=null) bodyWeight = bodyWeightValue.getValue();
	  }
	  SQLiteDatabase db = database.database();
	  String sqlSelect = "select word_id from concordance_wordmap where word = ?";
	  String[] selectionArgs = { searchRequest };
	  Cursor cursor = db.rawQuery(sqlSelect, selectionArgs);
	  // The result stays null when the word is not in the wordmap. A known word with no documents
	  // gives an empty list, so callers can tell the two cases apart.
	  ArrayList<VR2WeightedDocumentIdentifier> result = null;
	  if(cursor.moveToFirst())
	  {
		  long wordId = cursor.getLong(0);
		  
		  result = new ArrayList<VR2WeightedDocumentIdentifier>();
		  
		  String sql;
		  // If this query returns no rows, even because concordance_docmap is empty, every
		  // document gets a constant weight of 1 and no ordering.
		  if ((doWeightColumnsExist()) == false) {
			  // Locale.ROOT keeps '.' as the decimal separator in %f, so the generated SQL stays
			  // valid on devices whose locale uses a comma.
			  sql = String.format(Locale.ROOT,"select document_id,1 from concordance_docmap where word_id = %d", wordId);
		  }
		  else
		  {
			  if ((this.database.hasDocumentCategory()) == false) {
				  // For example, with the default coefficients, weights title 1, index 2 and body
				  // 5 give 1*1000 + 2*10 + 5*1 = 1025. Results come highest first.
				  sql = String.format(Locale.ROOT,"select document_id, (title_weight * %f + index_weight * %f + body_weight * %f) as total_weight from concordance_docmap where word_id = %d order by total_weight desc", titleWeight,indexWeight,bodyWeight, wordId);
			  }
			  else
			  {
				  // The inner joins drop any document without a document row or a category row. A
				  // category search_weight of 0.5 would turn the score of 1025 into 512.5.
				  sql = String.format(Locale.ROOT,"select con.document_id, ((con.title_weight * %f + con.index_weight * %f + con.body_weight * %f) * cat.search_weight) as total_weight from concordance_docmap con, document doc, document_category cat where con.word_id = %d and con.document_id = doc.document_id and doc.category_id = cat.category_id order by total_weight desc", titleWeight,indexWeight,bodyWeight, wordId);
			  }
		  }
		  Cursor docCur = db.rawQuery(sql, null);
		  
		  if (docCur.moveToFirst()) {
			  do {
				  Integer docId= docCur.getInt(0);
				  // Column 1 is the computed total_weight, or the constant 1 in the unweighted
				  // query.
				  Double total_weight = docCur.getDouble(1);
				  VR2WeightedDocumentIdentifier weightDocId = new VR2WeightedDocumentIdentifier(docId, total_weight);
				  result.add(weightDocId);
			  } while (docCur.moveToNext());
		  }
		  
		  docCur.close();
	  }
	  
	  cursor.close();
	  
	  return result;
  }
  
  /*
   * Checks whether the per-section weight columns query returns any row.
   */
  private boolean doWeightColumnsExist() {
	  // This tests for rows, not for columns, so an empty table reports false just as missing
	  // weights would.
	  Cursor cur = database.executeRequest("select title_weight, index_weight, body_weight from concordance_docmap");
	  boolean retVal= cur.moveToFirst();
	  cur.close();
	  return retVal;
  }
  
  public ArrayList<VR2WeightedDocumentIdentifier> quickSearchForWord(String searchRequest){
	  ArrayList<VR2WeightedDocumentIdentifier> result = new ArrayList<VR2WeightedDocumentIdentifier>();
	  HashMap<String,Integer> resultPosition = new HashMap<String,Integer>();
	  
	  SQLiteDatabase db = database.database();
	  // Placeholders bind in order: the first is the instr search term in the SELECT list, then
	  // the two LIKE patterns. Entries from the index named 'din_npn' are excluded, and at most 50
	  // rows come back, in SQLite's order.
	  String sqlSelect = "select d.docref, ie.title, vi.title, d.title, d.document_id, " +
		  		"instr(lower(ie.title), lower(?)) as position, instr(lower(ie.title), lower(d.title)) as contains " +
		  		"from vindex vi, document d, index_entry_target iet, index_entry ie " +
		  		"where vi.name != 'din_npn' " +
		  		"and iet.document_id = d.document_id " +
		  		"and iet.entry_id = ie.entry_id " +
		  		"and ie.index_id = vi.index_id " +
		  		"and (ie.title like ? or ie.title like ?)" +
		  		"limit 50;";
	  // For "card" the patterns are "card%" and "% card%". They match titles that start with the
	  // term or contain a word starting with it, such as "Cardiology" or "Heart card".
	  String[] selectionArgs = { searchRequest, searchRequest+"%", "% "+searchRequest+"%" };
	  Cursor cursor = db.rawQuery(sqlSelect, selectionArgs);
	  
	  if(cursor!=null && cursor.moveToFirst()){
		  String index_entry_title, document_title;
		  Integer position, contains, document_id;
		  Double document_weight;
		  do{
			  index_entry_title = cursor.getString(1);
			  document_title = cursor.getString(3);
			  position = cursor.getInt(5);
			  contains = cursor.getInt(6);
			  document_id = cursor.getInt(4);
			  
			  // instr gives 0 when the document title does not occur in the entry title. The
			  // document title is then appended for context, so entry "Aspirin" in document "Pain
			  // relief" shows as "Aspirin - Pain relief".
			  if(contains==0){
				  index_entry_title += " - "+document_title;
			  }
			  
			  // instr positions are 1-based, so the earlier the match, the higher the weight. A
			  // match at character 1 weighs 1000 and one at character 5 weighs 200.
			  document_weight = 1d/position * 1000d;
			  
			  VR2WeightedDocumentIdentifier weightDocId = 
				  new VR2WeightedDocumentIdentifier(document_id, document_weight, index_entry_title);
			  result.add(weightDocId);
			  
			  // The loop advances manually and ends once the cursor is past the last row.
			  cursor.moveToNext();
		  }while (cursor.isAfterLast() == false);
	  }
	  if(cursor!=null) cursor.close();
	  
	  return result;
  }
}
