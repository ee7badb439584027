package org.zalvatec.absmodel.ui.control;

import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.HashMap;

/**
 * A list adapter with fast-scroll sections. process() fills sections (their titles, in order) and
 * positions (each title's first row); subclasses say which section a row is in.
 */
public abstract class SectionBaseAdapter extends BaseAdapter implements SectionIndexer {

	protected HashMap<String, Integer> positions = new HashMap<String, Integer>();
	protected String[] sections = new String[0];

	public abstract void process();

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (sections.length == 0) {
			return 0;
		}
		Integer position = positions.get(sections[Math.max(0, Math.min(section, sections.length - 1))]);
		return position != null ? position : 0;
	}
}
