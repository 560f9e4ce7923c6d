package app.carwash;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.tech1st.kermancarwash.R;

public class WaitFragment2 extends BaseWashFragment {
    private String chosenCode;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_wait, container, false);
        chosenCode = getActivity().getPreferences(Context.MODE_PRIVATE).getString("washCodeChosen","");

        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty default means that when no code has been saved, nothing is sent and only the
        // wait layout is shown.
        if(!chosenCode.equals("")) {
            runTransaction("wc", "WASH0", "0", chosenCode, "6");
        }
    }
}
