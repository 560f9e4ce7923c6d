/*
 * Prepares a QR scan. The scan button first checks camera permission and requests it when missing.
 * Only when the permission is granted does it call openScanner, which runs the inherited checks
 * before swapping the content frame to QrScanFragment. Cancel swaps the content frame to
 * AutomaticFragment. The order is the reverse of the code-scan prep screen, which runs the checks
 * before the permission.
 */
package app.carwash;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.tech1st.kermancarwash.R;

public class QrPrepFragment extends BaseWashFragment {
    private Button scanButton;
    private Button cancelButton;

    private void openScanner(){
        // If any check fails, nothing happens and the prep screen stays.
        if (hasNetwork() && isTransactionAllowed() && isPaymentReady()  ) {
            Fragment fragment = new QrScanFragment();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_qrprep, container, false);

        scanButton = linearView.findViewById(R.id.btnSacn);
        cancelButton = linearView.findViewById(R.id.btnCancel1);

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Uses request code 1; the scanner is not opened on this tap.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    openScanner();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back to AutomaticFragment in content_frame without any checks.
                    Fragment fragment = new AutomaticFragment();
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
        });

        return linearView;
    }
}
