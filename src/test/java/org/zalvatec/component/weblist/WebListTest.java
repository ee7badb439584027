/*
 * Robolectric tests of the link-list component against the stub feed server. Before each test the
 * ContentFeedService is registered under the "weblist" path and StubServer is started, so every
 * list built in a test reads its feed there unless the test stops the server or swaps the
 * dispatcher. The helpers open the phone list and wait for its adapter, read row titles, tap a row
 * to capture the intent it starts, and build the page or PDF viewer from that intent. The tests
 * cover the HTML, site and PDF rows on a phone, the fallback from server to cached copy to bundled
 * copy, data that needs a newer app, and the tablet's master and detail panes.
 */
package org.zalvatec.component.weblist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.zalnolin.jreader.pdf.ShadowPdfProcessor;
import com.zalnolin.jreader.views.ReaderView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import host.AppStart;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.absmodel.target.AbsTargetFactory;
import org.zalvatec.absmodel.ui.activity.WebComponentActivity;
import org.zalvatec.component.weblist.activity.PdfViewActivity;
import org.zalvatec.component.weblist.activity.PdfViewFragment;
import org.zalvatec.component.weblist.activity.WebMasterListActivity;
import org.zalvatec.component.weblist.activity.Web_Html_View;
import org.zalvatec.component.weblist.activity.Web_list;

import servers.ContentFeedService;
import servers.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfProcessor.class)
public class WebListTest {
    /**
     * Row titles in adapter order, joined with "|" the way rows() builds them. This is what a list
     * read from the server or from its cached copy shows; the bundled copy in the fallback test
     * has no "What's new" row.
     */
    private static final String FEED_ROWS = "About the links|What's new|Guidelines site|Practice guide|More resources|Contact page|Schedule";
    /**
     * JUnit makes a new test instance for each test, so this service and its requests list start
     * afresh every time. Tests read requests to prove the icon was fetched and the PDF was fetched
     * only once.
     */
    private final ContentFeedService feed = new ContentFeedService("weblist", "listOfLinks.json");

    @Before
    public void startServer() throws Exception {
        // The dispatcher is in place before the server starts. The tablet race test later
        // registers a different dispatcher for the same path while the server is running.
        StubServer.register("weblist", feed);
        StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        // This runs after every test, including those that already called StubServer.stop
        // themselves to force the offline fallbacks.
        StubServer.stop();
    }

    /**
     * Fails the test unless AppStart.until reports the condition met within the bound of 5000 it
     * is given. It is used wherever the result arrives later than the call that caused it, such as
     * feed loading, icon download and PDF opening.
     */
    static void waitFor(BooleanSupplier condition) {
        assertTrue(AppStart.until(condition, 5000));
    }

    private static Web_list openPhoneList() throws Exception {
        // setup() takes the activity through create, start and resume. Waiting for a non-null
        // adapter is how callers know the list has been read, whether from the server or from a
        // stored copy.
        Web_list links = Robolectric.buildActivity(Web_list.class, AppStart.open("List of Links")).setup().get();
        ListView list = links.findViewById(R.id.web_list_container);
        waitFor(() -> list.getAdapter() != null);
        return links;
    }

