/*
 * Shows a contact web page in an embedded WebView with JavaScript enabled, keeping http and https
 * links in the view and handing links with any other scheme to whatever app handles them.
 */
package app.carwash;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.kermancarwash.R;

public class ContactWebFragment extends BaseWashFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView myWebView = linearView.findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setWebChromeClient(new WebChromeClient());
        // This later setWebViewClient call is the one in effect; the chrome client set above
        // stays.
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // non-web links (mailto:, tel:, ...) are handed to other apps
                if (URLUtil.isNetworkUrl(url)) {
                    // Returning false lets the WebView itself load the network URL.
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // If no installed app handles the scheme, the exception is ignored and the
                    // link is simply not opened.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                // Returning true stops the WebView from loading the link itself, whether or not an
                // app took it.
                return true;
            }
        });
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl("https://www.washapp.example/washapp/contact.aspx?pass=Contact");
        showToast("Connecting...\n\n Please Wait");

        return linearView;
    }
}
