package pelsaTra.vReader;

/**
 * Told which section was picked; section is the key (FMSPair.first) of the picked pair.
 */
public interface VR2SectionSelectViewControllerDelegate {
	void sectionSelectViewControllerDidSelectSection(int section, VR2SectionSelectViewController sender);
}
