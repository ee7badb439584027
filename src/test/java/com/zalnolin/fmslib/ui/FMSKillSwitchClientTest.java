/*
 * Runs the kill switch client against a local stub server that is started before each test and
 * stopped after it. ask turns the client's asynchronous query into a blocking call that returns
 * either the response or the error. The first test checks the verdicts, and that the alert for a
 * listed id shows the server's message and runs its completion when tapped. The second stops the
 * server first, then checks that the kill switch client and the REST client still call back: one
 * with an error, the other with a null response.
 */
package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.net.FMSRestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import servers.KillSwitchService;
import servers.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = FMSApplication.class)
public class FMSKillSwitchClientTest {

    @Before
    public void startService() throws Exception {
        // The service is registered before the server starts, under the name the client's queries
        // use.
        StubServer.register("killswitch", new KillSwitchService());
        StubServer.start();
    }

    @After
    public void stopService() throws Exception {
        StubServer.stop();
    }

    /** Waits for the query's answer: the response, or the error. */
    private Object ask(FMSKillSwitchClient client, String key) throws InterruptedException {
        // Both callbacks write into the same reference, so the answer is a response or an Errors
        // value and the caller casts it.
        final AtomicReference<Object> answer = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        client.query(key, new FMSKillSwitchCompletion() {
            public void result(Object userData, FMSKillSwitchResponse response) {
                answer.set(response);
                done.countDown();
            }

            public void error(Object userData, FMSKillSwitchClient.Errors error) {
                answer.set(error);
                done.countDown();
            }
        });
        // Waits up to 10 seconds; a callback that never comes fails the test here instead of
        // hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer.get();
    }

    @Test
    public void verdictsComeFromTheServiceAndAnAlertIsTappedThrough() throws Exception {
        FMSKillSwitchResponse listed = (FMSKillSwitchResponse) ask(
                new FMSKillSwitchClient(null, "killswitch-test-alert", "2.0", "org.example.bundle", null), "killswitch-test-alert");
        assertEquals(FMSKillSwitchResponse.Actions.alert, listed.action());

        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        final boolean[] completed = {false};
        // The completion only sets a flag, so the test can check that tapping the button ran it.
        listed.alert(activity, () -> completed[0] = true).show();
        assertEquals("This content is being revised.", ((TextView) listed.alert().findViewById(R.id.tv_message)).getText().toString());
        ((Button) listed.alert().findViewById(R.id.button_0)).performClick();
        assertTrue(completed[0]);
        assertFalse(listed.alert().isShowing());

        // The app at its current version is not listed.
        FMSKillSwitchResponse app = (FMSKillSwitchResponse) ask(
                new FMSKillSwitchClient(null, "zalnorix.acog.activity", "1.0", null), "killswitch");
        assertEquals(FMSKillSwitchResponse.Actions.ok, app.action());
    }

    @Test
    public void failuresStillCallBack() throws Exception {
        // The server stops before the query, so no request can succeed; the test then checks that
        // the failure still reaches the error callback.
        StubServer.stop();
        assertEquals(FMSKillSwitchClient.Errors.requestFailed,
                ask(new FMSKillSwitchClient(null, "zalnorix.acog.activity", "1.0", null), "killswitch"));

        final AtomicReference<Response> reply = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The REST client hands null to its callback when the request fails, rather than not
        // calling back.
        new FMSRestClient().sendRequest(new Request.Builder().url("http://localhost:8089/authentication/authenticate").build(), response -> {
            reply.set(response);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(reply.get());
    }
}
