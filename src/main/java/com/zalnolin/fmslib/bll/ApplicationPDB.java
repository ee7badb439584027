package com.zalnolin.fmslib.bll;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalnolin.fmslib.FMSApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and application helpers shared by the components.
 */
public class ApplicationPDB {

	public static String LOG_TAG = "ApplicationPDB";
	/** "debug" shows the build line on the account screen. */
	public static String BUILD_MODE_APP = "release";
	/** The Date header of the last catalog reply. */
	public static Date serverDate;

	private static ApplicationPDB instance;
	private final Context context;

	private ApplicationPDB(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized ApplicationPDB getInstance(Context context) {
		if (instance == null) {
			instance = new ApplicationPDB(context);
		}
		return instance;
	}

	public static ApplicationPDB getInstance() {
		return getInstance(FMSApplication.appContext());
	}

	/** A phone is a device whose smallest width is under 600dp. */
	public boolean isPohone() {
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/** Phones show the applet screens in portrait only. */
	public static void configActivity(Activity activity) {
		if (getInstance(activity).isPohone()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/** Copies the stream into the output and closes both. */
	public void saveFile(InputStream inputStream, OutputStream outputStream) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}

	/** A copy of the bitmap with 12px rounded corners (as weblist's MyAdapter draws its icons). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), 12, 12, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Parses an HTTP Date header, e.g. "Tue, 15 Nov 1994 08:12:31 GMT". */
	public static Date convertDateFromServer(String httpDate) throws ParseException {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(httpDate);
	}
}
