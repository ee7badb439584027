package com.zalnolin.mobl;

public class MOBLSearchTerm implements Comparable<MOBLSearchTerm>{

	private String[] terms;
	private String searchString;
	private SearchType searchType;
	private SearchStrategy searchStrategy;
	
	public MOBLSearchTerm(String s, SearchType searchType, SearchStrategy searchStrategy) {
		this.searchStrategy = searchStrategy;
		this.searchType = searchType;
		// Characters in this class become spaces (the hyphen escaped, so digits stay), and then runs
		// of whitespace collapse to a single space.
		s = s.replaceAll("[<>=+\\-?\\/*%.,()\\[\\]{}_$:;'#\"]", " ");
		s = s.replaceAll("\\s+", " ");

		searchString = s.trim();
		// Terms come from the untrimmed string, unlike searchString. For example, "(heart)" gives
		// searchString "heart" but terms ["", "heart"]. An exact search keeps the whole untrimmed
		// string as its one term.
		if (searchType != SearchType.SearchTypeExact) terms = s.split("\\s+");
		else {
			terms = new String[1];
			terms[0] = s;
		}
	}
	
	public String[] terms() {
		return terms;	
	}
	
	public String searchString() {
		return searchString;
	}
	
	public SearchType searchType() {
		return searchType;
	}
	
	public SearchStrategy searchStrategy() {
		return searchStrategy;
	}

	@Override
	public int compareTo(MOBLSearchTerm another) {
		// The order is search type, then strategy, by enum ordinal, then term count, then each
		// term in turn. Reordering either enum changes the sort order.
		if (this.searchType.ordinal() < another.searchType.ordinal()) return -1;
		if (this.searchType.ordinal() > another.searchType.ordinal()) return 1;
		if (this.searchStrategy.ordinal() < another.searchStrategy.ordinal()) return -1;
		if (this.searchStrategy.ordinal() > another.searchStrategy.ordinal()) return 1;
		if (this.terms.length < another.terms.length) return -1;
		if (this.terms.length > another.terms.length) return 1;
		for (int i = 0; i < terms.length; i++) {
			int result = terms[i].compareTo(another.terms[i]);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	public static enum SearchType {
		SearchTypeAny,
		SearchTypeAll,
		SearchTypeExact,
		SearchTypeQuick,
		SearchTypeUnknown
	}
	
	public static enum SearchStrategy {
		//Automatically decide what strategy to use
		SearchStrategyUnknown,
		//Default strategy, use common sense and some smarts to figure out what to use to optimize the search
		SearchStrategyDefault,
		//Only use indexes, do not do detailed searches.  Suitable for autocomplete
		SearchStrategyIndexesOnly,
		SearchStrategyLast
				
	}
}
