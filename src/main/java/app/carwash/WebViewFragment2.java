/*
 * Loads one fixed external web page in a WebView with JavaScript enabled and shows a connecting
 * message while it loads.
 */
package app.carwash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.kermancarwash.R;

public class WebViewFragment2 extends BaseWashFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate( R.layout.fragment_webview, container, false);

        final WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load each link the page follows instead
                // of handing it to another app.
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.facebook.com/example.page/");

        // loadUrl returns at once, so this toast appears while the page is still loading.
        showToast("Connecting...\n\n Please Wait");

        return  rootView;
    }
}