    /**
     * Callers must wait for the adapter first, as openPhoneList does.
     */
    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated fresh with getView(i, null, list) instead of being read from
            // the on-screen children, so rows outside the visible area are counted too. Seven rows
            // give FEED_ROWS, and an empty adapter gives "".
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.Title)).getText().toString());
        }
        return String.join("|", rows);
    }

    private static Intent tap(Activity activity, ListView list, int position) {
        // The freshly inflated row stands in for the clicked view, and the position doubles as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling the main looper lets the work posted by the click run before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This is null when the tap started no activity. The tablet tests ignore the value because
        // their rows open in the detail pane.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The row's title in the page's custom title bar, then its HTML. */
    private static String shownHtml(Intent pageIntent) {
        Web_Html_View page = Robolectric.buildActivity(Web_Html_View.class, pageIntent).setup().get();
        // The ": " joins the two parts, so assertions can match a prefix such as "Contact page:
        // <h2>Contact</h2>". Only the last loadDataWithBaseURL call is read.
        return ((TextView) page.findViewById(R.id.TextView01_TitleBar)).getText() + ": "
                + shadowOf((WebView) page.findViewById(R.id.webView_phone)).getLastLoadDataWithBaseURL().data;
    }

    private static void swipeUp(View view) {
        // Times are based on uptimeMillis so the events fit the clock views use. The gesture
        // presses at y 700, moves to 400 after 50 and lifts at 100 after 100, a 600-pixel upward
        // drag at x 200 that the PDF test expects to advance one page.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 700, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 100, 0));
        // Idling lets the scroll work posted by the gesture finish before the page label is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search of the view tree that returns the first ReaderView in child order, or
     * null if there is none. The reader is found by its type rather than by an id.
     */
    private static ReaderView readerIn(View view) {
        if (view instanceof ReaderView) {
            return (ReaderView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReaderView found = readerIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void phoneListOpensHtmlAndLinkRows() throws Exception {
        Web_list links = openPhoneList();
        ListView list = links.findViewById(R.id.web_list_container);
        assertEquals(FEED_ROWS, rows(list));
        // The icon belongs to a freshly inflated first row, so a drawable appearing on it shows
        // that the image load finished.
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.img);
        waitFor(() -> icon.getDrawable() != null);
        assertTrue(feed.requests.contains("/weblist/icon.png"));

        // Row 0 is an HTML row. Its intent opens Web_Html_View, and shownHtml joins the title-bar
        // text to the HTML the page loaded.
        assertTrue(shownHtml(tap(links, list, 0)).startsWith("About the links: <h2>About</h2><p>Sites and documents"));
        assertTrue(shownHtml(tap(links, list, 5)).startsWith("Contact page: <h2>Contact</h2>")); // a row in the folder
        // Row 2 is a site row. Instead of loading local HTML it starts WebComponentActivity and
        // passes the page address in the "urlToShow" extra.
        Intent site = tap(links, list, 2);
        assertEquals(WebComponentActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("http://localhost:8089/weblist/site.html", site.getStringExtra("urlToShow"));
    }

    @Test
    public void pdfRowIsDownloadedOnceAndPaged() throws Exception {
        Web_list links = openPhoneList();
        // Row 3 is the PDF row. The intent it starts carries an "url" extra, which the last step
        // of this test replaces.
        Intent pdf = tap(links, links.findViewById(R.id.web_list_container), 3);
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, pdf).setup().get();
        TextView label = viewer.findViewById(R.id.TextViewMessage);
        // The label is empty until the download has finished and the document is open, so waiting
        // on it covers both.
        waitFor(() -> label.getText().length() > 0);
        assertEquals("1 of 3", label.getText().toString());
        // The most recent dialog at this point is the download's progress dialog, and it must
        // already be dismissed.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(download.isShowing());
        swipeUp(readerIn(viewer.getWindow().getDecorView()));
        assertEquals("2 of 3", label.getText().toString());
        // The displayed view index counts from zero, so the label "2 of 3" goes with index 1.
        assertEquals(1, readerIn(viewer.getWindow().getDecorView()).getDisplayedViewIndex());

        // Opened again, the document comes from the reader's cache.
        PdfViewActivity again = Robolectric.buildActivity(PdfViewActivity.class, pdf).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 of 3", ((TextView) again.findViewById(R.id.TextViewMessage)).getText().toString());
        // A count of exactly 1 shows that the second viewer made no request of its own for the
        // file.
        assertEquals(1, Collections.frequency(feed.requests, "/weblist/guide.pdf"));
        // Identity with the first viewer's dialog shows that the cached open put up no new dialog.
        assertTrue(download == ShadowDialog.getLatestDialog());

        // A copy of the PDF intent whose "url" now points at broken.pdf. The viewer is expected to
        // finish itself rather than stay open.
        Intent broken = new Intent(pdf).putExtra("url", "http://localhost:8089/weblist/broken.pdf");
        PdfViewActivity refused = Robolectric.buildActivity(PdfViewActivity.class, broken).setup().get();
        waitFor(refused::isFinishing);
    }

    @Test
    public void listFallsBackToCachedThenBundledCopyAndRefusesNewerData() throws Exception {
        // The first open, with the server running, leaves a cached copy behind. Once the server is
        // stopped, the second open must show the same rows from that copy.
        openPhoneList();
        StubServer.stop();
        ListView cached = openPhoneList().findViewById(R.id.web_list_container);
        assertEquals(FEED_ROWS, rows(cached));

        // The cache file lives in a folder named after the component's title under the component
        // file path. Deleting it leaves only the bundled copy, which has no "What's new" row.
        File cache = new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), "List of Links/cache.json");
        assertTrue(cache.delete());
        ListView bundled = openPhoneList().findViewById(R.id.web_list_container);
        assertEquals("About the links|Guidelines site|Practice guide|More resources|Contact page|Schedule", rows(bundled));

        // With the server still stopped, this hand-written cache is what the list will read. Its
        // minAppVersion of "99.0" is one the test expects to be above the app's own.
        try (FileWriter out = new FileWriter(cache)) {
            out.write("{\"minAppVersion\":\"99.0\",\"contents\":[{\"title\":\"Newer\",\"type\":0,\"html\":\"x\"}]}");
        }
        Web_list refused = Robolectric.buildActivity(Web_list.class, AppStart.open("List of Links")).setup().get();
        // The downgrade alert is waited for, its message is checked against
        // R.string.error_msg_downgrade, and then pressing its positive button must finish the
        // list.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(refused.getString(R.string.error_msg_downgrade), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(refused::isFinishing);
    }

    @Test
    public void listWithNoCopyAndNoFeedClosesItsProgress() throws Exception {
        // The intent is built before the server stops. The componentURL extra is then overridden.
        Intent open = AppStart.open("List of Links");
        StubServer.stop();
        // a bundle that ships no listOfLinks.json, opened before any copy was cached
        open.putExtra("componentURL", Uri.fromFile(new File("no-such-bundle")).toString());
        Robolectric.buildActivity(Web_list.class, open).setup();
        // The latest dialog is the list's progress dialog. Once both sources have failed, it has
        // to be hidden again rather than left showing.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aTabletListClosedBeforeItsFeedArrivesLeavesTheReopenedListWorking() throws Exception {
        Intent open = AppStart.open("List of Links");
        CountDownLatch reopened = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        // This dispatcher wraps feed. The first request to arrive blocks until the reopened latch
        // is counted down, or for up to 10 seconds, and every later request goes straight to feed.
        StubServer.register("weblist", new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (asked.incrementAndGet() == 1) {
                    reopened.await(10, TimeUnit.SECONDS); // the first list's feed comes late
                }
                return feed.dispatch(request);
            }
        });
        // The first tablet list goes all the way to destroy while its own feed request is still
        // held in the dispatcher.
        Robolectric.buildActivity(WebMasterListActivity.class, open).setup().pause().stop().destroy();
        WebMasterListActivity links = Robolectric.buildActivity(WebMasterListActivity.class, open).setup().get();
        // asked reaching 2 shows the reopened list has sent its own request, and the detail
        // fragment shows that request was answered and displayed.
        waitFor(() -> asked.get() >= 2 && links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview) != null);
        // Releasing the latch lets the destroyed list's late response go out now that a new list
        // is in place.
        reopened.countDown();
        // The first request reaches feed.dispatch only after the latch opens, so two recorded
        // requests means the late one has been served too.
        waitFor(() -> feed.requests.size() >= 2);
        // The idle gives the late response time to arrive. The reopened list must still show every
        // row afterwards.
        AppStart.idle(500);
        assertEquals(FEED_ROWS, rows(links.findViewById(R.id.list)));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsMasterAndDetail() throws Exception {
        WebMasterListActivity links = Robolectric.buildActivity(WebMasterListActivity.class, AppStart.open("List of Links")).setup().get();
        ListView list = links.findViewById(R.id.list);
        // On a tablet the list and the detail pane fill separately, so the test waits for both
        // before reading either.
        waitFor(() -> list.getAdapter() != null && links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview) != null);
        assertEquals(FEED_ROWS, rows(list));

        // The first row is shown at once.
        Fragment detail = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        // The pane's WebView is taken by position, as the first child of Lin_layout_web.
        WebView web = (WebView) ((ViewGroup) detail.getView().findViewById(R.id.Lin_layout_web)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sites and documents for the practice."));

        // The tablet shows row 2's site in the pane itself, so its WebView loads the page by URL
        // rather than by data.
        tap(links, list, 2);
        detail = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        web = (WebView) ((ViewGroup) detail.getView().findViewById(R.id.Lin_layout_web)).getChildAt(0);
        assertEquals("http://localhost:8089/weblist/site.html", web.getUrl());
        // The test builds a two-entry history itself, so that back and forward have entries to
        // move between.
        shadowOf(web).pushEntryToHistory("http://localhost:8089/weblist/site.html");
        shadowOf(web).pushEntryToHistory("http://localhost:8089/weblist/other.html"); // a link followed in the page
        detail.getView().findViewById(R.id.ImageButtonWeb_back).performClick();
        assertEquals("http://localhost:8089/weblist/site.html", web.getUrl());
        assertTrue(detail.getView().findViewById(R.id.ImageButtonWeb_next).isEnabled());
        detail.getView().findViewById(R.id.ImageButtonWeb_next).performClick();
        assertEquals("http://localhost:8089/weblist/other.html", web.getUrl());
        // The reload count is read before the refresh click, so the assertion checks for exactly
        // one more reload.
        int reloads = shadowOf(web).getReloadInvocations();
        detail.getView().findViewById(R.id.ImageButtonWeb_refresh).performClick();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());

        tap(links, list, 3);
        // The PDF row replaces the detail fragment with a PdfViewFragment, so the fragment is
        // looked up again instead of reusing detail.
        Fragment pdf = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        assertTrue(pdf instanceof PdfViewFragment);
        TextView label = pdf.getView().findViewById(R.id.TextViewMessage);
        waitFor(() -> label.getText().length() > 0);
        assertEquals("1 of 3", label.getText().toString());
        assertNotNull(readerIn(pdf.getView()));

        tap(links, list, 0); // closing the PDF's renderer must not keep the pane on it
        // Each tap can replace the detail fragment, so it and its WebView are looked up again.
        detail = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        web = (WebView) ((ViewGroup) detail.getView().findViewById(R.id.Lin_layout_web)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Sites and documents"));
    }
}
