/*
 * One grid page: an ordered, mutable list of components with index-based add, swap, remove and
 * lookup, which the adapter uses to rearrange pages.
 */
package com.zalnolin.mobl.graggableGridView;

import com.zalnolin.mobl.MOBLComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Page {
	private List<MOBLComponent> items = new ArrayList<MOBLComponent>();
	
	public List<MOBLComponent> getItems() {
		return items;
	}

	/**
	 * Keeps the caller's list itself, so later changes through either reference affect the same
	 * items.
	 */
	public void setItems(List<MOBLComponent> items) {
		this.items = items;
	}

	public void addItem(MOBLComponent item) {
		items.add(item);
	}

	public void swapItems(int oldIndex, int newIndex) {
		Collections.swap(items, oldIndex, newIndex);
	}

	/**
	 * Returns the removed component; an index outside the list throws IndexOutOfBoundsException.
	 */
	public MOBLComponent removeItem(int itemIndex) {
		MOBLComponent item = items.get(itemIndex);
		items.remove(itemIndex);
		return item;
	}

	public void deleteItem(int itemIndex) {
		items.remove(itemIndex);		
	}
	
	public MOBLComponent getItem(int itemIndex) {
		return items.get(itemIndex);
	}

	@Override
	public String toString() {
		String out = "";
		for (int i = 0; i < items.size(); i++) {
			out += items.get(i).name() + " /n";	
		}
		return out + super.toString();
	}

}
