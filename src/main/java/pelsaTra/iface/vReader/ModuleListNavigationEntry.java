package pelsaTra.iface.vReader;

/**
 * The list of the book's modules.
 */
public class ModuleListNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 1L;

	@Override
	public EntryType getType() {
		return EntryType.etModuleList;
	}
}
