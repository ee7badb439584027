package pelsaTra.iface.vReader;

/**
 * The empty right pane of the tablet reader when no document is open.
 */
public class VR2TabletBlankScreenNavigationEntry extends NavigationEntry {
	private static final long serialVersionUID = 1L;

	@Override
	public EntryType getType() {
		return EntryType.etBlank;
	}
}
