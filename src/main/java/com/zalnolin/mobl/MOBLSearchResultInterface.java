/*
 * What a search result exposes: its display text and numeric weight.
 */
package com.zalnolin.mobl;

public interface MOBLSearchResultInterface {

	String text();

	double weight();
}
