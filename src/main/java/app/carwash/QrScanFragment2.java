/*
 * Shows a back-camera preview, passes frames to a barcode detector, and moves to the waiting
 * screen once a code with one fixed payload is read. onCreateView wires the cancel and light
 * buttons, then calls startCamera. startCamera builds the camera source and registers a surface
 * callback that starts and stops the camera with the preview surface's lifetime. The detector's
 * processor handles each batch of detections and uses scanDone so the screen switch happens once;
 * toggleTorch flips the flash, tracking its state in torchOn.
 */
package app.carwash;

import android.Manifest;
import android.annotation.SuppressLint;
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

public class QrScanFragment2 extends BaseWashFragment {

    SurfaceView cameraPreview;
    private CameraSource cameraSource;
    boolean torchOn = false;
    /**
     * Set to 1 after the first matching scan, so later detections in the same view do not push
     * another screen.
     */
    int scanDone = 0;

    /**
     * Relies on cameraSource having been built by startCamera; torchOn starts false, so the first
     * press turns the torch on.
     */
    private void toggleTorch(){

        if(torchOn == false) {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            torchOn = true;
        }
        else {
            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            torchOn = false;
        }
    }


    @SuppressLint("InlinedApi")
    private void startCamera(boolean startAutoFocus, boolean useFlash) {

        final Context context = getActivity().getApplicationContext();

        Detector<Barcode> barcodeDetector =
                new BarcodeDetector.Builder(context).build();

        // Asks the back camera for a 1600x1024 preview at 15 fps; a null focus or flash mode is
        // passed when the matching flag is false.
        cameraSource = new CameraSource.CameraSourceBuilder(getActivity().getApplicationContext(), barcodeDetector).setFacing(Camera.CameraInfo.CAMERA_FACING_BACK).setRequestedPreviewSize(1600, 1024).setRequestedFps(15.0f).setFocusMode(startAutoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).build();

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @SuppressLint("MissingPermission")
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                    }
                    // Starting here rather than in startCamera means the camera is only started
                    // once the preview surface exists to draw on.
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
                // Stops the camera whenever the preview surface goes away, for example when this
                // fragment is replaced.
                cameraSource.stop();
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {
                    // Only the first barcode in the batch is checked; others in the same frame are
                    // ignored.
                    String data = String.valueOf(barcodes.valueAt(0).rawValue);

                    if(data.equals("tech1stautoteller")){
                        if(scanDone == 0) {  //to prevent two screens
                            // Set before the transaction is committed, so detections arriving
                            // while the switch is under way see 1 and skip it.
                            scanDone = 1;
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, new WaitFragment2()).commit();
                        }
                    }
                }
            }

        });

    }




    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_qrscan, container, false);

        cameraPreview = rootView.findViewById(R.id.camera_preview);
        Button cancelButton = rootView.findViewById(R.id.btnCancel2);
        Button lightButton = rootView.findViewById(R.id.btnLight);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new QrPrepFragment()).commit();

            }
        });

        lightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleTorch();
            }
        });


        // Autofocus on and flash off, which matches torchOn's initial false.
        startCamera(true, false);

        return rootView;

    }

}
