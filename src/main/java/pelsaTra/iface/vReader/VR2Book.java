/*
 * Loads the book's metadata into fields in the constructor, so the getters never touch the
 * database. It reads three queries: the first row of the book table, the first css row and the
 * first javascript row. When the database is null, a query yields no cursor or a table has no
 * rows, the affected fields keep their defaults: null for strings and 0 for ids. Any other getter
 * ignores what was read and returns a constant.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.vReader.VR2Database;

public class VR2Book {
  /**
   * Each license model carries an integer code from 0 to 3, in declaration order.
   */
  public enum LicenseModels {
    lmUnrestricted (0),
    lmSubscription (1),
    lmSubscriptionExpiry (2),
    lmPermanent (3);

    public int value;

    LicenseModels(int value) { this.value = value; }
  }
    
  private String formal_title;
  private String title;

  private String publisher;
  private String version;
  private String about_text;
  
  private String license_text;
  private String disclaimer_text;
  
  private String missing_document_text;
  private String restricted_document_text;
  
  /**
   * These three ids are read as integers from the book row.
   */
  private int modulelist_image_id;
  private int homebutton_image_id;
  private int homebutton_document_id;

  private String css;
  private String javascript;
  
  public VR2Book(pelsaTra_2 vr) {
    VR2Database database = vr.database();
    
    if (database != null) {
      Cursor cursor;
      // Only the first row of the book table is used. Columns are read by name, so their order in
      // this SELECT can change freely.
      cursor = database.executeRequest("SELECT formal_title, title, publisher, version, about_text,  license_text, disclaimer_text, missing_document_text, restricted_document_text, modulelist_image_id, homebutton_image_id, homebutton_document_id FROM book;");
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          formal_title = cursor.getString(cursor.getColumnIndex("formal_title"));
          title = cursor.getString(cursor.getColumnIndex("title"));

          publisher = cursor.getString(cursor.getColumnIndex("publisher"));

          version = cursor.getString(cursor.getColumnIndex("version"));
          about_text = cursor.getString(cursor.getColumnIndex("about_text"));

          license_text = cursor.getString(cursor.getColumnIndex("license_text"));
          disclaimer_text = cursor.getString(cursor.getColumnIndex("disclaimer_text"));

          missing_document_text = cursor.getString(cursor.getColumnIndex("missing_document_text"));
          restricted_document_text = cursor.getString(cursor.getColumnIndex("restricted_document_text"));

          modulelist_image_id = cursor.getInt(cursor.getColumnIndex("modulelist_image_id"));
          homebutton_image_id = cursor.getInt(cursor.getColumnIndex("homebutton_image_id"));
          homebutton_document_id = cursor.getInt(cursor.getColumnIndex("homebutton_document_id"));
        }
        cursor.close();
      }

      // css and javascript are read by position 0 from the first row only; any other rows are
      // ignored.
      cursor = database.executeRequest("SELECT css FROM css;");
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          css = cursor.getString(0);
        }

        cursor.close();
      }

      cursor = database.executeRequest("SELECT javascript FROM javascript;");
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          javascript = cursor.getString(0);
        }

        cursor.close();
      }
    }
  }
  
  public String formalTitle() { return formal_title; }
  public String title() { return title; }
  public String publisher() { return publisher; }
  public String version() { return version; }
  public String aboutText() { return about_text; }
  public String licenseText() { return license_text; }
  public String disclaimerText() { return disclaimer_text; }
  public String missingDocumentText() { return missing_document_text; }
  public String restrictedDocumentText() { return restricted_document_text; }
  public int moduleListImageId() { return modulelist_image_id; }
  public int homeButtonImageId() { return homebutton_image_id; }
  public int homeButtonDocumentId() { return homebutton_document_id; }
  public String getCss() { return css; }
  public String getJavascript() { return javascript; }

  /**
   * These return constants regardless of the database contents: false, unrestricted, and zero
   * counts.
   */
  public boolean valid() {
    return false;
  }
  public LicenseModels licenseModel() {
    return LicenseModels.lmUnrestricted;
  }
  public int creatorId() {
    return 0;
  }
  public int freeUses() {
    return 0;
  }
  public int trialDays() {
    return 0;
  }
  public int readerVersion() {
    return 0;
  }

  
}
