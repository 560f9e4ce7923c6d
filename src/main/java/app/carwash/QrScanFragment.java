/*
 * Runs the back camera through a barcode detector. When the first detected barcode's raw value
 * equals a fixed expected string, it replaces the screen with WaitFragment. onCreateView builds
 * the camera source with continuous focus and the torch off. The preview surface callbacks tie the
 * camera to the surface: the camera starts when the surface is created and stops when it is
 * destroyed. scanState makes the screen switch happen only once, and torchOn follows the flash
 * mode set through the light button.
 */
package app.carwash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import ca.tech1st.kermancarwash.R;

public class QrScanFragment extends BaseWashFragment {
    SurfaceView cameraPreview;
    private CameraSource cameraSource;
    /**
     * Starts false to match the torch-off flag that onCreateView passes to startCamera.
     */
    boolean torchOn = false;
    /**
     * 0 until a matching code has triggered the switch, then 1 for the rest of this fragment's
     * life.
     */
    int scanState = 0;

    /**
     * Each call flips the flash mode and the flag together, so presses alternate between torch on
     * and torch off.
     */
    private void toggleTorch() {
        if(!torchOn) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            torchOn = true;
        }
        else {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            torchOn = false;
        }
    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean focus, boolean torch) {
        Context context = getActivity().getApplicationContext();
        Detector<Barcode> detector = new BarcodeDetector.Builder(context).build();
        cameraSource = new  CameraSource.CameraSourceBuilder(getActivity().getApplicationContext(), detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .setFocusMode(focus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();

       cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 1);
                    }
                    // Starts the preview into the surface once the surface exists; a failure, such
                    // as one from missing camera permission, is caught and its stack trace
                    // printed.
                    cameraSource.start(cameraPreview.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera whenever the preview surface goes away, such as when the view
                // is removed on a screen switch.
                cameraSource.stop();
            }
        });

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() > 0) {
                    // Only the first detected barcode is read; any others in the same batch are
                    // ignored.
                    String data = String.valueOf(barcodes.valueAt(0).rawValue);
                    if(data.equals("tech1stautoteller")) {
                        // detections keep arriving; switch screens only once
                        if (scanState == 0) {
                            scanState = 1;
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new WaitFragment()).commit();
                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linearView = inflater.inflate(R.layout.fragment_qrscan, container, false);

        cameraPreview = linearView.findViewById(R.id.camera_preview);
        Button lightButton = linearView.findViewById(R.id.btnLight);
        Button cancelButton = linearView.findViewById(R.id.btnCancel2);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the QR prep screen; replacing this view removes its surface, which
                // triggers the stop above.
                Fragment fragment = new QrPrepFragment();
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTorch();
            }
        });

        // Called after cameraPreview is assigned, because startCamera registers its surface
        // callback on that view.
        startCamera(true, false);
        return linearView;
    }
}
