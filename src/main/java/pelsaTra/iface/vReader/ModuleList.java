/*
 * Reads the ids of all modules from the component's database once, at construction. They are
 * ordered by sort_order when the table has that column, otherwise by module_id, and then served by
 * index.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import java.util.Vector;

import pelsaTra.vReader.VR2Database;

public class ModuleList {
  VR2Database database;
  private Vector<Integer> moduleList_ = new Vector<Integer>();
  private boolean valid_;
  public boolean supportsSortOrderField;
  
  public ModuleList(pelsaTra_2 vr) {
    database = vr.database();
    valid_ = false;
    supportsSortOrderField = false; 
    
    Cursor cursor;
    cursor = database.executeRequest("SELECT * FROM module;");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // The column only counts as present when its index is above 0. An empty module table never
        // reaches this check, so the flag stays false and the order falls back to module_id.
        if (cursor.getColumnIndex("sort_order") > 0) {
          supportsSortOrderField = true;          
        }  
      }
      cursor.close();
    }
    
    cursor = database.executeRequest("SELECT module_id FROM module ORDER BY " + ((supportsSortOrderField == false) ? "module_id" : "sort_order") + ";");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int i = cursor.getColumnIndex("module_id");
        do {
          moduleList_.add(cursor.getInt(i));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    
    // The list is valid only if at least one module id was read; a null cursor or an empty table
    // leaves it invalid.
    valid_ = (moduleList_.size() > 0);
  }
  
  public boolean valid() {
    return valid_;
    
  }
  public int size() {
    return moduleList_.size();
  }
  public int moduleIdForIndex(int index) {
    // Index must be between 0 and size()-1; Vector.get throws otherwise.
    return moduleList_.get(index).intValue();
  }
}
