package com.zalnolin.mobl;

/**
 * A launchable component whose content can be searched: begin, then pump results until null, then
 * end.
 */
public interface MOBLSearchableComponentInterface extends MOBLLaunchableComponentInterface {

	void beginSearchWithSearchTerm(MOBLSearchTerm searchTerm);

	MOBLSearchResult pumpSearchResult();

	void endSearch();
}
