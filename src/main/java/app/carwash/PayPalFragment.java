/*
 * Opens the payment web page in a WebView and passes the stored userId as a query parameter. It
 * also sets the payPal and checkBalance flags in the activity's preferences. Every link followed
 * in the page loads inside the same WebView.
 */
package app.carwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.tech1st.kermancarwash.R;

public class PayPalFragment extends BaseWashFragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_webview2, container, false);

        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // When no userId is stored this is an empty string, so the URL ends with "userID=" and no
        // value.
        String userId = preferences.getString("userId","");
        preferences.edit().putBoolean("payPal", true).apply();

        WebView myWebView = linearView.findViewById(R.id.webView);
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false keeps each link in this WebView, so the whole payment flow stays
                // inside it.
                return false;
            }

        });
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String url = "https://www.washapp.example/washapp/default.aspx" + "?userID=" + userId;
        myWebView.loadUrl(url);
        preferences.edit().putBoolean("checkBalance", true).apply();
        showToast("Connecting to PayPal... \n\n Please Wait");

        return linearView;
    }
}
