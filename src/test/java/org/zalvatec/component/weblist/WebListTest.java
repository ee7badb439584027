package org.zalvatec.component.weblist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.jreader.pdf.ShadowPdfProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zalvatec.component.TmpApp;
import org.zalvatec.component.TmpLaunch;
import org.zalvatec.component.weblist.activity.PdfViewActivity;
import org.zalvatec.component.weblist.activity.Web_Html_View;
import org.zalvatec.component.weblist.activity.Web_list;

import servers.ContentFeedService;
import servers.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = TmpApp.class, shadows = ShadowPdfProcessor.class)
public class WebListTest {
    private final ContentFeedService feed = new ContentFeedService("weblist", "listOfLinks.json");

    @Before
    public void startServer() throws Exception {
        StubServer.register("weblist", feed);
        StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        StubServer.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.Title)).getText().toString());
        }
        return String.join("|", rows);
    }

    static Intent tap(Activity activity, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        Intent intent = TmpLaunch.launch("List of Links");
        System.out.println("TAB " + intent);
        org.zalvatec.component.weblist.activity.WebMasterListActivity links = Robolectric.buildActivity(org.zalvatec.component.weblist.activity.WebMasterListActivity.class, intent).setup().get();
        ListView list = links.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        System.out.println("TROWS " + rows(list) + " " + feed.requests);
        waitFor(() -> links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview) != null);
        android.support.v4.app.Fragment f = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        System.out.println("DETAIL " + f + " " + f.getArguments());
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) f.getView().findViewById(R.id.Lin_layout_web)).getChildAt(0);
        System.out.println("TPAGE " + shadowOf(web).getLastLoadDataWithBaseURL().data);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        f = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        web = (android.webkit.WebView) ((android.view.ViewGroup) f.getView().findViewById(R.id.Lin_layout_web)).getChildAt(0);
        System.out.println("TSITE " + f.getArguments() + " " + shadowOf(web).getLastLoadedUrl());
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        f = links.getSupportFragmentManager().findFragmentById(R.id.fragment_detailview);
        System.out.println("TPDF " + f);
        TextView label = f.getView().findViewById(R.id.TextViewMessage);
        waitFor(() -> label.getText().length() > 0);
        System.out.println("TLABEL " + label.getText() + " " + feed.requests);
    }

    @Test
    public void phone() throws Exception {
        Intent intent = TmpLaunch.launch("List of Links");
        Web_list links = Robolectric.buildActivity(Web_list.class, intent).setup().get();
        ListView list = links.findViewById(R.id.web_list_container);
        waitFor(() -> list.getAdapter() != null);
        System.out.println("ROWS " + rows(list) + " " + feed.requests);

        Intent html = tap(links, list, 0);
        System.out.println("HTML " + html + " " + html.getExtras());
        Web_Html_View page = Robolectric.buildActivity(Web_Html_View.class, html).setup().get();
        System.out.println("PAGE " + shadowOf((android.webkit.WebView) page.findViewById(R.id.webView_phone)).getLastLoadDataWithBaseURL().data);

        Intent site = tap(links, list, 2);
        System.out.println("SITE " + site + " " + site.getExtras());
        Intent pdf = tap(links, list, 3);
        System.out.println("PDF " + pdf + " " + pdf.getExtras());
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, pdf).setup().get();
        TextView label = viewer.findViewById(R.id.TextViewMessage);
        waitFor(() -> label.getText().length() > 0);
        System.out.println("LABEL " + label.getText() + " " + feed.requests);
    }
}
