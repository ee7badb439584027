/*
 * Groups download actions by package name into one entry per package, with product parts kept in a
 * list and license and license signature held apart. addItembyPakageName builds and extends these
 * entries, and getItembyPakageName finds them again. The instance methods read the states, sizes
 * and progress of the held ActionItems to answer whether a package has started, is busy or is
 * complete. They also produce progress labels, and getStateText turns the combined states into a
 * localized message, remembering the last one in prev_state.
 */
package com.zalnolin.mobl.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.DownloadAction;

import java.io.File;
import java.util.ArrayList;

public class DownloadItem {
	
	/**
	 * Holds the last text getStateText produced, so it can be returned again when the current
	 * states match no message; it stays null until the first message is set.
	 */
	public String prev_state;
	public String pakageName;
	public String iconUrl;
	public Drawable icon;
	public int ActionPhaseProccess = -1;
	
	/**
	 * Product parts in the order they were added; it stays null until the first non-license item
	 * for the package arrives.
	 */
	public ArrayList<ActionItem> itemProduct;
	public ActionItem itemLicenes;
	public ActionItem itemLicenesSignature;
	
	
	/**
	 * Finds the entry whose pakageName equals updateItem.packageName, or creates and appends one.
	 * A display name starting with "License" marks a license item, and its file path ending in
	 * ".sig" marks the signature. Any other item is appended to itemProduct.
	 */
	public static void addItembyPakageName(ArrayList<DownloadItem> updaterList,ActionItem updateItem){
		boolean found = false;
		for (DownloadItem downloadItem : updaterList) {
			if (downloadItem.pakageName.equals(updateItem.packageName)) {
				 // License items are cast to DownloadAction to read their file, so any item whose
				 // name starts with "License" must be a DownloadAction.
				 if (updateItem.getDisplayName().startsWith("License")) {
					 // A second license or signature for the same package replaces the one stored
					 // before.
					 if (((DownloadAction)updateItem).getFile().getPath().endsWith(".sig"))downloadItem.itemLicenesSignature = updateItem;
					 else downloadItem.itemLicenes = updateItem;
				 } else {
					 if (downloadItem.itemProduct == null) downloadItem.itemProduct = new ArrayList<ActionItem>();
					 downloadItem.itemProduct.add(updateItem);
				 }
				found = true;
				break;
			}
		}
		
		// A new entry takes iconUrl and pakageName from the first item seen for its package. For
		// example, a product item followed by a ".sig" item with the same package name ends up as
		// one entry holding both.
		if (!found) {
			DownloadItem downloadItem = new DownloadItem();
			downloadItem.iconUrl = updateItem.iconUrl;
			downloadItem.pakageName = updateItem.packageName;
			if (updateItem.getDisplayName().startsWith("License")) {
				if (((DownloadAction)updateItem).getFile().getPath().endsWith(".sig")) {
					downloadItem.itemLicenesSignature = updateItem;
					updaterList.add(downloadItem);
				} else {
					downloadItem.itemLicenes = updateItem;
					updaterList.add(downloadItem);
				}
			} else {
				if (downloadItem.itemProduct == null) downloadItem.itemProduct = new ArrayList<ActionItem>();
				downloadItem.itemProduct.add(updateItem);
				updaterList.add(downloadItem);	
			}
			
		}
	}
	
	/**
	 * Linear search that returns the first entry with a matching package name, or null if none
	 * matches.
	 */
	public static DownloadItem getItembyPakageName(ArrayList<DownloadItem> updaterList, ActionItem updateItem) {
		DownloadItem downloadItem = null;
		for (DownloadItem di : updaterList) {
			if (di.pakageName.equals(updateItem.packageName)) {
				return di;
			}
		}
		return downloadItem;
	}
	
	private double getPproductSize(){

		double departmentSalary = 0;
		if (itemProduct != null)
		    for(ActionItem departmentItem : itemProduct) {
		    	departmentSalary += departmentItem.size;
		    }
		return departmentSalary;
	}
	
	public boolean isProductFinished() {
		// With no product parts, or an empty list, the loop finds nothing unfinished and the
		// method returns true.
		if (itemProduct != null) for(ActionItem departmentItem : itemProduct) {
	    	if (departmentItem.getState() != ActionItem.ActionItemState.ActionItemStateFinished) {
	    		return false;
	    	}
	    }
	return true;
	}
	
	public String getProductDownloadingInstallingName() {
		
		// No part name is shown when there are zero parts or only one.
		if (itemProduct == null || itemProduct.size() == 1) return "";
		
		if (itemProduct != null) for (ActionItem departmentItem : itemProduct) {
			if (departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateDownloading
					|| departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateInstalling) {
				return (new File(((DownloadAction)departmentItem).getFile().getPath())).getName();
			}
			
		}
	return "";
	}
	
	public String getProductDetailInstalling() {
		// Zero or one product part always yields "(1/1)".
		if (itemProduct == null || itemProduct.size() == 1) return String.format("(%d/%d)", 1, 1);
		int finCount = 0;
		 if (itemProduct != null) {
			for (int i =0;i < itemProduct.size(); i++) {
				if (itemProduct.get(i).getState() == ActionItem.ActionItemState.ActionItemStateDownloading
					|| itemProduct.get(i).getState() == ActionItem.ActionItemState.ActionItemStateInstalling) {
					// The first part is counted from zero. With three parts where the second is
					// downloading, this gives "(1/3)".
					return String.format("(%d/%d)", i, itemProduct.size());
				} else if (itemProduct.get(i).getState() == ActionItem.ActionItemState.ActionItemStateFinished) {
					finCount++; 
				}
			
			}
		} 
		// Reached only when no part is downloading or installing. With three parts and two
		// finished, it gives "(2/3)".
		return String.format("(%d/%d)", finCount, itemProduct.size());
	}
	
