/*
 * Drives the touchless automatic wash from choosing it to the teller's answer. A wash is paid from
 * the balance, taken as the free wash, or started with a wash code. The flow passes the QR prep
 * screen, which asks for the camera, then the scan screen, whose CameraSource is fed preview
 * frames carrying a code value. The Camera is reached through the scan fragment's cameraSource by
 * reflection; AppTest's barcode engine reads the value back, and the server records the outcome.
 */
package app.carwash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Spinner;
import android.widget.TextView;

import ca.tech1st.kermancarwash.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class AutomaticJobsTest extends AppTest {

    /**
     * Set by previewSurfaceCreated; cameraSees needs it.
     */
    private Camera camera;

    /** The device's part: a back camera with a torch, and the preview surface coming up. */
    private void previewSurfaceCreated() {
        // A default CameraInfo has facing 0, the back camera, so CameraSource.start opens camera
        // 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        // Calling surfaceCreated on each registered callback plays the surface coming up, which is
        // what starts the preview here.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        camera = ReflectionHelpers.getField(ReflectionHelpers.getField(screen(), "cameraSource"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        // The flash modes are added after start, so supports() accepts them when the Light button
        // calls setFlashMode.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    /** The camera sees a QR code: a preview frame whose grey plane starts with its value. */
    private void cameraSees(String value) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height grey bytes, then half as many colour bytes; 640x480
        // gives 307200+153600=460800. The value fills the start of the grey plane, and the zero
        // byte after it ends the barcode engine's read.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        System.arraycopy(value.getBytes(), 0, frame, 0, value.length());
        shadowOf(camera).invokePreviewCallback(frame);
        settle();
    }

    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void automaticWashFromTheBalanceThroughTheQrScan() throws Exception {
        customerWithBalance("10");
        click(R.id.btnUseAutomaitic);
        Spinner menu = activity.findViewById(R.id.spinnerMenu);
        assertEquals(4, menu.getCount());
        assertEquals("5 washes away from a free wash", ((TextView) activity.findViewById(R.id.textViewReward)).getText().toString());
        assertFalse(activity.findViewById(R.id.btnAutomaticStart).isClickable());
        // a wash over the balance, after one that it covers, locks Start again
        for (int wash : new int[] {2, 3, 2}) {
            menu.setSelection(wash);
            settle();
            // Start is clickable only for wash 2, which the $10 balance covers; choosing 3 gives
            // the toast checked below.
            assertEquals(wash == 2, activity.findViewById(R.id.btnAutomaticStart).isClickable());
        }
        assertEquals("Please select a lower amount\nAccount Balance $10.00", toast());
        click(R.id.btnAutomaticStart);

        assertTrue(screen() instanceof QrPrepFragment);
        // Without the permission, the first Scan click only requests CAMERA and stays on the prep
        // screen.
        click(R.id.btnSacn);
        assertTrue(screen() instanceof QrPrepFragment);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantCamera();
        click(R.id.btnSacn);
        assertTrue(screen() instanceof QrScanFragment);

        previewSurfaceCreated();
        // Light toggles the flash between torch and off.
        click(R.id.btnLight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click(R.id.btnLight);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        // A frame with any other value leaves the scan screen open.
        cameraSees("some other code");
        assertTrue(screen() instanceof QrScanFragment);
        cameraSees("tech1stautoteller");

        assertTrue(screen() instanceof ThankYouTwoFragment);
        // Wash 2 cost $9.00, leaving $1.00, and it is the second entry in the account's
        // transactions.
        assertEquals("1.00", server.account(userId()).balance.toString());
        assertTrue(server.account(userId()).transactions.get(1).endsWith("WASH2 $9.00"));
    }

    @Test
    public void freeWashAndATellerThatIsNotReady() throws Exception {
        customerWithBalance("0");
        // Five washes towards free turn Start into "Use Free Wash" even with a zero balance.
        server.account(userId()).washesTowardsFree = 5;
        server.tellerReady = false;
        try {
            click(R.id.btnUseAutomaitic);
            assertEquals("Use Free Wash", ((TextView) activity.findViewById(R.id.btnAutomaticStart)).getText().toString());
            ((Spinner) activity.findViewById(R.id.spinnerMenu)).setSelection(3);
            settle();
            click(R.id.btnAutomaticStart);
            grantCamera();
            click(R.id.btnSacn);
            previewSurfaceCreated();
            cameraSees("tech1stautoteller");
            assertTrue(dialogTitleAndMessage().startsWith("Not Ready: The exacta auto teller is not ready"));
            answer(DialogInterface.BUTTON_POSITIVE);
            assertTrue(screen() instanceof HomeFragment);
        } finally {
            server.tellerReady = true;
        }
        // The teller refused, so the count towards a free wash is unchanged.
        assertEquals(5, server.account(userId()).washesTowardsFree);
    }

    /**
     * Repeats the two clicks that requested the camera at the test's start; with the permission
     * granted, they lead to the wash code dialog.
     */
    private void enterAutomaticCode(String code) {
        menu(R.id.menuHome);
        click(R.id.btnWashCode);
        click(R.id.btnAutomaticCode);
        click(R.id.btnAutomaticCode);
        type(R.id.edittextWashCode, code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void automaticWashCodeThroughTheSecondScanner() {
        // A "wash3" code works for the automatic wash, while a "bay" code is refused for it.
        server.addCode("400003", "wash3", "11.00", "Never");
        server.addCode("400004", "bay", "5.00", "Never");
        click(R.id.btnWashCode);
        click(R.id.btnAutomaticCode);
        click(R.id.btnAutomaticCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantCamera();

        enterAutomaticCode("400004");
        assertEquals("Oops...: This wash code can not be used for the touchless automatic wash", dialogTitleAndMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        enterAutomaticCode("400003");
        assertTrue(screen() instanceof QrPrepCodeFragment);
        click(R.id.btnSacn);
        assertTrue(screen() instanceof QrScanFragment2);
        previewSurfaceCreated();
        cameraSees("tech1stautoteller");
        assertTrue(screen() instanceof ThankYou3Fragment);
        // Entering the same code again is refused as used.
        enterAutomaticCode("400003");
        assertEquals("Oops...: Wash code already used", dialogTitleAndMessage());
    }
}
