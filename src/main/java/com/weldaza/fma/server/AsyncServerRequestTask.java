/*
 * Runs one request on a background thread and hands its result to a listener on the main thread.
 * execute stores the listener and queues doRequest on a shared pool. Whatever doRequest returns or
 * throws is posted to the main looper, where the listener is read, cleared and called at most
 * once. The cancelled flag is checked before the request and again before delivery, and cancel
 * also drops the listener, so a cancelled task makes no callback.
 */
package com.weldaza.fma.server;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weldaza.fma.constants.LogConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of every server request. The request and its parsing run on a shared parallel pool; the
 * listener is called on the UI thread. A task runs once. After cancel() no callback is made.
 * API failures arrive as ApplicationException, transport failures as the raw exception.
 */
public abstract class AsyncServerRequestTask<T> {
    private static final String TAG = AsyncServerRequestTask.class.getSimpleName();

    /**
     * A cached pool creates threads as needed and reuses idle ones, with no upper bound; daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ServerRequest");
            t.setDaemon(true);
            return t;
        }
    });

    protected final String tag;
    /**
     * volatile because cancel is called on one thread while the worker thread reads the flag.
     */
    private volatile boolean cancelled;
    /**
     * Cleared after the first delivery, so any later delivery finds null and returns without a
     * callback.
     */
    private ServerRequestTaskListener<T> listener;

    public interface ServerRequestTaskListener<T> {
        void onServerRequestTaskComplete(T response, String taskTag);

        void onServerRequestTaskError(Exception exception, String taskTag);
    }

    public AsyncServerRequestTask(String tag) {
        this.tag = tag;
    }

    /** Sends the request and returns the parsed response; runs off the UI thread. */
    protected abstract T doRequest() throws Exception;

    public void execute(ServerRequestTaskListener<T> taskListener) {
        this.listener = taskListener;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                T response = null;
                Exception error = null;
                // A task cancelled before the worker starts skips doRequest but still posts, and
                // the posted runnable then stops at the cancelled check.
                if (!cancelled) {
                    try {
                        response = doRequest();
                    } catch (Exception e) {
                        error = e;
                    }
                }
                deliver(response, error);
            }
        });
    }

    private void deliver(final T response, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Copied into a local so the field can be cleared and the callback still reaches
                // this listener.
                ServerRequestTaskListener<T> l = listener;
                if (cancelled || l == null) {
                    return;
                }
                // Cleared before the callback, so this task never invokes the same listener twice.
                listener = null;
                if (error != null) {
                    if (LogConstants.DEBUG) Log.d(TAG, tag + " failed: " + error);
                    l.onServerRequestTaskError(error, tag);
                } else {
                    l.onServerRequestTaskComplete(response, tag);
                }
            }
        });
    }

    /** Idempotent; safe after completion. */
    public void cancel() {
        cancelled = true;
        listener = null;
    }
}
