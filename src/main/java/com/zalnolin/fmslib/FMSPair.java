package com.zalnolin.fmslib;

/**
 * Two values held together, read through the public fields.
 */
public class FMSPair<F, S> extends android.util.Pair<F, S> {

	public FMSPair(F first, S second) {
		super(first, second);
	}
}
