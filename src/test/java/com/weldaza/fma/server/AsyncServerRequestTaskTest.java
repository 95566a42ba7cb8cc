/*
 * Each test builds a task whose doRequest returns a fixed answer or throws a fixed error and opens
 * a latch when it is done. The task runs with a listener that checks it is on the main thread and
 * logs each callback. The test then drains the main looper and compares the log with what it
 * expects.
 */
package com.weldaza.fma.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The request task's contract: callbacks on the UI thread, errors passed through, nothing after cancel(). */
@RunWith(RobolectricTestRunner.class)
public class AsyncServerRequestTaskTest {

    private final List<String> calls = new ArrayList<String>();
    /**
     * A single count, released once doRequest has returned or thrown on its worker thread.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    private AsyncServerRequestTask<String> task(final String answer, final Exception error) {
        return new AsyncServerRequestTask<String>("tag") {
            @Override
            protected String doRequest() throws Exception {
                try {
                    if (error != null) throw error;
                    return answer;
                } finally {
                    done.countDown();
                }
            }
        };
    }

    private final AsyncServerRequestTask.ServerRequestTaskListener<String> listener = new AsyncServerRequestTask.ServerRequestTaskListener<String>() {
        @Override
        public void onServerRequestTaskComplete(String response, String taskTag) {
            // A callback that runs off the main thread fails here.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            calls.add("complete " + response + " " + taskTag);
        }

        @Override
        public void onServerRequestTaskError(Exception exception, String taskTag) {
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            calls.add("error " + exception.getMessage() + " " + taskTag);
        }
    };

    private void finish() throws InterruptedException {
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The latch opens inside doRequest, before the task posts its result, so the short sleep
        // gives that post time to reach the main queue before idle runs it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completesOnUiThread() throws Exception {
        task("ok", null).execute(listener);
        finish();
        assertEquals(List.of("complete ok tag"), calls);
    }

    @Test
    public void passesTransportErrorsThrough() throws Exception {
        task(null, new IOException("down")).execute(listener);
        finish();
        assertEquals(List.of("error down tag"), calls);
    }

    @Test
    public void cancelSuppressesCallbacks() throws Exception {
        AsyncServerRequestTask<String> task = task("ok", null);
        task.execute(listener);
        // Called twice straight after execute: a second cancel must not throw, and no callback may
        // follow either one.
        task.cancel();
        task.cancel();
        // No latch wait here, because the request may still be running; the sleep gives any late
        // post time to arrive before the check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), calls);
    }
}
