/*
 * Collects any number of shots in the order they are taken. Each saved path is appended to
 * pathList, and the done button shows the running count. Done passes the whole list to
 * BatchActivity as "pathList" and closes this camera.
 */
package com.renvifen.scanner.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.scan.BatchActivity;
import com.renvifen.scanner.utils.ToastUtils;

import java.util.ArrayList;

/**
 * Regular capture: each shot is added to a list, and "完成" opens BatchActivity with them.
 */
public class BatchCameraActivity extends BaseCameraActivity {
    /**
     * The list lives only in memory, so the paths are lost if the activity is destroyed before
     * done is tapped.
     */
    private final ArrayList<String> pathList = new ArrayList<>();
    private Button done;

    @Override
    protected int layoutId() {
        return R.layout.activity_batch_camera;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        done = findViewById(R.id.camera_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until at least one picture exists, done only shows a warning.
                if (pathList.isEmpty()) {
                    ToastUtils.showToast(BatchCameraActivity.this, "请先拍摄图片");
                    return;
                }
                Intent intent = new Intent(BatchCameraActivity.this, BatchActivity.class);
                intent.putStringArrayListExtra("pathList", pathList);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onPictureSaved(String path) {
        pathList.add(path);
        // With three pictures taken, the button reads 完成(3).
        done.setText("完成(" + pathList.size() + ")");
    }
}
