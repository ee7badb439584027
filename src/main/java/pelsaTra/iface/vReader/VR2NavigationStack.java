package pelsaTra.iface.vReader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Back/forward navigation history: a vector of entries plus a current_ index, persisted per
 * component and stack name to a private app file with Java serialization. The constructor restores
 * the saved entries, keeping them only if every one still validates against the component's
 * database, and sets current_ to the last entry. push drops any forward entries first. Every
 * change through push, pushToPosition, replace or pop saves the whole vector again on a background
 * thread.
 */
public class VR2NavigationStack {

	private Vector<NavigationEntry>   	m_stack   	= null;
	private int             								current_;
	private pelsaTra_2						component;
	private String													name;
	private static final String key_format = "%s.%s";
	/**
	 * The file name is "<component identifier>.<stack name>", so each named stack of each
	 * component has its own file.
	 */
	private String keyFormat() {
		return String.format(key_format, component.component.identifier(), name);
	}
	

	static public VR2NavigationStack stack(pelsaTra_2 component, String name) {        
		return new VR2NavigationStack(component, name);
	}

	static public VR2NavigationStack stack(pelsaTra_2 component) {
		// Default stack name, used when a component needs only one stack.
		return stack(component, "mobl2NavStack");
	}
	
	private VR2NavigationStack(pelsaTra_2 component, String name) {
		this.name = new String(name);
		this.component = component;
		m_stack = new Vector<NavigationEntry>();
		
		SQLiteDatabase db = component.database().database();
		
		ObjectInputStream inputFile = null;
		try {
			// A missing or unreadable file ends up in the catch below and leaves the stack empty.
			inputFile = new ObjectInputStream(FMSApplication.appContext().openFileInput(keyFormat()));
			NavigationEntry entry;
	
			// read entries until the end of the file ends the loop with an exception
			while (true) {
				// The loop only ends when readObject throws at the end of the file, or when an
				// entry fails validation.
				entry = (NavigationEntry) inputFile.readObject();
				if (entry.validateEntryForDb(db) == true) {
					m_stack.add(entry);
				} else {
					// One stale entry discards everything read so far, so a partly valid history
					// is never restored.
					m_stack = new Vector<NavigationEntry>();
					break;
				}
			}
			inputFile.close();
		}catch(Exception e) {
			if (inputFile != null) {
				try {
					inputFile.close();
				} catch (IOException e1) {
					e.printStackTrace();
				}
			}
		}
		
		// current_ becomes the last restored entry, or -1 when nothing was restored.
		setCurrent(-1);
	}
	
	public void saveCurrentState() {
		if (component.dontSaveStack() == false) {
			// Each save runs on its own thread. Holding the stack's monitor keeps concurrent saves
			// from interleaving their writes, and MODE_PRIVATE replaces the whole file each time.
			new Thread() {
				
				public void run() {
					synchronized (VR2NavigationStack.this) {
					Object[] entries = m_stack.toArray();
					ObjectOutputStream outputFile = null;
					try {
						outputFile = new ObjectOutputStream(FMSApplication.appContext().openFileOutput(keyFormat(), Context.MODE_PRIVATE));
						for (Object entry : entries) {
							outputFile.writeObject(entry);
						}
						
						outputFile.close();
					}catch(Exception e) {
						if (outputFile != null) {
							try {
								outputFile.close();
							} catch (IOException e1) {
							}
						}
						
						e.printStackTrace();
					}
					}
					
					
				}
				
			}.start();
			
			
		}
	}
	
	/**
	 * Writes a file holding only the stream header, so the next construction reads no entries. It
	 * runs synchronously and leaves the in-memory stack untouched.
	 */
	public void clearCurrentState() {
		if (component.dontSaveStack() == false) {
			ObjectOutputStream outputFile = null;
			try {
				outputFile = new ObjectOutputStream(FMSApplication.appContext().openFileOutput(keyFormat(), Context.MODE_PRIVATE));
				outputFile.close();
			}catch(Exception e) {
				if (outputFile != null) {
					try {
						outputFile.close();
					} catch (IOException e1) {
					}
				}
				
				e.printStackTrace();
			}
		}
	}
	
