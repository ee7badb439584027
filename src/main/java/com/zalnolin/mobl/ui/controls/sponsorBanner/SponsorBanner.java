package com.zalnolin.mobl.ui.controls.sponsorBanner;

import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.Real;

/**
 * What the sponsor banner's banner.plist says: who the sponsor is, the page its button opens, and
 * the banner's height in each orientation, in percent of the screen's long side.
 */
public class SponsorBanner {

	private final String identifier;
	private final String url;
	private final double bannerHeightLandscape;
	private final double bannerHeightPortret;

	SponsorBanner(Dict plist) {
		identifier = plist.getConfiguration("identifier").getValue();
		url = plist.getConfiguration("url").getValue();
		bannerHeightLandscape = ((Real) plist.getConfigurationObject("bannerHeightLandscape")).getValue().doubleValue();
		bannerHeightPortret = ((Real) plist.getConfigurationObject("bannerHeightPortrait")).getValue().doubleValue();
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getUrl() {
		return url;
	}

	public double getBannerHeightLandscape() {
		return bannerHeightLandscape;
	}

	public double getBannerHeightPortret() {
		return bannerHeightPortret;
	}
}
