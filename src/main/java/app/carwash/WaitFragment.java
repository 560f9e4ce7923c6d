/*
 * Sends the automatic wash transaction as soon as its view exists, using the wash code and amount
 * saved to preferences earlier.
 */
package app.carwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.kermancarwash.R;

public class WaitFragment extends BaseWashFragment {
    private String washChosen;
    private String washAmount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wait, container, false);

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // These are the keys that AutomaticFragment.startWash writes; a free wash arrives as "0",
        // which is not empty, so it is still sent.
        washChosen = prefs.getString("washChosen", "");
        washAmount = prefs.getString("washAmount", "");

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

       // onViewCreated runs after onCreateView, so both fields are already read. If either key is
       // missing the call is skipped; otherwise it is sent under service id "6".
       if(!washChosen.equals("") && !washAmount.equals(""))
        runTransaction("t", washChosen, washAmount, "", "6");
    }
}
