/*
 * Shows a promotional web page inside the app in a WebView with JavaScript enabled, and shows a
 * waiting toast while the page loads.
 */
package app.carwash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.kermancarwash.R;

public class WebViewFragment extends BaseWashFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);


        WebView webView = rootView.findViewById(R.id.webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false; // let the WebView load every link itself
            }
        });
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        // loadUrl returns at once and loading continues in the background, so the toast below
        // appears while the page is still loading.
        webView.loadUrl("https://promo.carwash.example/washapp/promoboard.aspx?pass=PROMO_PASSWORD_PLACEHOLDER");


        showToast("Connecting...\n\n Please Wait");


        return rootView;
    }
}
