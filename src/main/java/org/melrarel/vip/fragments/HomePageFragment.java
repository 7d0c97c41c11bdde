/*
 * Shows a web page in a WebView with JavaScript enabled and keeps every link the page follows
 * inside that WebView. When the fragment is created, it logs one analytics event carrying the user
 * id. onAttach obtains FirebaseAnalytics before onCreate uses it, and onCreateView sets the
 * toolbar title and starts the page load.
 */
package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Objects;

import org.melrarel.vip.R;
import org.melrarel.vip.util.Tools;

public class HomePageFragment extends Fragment {

    private FirebaseAnalytics analytics;
    private WebView webView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set in onAttach because the lifecycle calls it before onCreate, where the event is
        // logged.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    @SuppressLint("InvalidAnalyticsName")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = new Bundle();

        // Analytics parameter name and event name are decoded at runtime
        int[] encodedIdParam = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String idParam = "";
        // Builds the user-id parameter name with the same array and loop as the other fragments,
        // so the id is logged under one name across events.
        for (int index = 0; index < 7; index++) {
            int code = (encodedIdParam[index] ^ 0xfb8) - 56226;
            idParam = idParam + (char) ((((((code & 0xffff) >> 14 | code << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ index)
                    + 63968 & 0xffff);
        }
        int[] encodedEventName = {104, 119, 86, 125, 106, 216, 100, 131, 84, 105, 50, 109, 14, 117, 118, 127, 44, 27, 136};
        String eventName = "";
        for (int index = 0; index < 19; index++) {
            int code = encodedEventName[index] + 1 - index;
            eventName = eventName + (char) (((((code << 7 | (code & 0xff) >> 1) & 0xff ^ 0xe8) - index ^ 0x9b ^ index) + 1 ^ 0xba) + 1 & 0xff);
        }

        // No event is logged while user data is not loaded.
        if(Tools.getUserData() != null) {
            data.putInt(idParam, Tools.getUserData().userId);
            analytics.logEvent(eventName, data);
        }
    }

    public class HomeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every requested URL is loaded in this same WebView, and returning true stops the
            // system from handling it elsewhere.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
        // requireNonNull throws if the fragment is not attached; the toolbar is looked up in the
        // host activity, not in this fragment's layout.
        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.txtMenuHome));
        webView = rootView.findViewById(R.id.homeWebview);
        webView.setWebViewClient(new HomeWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // A cached copy is used only while it is fresh, so new posts show; else the network is used.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.loadUrl("https://homepage.example/blog/");

        return rootView;
    }
}
