/*
 * Keeps the single application factory that creates and holds the shared helpers: target config,
 * locale, storage, image loader, delegates, update store, component manager and loader.
 * createInstance builds the instance once and then runs initTargetUtilsInstances, which creates
 * those helpers in a fixed order. The config is created first, so the preferences file name is set
 * before later helpers start. getInstance casts the inherited static reference, so it returns null
 * before createInstance and after destroy.
 */
package com.zalnolin.mobl.target;

import android.content.Context;
import android.net.Uri;

import com.zalnolin.mobl.ComponentLocation;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponentLoader;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.ui.controls.sponsorBanner.SponsorBannerManager;
import com.zalnolin.mobl.utils.ApplicationVersionController;
import com.zalnolin.mobl.utils.ImageLoader;
import com.zalnolin.mobl.utils.LocaleManager;
import com.zalnolin.mobl.utils.StorageFactory;
import com.zalnolin.mobl.utils.UpdateStateStore;

import java.util.HashMap;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class BaseTargetFactory extends AbsTargetFactory{
	
	private BaseTargetConfig targetConfig;
	/**
	 * Casts the inherited static field; null until createInstance runs and again after destroy.
	 */
	public static synchronized BaseTargetFactory getInstance() {
		return (BaseTargetFactory) targetFactoryInstance;
	}
	public MOBLComponentManager componentManager() {
		return componentManager;
	}


	public BaseTargetConfig getTargetConfig() {
		return targetConfig;
	}

	private AbsTargetSearchStartConfigurator targetSearchStartConfigurator;
	public LocaleManager localeManager;
	public StorageFactory storageFactory;
	public DelegatLauncherConfig delegatLauncherConfig;
	private MOBLComponentManager componentManager;
	private MOBLComponentLoader componentLoader;
	protected ImageLoader imageLoader;
	public UpdateStateStore updateStateStore; 

	private SponsorBannerManager sponsorBannerManager;

	
	/**
	 * A second call does nothing. The static field is assigned before initTargetUtilsInstances
	 * runs, so getInstance already returns this instance while the helpers are being created.
	 */
	public static synchronized void createInstance(Context context){
		if (targetFactoryInstance == null) {
			targetFactoryInstance = new BaseTargetFactory(context); 
			((BaseTargetFactory)targetFactoryInstance).initTargetUtilsInstances(context);
		}
	}
	
	
	public BaseTargetFactory(Context context) {
		super(context);
	}
	
	private void initTargetUtilsInstances(Context context){
		
		ApplicationVersionController.getInstance().initApplicationVersionController(context);
		// Create utility objects to support management of common FMS/MOBL application functions
		targetConfig = new BaseTargetConfig(context);
		LocaleManager.setSavedLocale(context);
		localeManager = new LocaleManager();
		localeManager.setLocale(context.getResources().getConfiguration().locale);
		storageFactory = new StorageFactory(context, context.getString(R.string.Brand_Name));
		imageLoader = new ImageLoader(context);
		delegateActions = new BaseDelegateActions();
		delegateStartApplicationModules = new BaseDelegateStartApplicationModules();
		updateStateStore = new UpdateStateStore();
		
		// Initialize MOBL component manager
		componentManager = new MOBLComponentManager();
		// The content language comes from the locale just configured and is set before the
		// component directories are scanned.
		componentManager.setContentLanguage(localeManager.getLocale().getLanguage());
		refreshComponentManagerComponents();
		
		componentLoader = new MOBLComponentLoader(context);
		
		// The sponsor banner manager exists only in Baker container mode; otherwise
		// getSponsorBannerManager returns null.
		if(MOBL.moblMode() == MOBL.MOBLMode.MOBLModeBakerContainer){
			sponsorBannerManager = new SponsorBannerManager(context);
		}

	}
	
	public void refreshComponentManagerComponents(){
		HashMap<Uri, ComponentLocation> moblComponentsDirectoryList = new HashMap<Uri, ComponentLocation>();
		// Components are scanned from two roots, bundled assets and the installed-components
		// location; HashMap gives no order between them.
		moblComponentsDirectoryList.put(Uri.parse("file:///android_asset/components"), ComponentLocation.ComponentLocationBundled);
		moblComponentsDirectoryList.put(MOBL.urlForInstalledComponents(), ComponentLocation.ComponentLocationInstalled);
		componentManager.refreshComponentsInDirectories(moblComponentsDirectoryList);
		
		// Favourites are loaded after the refresh, so they see the current component set.
		componentManager.loadFavourites();
	}


	public  ImageLoader getImageLoader() {
		// Every call runs CleanPhotoQ on the loader before handing it out, so repeated calls
		// repeat that step.
		imageLoader.CleanPhotoQ();
		return imageLoader;
	}
	
	public  AbsTargetSearchStartConfigurator getTargetSearchStartConfigurator() {
		return targetSearchStartConfigurator;
	}
	
	public Context getApplicationContext() {
		return applicationContext;
	}
	
	/**
	 * Clears the static reference first, so getInstance returns null until createInstance runs
	 * again; the banner manager is destroyed only if it was created.
	 */
	public void destroy(){
		targetFactoryInstance = null;
		if(sponsorBannerManager != null){
			sponsorBannerManager.destroy();
			sponsorBannerManager = null;
		}
	}
	
	public DelegatLauncherConfig getDelegatLauncherConfig() {
		return delegatLauncherConfig;
	}
	
	public void setDelegatLauncherConfig(
			DelegatLauncherConfig delegatLauncherConfig) {
		this.delegatLauncherConfig = delegatLauncherConfig;
	}


	public MOBLComponentLoader getComponentLoader() {
		return componentLoader;
	}


	public SponsorBannerManager getSponsorBannerManager() {
		return sponsorBannerManager;
	}

}
