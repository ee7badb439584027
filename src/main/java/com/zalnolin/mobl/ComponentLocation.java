package com.zalnolin.mobl;

/**
 * Where a component bundle was found. The order matters: when one identifier turns up at two
 * locations, the one with the higher ordinal wins, so installed bundles replace bundled ones.
 */
public enum ComponentLocation {
	ComponentLocationBundled,
	ComponentLocationInstalled
}
