package com.zalnolin.mobl;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;

/**
 * Base application of a MOBL container. The brand's application builds the target factory in its
 * onCreate and keeps it here.
 */
public class MOBLApplication extends FMSApplication {

	protected BaseTargetFactory instanceFactory;
}
