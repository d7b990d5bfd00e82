/*
 * Shows a full-screen portrait camera preview, lets the user pick a recognition mode, and sends a
 * captured or gallery image's file path on to a recognition screen. The camera is opened in
 * onResume and released in onPause and when the preview surface is destroyed, while the surface
 * callbacks start or restart the preview. Clicks, network callbacks and the shutter all post
 * message codes to mHandler, which updates the shared scanType, isShowAd, isClick and VIP flags
 * and the mode highlight on the main thread. A saved or picked image reaches dealPicture, which
 * for scanType 0 or 2 opens the matching activity directly, or first plays a video ad when ads are
 * on and the local VIP flag is off.
 */
package com.renvifen.scanner.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.scan.ScanFormActivity;
import com.renvifen.scanner.activity.scan.ScanIdCardActivity;
import com.renvifen.scanner.activity.scan.ScanTextActivity;
import com.renvifen.scanner.ad.TTAdManagerHolder;
import com.renvifen.scanner.http.HttpManager;
import com.renvifen.scanner.http.HttpRequestCallBack;
import com.renvifen.scanner.http.javabean.AdPayJavaBean;
import com.renvifen.scanner.utils.Base64Util;
import com.renvifen.scanner.utils.SharedPreferencesUtil;
import com.renvifen.scanner.utils.ToastUtils;
import com.renvifen.scanner.view.dialog.AdVideoCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;

/**
 * Registers itself as the preview surface's callback, so surface creation, resizing and
 * destruction drive the camera's preview state alongside the activity lifecycle.
 */
public class CustomCameraActivity extends Activity implements SurfaceHolder.Callback{

