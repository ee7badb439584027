package com.zalnolin.mobl.ui.controls.sponsorBanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The sponsor banner that the Library shows, delivered as one zip in the app's files folder
 * (sponsorBanner.zip): banner.plist (see SponsorBanner), banner.png (the banner) and button.png
 * (the dialog that a tap on the banner opens).
 */
public class SponsorBannerManager {

	private static final String kZipName = "sponsorBanner.zip";

	private SponsorBanner banner;
	private long bannerZipTime;

	public SponsorBannerManager(Context context) {
	}

	private static File zipFile() {
		return new File(FMSApplication.appContext().getFilesDir(), kZipName);
	}

	public static boolean sponsorBannerZipExist() {
		return zipFile().isFile();
	}

	public static Bitmap getBannerImage() {
		return imageFromZip("banner.png");
	}

	public static Bitmap getButtonImage() {
		return imageFromZip("button.png");
	}

	private static Bitmap imageFromZip(String name) {
		try (ZipFile zip = new ZipFile(zipFile())) {
			ZipEntry entry = zip.getEntry(name);
			return entry == null ? null : BitmapFactory.decodeStream(zip.getInputStream(entry));
		} catch (Exception e) {
			return null;
		}
	}

	/** The banner of the zip there now (read again when the zip changes), or null. */
	public SponsorBanner getBanner() {
		File file = zipFile();
		if (!file.isFile()) {
			return null;
		}
		if (banner == null || bannerZipTime != file.lastModified()) {
			try (ZipFile zip = new ZipFile(file); InputStream plist = zip.getInputStream(zip.getEntry("banner.plist"))) {
				banner = new SponsorBanner((Dict) PListFile.PList(plist).getRootElement());
				bannerZipTime = file.lastModified();
			} catch (Exception e) {
				banner = null;
			}
		}
		return banner;
	}

	public void destroy() {
		banner = null;
	}
}
