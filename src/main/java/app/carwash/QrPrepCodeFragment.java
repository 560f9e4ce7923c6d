/*
 * Prepares a code scan. The scan button first runs the inherited network, transaction and payment
 * checks. It then asks for camera permission if needed, and swaps the content frame to
 * QrScanFragment2 only when all checks pass and the permission is granted. Cancel swaps the
 * content frame to AutomaticCodeFragment instead.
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

public class QrPrepCodeFragment extends BaseWashFragment {

    private void openScanner() {
        // If any check fails, the method returns without touching the camera permission or the
        // screen.
        if (hasNetwork() && isTransactionAllowed() && isPaymentReady()) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Uses request code 1; this method then returns without opening the scanner.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                // Reached only with the permission already granted, so the scan screen can use the
                // camera at once.
                Fragment fragment = new QrScanFragment2();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        }
    }

    @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View linearView = inflater.inflate(R.layout.fragment_qrprepcode, container, false);

            Button scanButton = linearView.findViewById(R.id.btnSacn);
            Button cancelButton = linearView.findViewById(R.id.btnCancel1);

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScanner();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces this screen in content_frame, so the scan is abandoned without
                    // running any checks.
                    Fragment fragment = new AutomaticCodeFragment();
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
            });
            return linearView;
        }

}