	/**
	 * Returns the progress of the first installing part, or 0 when none is installing.
	 */
	public float getProductInstallProgress() {
		 if (itemProduct != null) for (ActionItem departmentItem : itemProduct) {
			if (departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateInstalling)
				return departmentItem.Progress();
		}
	return 0;
	}
	
	public float getProductDownloadProgress() {
		 if (itemProduct != null) for (ActionItem departmentItem : itemProduct) {
			if (departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateDownloading)
				return departmentItem.Progress();
		}
	return 0;
	}
	
	/**
	 * Sums the processed amounts of every part and both license items, matching the items that
	 * getSizeDownloadItem sums by size.
	 */
	public double getTotalDownloadProgress() {
		double progress = 0;
		 if (itemProduct != null) for(ActionItem departmentItem : itemProduct) {
			progress += departmentItem.processed;
		}
		if (itemLicenes != null) progress += itemLicenes.processed;
		if (itemLicenesSignature != null) progress += itemLicenesSignature.processed;
		 
		return progress;
	}
	
	public boolean isProductStarted() {
		 if (itemProduct != null) for(ActionItem departmentItem : itemProduct) {
		    	// Any state other than Unknown counts as started, Finished included.
		    	if (departmentItem.getState() != ActionItem.ActionItemState.ActionItemStateUnknown) {
		    		return true;
		    	}
		    }
		return false;
	}
	
	public boolean isProductDownloading() {
		 if (itemProduct != null) for(ActionItem departmentItem : itemProduct) {
		    	if (departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateDownloading) {
		    		return true;
		    	}
		    }
		return false;
	}
	
	public boolean isProductInstalling() {
		 if (itemProduct != null) for(ActionItem departmentItem : itemProduct) {
		    	if (departmentItem.getState() == ActionItem.ActionItemState.ActionItemStateInstalling) {
		    		return true;
		    	}
		    }
		return false;
	}
	
	public double getSizeDownloadItem() {
		double size = 0;
		if (itemProduct != null) size += getPproductSize();
		if (itemLicenesSignature != null) size += itemLicenesSignature.size;
		if (itemLicenes != null) size += itemLicenes.size;
	return size;
	}
	
	/**
	 * Missing license items do not block completion; only ones that are present must be Finished.
	 */
	public boolean isComplite() {
		if (!isProductFinished()) return false;
		if (itemLicenes != null) if (itemLicenes.getState() != ActionItem.ActionItemState.ActionItemStateFinished) return false;
		if (itemLicenesSignature != null) if (itemLicenesSignature.getState() != ActionItem.ActionItemState.ActionItemStateFinished) return false;
	return true;	
	}

	public boolean isStarted() {

		if (isProductStarted()) return true;
		if (itemLicenes != null)
			if (itemLicenes.getState() != ActionItem.ActionItemState.ActionItemStateUnknown)
				return true;
		if (itemLicenesSignature != null)
			if (itemLicenesSignature.getState() != ActionItem.ActionItemState.ActionItemStateUnknown)
				return true;
	return false;
	}
	
	/**
	 * Checks in order: complete, then license and signature steps once products are finished, then
	 * product download, then product install. Each message found is also stored in prev_state.
	 */
	public String getStateText(Context context) {
		if (isStarted()) {	
			
			if (isComplite()){
				prev_state = context.getString(R.string.updater_product_Complite);
				return context.getString(R.string.updater_product_Complite);
			}
			// A license in a state other than Downloading or Installing, such as Unknown, gives no
			// message here, and the method falls through to prev_state.
			if (itemProduct == null || isProductFinished()) {
				 if (itemLicenes != null
				    	&& itemLicenes.getState() != ActionItem.ActionItemState.ActionItemStateFinished){
				    		if (itemLicenes.getState() == ActionItem.ActionItemState.ActionItemStateDownloading){
				    			prev_state = context.getString(R.string.updater_product_download_licenes);
				    			return context.getString(R.string.updater_product_download_licenes);
				    		} else if (itemLicenes.getState() == ActionItem.ActionItemState.ActionItemStateInstalling) {
				    			prev_state = context.getString(R.string.updater_product_install_licenes);
				    			return context.getString(R.string.updater_product_install_licenes);
				    		} 
				    	} else if (itemLicenesSignature != null 
				    			&& itemLicenesSignature.getState() != ActionItem.ActionItemState.ActionItemStateFinished) {
				    		if (itemLicenesSignature.getState() == ActionItem.ActionItemState.ActionItemStateDownloading) {
				    			prev_state = context.getString(R.string.updater_product_download_licenes_sing);
				    			return context.getString(R.string.updater_product_download_licenes_sing);
				    		} else  if (itemLicenesSignature.getState() == ActionItem.ActionItemState.ActionItemStateInstalling) {	
				    			prev_state = context.getString(R.string.updater_product_install_licenes_sing);
				    			return context.getString(R.string.updater_product_install_licenes_sing);
				    		} 
				    	} 
			} else if (isProductDownloading()) {
				prev_state = context.getString(R.string.updater_product_download);
				return context.getString(R.string.updater_product_download);
			} else if (isProductInstalling()) {
				prev_state = context.getString(R.string.updater_product_install);
				return context.getString(R.string.updater_product_install);
			} 
	
		}
		return prev_state;
	}
	
	/**
	 * Matches any DownloadAction with the same package name. It takes an ActionItem, so it is an
	 * overload and not the equals(Object) that collections call.
	 */
	public boolean equals(ActionItem updateItem) {
		if (!(updateItem instanceof DownloadAction)) return false;
		if (!updateItem.packageName.equals(this.pakageName)) return false;
		return true;
	}
		
}
