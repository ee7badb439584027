/*
 * Lays out launcher components into fixed-size pages for the paged drag-and-drop grid and builds
 * the view for each cell. The constructor sizes a page from screen orientation and grid height,
 * then fills pages from the identifier order saved in shared preferences or, failing that, in list
 * order. The grid reads counts and views through the adapter methods and rearranges items through
 * swapItems, the move-to-page methods and deleteItem, which all change the same pages list that
 * getPages exposes. Each cell view holds its component as a tag, which the delete button uses to
 * find its position.
 */
package com.zalnolin.mobl.graggableGridView;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentIcon;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/***************
 * 
 * Main content adapter for gridview. 
 */
	
public class BakerComponentsGridAdapter implements PagedDragDropGridAdapter {
	/**
	 * Components as handed in; pages hold these same objects and usedIndexes refers to positions
	 * in this list.
	 */
	ArrayList<MOBLComponent> cList;

	/**
	 * Ordered pages; the move and delete methods drop a page once it has no items.
	 */
	List<Page> pages = new ArrayList<Page>();

	private Context mContext;
	
	private PagedDragDropGrid gridview;
	int col_count = -1;
	int row_count;
	private int maxItemsInPage;
	/**
	 * Shared-preferences file, named by the brand name string, where the saved order sits under
	 * grid_items.
	 */
	private String prefFileName;
	private boolean iconsRoundedCorners = true;
	
	public BakerComponentsGridAdapter(Context context, PagedDragDropGrid grid, 
			ArrayList<MOBLComponent> preloader, 
			boolean initialLaunch) 
	{
		mContext = context;
		cList = preloader;
		gridview = grid;
		
		prefFileName = mContext.getResources().getString(R.string.Brand_Name);
		Log.d(FMSApplication.APP_LOG_TAG,"BakerComponentsGridAdapter: clist has " + cList.size() + " elements");
		Log.d(FMSApplication.APP_LOG_TAG,"BakerComponentsGridAdapter: grid height is " + grid.getHeight());
		
		// determine number of elements in the page
        final Display d = ((Activity) mContext).getWindowManager().getDefaultDisplay(); 
        final int width = d.getWidth();
        final int height = d.getHeight();
        
		// Landscape gets 6 columns and portrait 4; rows are how many row heights fit, so a 900 px
		// grid with 150 px rows in portrait gives 6 rows and 24 items per page.
		col_count = width > height? 6:4;
        row_count = grid.getHeight() / getRowHeight();
        maxItemsInPage =  col_count * row_count;
		
		// The saved order is read only on initial launch; otherwise pages are filled in list
		// order.
		JSONArray itemsOrder = initialLaunch ?  getSavedItemsOrder() : null;
		// Positions in cList already placed, so no component lands on two pages.
		ArrayList<Integer> usedIndexes = new ArrayList<Integer>();
		int ittPos = 0;
		
    	// A grid with no measured height gives 0 rows and 0 items per page, so no pages are built
    	// and the divisions below never see zero.
    	if ( maxItemsInPage > 0 ) {
    		// Ceiling division: 25 items at 24 per page gives (24 / 24) + 1 = 2 pages.
    		int pagesCount = ( (cList.size()-1) / maxItemsInPage ) + 1; 
    			
    		if ( itemsOrder != null && itemsOrder.length() > 0 ) {
    			// Pages the saved order spans, by the same ceiling division.
    			int previousPagesCount = ((itemsOrder.length()-1) / maxItemsInPage) + 1;
    			
    			try {
    		    	for( int i = 0; i < previousPagesCount; i++ ) {
    					int itemsInPage = maxItemsInPage;
    					// The last page takes the remainder: 19 saved ids at 8 per page gives 3
    					// pages with 19 % 8 = 3 on the last, while 16 ids gives 0, treated as a
    					// full page of 8; a single page takes the whole array.
    					if ( i == previousPagesCount - 1 ) {
    						itemsInPage = ( i == 0 ) ? itemsOrder.length() : itemsOrder.length() % maxItemsInPage;
    						if ( itemsInPage == 0 )
    							itemsInPage = maxItemsInPage;
    					}
    					
    		    	    Page page = new Page();
    		    	    List<MOBLComponent> items = new ArrayList<MOBLComponent>();
    					
    		    	    
    					for ( int j = 0; j < itemsInPage; j++ ) {
    						ittPos = maxItemsInPage * i + j;
    						for( int l = 0; l < cList.size(); l++ ) {
    							// The next if is this one's body, so a component is placed only
    							// when its identifier equals the saved id at this position, it is
    							// unused and the page has room; saved ids with no matching
    							// component add nothing.
    							if ( cList.get(l).identifier().equals( itemsOrder.getString(ittPos) ) )
    								
    							if ( !(items.contains(cList.get(l)))
    									&& items.size() < maxItemsInPage 
    									&& !usedIndexes.contains(l) ) {
    								
    								usedIndexes.add(l);
    								items.add( cList.get(l) );
    							}
    								
    						}
    					}
    					
    	    	    	page.setItems( items );
    	    	    	pages.add(page);
    		    	}
    				
    		    	// Drops pages left empty because none of their saved ids still exist, walking
    		    	// backwards so removals do not shift indexes not yet visited.
    		    	for ( int i = pages.size() - 1; i >= 0; i--) {
    	    	    	if ( pages.get(i).getItems().size() == 0 )
    	    	    		pages.remove(i);
    	    	    }
    				
    				
    				// Components missing from the saved order go, in list order, into the first
    				// pages with room, after padding with empty pages up to the count needed for
    				// every component.
    				if( usedIndexes.size() < cList.size() ) {
    					// prepare pages
    					while( pages.size() < pagesCount ) 
    						pages.add( new Page() );
    					
    					
    					for ( int k = 0; k < pages.size(); k++ ) {
    						Page nextPage = pages.get(k);
    						
    						if ( nextPage.getItems().size() < maxItemsInPage ) {    								
    							for( int l = 0; l < cList.size(); l++ ) {
    								if ( usedIndexes.contains(l) )
    									continue;
    								
    								if ( nextPage.getItems().size() < maxItemsInPage ) {
    									usedIndexes.add(l);
    									nextPage.addItem( cList.get(l) );    								
    								}
    							}
    						}
    					}
    				}
    				
    			} catch (JSONException e) {
    				e.printStackTrace();
    				// fallback implementation of list filling
    				pages.clear();
    				fillWithoutSaveDOrder();
    			} 
    		} else {
    			fillWithoutSaveDOrder();
    		}
    	}
	}

