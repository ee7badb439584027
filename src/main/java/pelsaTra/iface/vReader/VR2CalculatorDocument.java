package pelsaTra.iface.vReader;

/**
 * A calculator document: input controls and output boxes laid out in rows.
 */
public class VR2CalculatorDocument extends VR2Document {

	public VR2CalculatorDocument(DocumentId docId) {
		super(docId);
	}
}
