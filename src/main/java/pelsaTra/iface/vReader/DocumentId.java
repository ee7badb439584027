package pelsaTra.iface.vReader;

import java.io.Serializable;

/**
 * A document, image or video id of the book. The top byte of packedId holds the type, the low 24
 * bits the number within that type.
 */
public class DocumentId implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum DocumentType {
		dtDocument (1),
		dtImageDocument (2),
		dtIndexDocument (3),
		dtCalculatorDocument (4),
		dtAlgorithmStart (5),
		dtAlgorithmStep (6),
		dtAlgorithmEnd (7),
		dtImage (8),
		dtVideo (9);

		public int code;

		DocumentType(int code) { this.code = code; }
	}

	public int packedId;

	public DocumentId(int packed) {
		packedId = packed;
	}

	/**
	 * Null when the top byte names no known type.
	 */
	public DocumentType GetType() {
		int code = packedId >> 24;
		for (DocumentType type : DocumentType.values()) {
			if (type.code == code)
				return type;
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof DocumentId) && ((DocumentId) o).packedId == packedId;
	}

	@Override
	public int hashCode() {
		return packedId;
	}
}
