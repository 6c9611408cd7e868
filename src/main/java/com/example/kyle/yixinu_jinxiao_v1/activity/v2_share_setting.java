/*
 * Lets the user choose a picture by camera or gallery, crop it to a square, and keep it with a
 * title and a description in an ACache store under fixed keys; onCreate reads those keys back into
 * the views. Control runs from the xuanzedianpuzhaopian dialog to captureImage (request 1) or
 * pickImage (request 2), and onActivityResult sends both results on to cropImage (request 3). The
 * request-3 result is shown in the preview, compressed, and stored. onClickAct saves the two text
 * fields on its own, separate from the image path.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import java.io.File;

public class v2_share_setting extends CommonActivity {
    Context context = this;
    private Bitmap photo = null; // 照片
    EditText titleInput = null;  // 标题
    EditText descInput = null;  // 简介

    private ImageView previewImage; // 预览
    private AlertDialog dialog = null;
    private AlertDialog.Builder dialogBuilder = null;
    private ACache store;


    /**
     * Asks the system crop activity for a 1:1 crop scaled to 250x250 JPEG. Because return-data is
     * set, the bitmap comes back in the result's "data" extra, which the request-3 branch of
     * onActivityResult reads.
     */
    private void cropImage(Uri targetUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(targetUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("outputFormat", "JPEG");// 返回格式
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    /**
     * Checked both before launching the camera and again when its result arrives.
     */
    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Request code 2; onActivityResult hands the returned content Uri straight to cropImage.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    public void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (this.isSdCardMounted()) {
            // onActivityResult rebuilds this same path for request 1, so the two file names must
            // stay identical.
            File tempFile = new File(Environment.getExternalStorageDirectory(), "temp_share_setting.jpg");
            // FileProvider resolves this authority (package name plus ".provider") only if a
            // provider is declared under exactly that name.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // When storage is not mounted, the camera is started with no EXTRA_OUTPUT.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the camera, 2 is the gallery, 3 is the crop result.
        if (requestCode == 2) { // 从图片选择
            if (data != null) {
                cropImage(data.getData());
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) { // 拍照
            if (this.isSdCardMounted()) {
                try {
                    File tempFile = new File(Environment.getExternalStorageDirectory(), "temp_share_setting.jpg");
                    // insertImage copies the temp file into the media store and returns a content
                    // Uri string for the crop step; any failure here is caught and printed.
                    String tmpUri = MediaStore.Images.Media.insertImage(getContentResolver(), tempFile.getAbsolutePath(), null, null);
                    cropImage(Uri.parse(tmpUri));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast("未找到存储卡，无法存储照片！");
            }
        } else if (requestCode == 3) { // 裁剪完成照片返回
            try {
                // The preview gets the uncompressed crop. The compressed bitmap replaces photo and
                // is the one written to the store.
                photo = data.getParcelableExtra("data");
                previewImage.setImageBitmap(photo);
                photo = this.sizeCompress(photo, 4);
                // 保存到临时存储 -> wx_share_setting_image
                this.store.put("wx_share_setting_image", this.photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存标题和简介
     * @param view
     */
    public void onClickAct(View view) {
        // The title and description are stored independently. With title "A" and an empty
        // description, only the title key is written, the old stored description is kept, and the
        // success toast is shown.
        boolean isSuccess = false;
        String title = this.titleInput.getText().toString();
        String desc = this.descInput.getText().toString();
        if(!TextUtils.isEmpty(title)){
            this.store.put("wx_share_setting_title", title);
            isSuccess = true;
        }

        if(!TextUtils.isEmpty(desc)){
            this.store.put("wx_share_setting_jianjie", desc);
            isSuccess = true;
        }

        if(isSuccess == true){
            showToast("保存成功");
        }else {
            showToast("没有填写标题和简介，未保存");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_share_setting);

        this.previewImage = this.findViewById(R.id.imageView2);
        this.titleInput = this.findViewById(R.id.share_setting_title);
        this.descInput = this.findViewById(R.id.share_setting_desc);

        // 加载图片
        this.store = ACache.get(this);
        // A null result means no image was saved yet, so the layout's own preview image stays.
        this.photo = this.store.getAsBitmap("wx_share_setting_image");
        if (this.photo != null) {
            this.previewImage.setImageBitmap(this.photo);
        }

        // 加载标题
        String title = this.store.getAsString("wx_share_setting_title");
        // 加载简介
        String desc = this.store.getAsString("wx_share_setting_jianjie");

        this.titleInput.setText(title);
        this.descInput.setText(desc);
    }

    /**
     * Item index 0 calls captureImage and index 1 calls pickImage, matching the order of the items
     * array.
     */
    public void xuanzedianpuzhaopian(View view) {
        String[] items = {"拍照上传", "从照片选择"};
        // Each call builds a fresh builder and dialog and replaces the earlier references.
        this.dialog = null;
        this.dialogBuilder = new AlertDialog.Builder(this);
        this.dialog = this.dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { // 拍照
                    captureImage();
                }
                if (which == 1) { // 从照片选择
                    pickImage();
                }
            }
        }).create();
        this.dialog.show();
    }
}
