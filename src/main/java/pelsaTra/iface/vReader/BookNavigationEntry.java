package pelsaTra.iface.vReader;

/**
 * Stands for the book that opened this one through a link; going back to it returns to that book.
 */
public class BookNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 1L;

	public String bookCreator_;

	public BookNavigationEntry(String bookCreator) {
		bookCreator_ = bookCreator;
	}

	@Override
	public EntryType getType() {
		return EntryType.etBook;
	}
}
