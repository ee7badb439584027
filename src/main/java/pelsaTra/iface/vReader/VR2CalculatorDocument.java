package pelsaTra.iface.vReader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * A calculator document: input controls and output boxes laid out in rows, on one or more pages.
 * The controls are the rows of calc_control (by page and position), a list box's items those of
 * calc_listitem and an output box's parameters those of calc_param.
 */
public class VR2CalculatorDocument extends VR2Document {

	public enum ControlFlags {
		cfLeftLabelBold (1),
		cfLeftLabelAlignRight (2),
		cfRightLabelBold (4),
		cfRightLabelAlignRight (8),
		cfNewLine (16),
		cfValidWhenEmpty (32),
		cfHasValue (64),
		cfPlaceholder (128),
		cfListboxSelectedIsLabel (256),
		cfWeightboxShowGrams (512),
		cfHeightboxShowMeters (1024);

		public int i;

		ControlFlags(int i) { this.i = i; }
	}

	public enum ControlType {
		ctEditbox (1),
		ctImprovedEditbox (2),
		ctCheckbox (3),
		ctLabelbox (4),
		ctListbox (5),
		ctWeightbox (6),
		ctHeightbox (7),
		ctOutputbox (8);

		public int i;

		ControlType(int i) { this.i = i; }
	}

	/**
	 * One control: widths are percentages (of the container, labels of the control), the height is
	 * in rows.
	 */
	public static class Control {
		protected ControlType type_;
		protected int flags_, width_, lwidth_, rwidth_, height_;
		protected String llabel_, rlabel_, placeholder_, cacheKey_;

		public ControlType GetType() { return type_; }
		public int GetFlags() { return flags_; }
		public int GetWidth() { return width_; }
		public int GetLWidth() { return lwidth_; }
		public int GetRWidth() { return rwidth_; }
		public int GetHeight() { return height_; }
		public String GetLLabel() { return llabel_; }
		public String GetRLabel() { return rlabel_; }
		public String GetPlaceholderValue() { return placeholder_; }
		/** The key the control's value is kept under between openings; null or "" keeps none. */
		public String getCacheValue() { return cacheKey_; }
	}

	public static class Editbox extends Control {
		protected double value_;
		public double GetValue() { return value_; }
	}

	public static class ImprovedEditbox extends Control {
		protected String value_;
		public String GetValue() { return value_; }
	}

	public static class Checkbox extends Control {
	}

	public static class Labelbox extends Control {
		protected String value_;
		public String GetValue() { return value_; }
	}

	public static class Listbox extends Control {
		protected Vector<String> texts_ = new Vector<String>();
		protected Vector<Double> values_ = new Vector<Double>();
		protected int selected_;

		public int GetItemCount() { return texts_.size(); }
		public String GetText(int i) { return texts_.get(i); }
		public double GetValue(int i) { return values_.get(i); }
		public int GetSelectedItem() { return selected_; }
	}

	/** Units: 0 lb, 1 kg, 2 g. */
	public static class Weightbox extends Editbox {
		protected int units_;
		public int GetUnits() { return units_; }
	}

	/** Units: 0 in, 1 cm, 2 m. */
	public static class Heightbox extends Editbox {
		protected int units_;
		public int GetUnits() { return units_; }
	}

	public static class Outputbox extends Control {
		/**
		 * A parameter of the output's function: the control (position on its page) it reads;
		 * type_ 0 number, 1 boolean, else the list box text; property_ 0 value, 1 empty, 2 unit
		 * coefficient.
		 */
		public static class Param {
			public int control_, page_, type_, property_;
		}

		protected int function_;
		protected Vector<Param> params_ = new Vector<Param>();

		public int GetFunction() { return function_; }
		public int GetParamCount() { return params_.size(); }
		public Param GetParam(int i) { return params_.get(i); }
	}

	private Vector<Vector<Control>> pages_ = new Vector<Vector<Control>>();