    private Camera mCamera;
    private SurfaceView mPreview;
    private SurfaceHolder mHolder;
    /**
     * Camera index handed to Camera.open; it stays 0 throughout, so the same camera is opened on
     * every resume.
     */
    private int cameraId = 0;
    /**
     * Torch state: flipped on each flash click, then read by message 7 to pick the icon and by
     * flashOfLight to set the flash mode.
     */
    private boolean isOpen = false;
    private ImageView flashLight;
    private TextView tvType1,tvType2,tvType3,tvType4,tvType5;//全文，手写，身份证，表格，常规
    private String imagePath =null;
    private ImageView btn_album_aca;//相册
    private ImageView btn_back_aca;//返回
    private Button btn_photo_aca;//拍照
    private int scanType = 0; //0:全文/手写，1：身份证，2：表格
    private AlertDialog dialog;
    private boolean isVipOnline = false;//服务器VIP
    /**
     * True once the CAMERA permission is known to be granted, in onCreate or in the permission
     * result; every button except album and back checks it first and shows a toast when it is
     * false.
     */
    private boolean isCamera = false;
    /**
     * Set by messages 30 and 31 from selectAd's response; dealPicture reads it to choose between
     * showAd and going straight to the result screen.
     */
    private boolean isShowAd = false;
    /**
     * Read once in initView from the stored "vip" preference; when true, showAd skips the video
     * and navigates at once.
     */
    private boolean isVIP = false;//本地VIP
    /**
     * Shutter gate: cleared after each shot and set again by message 14 five seconds later, so a
     * shot is taken at most once per five seconds.
     */
    private boolean isClick = true;
    private boolean isRight = false;
    private TTAdManagerHolder adMangage;
    private HttpManager httpManager;
    private List<String> bitmapPathList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);
        // initView must run before setClick, because setClick attaches listeners to views that
        // initView looks up.
        initTitle();
        initView();
        setClick();
        selectAd();
        adMangage = TTAdManagerHolder.getInstance();
        httpManager = HttpManager.getInstance();
        scanType = 0;
        // Request code 0 is answered in onRequestPermissionsResult; until then isCamera stays
        // false and the camera buttons only show a toast.
        if (ContextCompat.checkSelfPermission(CustomCameraActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(CustomCameraActivity.this,
                    new String[] { Manifest.permission.CAMERA },0);
        }else{
            isCamera =true;
        }
    }

    private void initTitle() {
        // Portrait is locked, which matches the fixed 90-degree display rotation applied in
        // setStartPreview.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Lets the layout draw under a transparent status bar, with the light-status-bar flag,
            // on API 21 and above.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void setClick(){
        // Each view gets its own listener instance; the listener keeps no state and dispatches on
        // the clicked view's id.
        mPreview.setOnClickListener(new CustomcameraClick());
        btn_album_aca.setOnClickListener(new CustomcameraClick());
        btn_back_aca.setOnClickListener(new CustomcameraClick());
        btn_photo_aca.setOnClickListener(new CustomcameraClick());
    }
    private void initView() {
        flashLight = findViewById(R.id.camera_flash_img);
        mPreview = findViewById(R.id.preview);
        mHolder = mPreview.getHolder();
        // Adding this activity as the holder callback is what makes surfaceCreated, surfaceChanged
        // and surfaceDestroyed run for the preview.
        mHolder.addCallback(this);
        btn_album_aca = findViewById(R.id.btn_pis_aca);
        btn_back_aca = findViewById(R.id.btn_back_aca);
        btn_photo_aca = findViewById(R.id.btn_photo_aca);
        flashLight.setOnClickListener(new CustomcameraClick());

        tvType1 = findViewById(R.id.ccamera_tv1);
        tvType1.setOnClickListener(new CustomcameraClick());
        tvType2 = findViewById(R.id.ccamera_tv2);
        tvType2.setOnClickListener(new CustomcameraClick());
        tvType3 = findViewById(R.id.ccamera_tv3);
        tvType3.setOnClickListener(new CustomcameraClick());
        tvType4 = findViewById(R.id.ccamera_tv4);
        tvType4.setOnClickListener(new CustomcameraClick());
        tvType5 = findViewById(R.id.ccamera_tv5);
        tvType5.setOnClickListener(new CustomcameraClick());
        // Only the exact stored string "1" counts as VIP; any other stored value gives false.
        if(SharedPreferencesUtil.getString(this,"vip").equals("1")){
            isVIP = true;
        }else{
            isVIP = false;
        }
    }

    //拍照
    public void takePhoto(){
        // Takes the first entry of each supported-size list, whose order the device decides.
        // Without an open camera (busy, or not yet permitted) there is nothing to take.
        if (mCamera == null) {
            return;
        }
        Camera.Parameters mParameters = mCamera.getParameters();
        //设置预览分辨率
        Camera.Size mSize = mParameters.getSupportedPreviewSizes().get(0);
        mParameters.setPreviewSize(mSize.width, mSize.height);
        //设置图片分辨率
        Camera.Size mPictureSize = mParameters.getSupportedPictureSizes().get(0);
        mParameters.setPictureSize(mPictureSize.width, mPictureSize.height);
        mCamera.setParameters(mParameters);
        // The shutter is queued as message 11, so takePicture runs on the main looper after the
        // new parameters have been applied.
        mHandler.sendEmptyMessage(11);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Request code 3; a refusal only produces a toast in onRequestPermissionsResult.
        getFilePermission();
        // The camera is opened here rather than in onCreate because onPause releases it; if
        // getCamera returns null, the resulting exception is caught and logged inside
        // setStartPreview.
        if(mCamera==null) {
            mCamera = getCamera();
            if(mHolder!=null) {
                setStartPreview(mCamera,mHolder);
            }
        }else{
            setStartPreview(mCamera,mHolder);
        }
        // Every resume resets the mode to full text: message 0 highlights tvType1, and message 12
        // refreshes the user info.
        scanType = 0;
        //设置默认全文识别
        mHandler.sendEmptyMessage(0);
        mHandler.sendEmptyMessage(12);
    }

    @Override
    protected void onPause() {
        // Releasing here gives the camera back to the system; onResume finds mCamera null and
        // opens it again.
        super.onPause();
        //释放相机资源
        releaseCamera();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending shutter reset and nulling mHandler lets the selectAd callbacks
        // detect a destroyed screen through their null checks.
        if (mHandler != null) {
            mHandler.removeMessages(14);
            mHandler = null;
        }
    }
    /**
     * 后面读写权限，用于读文件等操作
     */
    private void getFilePermission() {
        // Only the write permission is checked; when it is missing, both read and write are
        // requested together.
        String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ActivityCompat.checkSelfPermission(CustomCameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {  //存储空间权限
            ActivityCompat.requestPermissions(CustomCameraActivity.this, PERMISSIONS, 3);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v("TAG","onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    /**
     * 初始化相机
     */
    private Camera getCamera() {
        // Returns null when opening fails, for example when the camera is busy or not permitted,
        // so every caller has to cope with null.
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * 开启相机预览
     */
    private void setStartPreview(Camera camera,SurfaceHolder holder){
        // Any failure, including a null camera or a surface that is not ready, is logged, and the
        // preview stays off.
        try {
            camera.setPreviewDisplay(holder);
            //矫正相机相片旋转角度
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *销毁camera
     */
    private void releaseCamera() {
        // Stop, clear the callback, release, then null the field, so the later null checks skip it
        // and onResume reopens it.
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Uses the stored mHolder, which is the same holder the callback was registered on.
        setStartPreview(mCamera,mHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is restarted so that the new surface size takes effect, if the camera opened.
        if (mCamera == null) {
            return;
        }
        mCamera.stopPreview();
        setStartPreview(mCamera,mHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away; the next onResume opens it again.
        releaseCamera();
    }
    //将tv文本颜色改成白色
    private void changeTvWhite(){
        // Resets all five mode labels, so the caller can then colour just the selected one.
        tvType1.setTextColor(Color.WHITE);
        tvType2.setTextColor(Color.WHITE);
        tvType3.setTextColor(Color.WHITE);
        tvType4.setTextColor(Color.WHITE);
        tvType5.setTextColor(Color.WHITE);
    }

    /**
     * Handles every button on this screen by view id; each action that needs the camera is gated
     * on isCamera.
     */
    private class CustomcameraClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.camera_flash_img://打开闪光灯
                    if(isCamera) {
                        // The flag is flipped first, so message 7 and flashOfLight both see the
                        // new state.
                        isOpen = !isOpen;
                        mHandler.sendEmptyMessage(7);
                        flashOfLight(isOpen);
                    }else{
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.ccamera_tv1://全文
                    if(isCamera){
                        mHandler.sendEmptyMessage(0);
                    }else {
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.ccamera_tv2://手写
                    if(isCamera) {
                        mHandler.sendEmptyMessage(1);
                    }else {
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.ccamera_tv3://身份证
                    if(isCamera){
                        // ID-card and regular modes leave this screen for their own activity
                        // rather than changing scanType.
                        Intent scanId = new Intent(CustomCameraActivity.this,ScanIdCardActivity.class);
                        startActivity(scanId);
                        CustomCameraActivity.this.finish();
                    }else{
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.ccamera_tv4://表格
                    if(isCamera) {
                        mHandler.sendEmptyMessage(3);
                    }else {
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.ccamera_tv5://常规
                    if(isCamera){
                        Intent usuallyCame = new Intent(CustomCameraActivity.this, BatchCameraActivity.class);
                        startActivity(usuallyCame);
                        CustomCameraActivity.this.finish();
                    }else {
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                case R.id.btn_pis_aca://打开相册获取圖片
                    // The gallery needs write permission; request code 1 opens the album once that
                    // permission is granted.
                    if (ContextCompat.checkSelfPermission(CustomCameraActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(CustomCameraActivity.this, new String[]{Manifest.
                                permission.WRITE_EXTERNAL_STORAGE},1);
                    }else {
                        openAlbum();
                    }
                    break;
                case R.id.btn_back_aca://确认退出
                    CustomCameraActivity.this.finish();
                    break;
                case R.id.preview://聚焦
                    if(isCamera && mCamera != null) {
                        // Focus is triggered with a null callback, so its outcome is ignored.
                        mCamera.autoFocus(null);
                    }
                    break;
                case R.id.btn_photo_aca:
                    if(isCamera) {
                        // Example: a tap at 0 s shoots, a tap at 3 s is ignored, and a tap at 6 s
                        // shoots again, because message 14 reopened the gate at 5 s.
                        if (isClick) {
                            takePhoto();
                            isClick = false;
                            mHandler.sendEmptyMessageDelayed(14, 5000);
                        }
                    }else {
                        ToastUtils.showToast(CustomCameraActivity.this,"没有拍照权限，无法获取到相机以及使用");
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 图片回调
     */
    Camera.PictureCallback mpictureCallback=new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The name is the current time to the second plus a fixed suffix in the external
            // storage root, so two shots in the same second would share a name; the five-second
            // shutter gate keeps shots further apart.
            String mFilePic= Environment.getExternalStorageDirectory().getPath() + "/" + new SimpleDateFormat(
                    "yyyyMMddHHmmss").format(new
                    Date(System.currentTimeMillis()))+"recognition.png";
            File file = new File(mFilePic);
            // Creates the parent folder if it is missing, so that opening the output stream can
            // succeed.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(data);
                fos.close();
                // Routing happens only after the bytes are written; an IOException leaves the user
                // on the camera screen, told so.
                dealPicture(mFilePic);
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.showToast(CustomCameraActivity.this, "保存图片失败");
            }
        }
    };

    /**
     * Built in a field initializer on the main thread, so every message is handled on the UI
     * thread; returning false also lets the default Handler.handleMessage run, which does nothing
     * here.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 0://全文识别
                    scanType = 0;
                    changeTvWhite();
                    tvType1.setTextColor(getResources().getColor(R.color.camera_blue));
                    break;
                case 1:
                    // Handwriting uses the same route as full text; only the highlighted label
                    // differs.
                    scanType = 0;
                    changeTvWhite();
                    tvType2.setTextColor(getResources().getColor(R.color.camera_blue));
                    break;
                case 2://身份证
                    scanType = 1;
                    changeTvWhite();
                    tvType3.setTextColor(getResources().getColor(R.color.camera_blue));
                    break;
                case 3://表格
                    scanType = 2;
                    changeTvWhite();
                    tvType4.setTextColor(getResources().getColor(R.color.camera_blue));
                    break;
                case 4://常规拍摄
                    // Regular mode leaves scanType as it was and only moves the highlight.
                    changeTvWhite();
                    tvType5.setTextColor(getResources().getColor(R.color.camera_blue));
                    break;
                case 30:
                    isShowAd = true;
                    // Ads are switched on by selectAd when the server's flag is 1.
                    adMangage.initAd(CustomCameraActivity.this);
                    break;
                case 31:
                    isShowAd = false;
                    break;
                case 7://闪光灯切换
                    if(isOpen){
                        flashLight.setImageResource(R.drawable.config_ocr_light_on);
                    }else{
                        flashLight.setImageResource(R.drawable.config_ocr_light_off);
                    }
                    break;
                case 11://拍照
                    // Reached only from takePhoto, which has already checked that mCamera is not
                    // null.
                    mCamera.takePicture(null,null,mpictureCallback);
                    break;
                case 12:
                    httpManager.getUserInfo(CustomCameraActivity.this);
                    // The callback is set after the request has been started; it reads the stored
                    // "vip" preference rather than jsonReult, and any value other than "0" counts
                    // as VIP.
                    httpManager.setCallBack(new HttpRequestCallBack() {
                        @Override
                        public void callBack(String jsonReult, boolean result) {
                            if(!SharedPreferencesUtil.getString(CustomCameraActivity.this,"vip").equals("0")){
                                isVipOnline = true;
                            }else {
                                isVipOnline = false;
                            }
                        }
                    });
                    break;
                case 14:
                    // Reopens the shutter five seconds after a shot; onDestroy removes this
                    // message if it is still pending.
                    isClick = true;
                    break;
            }
            return false;
        }
    });

    //识别相片页面
    private void dealPicture(String path){
        // Only modes 0 and 2 lead anywhere; any other value leaves the saved file in place and the
        // user on the camera screen.
        switch (scanType){
            case 0://全文识别
                if(isShowAd)
                    showAd(0,path);
                else
                    typeToActivity(0,path);
                break;
            case 2://表格
                if(isShowAd)
                    showAd(2,path);
                else
                    typeToActivity(2,path);
                break;
            default:
                break;
        }

    }

    /**
     * 相册选图结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from openAlbum; a cancelled pick returns without RESULT_OK and is
        // ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                handleImageOnKitKat(data);
            } else {
                handleImageBeforeKitKat(data);
            }
        }
    }
    private void openAlbum() {
        // ACTION_GET_CONTENT restricted to images; the chosen Uri comes back in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When the camera permission is granted, onCreate is run again to rebuild the views
            // and listeners before isCamera is set.
            case 0:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showToast(CustomCameraActivity.this,"重新加载相机..");
                    onCreate(null);
                    isCamera = true;
                } else {
                    isCamera = false;
                    ToastUtils.showToast(CustomCameraActivity.this,"请打开相机权限,未打开无法使用识别功能");
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    Toast.makeText(this, "请打开权限,未打开无法使用识别功能", Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                // Only a refusal is reported; a grant needs no further step.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请前往设置中打开应用存储权限，未打开无法使用识别功能。", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        Uri uri = data.getData();
        imagePath = null;
        // Handles four Uri forms. A media document id such as "image:42" yields "42" and the
        // selection "_id=42"; a downloads id is parsed as a long; a plain content Uri is queried
        // directly; a file Uri gives its path directly. Any other form leaves imagePath null.
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            }else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){
            imagePath = getImagePath(uri,null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            imagePath = uri.getPath();
        }
        Log.d("---Person", "从相册选择的图片的路径,imagePath:"+imagePath);
        // The picked file is compressed into a copy in the app's cache, which is routed; the
        // user's own picture stays as it is. No path, or a picture that cannot be read, goes
        // nowhere.
        Bitmap bitmap = Base64Util.compressImageFromFile(imagePath);//进行压缩
        // The cache copy takes the picked file's name, e.g. a picked IMG_1.jpg becomes
        // cacheDir/IMG_1.jpg, so picking another file with the same name replaces the earlier
        // copy.
        File file = bitmap == null ? null : Base64Util.saveBitmapFile(bitmap, new File(getCacheDir(), new File(imagePath).getName()).getPath());
        if(file == null || !file.exists()){
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        dealPicture(file.getPath());
    }
    private void handleImageBeforeKitKat(Intent data) {
        // On this path there is no compression or copy step; the provider's path, which may be
        // null, goes straight to dealPicture.
        Uri uri = data.getData();
        dealPicture(getImagePath(uri, null));
    }
    private String getImagePath(Uri uri, String selection) {
        // Reads the DATA column of the first row only, and returns null when there is no cursor or
        // no rows.
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 闪光灯处理
     */
    private void flashOfLight(boolean isOpen){
        // TORCH keeps the flash lit continuously during preview; any failure from getParameters or
        // setParameters is logged, and isOpen keeps its new value.
        if(isOpen){
            try{
                Camera.Parameters mParam = mCamera.getParameters();
                mParam.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(mParam);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try {
                Camera.Parameters mParam = mCamera.getParameters();
                mParam.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(mParam);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void selectAd(){
        // The response may arrive after the screen is gone, hence the mHandler null checks before
        // posting.
        HttpManager.getInstance().httpSelectAdPay(this, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                Log.d("-SelectAdPay onErr",e.toString());
                if (mHandler == null) {//界面已销毁
                    return;
                }
                mHandler.sendEmptyMessage(31);
            }

            @Override
            public void onResponse(String response, int id) {
                Log.d("-SelectAdPay onSu",response);
                if (mHandler == null) {//界面已销毁
                    return;
                }
                Gson gson = new Gson();
                AdPayJavaBean bean = gson.fromJson(response,AdPayJavaBean.class);
                if(bean!=null){
                    // Ads are turned on only when editiongg is exactly 1; any other value, a null
                    // parse result or a network error posts 31 and turns them off.
                    if(bean.getEditiongg()==1){
                        mHandler.sendEmptyMessage(30);
                    }else{
                        mHandler.sendEmptyMessage(31);
                    }
                }else{
                    mHandler.sendEmptyMessage(31);
                }
            }
        });
    }
    private void showAd(final int scanType, final String file){
        // The scanType parameter shadows the field, so the mode is captured when the ad starts and
        // kept for the callback.
        if(isVIP){
            typeToActivity(scanType,file);
        }else{
            adMangage.initAd(this);
            adMangage.showVedio(this);
            // The callback is set after showVedio; navigation happens only when it reports true,
            // and false leaves the user on the camera screen.
            adMangage.setCallBack(new AdVideoCallBack() {
                @Override
                public void callback(boolean isRight) {
                    if(isRight)
                        typeToActivity(scanType,file);
                }
            });
        }
    }

    private void typeToActivity(int scanType,String file){
        // Each case passes the image path as "picpath" with isUpLoad set to 1, then finishes this
        // activity so that pressing back does not return to the camera.
        switch (scanType){
            case 0:
                Intent intent = new Intent(CustomCameraActivity.this, ScanTextActivity.class);
                intent.putExtra("picpath",file);
                intent.putExtra("isUpLoad", 1);
                startActivity(intent);
                CustomCameraActivity.this.finish();
                break;
            case 1:
                Intent intent1 = new Intent(CustomCameraActivity.this, ScanIdCardActivity.class);
                intent1.putExtra("picpath",file);
                intent1.putExtra("isUpLoad", 1);
                startActivity(intent1);
                CustomCameraActivity.this.finish();
                break;
            case 2:
                Intent intent2 = new Intent(CustomCameraActivity.this, ScanFormActivity.class);
                intent2.putExtra("picpath",file);
                intent2.putExtra("isUpLoad", 1);
                startActivity(intent2);
                CustomCameraActivity.this.finish();
                break;
            default:
                break;
        }

    }
}
