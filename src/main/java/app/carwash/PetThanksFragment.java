/*
 * Sets the checkBalance flag in the activity's preferences and vibrates the device for 500 ms each
 * time the view is created. It also offers a button that swaps the content frame to the pet wash
 * add-time screen.
 */
package app.carwash;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.tech1st.kermancarwash.R;

public class PetThanksFragment extends BaseWashFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_petthanks, container, false);
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        preferences.edit().putBoolean("checkBalance", true).apply();
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);

        Button addTimeButton = linearView.findViewById(R.id.btnAddTime);
        addTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Fragment fragment = new PetWashAddTimeFragment();
                    // replace removes the current fragment from content_frame, so this screen is
                    // gone after the switch; if the switch fails, the exception is ignored and the
                    // screen stays.
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                } catch (Exception ex) {
                }
            }
        });

        return linearView;

    }
}
