package org.zalvatec.component;

import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;

public class TmpApp extends MOBLApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		BaseTargetFactory.createInstance(getApplicationContext());
		instanceFactory = BaseTargetFactory.getInstance();
	}
}
