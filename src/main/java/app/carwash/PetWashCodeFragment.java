package app.carwash;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ca.tech1st.kermancarwash.R;

public class PetWashCodeFragment extends BaseWashFragment {
    /**
     * Service type sent with every code redeemed from this screen.
     */
    final String serviceType = "4";
    Button startButton;
    /**
     * Written by the positive button immediately before submitCode reads it.
     */
    String enteredCode;

    private void showCodeDialog(final View view) {
        // If anything fails while building or showing the dialog, the exception is swallowed and
        // no dialog appears.
        try {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View dialogView = inflater.inflate(R.layout.washcode_dialog, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setView(dialogView);

            final String prefCode = getActivity().getPreferences(Context.MODE_PRIVATE).getString("rewardCode","");
            final TextView textview = dialogView.findViewById(R.id.edittextWashCode);
            if(prefCode.length()==6){
                textview.setText(prefCode);
            }

            // Not cancelable, so only Use Code or Cancel can close the dialog, and both hide the
            // keyboard first.
            builder.setCancelable(false)
                    .setPositiveButton("Use Code", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //get the code entered
                            EditText wc = dialogView.findViewById(R.id.edittextWashCode);
                            enteredCode = wc.getText().toString();
                            // Only the length is validated here; for example, "12345" gets the
                            // toast and no transaction is run.
                            if (enteredCode.length() == 6) {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                                submitCode();
                            } else {
                                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                                showToast("Invalid wash code \nPlease try again");
                            }

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            EditText wc = dialogView.findViewById(R.id.edittextWashCode);
                            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(wc.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.show();
            final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard up right after show() so the field can be typed into
            // immediately.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
        }
    }

    public void submitCode() {
        try {
            // If any check returns false, the call does nothing further, and the user stays on
            // this screen.
            if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
                runTransaction("wc", "PET1", "0", enteredCode, serviceType);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_codepetwash, container, false);

        startButton = view.findViewById(R.id.btnPetWashStart);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                    showCodeDialog(view);
            }
        });

        return view;
    }
}
