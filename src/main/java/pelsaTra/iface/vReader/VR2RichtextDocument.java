/*
 * Loads a rich-text document's section list from the database when it is constructed, and serves
 * each section's HTML on demand. The constructor fills three parallel vectors (section ids, titles
 * and min/max data) in section_id order, plus an optional list of per-section expanded flags, all
 * addressed by section position rather than by id. getSection maps a position to its section_id
 * and either reads a file or fetches a database blob and XOR-decodes it, depending on the book
 * version. getJS and getCSS concatenate the javascript and css tables on first call and cache the
 * result.
 */
package pelsaTra.iface.vReader;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class VR2RichtextDocument extends VR2Document {

    /**
     * Bounds stored for one section; a bound counts only when its valid flag is set, and otherwise
     * it holds 0.
     */
    public static class SectionMinMaxData {
        public SectionMinMaxData(int min, int max, boolean min_valid, boolean max_valid){
            this.min = min;
            this.max = max;
            this.max_valid = max_valid;
            this.min_valid = min_valid;
        }
        public int min;
        public int max;
        public boolean max_valid;
        public boolean min_valid;
    }

    /**
     * The document is marked invalid when the section query gives no cursor or no rows, which
     * leaves the vectors empty so numSections() reports 0.
     */
    public VR2RichtextDocument(DocumentId docId) {
        super(docId);
        valid_ = true;
        String docsql = ("SELECT title, min, max, section_id FROM richtext_document_section WHERE document_id=" + this.documentId_.packedId + " ORDER BY section_id;");
        Cursor c = this.database.executeRequest(docsql);

        if(c != null) {
            if(c.moveToFirst()) {
                int cTitleIndex = c.getColumnIndex("title");
                int cMINIndex = c.getColumnIndex("min");
                int cMAXIndex = c.getColumnIndex("max");
                int cSection_idIndex = c.getColumnIndex("section_id");
                do {
                    String title = c.getString(cTitleIndex);
                    // A stored 0 counts as absent: a value of 5 gives min 5 and min_valid true,
                    // while 0 gives min 0 and min_valid false.
                    boolean min_valid = c.getInt(cMINIndex)!=0;
                    boolean max_valid = c.getInt(cMAXIndex)!=0;
                    int section_id = c.getInt(cSection_idIndex);
                    int min = 0;
                    int max = 0;
                    if(min_valid)
                        min = c.getInt(cMINIndex);
                    if(max_valid)
                        max = c.getInt(cMAXIndex);
                    SectionMinMaxData minMaxData = new SectionMinMaxData(min, max, min_valid, max_valid);
                    // These three adds keep sectionTitles_, sectionsID and minMaxData_ aligned, so
                    // one position indexes all of them.
                    sectionTitles_.add(title);
                    sectionsID.add(section_id);
                    minMaxData_.add(minMaxData);
                } while(c.moveToNext());
            }
            else {
                valid_ = false; // no section
            }
            c.close();
        }
        else {
            valid_ = false;
        }
        //Checks if the expanded attribute is in the db
        c = null;
        // This query runs inside a try, so a failure leaves c null and sectionsInitiallyExpanded_
        // null instead of stopping construction.
        try {
            docsql = ("SELECT expanded FROM richtext_document_section WHERE document_id=" + this.documentId_.packedId + " ORDER BY section_id;");
            c = this.database.executeRequest(docsql);
        } catch (Exception e){
            e.printStackTrace();
        }
        boolean sectionExpandStateFound = false;
        if(c != null) {
            if(c.moveToFirst()) {
                int cExpandedColum = c.getColumnIndex("expanded");
                do{
                    int expanded = c.getInt(cExpandedColum);
                    // The list is created only once a row is seen, so it stays null when there are
                    // no rows, and sectionIsInitiallyExpanded then falls back to its default.
                    if(sectionsInitiallyExpanded_ == null){
                        sectionsInitiallyExpanded_ = new Vector<Integer>();
                    }

                    if(expanded != 0){
                        sectionExpandStateFound = true;
                    }

                    // Rows arrive in the same section_id order as in the first query, so position
                    // i here matches position i in sectionsID.
                    sectionsInitiallyExpanded_.add(expanded);
                }while (c.moveToNext());
            }
            c.close();
        }

        // When the component forbids closing every section and no row is flagged expanded, the
        // first section is forced open.
        if(!pelsaTra_2.getInstance().get_vReader_SectionsCanAllBeClosed() && !sectionExpandStateFound && sectionsInitiallyExpanded_ != null) {
                try {
                        sectionsInitiallyExpanded_.set(0, 1);
                } catch (ArrayIndexOutOfBoundsException adoobe){
                    //pass
                }

        }

    }

    // Reads rich document content from a file
    private String getRichDocumentContentFromFile(DocumentId documentId, int docID, String str){
        byte[] html_document;
        // Builds the path from the packed id and the section id in hex. For example, packedId 100
        // and docID 26 give 100>>5 = 3 and 100&0x1F = 4, so the path is /richtext/r00003/04/01a.
        String documentDir = String.format("/richtext/r%05x/%02x/%03x", documentId.packedId >> 5, documentId.packedId & 0x1F, docID);

        // try to open file
        if(pelsaTra_2.getInstance().component.location() == ComponentLocation.ComponentLocationBundled)
        {
            // For bundled components the path is resolved through the AssetManager, not the file
            // system, so it is taken relative to the assets root.
            String basePath = pelsaTra_2.getInstance().component.bundleURL().getPath().replaceFirst("^/android_asset/", "");
            // readFromAsset logs and absorbs its own open and read errors, so a missing asset
            // gives an empty string rather than the caller's default.
            String docFilePath = basePath + documentDir;
            try {
                html_document = readFromAsset(docFilePath);
                String meValue = getContent(html_document);
                str = meValue;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        else
        {
            // If this file does not exist or cannot be read, str comes back unchanged as the
            // caller's default.
            File docFile = new File(pelsaTra_2.getInstance().component.bundleURL().getPath(), documentDir);

            // if the file exists try read it and convert the content to a string
            if(docFile.exists()) {
                try {
                    html_document = read(docFile);
                    String meValue = getContent(html_document);
                    str = meValue;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return str;
    }

    /**
     * Decodes the whole array as UTF-8 and returns an empty string if that charset is reported as
     * unsupported.
     */
    private String getContent(byte [] html_document){
        String str = "";
        try {
            str = new String(html_document, 0, html_document.length, "UTF-8");
            return str;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    // XOR-decodes the blob in place up to the first zero byte
    private String getContentZiped(byte [] html_document){
        String str = "";
        // The key bytes are applied most significant first, with marker cycling 3, 2, 1, 0, 3 and
        // so on, so byte n uses key byte 3 - n % 4.
        int md = documentId_.packedId ^ 0x2B212B35;
        int cone = 0;
        int marker = 3;
        for (int i = html_document.length; i > 0; i--){
            int key = (md >> (marker * 8 )) & 0xFF;
            html_document[html_document.length-i] ^= key;
            // Decoding stops at the first byte that becomes zero; cone counts the bytes from that
            // zero to the end, and they are cut off below without being decoded.
            if(html_document[html_document.length-i] == 0){
                cone = i;
                break;
            }
            marker--;
            if(marker == -1)
                marker = 3;

        }
        try {
            // For example, a 10-byte blob whose zero lands at index 4 gives i = 6, cone = 6 and a
            // 4-byte string; if no zero appears, cone stays 0 and the whole array is used.
            str = new String(html_document, 0, html_document.length - cone, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
        return str;
    }


    /**
     * docJS is set to an empty string before the query, so an empty table or a null cursor is
     * cached too and is not queried again. Column 0 of each row is appended in cursor order.
     */
    public String getJS(){
        if(docJS==null){
            Cursor    c = database.executeRequest("SELECT * FROM javascript");
            docJS="";
            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        docJS += c.getString(0);
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return docJS;
    }

    /**
     * Same caching as getJS, built from column 0 of the css table.
     */
    public String getCSS(){
        if(docCSS==null){
            Cursor    c = database.executeRequest("SELECT * FROM css");
            docCSS="";
            if(c != null) {
                if(c.moveToFirst()) {
                    do {
                        docCSS += c.getString(0);
                    } while(c.moveToNext());
                }
                c.close();
            }
        }
        return docCSS;
    }
    // read a file into a byte array
    public byte[] read(File file) throws IOException
    {
        // The buffer size comes from the file length cast to int, and a single read call fills it;
        // close errors in finally are ignored.
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;
        try
        {
            ios = new FileInputStream(file);
            if ( ios.read(buffer) == -1 )
            {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        } finally
        {
            try
            {
                if ( ios != null )
                    ios.close();
            } catch ( IOException e)
            {
            }
        }

        return buffer;
    }

    public byte[] readFromAsset(String file) throws IOException {
        AssetManager assetManager = pelsaTra_2.getInstance().readerActivity().getAssets();
        ByteArrayOutputStream output= new ByteArrayOutputStream();
        InputStream asset = null;
        try
        {
            asset =assetManager.open(file);
            byte[] buf=new byte[1024*16];
            int len;
            // Copies in 16 KB chunks until read returns -1; on an IOException the bytes copied so
            // far are returned, which may be none.
            while((len=asset.read(buf,0,buf.length))!=-1)
            {
                output.write(buf,0,len);
            }
            output.flush();
        }
        catch(IOException e)
        {
            Log.e(FMSApplication.APP_LOG_TAG, "message: " + e.getMessage());
        }
        finally
        {
            try
            {
                if ( asset != null )
                    asset.close();
            } catch ( IOException e)
            {
            }
        }

        return output.toByteArray();
    }

    /**
     * Takes a section position, not a section_id.
     */
    public String titleForSection(int sectionIdx) {
        return sectionTitles_.get(sectionIdx);
    }

    public int numSections() {
        return sectionsID.size();
    }

    /**
     * A position at or past numSections() gives an empty string. Book version 17 and later read a
     * file named after the section_id, while older versions decode the database blob.
     */
    public String getSection(int sectionIdx){
        String str = "";
        if(sectionIdx < sectionsID.size()){
            if(pelsaTra_2.getInstance().getBookVersion()>=17){
                str = getRichDocumentContentFromFile(documentId_, sectionsID.get(sectionIdx), str);
            }
            else{
                byte[]blob = getSectionBlobFromDB(sectionsID.get(sectionIdx));
                str = getContentZiped(blob);
            }
        }

        return str;
    }

    /**
     * Lists every section position in order; for example, three sections give [0, 1, 2].
     */
    public Vector<Integer> getCanonicalSectionList_(){
        Vector<Integer> canonicalIdxList = new Vector<Integer>();
        for(int idx=0; idx < sectionsID.size(); idx ++)
        {
            canonicalIdxList.add(idx);
        }
        return canonicalIdxList;
    }

    /**
     * Receives a section_id, which the query matches against the section_id column; returns null
     * when no row matches.
     */
    private  byte[] getSectionBlobFromDB(int sectionIdx){
        byte[] blob=null;
        Cursor c = database.executeRequest("SELECT content FROM richtext_document_section WHERE document_id=" + documentId_.packedId + " and section_id=" + sectionIdx);

        if(c != null) {
            if(c.moveToFirst()) {
                blob = c.getBlob(c.getColumnIndex("content"));
            }
            c.close();
        }
        return blob;
    }

    /**
     * Indexed by section position and filled only by the constructor.
     */
    private Vector<Integer> sectionsID = new Vector<Integer>();

    private Vector<String> sectionTitles_ = new Vector<String>();

    private Vector<SectionMinMaxData> minMaxData_ = new Vector<SectionMinMaxData>();
    /**
     * Null when the expanded query failed or returned no rows.
     */
    private Vector<Integer> sectionsInitiallyExpanded_ = null;
    /**
     * Cached by getJS and getCSS; null means not loaded yet.
     */
    public String docJS;
    public String docCSS;

    public SectionMinMaxData minMaxForSection(int sectionIdx) {
        return minMaxData_.get(sectionIdx);
    }

    /**
     * With no stored flags, or when the lookup throws, only position 0 counts as expanded;
     * otherwise any nonzero stored value means expanded.
     */
    public boolean sectionIsInitiallyExpanded(int sectionIdx){
        try {
            if (sectionsInitiallyExpanded_ == null){
                if(sectionIdx == 0){
                    return true;
                } else {
                    return false;
                }
            }

            return sectionsInitiallyExpanded_.get(sectionIdx) != 0;
        } catch (Exception e){
            if(sectionIdx == 0){
                return true;
            }
            return false;
        }

    }
}
