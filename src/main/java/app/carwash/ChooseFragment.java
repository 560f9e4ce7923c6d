/*
 * Offers a spinner of wash equipment choices and, when one is picked, replaces the content_frame
 * container with the matching screen. The first entry is a disabled hint, and the choice is routed
 * by matching substrings of the selected label's text, not by its position.
 */
package app.carwash;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ca.tech1st.kermancarwash.R;

public class ChooseFragment extends BaseWashFragment {
    /**
     * Kept as a field so the selection listener can read the selected item.
     */
    Spinner spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_choose, container, false);

        spinner = vw.findViewById(R.id.spinnerAll);

        // Creating adapter for spinner
        String[] choices = new String[]{
                "Choose your equipment",
                "Use coin bays",
                "Use vacuums",
                "Free vending item",
                "Pet Wash",
                "Touchless Automatic"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_dropdown_item, choices) {
            @Override
            public boolean isEnabled(int position) {
                // Position 0 is only disabled in the drop-down list; the spinner still shows it as
                // the initial selection, and onItemSelected fires for it.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be used for hint
                    return false;
                } else {
                    return true;
                }
            }
        };
        // attaching data adapter to spinner
        spinner.setAdapter(adapter);


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = null;

                // Matching is case-sensitive and by substring, so renaming a label can break its
                // route; e.g. "Use coin bays" contains "bay", while the hint "Choose your
                // equipment" matches none of the tests and returns.
                String choice = spinner.getSelectedItem().toString();
                if (choice.contains("bay")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    // replace removes this fragment from the frame; no back-stack entry is added,
                    // so Back does not come back here.
                    fragmentTransaction.replace(R.id.content_frame, new CoinBayCodeFragment()).commit();
                } else if (choice.contains("vac")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, new VacuumWashFragment()).commit();
                } else if (choice.contains("vending")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, new VendingWashFragment()).commit();
                } else if (choice.contains("Pet")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, new PetWashCodeFragment()).commit();
                } else if (choice.contains("Touchless")) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.content_frame, new AutomaticCodeFragment()).commit();

                } else
                    return;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        return vw;

    }
}
