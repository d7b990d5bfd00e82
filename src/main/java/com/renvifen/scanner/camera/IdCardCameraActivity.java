package com.renvifen.scanner.camera;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.scan.ScanIdCardActivity;

/**
 * The ID card camera: shoots the side given as "id_scanType" (1 front, 2 back) and hands the
 * picture back to ScanIdCardActivity.
 */
public class IdCardCameraActivity extends BaseCameraActivity {

    @Override
    protected int layoutId() {
        return R.layout.activity_id_card_camera;
    }

    @Override
    protected void onPictureSaved(String path) {
        startActivity(ScanIdCardActivity.BuildIntent(this, path, getIntent().getIntExtra("id_scanType", 1)));
        finish();
    }
}