	private int getRowHeight() {
		int widthIcon = BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext);
		TextView textView = new TextView(mContext);
		RelativeLayout.LayoutParams labelParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		textView.setPadding(5,5,5,5); // five px margin to corners for text is set
		textView.setGravity(Gravity.CENTER);
		textView.setLayoutParams(labelParams);
		textView.setTextSize(10); // 10sp text, scaled by screen density
		textView.setLines(2);
		// measure(0, 0) passes unspecified specs, so the view reports its natural size with no
		// parent.
		textView.measure(0, 0);
		
		int height = textView.getMeasuredHeight();
		return height > 0 ? widthIcon + height : (int) ( widthIcon * 7 / (float)5 );
	}
	
	/**
	 * Fills pages in list order, each full except the last, which takes the remainder: 50 items at
	 * 24 per page gives 24, 24 and 2, and 48 gives 24 and 24 because a zero remainder means a full
	 * last page. Only called with maxItemsInPage above 0.
	 */
	private void fillWithoutSaveDOrder() {
		if ( cList.size() > 0 ) {
			int pagesCount = (int) Math.ceil(cList.size() / (double) maxItemsInPage);
			Log.d(FMSApplication.APP_LOG_TAG,"Pages = We got " + pagesCount + " pages");
			for( int i = 0; i < pagesCount; i++ ) {
	    	    int itemsInPage = maxItemsInPage;
	    	    
				if ( pagesCount == 1 )
					itemsInPage = cList.size();
				else if ( i == pagesCount - 1 ) {
					itemsInPage = cList.size() % maxItemsInPage;
					if ( itemsInPage == 0)
						itemsInPage = maxItemsInPage;
				}
				
	    	    Page page = new Page();
	    	    List<MOBLComponent> items = new ArrayList<MOBLComponent>();
				
				
				for ( int j = 0; j < itemsInPage; j++ ) {
					int ittPos = maxItemsInPage * i + j;
					items.add( cList.get( ittPos ) );
				}
				
				
	        	page.setItems( items );
	        	pages.add(page);
	    	}   
		}
	}
	

	@Override
	public View view(int pageNumber, int itemIndex) {
		// itemIndex must be below itemCountInPage(pageNumber); a page past the end yields an empty
		// list, so any index then throws.
		MOBLComponent componentAtPosition = getItem(pageNumber, itemIndex);
		return createView( componentAtPosition, itemIndex);
	}
	
	private View createView( MOBLComponent component, int itemIndex ) {
		// Each cell appears after itemIndex * 50 ms, so item 3 shows at 150 ms and the page fills
		// in as a wave.
		final AnimatedLinearLayout contentItem = new AnimatedLinearLayout(mContext, itemIndex*50);
		contentItem.setOrientation(LinearLayout.VERTICAL);
		contentItem.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		contentItem.setFocusable(false);
		contentItem.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.FILL_PARENT, // OK to be FILL_PARENT since this is a gridview 
				LayoutParams.FILL_PARENT));


		RelativeLayout icon_wrap = new RelativeLayout(mContext);		
		RelativeLayout.LayoutParams wrapparams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		icon_wrap.setGravity(Gravity.CENTER_HORIZONTAL);
		wrapparams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		icon_wrap.setLayoutParams(wrapparams);
		
		
		ImageView iconView = new ImageView(mContext);				
		RelativeLayout.LayoutParams imageParams = 
					new RelativeLayout.LayoutParams( 
							BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext), 
							BaseTargetFactory.getInstance().getTargetConfig().getWidthIcon(mContext));
		imageParams.setMargins(0, 0, 0, 0);
		iconView.setLayoutParams(imageParams);				
		iconView.setPadding(5, 5, 5, 5);
		iconView.setId(R.id.image_view_icon);				
		iconView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		icon_wrap.addView(iconView);		

		final ImageView deleteItem = new ImageView(mContext);
		deleteItem.setId(R.id.image_delete);
		
        // Delete button is 40 px square, or 20 px when the screen is under 480 px high.
        int deleteButtonSize = 40;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenHeight = display.getHeight();
        if (screenHeight < 480)
        	deleteButtonSize = 20;
        
        RelativeLayout.LayoutParams delParams = 
				new RelativeLayout.LayoutParams(deleteButtonSize, deleteButtonSize);
        
        deleteItem.setPadding(5, 5, 5, 5);
        deleteItem.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.lancher_deleteicon_selector));
        // Aligning to the icon's id puts the cross on the icon's right edge, which depends on the
        // setId call above.
        delParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.image_view_icon);
        
        deleteItem.setLayoutParams(delParams);
        deleteItem.setDuplicateParentStateEnabled(false);
        deleteItem.setClickable(true);
        // Starts hidden and clickable.
        deleteItem.setVisibility(View.INVISIBLE);
        deleteItem.setOnClickListener(new View.OnClickListener() {		

			public void onClick(View v) {
				// The tag holds the component set at the end of createView; positionForTag turns
				// it into the index passed with the current page to onItemClickToDelete.
				if ( contentItem.getTag() != null ) {
					int tag = gridview.positionForTag((MOBLComponent) contentItem.getTag());
	        		gridview.onItemClickToDelete( contentItem, gridview.currentPage(), tag);
				}	                
			}
		});
        
		icon_wrap.addView(deleteItem);
		
		TextView labelView = new TextView(mContext);
		RelativeLayout.LayoutParams labelParams = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		labelView.setPadding(5, 0, 5, 0);
		labelView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		labelView.setLayoutParams(labelParams);
		labelView.setTextColor(mContext.getResources().getColor(R.color.launcherComponentLabelColor));
		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassTablet)
			labelView.setTextSize(16);
		else
			labelView.setTextSize(13);
		labelView.setLines(2);
         
		
		contentItem.addView(icon_wrap);		
		contentItem.addView(labelView);

		
        Bitmap image;
		// Asks for the icon closest to size 57 for the grid and current product, and uses the
		// bundled app icon when none is found.
		Bitmap bmp = component.icon().imageWithBestMatchForSize(57f, 
				MOBLComponentIcon.ComponentIconPurpose.ComponentIconPurposeGrid,
				MOBL.product());
		
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.icon);
		}

		// Corners are rounded only under the standard icon effect.
		if (MOBLComponentIcon.gridIconEffect() == MOBLComponentIcon.IconEffects.IconEffectStandard) {
			image = ApplicationPDB.getRoundedCornerBitmap(bmp);
		} else {
			image = bmp;
		}
		
		iconView.setImageBitmap(image);
		
		// A component with an empty identifier gets a red icon background so it stands out.
		if ( component.identifier().length() == 0 ) {
			iconView.setBackgroundColor(Color.RED);
		}
		
		labelView.setText(component.name().trim());
		// A single-word name stays on one line; multi-word names wrap normally, or with
		// home/splitTwoWordLabelsInTwoLines set every space becomes a line break.
		if (isSingleWord(component.name())) {
			labelView.setSingleLine();
			labelView.setLines(2);
		} else {

			if (MOBL.config().booleanForKey(
					"home/splitTwoWordLabelsInTwoLines", false)) {
				labelView.setText(component.name().trim().replace(" ", "\n"));
			}
		}

		contentItem.setTag( component );
		
		String bv = component.badgeText();
		// A badge is drawn over the icon only when the component reports badge text.
		if (bv != null) {
			BadgeView mm = new BadgeView(mContext, iconView);
			mm.setText(bv);
			mm.show();
		}
		
		return contentItem;
	}

	private static int dpToPx(int dp, Context context) 
	{
	     return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * True when the trimmed string has no space character; tabs and other whitespace do not count
	 * as a break.
	 */
	public boolean isSingleWord(String longString) {
		String str = longString.trim();
		return str.contains(" ") ? false : true;
	}

	/**
	 * Returns the saved identifier array, or null when the key is missing, empty or not valid
	 * JSON, which sends the constructor to list order.
	 */
	private JSONArray getSavedItemsOrder() {
		JSONArray jsGridItems = null;
		SharedPreferences sharedPreferences = mContext
				.getApplicationContext().getSharedPreferences(
						prefFileName,
						Context.MODE_PRIVATE);
		
		if ( sharedPreferences.contains("grid_items") 
				&& sharedPreferences.getString("grid_items", "").length() > 0 )
			
			try {
				jsGridItems = new JSONArray(
						sharedPreferences.getString(
								"grid_items", "[]"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jsGridItems;
	}
	
	@Override
	public int pageCount() {
		return pages.size();
	}

	private List<MOBLComponent> itemsInPage(int pageNumber) {
		// Page numbers at or past the page count give an empty list, so counts return 0 instead of
		// throwing.
		if (pages.size() > pageNumber) {
			return pages.get(pageNumber).getItems();
		}
		
		return Collections.emptyList();		
	}

	private MOBLComponent getItem(int pageNumber, int itemIndex) {
		List<MOBLComponent> pageItems = itemsInPage(pageNumber);
		MOBLComponent item = pageItems.get(itemIndex);
		
		return item;
	}
	
	@Override
	public int rowCount() {
		return row_count;
	}

	@Override
	public int columnCount() {
		return col_count;
	}

	@Override
	public int itemCountInPage(int pageNumber) {
		return itemsInPage(pageNumber).size();
	}

	public void printLayout() {
		int i = 0;
		for (Page page : pages) {
			Log.d(FMSApplication.APP_LOG_TAG,"Page: " + Integer.toString(i++));
			for (MOBLComponent item : page.getItems()) {
				Log.d(FMSApplication.APP_LOG_TAG,"Item: " + item.name());
			}
		}
	}

	public Page getPage(int pageIndex) {
		return pages.get(pageIndex);
	}
	
	public void swapItems(int pageNumber, int oldIndex, int newIndex) {
		Page page = getPage(pageNumber);
		page.swapItems(oldIndex, newIndex);
	}

	/**
	 * If the previous page is full, its last item first moves to the end of the current page, so
	 * both pages keep their sizes; otherwise the current page shrinks by one and is dropped once
	 * empty.
	 */
	public void moveItemToPreviousPage(int pageNumber, int itemIndex) {
		int prevPageNumber = pageNumber - 1;

		if (prevPageNumber >= 0) {
			Page currPage = getPage(pageNumber);
			Page prevPage = getPage(prevPageNumber);

			if ( prevPage.getItems().size() == maxItemsInPage ) {
				// swap the last element with current item
				MOBLComponent lastListElem = prevPage.getItem(prevPage.getItems().size() - 1);
				prevPage.removeItem(prevPage.getItems().size() - 1);
				currPage.addItem( lastListElem );
				
				// itemIndex still points at the same item because the incoming element was
				// appended at the end.
				MOBLComponent itemToMove = currPage.removeItem(itemIndex);
				prevPage.addItem(itemToMove);
			} else {
				MOBLComponent itemToMove = currPage.removeItem(itemIndex);
				prevPage.addItem(itemToMove);
			}
			
			if ( currPage.getItems().size() == 0 )
				pages.remove(currPage);
		}
	}

	/**
	 * Keeps the current page's size: a full next page sends its last item back here; otherwise the
	 * moved item is appended there and the next page's first item comes back, which on an empty
	 * next page is the moved item itself.
	 */
	public void moveItemToNextPage(int pageNumber, int itemIndex) {
		int nextPageNumber = pageNumber + 1;
		if (nextPageNumber < pageCount()) {
			Page currPage = getPage(pageNumber);
			Page nextPage = getPage(nextPageNumber);
			
			if ( nextPage.getItems().size() == maxItemsInPage ) {
				// swap the last element with current item
				MOBLComponent lastListElem = nextPage.removeItem(nextPage.getItems().size() - 1);
				currPage.addItem( lastListElem );
				
				MOBLComponent itemToMove = currPage.removeItem(itemIndex);
				nextPage.addItem(itemToMove);
			} else {
				MOBLComponent itemToMove = currPage.removeItem(itemIndex);
				nextPage.addItem(itemToMove);

				itemToMove = nextPage.removeItem(0);
				currPage.addItem(itemToMove);
			}
			
			if ( currPage.getItems().size() == 0 )
				pages.remove(currPage);
		}
	}

	@Override
	public int deleteDropZoneLocation() {
		return 2;
	}

	/**
	 * Deletes the item, drops the page if emptied, then shifts the first item of each later page
	 * onto the one before it; deleting from page 0 of three full pages of 24 leaves 24, 24 and 23.
	 */
	@Override
	public void deleteItem(int pageNumber, int itemIndex) {		
		getPage(pageNumber).deleteItem(itemIndex);
		if ( getPage(pageNumber).getItems().size() == 0 )
			pages.remove(pageNumber);
		
		for ( int i = pageNumber + 1; i < pageCount(); i++ ) {
			Page prevPage = getPage(i - 1);
			Page nextPage = getPage(i);			
			
			MOBLComponent itemToMove = nextPage.removeItem(0);
			prevPage.addItem(itemToMove);
			
			if ( nextPage.getItems().size() == 0 )
				pages.remove(i);
		}
	}
	

	@Override
	public int getMAxItemsInPage() {
		return maxItemsInPage;
	}

	@Override
	public boolean showRemoveDropZone() {
		return true;
	}

	/**
	 * Returns the live list, so changes made through it change this adapter's layout.
	 */
	@Override
	public List<Page> getPages() {
		return pages;
	}

	public void setRoundedIcons(boolean b) {
		this.iconsRoundedCorners = b;
	}

}
