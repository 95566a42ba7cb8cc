/*
 * Hosts the web payments page in a WebView with JavaScript enabled and joins the activity's back
 * handling through BackButtonSupportable. Like the list screens, it keeps a Flurry session open
 * while it is started.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.flurry.android.FlurryAgent;

/**
 * The studio's web store in a web view. Its pages open in the same view, and the back key walks
 * back through them before it leaves the screen.
 */
public class WebPaymentsFragment extends Fragment implements BackButtonSupportable {

    private WebView webView;

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity(), ApplicationConstants.FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web_payments, container, false);
        webView = (WebView) v.findViewById(R.id.web_payments);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this view instead of passing links to the
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // Loaded on every view creation, so a recreated view starts again at WEB_PAYMENT_URL.
        webView.loadUrl(ApplicationConstants.WEB_PAYMENT_URL);
        return v;
    }

    @Override
    public boolean backButtonPressed() {
        // True means the press went to the page history. False lets the activity handle it,
        // including before the view exists.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
