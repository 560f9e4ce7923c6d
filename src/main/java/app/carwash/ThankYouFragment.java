/*
 * Inflates the basic thank-you layout, stores checkBalance as true in the activity's preferences,
 * and vibrates the device once for 500 milliseconds on every onCreateView call.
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

public class ThankYouFragment extends BaseWashFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vw = inflater.inflate(R.layout.fragment_thankyou, container, false);
        // These preferences belong to the hosting activity, so the flag is only seen by code that
        // reads the same activity's preferences.
        SharedPreferences settings = this.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("checkBalance",true);
        editor.apply();
        Vibrator v = (Vibrator) this.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500L);
        return vw;
    }


}
