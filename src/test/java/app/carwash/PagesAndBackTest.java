/*
 * Checks the URL each menu page's WebView last loaded and how the contact page's WebViewClient
 * splits web links from other schemes. It also checks that Back from a screen opened on Home
 * returns there, and that a second Back then finishes the activity.
 */
package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import ca.tech1st.kermancarwash.R;

import org.junit.Test;

public class PagesAndBackTest extends AppTest {

    /**
     * Opens the menu item, then looks up R.id.webView in the activity; every page is found under
     * that same id.
     */
    private WebView page(int item) {
        menu(item);
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void menuPagesLoadTheirUrls() {
        assertEquals("https://promo.carwash.example/washapp/promoboard.aspx?pass=PROMO_PASSWORD_PLACEHOLDER",
                shadowOf(page(R.id.menuPromotions)).getLastLoadedUrl());
        assertEquals("https://www.facebook.com/example.page/", shadowOf(page(R.id.menuFacebook)).getLastLoadedUrl());
        assertEquals("https://www.washvendor.example/app/privacy.aspx?wash=camera",
                shadowOf(page(R.id.menuPrivacy)).getLastLoadedUrl());
    }

    @Test
    public void contactHandsMailLinksToAnotherAppAndKeepsWebLinks() {
        WebView contact = page(R.id.menuContact);
        assertEquals("https://www.washapp.example/washapp/contact.aspx?pass=Contact", shadowOf(contact).getLastLoadedUrl());
        // false leaves the https link to the WebView itself, so no activity may be started.
        assertFalse(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "https://www.washapp.example/map"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "mailto:info@washapp.example"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mailto:info@washapp.example", intent.getDataString());
        // a device with no app for the link
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(contact).getWebViewClient().shouldOverrideUrlLoading(contact, "tel:5551234567"));
    }

    @Test
    public void backFromAScreenOpenedFromHomeReturnsHome() {
        click(R.id.btnWashCode);
        assertTrue(screen() instanceof WashCodeFragment);
        activity.onBackPressed();
        // settle() is needed because popping the fragment back stack is asynchronous and the new
        // screen is read right after.
        settle();
        assertTrue(screen() instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        // With Home the only screen left, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
