/*
 * Loads a fixed privacy page into a WebView with JavaScript enabled, keeps every followed link
 * inside the view, and shows a toast while it connects.
 */
package app.carwash;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.kermancarwash.R;

public class PrivacyWebFragment extends BaseWashFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView myWebView = linearView.findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false keeps each link in this WebView instead of handing it to another
                // app.
                return false;
            }

        });
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl("https://www.washvendor.example/app/privacy.aspx?wash=camera");
        showToast("Connecting...\n\nPlease Wait");

        return linearView;
    }
}
