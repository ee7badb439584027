/*
 * Lists every module of the book with its name and image. Modules are sorted by name unless the
 * module list has its own sort order, and first-letter sections allow fast scrolling. Tapping a
 * row launches that module. initUI fills m_moduleCache once from the ModuleList, and the adapter's
 * process sorts that same array in place. Row positions, getView, getSectionForPosition and the
 * click listener therefore all index the sorted cache.
 */
package pelsaTra.vReader.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.component.pelsaTra_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.zalvatec.absmodel.ui.control.SectionBaseAdapter;
import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.Module;
import pelsaTra.iface.vReader.ModuleList;
import pelsaTra.iface.vReader.VR2Book;
import pelsaTra.vReader.Activities.vReaderActivity;

public class ModuleListFragment extends BaseFragment
{
    protected vReaderActivity activity;

    private View mInflateView;
    /**
     * Row count; it is 0 when the module list is not valid, which leaves the list empty.
     */
    private int m_logicalRows;
    /**
     * Sorted in place by the adapter, so an index here is a row position, not a module list
     * position.
     */
    private Module[] m_moduleCache;
    private ModuleList m_moduleList;

    public static ModuleListFragment newInstance(pelsaTra_2 comp) {
        return (ModuleListFragment) newInstance(ModuleListFragment.class, comp);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is reused as in the module fragment; initUI still runs each time, so the cache
        // and adapter are rebuilt.
        if (mInflateView != null && mInflateView.getParent() != null)
        {
            ((ViewGroup)mInflateView.getParent()).removeView(mInflateView);
        } else {
            activity = (vReaderActivity) getActivity();
            mInflateView = LayoutInflater.from(activity).inflate(R.layout.vreader_modulelistactivity, null, false);
        }
    	initUI();

        return mInflateView;
    }

    private void initUI()
    {
        this.initTopAndBottomButtons();

        m_moduleList = new ModuleList(component);
        m_logicalRows = m_moduleList.valid() ? m_moduleList.size() : 0;
        m_moduleCache = new Module[m_logicalRows];
        for(int i = 0; i < m_logicalRows; i++)
        {
            m_moduleCache[i] = new Module(m_moduleList.moduleIdForIndex(i), component);
        }
        VR2Book b = new VR2Book(component);
        activity.setLeftFrameTitle("");
        // The left frame title is cleared and the book title becomes the fragment title.
        setFragmentTitle(b.title());

        ListView listView = (ListView)mInflateView.findViewById(R.id.ListView01_moduleList);
        listView.setAdapter(new ModuleListAdapter(m_moduleList));
        listView.setFastScrollEnabled(true);

        // position indexes the cache after the adapter constructor has sorted it, so the launched
        // module is the one shown in that row.
        listView.setOnItemClickListener((parent, view, position, id) -> component.launchModuleWithid(m_moduleCache[position].moduleId()));
    }

    @Override
    public void initTopAndBottomButtons() {
      activity.setupToolbarForModuleListFragment();

      activity.setLeftFrameTitle("");
    }

    private class ModuleListAdapter extends SectionBaseAdapter
    {
        private LayoutInflater mInflater;
        /**
         * Holds the same ModuleList as the outer field; only its sort-order flag is read here.
         */
        private ModuleList m_moduleList;
        private String baseComponentUrl;

        public ModuleListAdapter(ModuleList ml)
        {
            mInflater = LayoutInflater.from(activity);
            m_moduleList = ml;
            // Sorting and sections are set up before any row is drawn; baseComponentUrl is not
            // needed by process.
            process();
            baseComponentUrl = component.component.bundleURL().getPath();
        }

        @Override
        public int getCount()
        {
            return m_logicalRows;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vreader_modulelistactivity_listview, null);
                holder = new ViewHolder();
                holder.textView = (FMSTextView) convertView.findViewById(R.id.TextView01_moduleListList);
                holder.textView.setTextColor(Color.BLACK);
                holder.imageView = (ImageView) convertView.findViewById(R.id.ImageView01_moduleListList);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Name
            holder.textView.setText(m_moduleCache[position].name());

            // Image
            String s = baseComponentUrl +
                    m_moduleCache[position].getImagePath();
            // The module image path is appended to the bundle path and decoded only when that file
            // can be read (a bundled book's files are assets); a failed decode leaves the image view
            // empty.
            holder.imageView.setImageDrawable(null);
            try (InputStream in = MOBL.inputStreamForURL(Uri.fromFile(new File(s))))
            {
                Bitmap img = BitmapFactory.decodeStream(in);
                if(img != null)
                    holder.imageView.setImageBitmap(img);
            } catch (IOException e) {
            }
            return convertView;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Requires a non-empty module name, because the section is found from its first
            // character.
            return Arrays.asList(sections).indexOf(m_moduleCache[position].name().substring(0, 1).toUpperCase());
        }

        @Override
        public void process()
        {
            // Sorts the cache by name ignoring case unless the list supplies its own order. Each
            // distinct upper-cased first letter becomes a section that points to its first row.
            // For example, modules "Cardio", "chemistry", "Dental" give sections C at row 0 and D
            // at row 2.
            if(!m_moduleList.supportsSortOrderField)
            {
                Arrays.sort(m_moduleCache, new Comparator<Module>(){
                    @Override
                    public int compare(Module arg0, Module arg1) {
                        return arg0.name().compareToIgnoreCase(arg1.name());
                    }
                });
            }
            positions = new HashMap<String, Integer>(30);
            ArrayList<String> sectionsArr = new ArrayList<String>(30);

            for(int i = 0; i < m_moduleCache.length; i++)
            {
                String title_holder = m_moduleCache[i].name().substring(0, 1).toUpperCase();
                if(positions.get(title_holder) == null)
                {
                    positions.put(title_holder, new Integer(i));
                    sectionsArr.add(title_holder);
                }
            }

            sections = new String[sectionsArr.size()];
            for(int i = 0; i < sectionsArr.size(); i++)
                sections[i] = sectionsArr.get(i);
        }

        public class ViewHolder
        {
            public FMSTextView textView;
            public ImageView   imageView;
        }

    }
}
