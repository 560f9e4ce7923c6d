/*
 * Shows a thank-you screen, sets the checkBalance preference to true and vibrates the device.
 */
package app.carwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.kermancarwash.R;

public class ThankYouOneFragment  extends BaseWashFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_thankyou1, container, false);

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putBoolean("checkBalance", true).apply();  //so new balance is loaded

        Vibrator v = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // The duration is in milliseconds, so the device vibrates for half a second each time this
        // screen is created.
        v.vibrate(500);

        return rootView;

    }
}
