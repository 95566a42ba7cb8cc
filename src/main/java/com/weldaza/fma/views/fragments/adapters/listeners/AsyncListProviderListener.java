package com.weldaza.fma.views.fragments.adapters.listeners;

import android.widget.BaseAdapter;

import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

/**
 * A generic listener that listens to an asynchronous task
 */
public interface AsyncListProviderListener {
    
    /**
     * Triggered when the async task is complete.
     * 
     * @param provider the provider that managed the async task.
     */
    public void onAsyncCallSuccess(AsyncListAdapterProvider<?, ?> provider, BaseAdapter adapter);
    
    /**
     * Triggered when the async task has an error
     * 
     * @param provider the provider that managed the async task.
     * @param errorMessage the error message to be displayed.
     */
    public void onAsyncCallError(AsyncListAdapterProvider<?, ?> provider, String errorMessage);

}
