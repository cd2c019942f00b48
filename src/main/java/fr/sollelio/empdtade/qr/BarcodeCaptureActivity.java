/*
 * Shows the camera full screen and passes its frames to a barcode detector, which reports back to
 * this activity. The camera starts only when two things hold: a CameraSource exists, and it is
 * built once the camera permission is granted; and the preview surface exists. Whichever of these
 * comes last calls startCamera, so onCreate, onRequestPermissionsResult and surfaceCreated may
 * come in any order. The first non-empty detection sets the result and finishes the activity.
 * surfaceDestroyed stops the camera and onDestroy releases it.
 */
package fr.sollelio.empdtade.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Camera preview that reads a QR code. The first barcode detected is returned to the caller under
 * "Barcode" with CommonStatusCodes.SUCCESS. The extra "AutoFocus" turns auto-focus on; this
 * CameraSource has no flash setting, so "UseFlash" false asks for nothing.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    /**
     * Request code checked in onRequestPermissionsResult; the answer to any other request is
     * ignored.
     */
    private static final int RC_CAMERA = 2;
    private SurfaceView preview;
    private CameraSource cameraSource;
    /**
     * True between surfaceCreated and surfaceDestroyed. The camera can only start on a surface
     * that exists, so startCamera checks this flag together with cameraSource.
     */
    private boolean surfacePrete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
        // The callback is registered before the permission check, so surfaceCreated can still
        // start a source that was built earlier.
        preview.getHolder().addCallback(this);

        // The camera starts once the permission is granted, at run time if need be.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
        }
    }

    /**
     * Builds a detector with its default settings and makes this activity its processor, so
     * results arrive in receiveDetections. A detector that is not operational yet is only logged;
     * the source is still built and started.
     */
    private void createCameraSource() {
        BarcodeDetector detector = new BarcodeDetector.Builder(getApplicationContext()).build();
        detector.setProcessor(this);
        if (!detector.isOperational()) {
            Log.w("Barcode", "Le détecteur n'est pas encore disponible");
        }
        // Auto-focus follows the caller's AutoFocus extra and is off when the extra is absent.
        cameraSource = new CameraSource.Builder(getApplicationContext(), detector)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .build();
        // Starts at once only if the surface is already there; otherwise surfaceCreated starts it.
        startCamera();
    }

    private void startCamera() {
        // When either the source or the surface is missing this does nothing, and the later event
        // tries again.
        if (cameraSource != null && surfacePrete) {
            try {
                cameraSource.start(preview.getHolder());
            } catch (IOException | SecurityException e) {
                Log.e("Barcode", "Impossible de démarrer la caméra", e);
                // On failure the source is released and set to null, so later surface events skip
                // it and onDestroy does not release it twice.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted camera permission for this request builds the source. A denial, or an
        // empty result from an interrupted request, starts nothing.
        if (requestCode == RC_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        }
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Frames can still arrive after finish. The isFinishing check keeps them from setting the
        // result again. Only the item at index 0 of the detected set is returned.
        if (barcodes.size() > 0 && !isFinishing()) {
            Intent data = new Intent();
            data.putExtra("Barcode", barcodes.valueAt(0));
            setResult(CommonStatusCodes.SUCCESS, data);
            finish();
        }
    }

    @Override
    public void release() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfacePrete = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared first so that startCamera never uses a surface that is gone. The
        // source is stopped but kept, so a new surface starts it again.
        surfacePrete = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the permission was never granted or when starting failed.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }
}
