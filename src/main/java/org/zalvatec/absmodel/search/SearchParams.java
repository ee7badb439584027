/*
 * Holds a search string and its mode, and splits the string into terms once, in the constructor.
 * All and Any searches get one term per space-separated word; Exact and Quick keep the whole
 * string as their single term. description renders the terms for display, joined with & for All
 * and | for Any. There are two ways to compare: isEqual compares the mode and the term lists, and
 * equals compares the mode and the trimmed, lower-cased search string.
 */
package org.zalvatec.absmodel.search;

import java.util.Iterator;
import java.util.Vector;

public class SearchParams {

    public enum SearchType {
        SearchTypeAll, SearchTypeAny, SearchTypeExact, SearchTypeQuick
    }

    private SearchType searchType;
    private String     searchString;

    /**
     * Filled only by the constructor; setSearchString does not rebuild it.
     */
    public Vector<String> terms;

    public SearchParams(SearchType search, String searchString) {
        this.terms = new Vector<String>();
        this.searchType = search;
        this.searchString = searchString;

        if ((this.searchType == SearchType.SearchTypeExact) || (this.searchType == SearchType.SearchTypeQuick)) {
            terms.add(searchString);
        }
        else {
            // split(" ") breaks on each single space, so "red  car" gives "red", "", "car", and
            // trailing spaces add no terms.
            for (String term : searchString.split(" ")) {
                terms.add(term);
            }
        }
    }

    //Getters & Setters
    public String getSearchString() { return searchString; }
    public void setSearchString(String searchString) { 
        this.searchString = searchString;
    }
    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * With terms red and car, SearchTypeAll gives "red&car" and SearchTypeAny gives "red|car".
     */
    public String description() {
        String description = null;
        switch (searchType) {
            case SearchTypeAll:
                description = componentsJoinedByString("&");
                break;
            case SearchTypeAny:
                description = componentsJoinedByString("|");
                break;
            case SearchTypeExact:
                description = terms.get(0);
                break;
            case SearchTypeQuick:
                description = terms.get(0);
                break;
        }

        return description;
    }

    /**
     * Adds the delimiter after every term, then cuts the last character, as in "a&b&" to "a&b".
     * This removes the whole trailing delimiter for the one-character & and | used here.
     */
    public String componentsJoinedByString(String delimiter) {
        String string = "";

        Iterator<String> i = terms.iterator();

        while (i.hasNext()) {
            string = string.concat(i.next() + delimiter);
        }

        String withoutLastDelimiter = string.substring(0, string.length() - 1);

        return withoutLastDelimiter;
    }

    /**
     * Case-sensitive and order-sensitive: terms must match element by element.
     */
    public boolean isEqual(SearchParams object) {
        boolean equal = false;

        if (object.getSearchType() == searchType) {
            if (object.terms.equals(terms)) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchParams))
            return false;

        if (!(searchType == ((SearchParams)o).searchType))
            return false;
          
        // Ignores case and surrounding whitespace, so "Red Car " equals "red car", but inner
        // spacing still counts.
        String val1 = searchString.trim().toLowerCase();
        String val2 = ((SearchParams)o).searchString.trim().toLowerCase();
          
        if (!val1.equals(val2))
            return false;
        
        return true;
    }
}
