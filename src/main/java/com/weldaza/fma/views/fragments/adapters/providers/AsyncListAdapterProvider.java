package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.model.BaseMindBodyResponse;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.AsyncSoapServerRequestTask;
import com.weldaza.fma.views.fragments.adapters.listeners.AsyncListProviderListener;

import java.util.Date;

/**
 * Async task to handle retrieving data from the server using the mbo framework and creating an
 * array adapter
 *
 */
public abstract class AsyncListAdapterProvider<K, T extends BaseMindBodyResponse>
        implements AsyncServerRequestTask.ServerRequestTaskListener<T> {

    /**
     * Resolves to the concrete subclass name, so each provider logs under its own tag.
     */
    private String TAG = this.getClass().getSimpleName();

    private Context context;

    private BaseAdapter adapter;

    protected Date startDate;

    private MBOTab mboTab;

    /**
     * Handler() binds to the Looper of the thread that builds the provider, so construct it on the
     * UI thread for results to be posted there.
     */
    protected Handler mHandler = new Handler();

    protected K params;

    private AsyncListProviderListener listener;

    private AsyncSoapServerRequestTask<K, T> request;

    public AsyncListAdapterProvider(Context ctx, MBOTab mboTab) {
        context = ctx;
        this.mboTab = mboTab;
    }

    /**
     * Cancels any request still held before creating a new one, so at most one request is kept at
     * a time.
     */
    public void startRequest() {
        if (request != null) {
            request.cancel();
        }
        request = createRequest();
        request.execute(this);
    }

    /**
     * Clearing the field makes a second call, or a later startRequest, skip cancelling it again.
     */
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Gives the chance to the adapter provider to remove the current adapter from the stack
     * when the back key is pressed
     * @return true if it has removed the current adapter from the stack (and therefore we
     * need to return a new adapter
     */
    public final boolean backKeyPressed() {
        // Only a stacked provider pops a level. A false return means the back press was not
        // consumed here.
        boolean retValue = isStacked();
        if (retValue) {
            removeAdapterBackFromStack();
        }
        return retValue;
    }

    /**
     * Removes the current adapter back from the stack
     */
    protected void removeAdapterBackFromStack() {
    }

    /**
     * Determines if the request is "stacked" (meaning that there are multiple detail views from
     * it (like favorites or most popular classes for examples
     *
     *
     * @return true if it there are other levels of the adapter (see above for definition)
     */
    public boolean isStacked() {
        return false;
    }

    public void onSaveInstance(Bundle outState) {
        // do nothing by default
    }

    public void onRestoreInstance(Bundle savedInstance) {
        // do nothing by default
    }

    public AsyncListProviderListener getAsyncListAdapterListener() {
        return listener;
    }

    public void setAsyncListAdapterListener(AsyncListProviderListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServerRequestTaskComplete(final T response, String taskTag) {
        if (LogConstants.DEBUG) {
            Log.d(TAG, response.getClass().getSimpleName() + " response=" + response);
        }
        // With no listener set, the response is dropped and no adapter is built.
        if (this.listener != null) {
            // A worker thread lets waitForOtherThreads block without stalling the UI. Adapter
            // creation and the success callback then run on the handler's thread.
            Thread waitThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    waitForOtherThreads();
                    // post back on ui thread once ready
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Kept so getAdapter returns the most recently built adapter.
                            adapter = createListAdapter(response);
                            AsyncListAdapterProvider.this.listener.onAsyncCallSuccess(
                                    AsyncListAdapterProvider.this, adapter);
                        }
                    });
                }
            });
            waitThread.start();
        }
    }

    /**
     * Method executed in its own thread that can be used to wait for other threads or network calls
     * to be done before returning the list to the ui thread.
     * NOTE: only implement if you know what you are doing
     */
    protected void waitForOtherThreads() {}

    @Override
    public void onServerRequestTaskError(Exception exception, String taskTag) {
        if (LogConstants.DEBUG) {
            Log.d(TAG, "GetClasses error=" + exception);
        }
        // Errors go straight to the listener on the calling thread, skipping waitForOtherThreads
        // and the handler.
        if (this.listener != null) {
            listener.onAsyncCallError(this, getErrorMessageFromException(exception));
        }
    }

    protected abstract String getErrorMessageFromException(Exception exception);

    protected abstract BaseAdapter createListAdapter(final T response);

    /**
     * Called on every startRequest, so it must return a fresh task each time.
     */
    protected abstract AsyncSoapServerRequestTask<K, T> createRequest();

    public abstract Fragment getFragmentFromListPosition(ListView listView, int position);

    protected Context getContext() {
        return context;
    }

    public void setDateParam(Date date) {
        startDate = date;
    }

    protected BaseAdapter getAdapter() {
        return adapter;
    }

    public MBOTab getMboTab() {
        return mboTab;
    }

    public void setMboTab(MBOTab mboTab) {
        this.mboTab = mboTab;
    }

}
