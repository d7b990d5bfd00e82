/*
 * Base screen for the app's cameras: subclasses supply the layout and decide what to do with each
 * saved picture. The camera is opened in onResume and released in onPause. The preview starts from
 * whichever comes last: the camera opening or the surface becoming ready. A shutter tap writes the
 * picture's bytes to a timestamped file on external storage, restarts the preview and passes the
 * path to onPictureSaved.
 */
package com.renvifen.scanner.camera;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.renvifen.scanner.R;
import com.renvifen.scanner.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A camera preview with a shutter and a back button. Each picture is saved to external storage
 * as CustomCameraActivity saves its own, then handed to onPictureSaved.
 */
public abstract class BaseCameraActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * This is null while paused or when opening failed; the shutter checks it before taking a
     * picture.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;

    protected abstract int layoutId();

    protected abstract void onPictureSaved(String path);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(layoutId());
        mHolder = ((SurfaceView) findViewById(R.id.camera_preview)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.camera_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null camera here means opening failed, for example for lack of camera
                // permission, so the user is told instead of the app crashing.
                if (mCamera == null) {
                    ToastUtils.showToast(BaseCameraActivity.this, "没有拍照权限，无法获取到相机以及使用");
                } else {
                    mCamera.takePicture(null, null, pictureCallback);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any failure in opening camera 0, such as a missing permission, is only logged and
            // leaves mCamera null.
            mCamera = Camera.open(0);
            // If the surface is not ready yet, surfaceCreated starts the preview again once it is.
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // Releasing on pause frees the camera for other apps and lets the next Camera.open in
            // onResume succeed.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            // The preview is rotated 90 degrees to match the fixed portrait orientation set in
            // onCreate.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change simply restarts the preview through the same path.
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            String path = Environment.getExternalStorageDirectory().getPath() + "/"
                    + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "recognition.png";
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure the preview is not restarted and the subclass is not
                // notified.
                return;
            }
            // takePicture stops the preview, so it is restarted here before the path is handed
            // over.
            camera.startPreview();
            onPictureSaved(path);
        }
    };
}
