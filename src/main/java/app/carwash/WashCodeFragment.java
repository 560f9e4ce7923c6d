package app.carwash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ca.tech1st.kermancarwash.R;

public class WashCodeFragment extends BaseWashFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_washcode, container, false);

        Button coinbayCodeButton = view.findViewById(R.id.btnUseCoinBayCode);
        Button vacuumCodeButton = view.findViewById(R.id.btnVacuumCode);
        Button vendingCodeButton = view.findViewById(R.id.btnVendingCode);
        Button petWashCodeButton = view.findViewById(R.id.btnPetWashCode);
        Button automaticCodeButton = view.findViewById(R.id.btnAutomaticCode);
        SharedPreferences.Editor prefEdit = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // An empty value fails the six-character check in the code dialogs, so the field stays
        // blank there.
        prefEdit.putString("rewardCode","").apply();
        petWashCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The transaction is not added to the back stack, so Back does not return to this
                // menu through the fragment manager.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new PetWashCodeFragment()).commit();
            }
        });
        automaticCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new AutomaticCodeFragment()).commit();
            }
        });

        coinbayCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                  getFragmentManager().beginTransaction().replace(R.id.content_frame, new CoinBayCodeFragment()).commit();

            }
        });

        vacuumCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                getFragmentManager().beginTransaction().replace(R.id.content_frame, new VacuumWashFragment()).commit();
            }
        });

        vendingCodeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Every button follows the same pattern: a new fragment instance is created for
                // each tap and replaces whatever is in content_frame.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new VendingWashFragment()).commit();
            }
        });
        return view;
    }

}
