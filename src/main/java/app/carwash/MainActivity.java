/*
 * Shows one screen at a time in R.id.content_frame, replacing it from the options menu. Fragment
 * changes go on no back stack, so only the "frag" flag in the activity's preferences keeps the
 * back key from leaving the activity.
 */
package app.carwash;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import ca.tech1st.kermancarwash.R;

/**
 * The start: shows HomeFragment in R.id.content_frame, and offers in its menu the screens that
 * nothing else opens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Each call replaces the shown fragment, and the replaced screen cannot be reached again with
     * back.
     */
    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the framework restores the shown fragment, so Home is added only on a
        // first start.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item builds a new fragment and returns true as handled; unknown ids go to the
        // superclass.
        int id = item.getItemId();
        if (id == R.id.menuHome) {
            show(new HomeFragment());
        } else if (id == R.id.menuAccount) {
            show(new AccountFragment());
        } else if (id == R.id.menuRewards) {
            show(new RewardsFragment());
        } else if (id == R.id.menuPromotions) {
            show(new WebViewFragment());
        } else if (id == R.id.menuFacebook) {
            show(new WebViewFragment2());
        } else if (id == R.id.menuPrivacy) {
            show(new PrivacyWebFragment());
        } else if (id == R.id.menuContact) {
            show(new ContactWebFragment());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // Screens opened from Home set "frag": back returns to Home from them.
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs.getBoolean("frag", false)) {
            // The flag is cleared before Home is shown, so the next back press, unless a screen
            // sets the flag again, goes to the default handling.
            prefs.edit().putBoolean("frag", false).apply();
            show(new HomeFragment());
        } else {
            super.onBackPressed();
        }
    }
}
