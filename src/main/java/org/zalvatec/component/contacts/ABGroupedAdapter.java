/*
 * Flattens a list of captioned sections into one position space, where each section takes one
 * header row plus its adapter's rows. getItem, getItemViewType and getView all walk the sections
 * in order, subtracting each section's size until the position lands in one.
 */
package org.zalvatec.component.contacts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * One list made of sections: each section is a header row, drawn by getHeaderView, followed by
 * the rows of its own adapter, which are that adapter's views.
 */
public abstract class ABGroupedAdapter extends BaseAdapter {
	/**
	 * Headers use view type 0, so the types of the section adapters are shifted to start at 1.
	 */
	private static final int TYPE_SECTION_HEADER = 0;

	private final ArrayList<String> captions = new ArrayList<String>();
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		captions.add(caption);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections) {
			// The +1 counts the section's header row.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * The caption for a header row, otherwise the section adapter's item.
	 */
	@Override
	public Object getItem(int position) {
		for (int s = 0; s < sections.size(); s++) {
			int size = sections.get(s).getCount() + 1;
			// E.g. with sections of 2 and 3 rows: 0 is header A, 1 and 2 are A's rows, 3 is header
			// B, and 4 to 6 are B's. Position 4 becomes 1 after subtracting 3, giving B's item 0.
			if (position == 0) {
				return captions.get(s);
			}
			if (position < size) {
				return sections.get(s).getItem(position - 1);
			}
			position -= size;
		}
		// A position past the last section yields null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every type of each section, so recycled views never mix
		// between sections.
		int total = 1;
		for (Adapter adapter : sections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return typeOffset + adapter.getItemViewType(position - 1);
			}
			position -= size;
			// Each later section's types follow the earlier sections' types; e.g. A with 2 types
			// uses 1–2, so B starts at 3.
			typeOffset += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int s = 0; s < sections.size(); s++) {
			Adapter adapter = sections.get(s);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return getHeaderView(captions.get(s), s, convertView, parent);
			}
			if (position < size) {
				// convertView is passed straight through, because the shifted view types make the
				// list recycle only views of this adapter's matching type.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
