/*
 * Loads a calculator document's controls into pages, then attaches list items and output
 * parameters to the controls already loaded. The control query must run first, because the two
 * later queries find their control by page and control_index through controlAtIndexOnPage. That
 * method indexes the page vectors by position, and a position matches control_index only when a
 * page's indexes run from 0 without gaps. Each control's class comes from its type code. The
 * shared Control fields are filled the same way for every type, and each subclass reads the units
 * column in its own way.
 */
package pelsaTra.iface.vReader;

import android.database.Cursor;

import java.util.Vector;

/**
 * A calculator document: pages of controls (calculator_control rows, in control_index order), the
 * items of its list boxes (calculator_list_item) and the parameters of its output boxes
 * (calculator_param). The units column holds a weight or height box's unit, a list box's selected item
 * and an output box's function.
 */
public class VR2CalculatorDocument extends VR2Document {

	/**
	 * These are bit masks for the flags column, and several can be set at once. For example, flags
	 * 0x50 means cfNewLine (0x10) plus cfHasValue (0x40), each tested with flags & mask.
	 */
	public enum ControlFlags {
		cfLeftLabelBold (0x1),
		cfLeftLabelAlignRight (0x2),
		cfRightLabelBold (0x4),
		cfRightLabelAlignRight (0x8),
		cfNewLine (0x10),
		cfValidWhenEmpty (0x20),
		cfHasValue (0x40),
		cfPlaceholder (0x80),
		cfListboxSelectedIsLabel (0x100),
		cfWeightboxShowGrams (0x200),
		cfHeightboxShowMeters (0x400);

		public int mask;

		ControlFlags(int mask) { this.mask = mask; }
	}

	/** Type codes of the calculator_control rows. */
	public static final int ctEditbox = 1, ctImprovedEditbox = 2, ctCheckbox = 3, ctLabelbox = 4, ctListbox = 5,
			ctWeightbox = 6, ctHeightbox = 7, ctOutputbox = 8;

	/**
	 * Holds the raw columns of one calculator_control row. The subclasses add typed getters over
	 * value_ and units_.
	 */
	public static class Control {
		int type_, flags_, width_, lwidth_, rwidth_, height_, units_;
		String llabel_, rlabel_, cacheKey_, placeholder_, value_;

		public int GetType() { return type_; }
		public int GetFlags() { return flags_; }
		/** Percent of the container's width. */
		public int GetWidth() { return width_; }
		/** Percent of the control's width. */
		public int GetLWidth() { return lwidth_; }
		public int GetRWidth() { return rwidth_; }
		/** Rows. */
		public int GetHeight() { return height_; }
		public String GetLLabel() { return llabel_; }
		public String GetRLabel() { return rlabel_; }
		/** The preference key the control's value is kept under; "" when it isn't kept. */
		public String getCacheValue() { return cacheKey_; }
		public String GetPlaceholderValue() { return placeholder_; }

		/**
		 * Parses value_ as a double. A null, empty or non-numeric value gives 0, so "72.5" gives
		 * 72.5 and "abc" gives 0.
		 */
		double number() {
			try {
				return Double.parseDouble(value_);
			} catch (Exception e) {
				return 0;
			}
		}
	}

	public static class Editbox extends Control {
		public double GetValue() { return number(); }
	}

	public static class ImprovedEditbox extends Control {
		public String GetValue() { return value_; }
	}

	public static class Checkbox extends Control {
	}

	public static class Labelbox extends Control {
		public String GetValue() { return value_; }
	}

	public static class Listbox extends Control {
		/**
		 * These two lists run in parallel: the text and the value at one position belong to the
		 * same item.
		 */
		Vector<String> texts_ = new Vector<String>();
		Vector<Double> values_ = new Vector<Double>();

		public int GetItemCount() { return texts_.size(); }
		public String GetText(int i) { return texts_.get(i); }
		public double GetValue(int i) { return values_.get(i); }
		/**
		 * This is the selected item's position in texts_ and values_, read from the units column.
		 */
		public int GetSelectedItem() { return units_; }
	}

	/** Units: 0 lb, 1 kg, 2 g. */
	public static class Weightbox extends Control {
		public double GetValue() { return number(); }
		public int GetUnits() { return units_; }
	}

	/** Units: 0 in, 1 cm, 2 m. */
	public static class Heightbox extends Control {
		public double GetValue() { return number(); }
		public int GetUnits() { return units_; }
	}

