/*
 * The start example (README): does the host's part and no more. It starts the stand-in services
 * that the start talks to (servers.StubServer on localhost, with the kill switch and the catalog), builds the manifest's launcher activity with the manifest's
 * application, writes a picture of the screen to target/start.png and prints the tab labels and the
 * names in the Library's grid. Not part of the default test run; run it with
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import servers.CatalogServer;
import servers.ContentFeedService;
import servers.KillSwitchService;
import servers.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.register("killswitch", new KillSwitchService());
		StubServer.register("weblist", new ContentFeedService("weblist", "listOfLinks.json"));
		StubServer.register("immunizations", new ContentFeedService("immunizations", "immunizations.json"));
		StubServer.register("catalog", new CatalogServer(new java.io.File("stubs/test/servers/data/catalog/products.json")));
		StubServer.start();
		try {
			ActivityController<Activity> launcher = AppStart.start();
			AppStart.idle(1500);

			View screen = launcher.get().getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}

			TabWidget tabs = ((TabActivity) launcher.get()).getTabWidget();
			StringBuilder labels = new StringBuilder();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				TextView label = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
				labels.append(i == 0 ? "" : " | ").append(label.getText());
			}
			System.out.println("Tabs: " + labels);
			System.out.println("Library: " + AppStart.gridNames(AppStart.library(launcher.get())));
			System.out.println("Screen: target/start.png");
		} finally {
			StubServer.stop();
		}
	}
}