	public void setCurrent(int index) {
		// -1 means "the last entry"; any other value is stored unchecked, and top() returns null
		// when it falls outside the stack.
		if(index == -1) {
			current_ = m_stack.size()-1;
		} else {
			current_ = index;
		}
	}
	public int current() { return current_; }
	
	public void incrementCurrent() {
		// Moving forward stops at the last entry.
		if(current_+1 >= m_stack.size()) {
			return;
		}
		current_++;
	
		atTop();
	}
	
	public void decrementCurrent() {
		// Moving back stops at index 0.
		if(current_ == 0) {
			return;
		}
		current_--;
	}
	
	public NavigationEntry top() {
		if( m_stack.size()>current_ && current_>=0 ) {
			return m_stack.get(current_);
		} else {
			return null;
		}
	}
	
	/**
	 * Scans the whole stack, not just up to current_, and returns the last plain document entry,
	 * skipping index-document and module entries. It returns null when current_ is out of range or
	 * no entry qualifies.
	 */
	public DocumentNavigationEntry getLastNonLeftFameEntry(){
		DocumentNavigationEntry result = null;
		if( m_stack.size()>current_ && current_>=0 ) {
			for(int i=0;i<m_stack.size();i++){
				if(!(m_stack.get(i) instanceof DocumentNavigationEntry.IndexDocumentNavigationEntry)
						&& !(m_stack.get(i) instanceof ModuleNavigationEntry)
						&& (m_stack.get(i) instanceof DocumentNavigationEntry) ){
					result = (DocumentNavigationEntry)m_stack.get(i);
				}
			}
		}
		return result;
	}
	  
	public boolean atBottom() {
	  if (current_ == 0)
	    return true;
	  return false;
	}

	public boolean atTop() {
	  if (current_ == (m_stack.size()-1))
	    return true;
	  return false;
	}
	
	/**
	 * current_ is not adjusted here. Inserting at or before it shifts which entry current_ points
	 * to.
	 */
	public void pushToPosition(int position, NavigationEntry entry) {
	  m_stack.add(position, entry);
	  saveCurrentState();
	}
	
  /**
   * For example, with [A,B,C] and current_ 0 after going back twice, pushing D drops B and C,
   * giving [A,D] with current_ 1.
   */
  public void push(NavigationEntry entry) {
    while(current_+1 < m_stack.size() )
    {
      m_stack.remove(m_stack.size()-1);
    }
    
    m_stack.add(entry);
    current_ = m_stack.size()-1;

    saveCurrentState();
  }
  
  public void replace(NavigationEntry entry) {
    // current_ must index an existing entry; Vector.set throws for -1 or past the end.
    m_stack.set(current_, entry);

    saveCurrentState();    
  }

  /**
   * Removes the last entry, not the current one. current_ moves only if it ran past the end, so
   * [A,B,C] with current_ 0 becomes [A,B] and current_ stays 0.
   */
  public NavigationEntry pop() {
	NavigationEntry entry = null;
	if( m_stack.size()>0 ) {
		entry = m_stack.remove(m_stack.size()-1);
		if( current_>=m_stack.size() ) {
			current_ = m_stack.size()-1;
		}
	} 
	
    saveCurrentState();     
    return entry;
  }
  
  public void clear() {
    // Neither saves nor touches the file, so a later construction restores the saved history
    // unless a save or clearCurrentState follows.
    m_stack.clear();
    current_ = -1;
  }

  public NavigationEntry getNavigationEntryAtPosition(int position){
	  // Positions outside 0 to size()-1 give null rather than throwing.
	  if(position<0 || position>=this.m_stack.size()){
		  return null;
	  }else{
		  return this.m_stack.get(position);
	  }
  }
  
  public int size(){
	  return m_stack.size();
  }
  
  public boolean empty() {
    return ( size() == 0 );
  }
}