	public VR2CalculatorDocument(DocumentId docId) {
		super(docId);
		SQLiteDatabase db = database.database();
		if (db == null)
			return;
		String[] doc = { String.valueOf(docId.packedId) };
		Cursor c = db.rawQuery("SELECT page, position, type, flags, width, lwidth, rwidth, height, llabel, rlabel, value, placeholder, cache_key, units, selected_item, function FROM calc_control WHERE document_id=? ORDER BY page, position;", doc);
		while (c.moveToNext()) {
			Control control = newControl(c.getInt(2));
			control.flags_ = c.getInt(3);
			control.width_ = c.getInt(4);
			control.lwidth_ = c.getInt(5);
			control.rwidth_ = c.getInt(6);
			control.height_ = c.getInt(7);
			control.llabel_ = c.isNull(8) ? "" : c.getString(8);
			control.rlabel_ = c.isNull(9) ? "" : c.getString(9);
			control.placeholder_ = c.isNull(11) ? "" : c.getString(11);
			control.cacheKey_ = c.getString(12);
			if (control instanceof Editbox)
				((Editbox) control).value_ = c.getDouble(10);
			if (control instanceof ImprovedEditbox)
				((ImprovedEditbox) control).value_ = c.isNull(10) ? "" : c.getString(10);
			if (control instanceof Labelbox)
				((Labelbox) control).value_ = c.isNull(10) ? "" : c.getString(10);
			if (control instanceof Weightbox)
				((Weightbox) control).units_ = c.getInt(13);
			if (control instanceof Heightbox)
				((Heightbox) control).units_ = c.getInt(13);
			if (control instanceof Listbox)
				((Listbox) control).selected_ = c.getInt(14);
			if (control instanceof Outputbox)
				((Outputbox) control).function_ = c.getInt(15);
			int page = c.getInt(0);
			while (pages_.size() <= page)
				pages_.add(new Vector<Control>());
			pages_.get(page).add(control);
		}
		c.close();

		c = db.rawQuery("SELECT page, position, text, value FROM calc_listitem WHERE document_id=? ORDER BY page, position, item;", doc);
		while (c.moveToNext()) {
			Listbox listbox = (Listbox) control(c.getInt(0), c.getInt(1));
			listbox.texts_.add(c.getString(2));
			listbox.values_.add(c.getDouble(3));
		}
		c.close();

		c = db.rawQuery("SELECT page, position, control, control_page, type, property FROM calc_param WHERE document_id=? ORDER BY page, position, param;", doc);
		while (c.moveToNext()) {
			Outputbox.Param param = new Outputbox.Param();
			param.control_ = c.getInt(2);
			param.page_ = c.getInt(3);
			param.type_ = c.getInt(4);
			param.property_ = c.getInt(5);
			((Outputbox) control(c.getInt(0), c.getInt(1))).params_.add(param);
		}
		c.close();
	}

	private static Control newControl(int type) {
		Control control;
		if (type == ControlType.ctEditbox.i) control = new Editbox();
		else if (type == ControlType.ctImprovedEditbox.i) control = new ImprovedEditbox();
		else if (type == ControlType.ctCheckbox.i) control = new Checkbox();
		else if (type == ControlType.ctListbox.i) control = new Listbox();
		else if (type == ControlType.ctWeightbox.i) control = new Weightbox();
		else if (type == ControlType.ctHeightbox.i) control = new Heightbox();
		else if (type == ControlType.ctOutputbox.i) control = new Outputbox();
		else control = new Labelbox();
		for (ControlType t : ControlType.values()) {
			if (t.i == type)
				control.type_ = t;
		}
		return control;
	}

	public int pageCount() {
		return pages_.size();
	}

	public int controlCount(int page) {
		return page < pages_.size() ? pages_.get(page).size() : 0;
	}

	public Control control(int page, int position) {
		return pages_.get(page).get(position);
	}
}
