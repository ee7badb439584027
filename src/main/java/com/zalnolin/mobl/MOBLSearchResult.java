/*
 * Holds one search hit: its text, a weight, the source component and a category, all set once in
 * the constructor. Sorting puts higher weights first and breaks ties by text order.
 */
package com.zalnolin.mobl;

public class MOBLSearchResult implements MOBLSearchResultInterface, Comparable<MOBLSearchResult>{

	private String text;
	private double weight;
	private MOBLComponent component;
	private String category;
	
	@Override
	public String text() {
		return text;
	}

	@Override
	public double weight() {
		return weight;
	}

	public MOBLComponent component() {
		return component;
	}

	public String category() {
		return category;
	}
	
	public MOBLSearchResult(MOBLComponent component, String category, String text, double weight) {
		this.text = text;
		this.weight = weight;
		this.component = component;
		this.category = category;
	}

	@Override
	public int compareTo(MOBLSearchResult another) {
		// Example: weights 5.0 and 2.0 sort as 5.0 then 2.0; equal weights compare by text.
		if (another.weight < this.weight) return -1;
		if (another.weight > this.weight) return 1;
		return this.text().compareTo(another.text());
	}
	
}