	public static class Outputbox extends Control {
		/**
		 * A parameter of the output's function: the control (index and page) it is read from, its
		 * type (0 number, 1 boolean, else the list item's text) and property (0 value, 1 empty,
		 * 2 unit coefficient).
		 */
		public static class Param {
			public int control_, page_, type_, property_;
		}

		/**
		 * Filled only after every control exists, from calculator_param rows in rowid order.
		 */
		Vector<Param> params_ = new Vector<Param>();

		public int GetFunction() { return units_; }
		public int GetParamCount() { return params_.size(); }
		public Param GetParam(int i) { return params_.get(i); }
	}

	/**
	 * The outer index is the page number; the inner index is the control's position on that page.
	 */
	private Vector<Vector<Control>> pages_ = new Vector<Vector<Control>>();

	public VR2CalculatorDocument(DocumentId docId) {
		super(docId);
		Cursor c = database.executeRequest("SELECT page, control_index, type, flags, width, lwidth, rwidth, height, llabel, rlabel, cache_key, placeholder, value, units FROM calculator_control WHERE document_id=" + docId.packedId + " ORDER BY page, control_index;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// The type column picks the subclass, and an unknown code still gives a plain
					// Control.
					Control control = newControl(c.getInt(2));
					control.type_ = c.getInt(2);
					control.flags_ = c.getInt(3);
					control.width_ = c.getInt(4);
					control.lwidth_ = c.getInt(5);
					control.rwidth_ = c.getInt(6);
					control.height_ = c.getInt(7);
					control.llabel_ = c.getString(8);
					control.rlabel_ = c.getString(9);
					control.cacheKey_ = c.getString(10);
					control.placeholder_ = c.getString(11);
					control.value_ = c.getString(12);
					control.units_ = c.getInt(13);
					// Adds empty pages up to the row's page number. For example, a row for page 2
					// when only page 0 exists creates pages 1 and 2, and a skipped page stays
					// empty.
					while (pages_.size() <= c.getInt(0))
						pages_.add(new Vector<Control>());
					pages_.get(c.getInt(0)).add(control);
				} while (c.moveToNext());
			}
			c.close();
		}
		// Runs after all controls exist. Each item is appended to the control at its page and
		// control_index, and rowid order sets the item positions that GetSelectedItem refers to.
		c = database.executeRequest("SELECT page, control_index, text, value FROM calculator_list_item WHERE document_id=" + docId.packedId + " ORDER BY rowid;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					// The cast requires that the addressed control was created from a Listbox type
					// code.
					Listbox listbox = (Listbox) controlAtIndexOnPage(c.getInt(1), c.getInt(0));
					listbox.texts_.add(c.getString(2));
					listbox.values_.add(c.getDouble(3));
				} while (c.moveToNext());
			}
			c.close();
		}
		// The first two columns address the output box. param_control and param_page address the
		// control the parameter is read from, in the same index-then-page sense as
		// controlAtIndexOnPage.
		c = database.executeRequest("SELECT page, control_index, param_control, param_page, type, property FROM calculator_param WHERE document_id=" + docId.packedId + " ORDER BY rowid;");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					Outputbox.Param param = new Outputbox.Param();
					param.control_ = c.getInt(2);
					param.page_ = c.getInt(3);
					param.type_ = c.getInt(4);
					param.property_ = c.getInt(5);
					((Outputbox) controlAtIndexOnPage(c.getInt(1), c.getInt(0))).params_.add(param);
				} while (c.moveToNext());
			}
			c.close();
		}
	}

	private static Control newControl(int type) {
		switch (type) {
			case ctEditbox: return new Editbox();
			case ctImprovedEditbox: return new ImprovedEditbox();
			case ctCheckbox: return new Checkbox();
			case ctLabelbox: return new Labelbox();
			case ctListbox: return new Listbox();
			case ctWeightbox: return new Weightbox();
			case ctHeightbox: return new Heightbox();
			case ctOutputbox: return new Outputbox();
			// An unknown type code still gets a Control, so the row keeps its position on the page
			// and later positions stay aligned.
			default: return new Control();
		}
	}

	public int pageCount() { return pages_.size(); }
	public int controlCount(int page) { return pages_.get(page).size(); }
	/**
	 * The arguments are index first and page second, the reverse of the column order in the
	 * queries above.
	 */
	public Control controlAtIndexOnPage(int index, int page) { return pages_.get(page).get(index); }
}
