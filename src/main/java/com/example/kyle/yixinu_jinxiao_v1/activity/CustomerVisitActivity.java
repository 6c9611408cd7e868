/*
 * Runs a store-visit screen where the clerk attaches up to eight photos and submits them, with
 * customer and location data, as one signed form POST. Photos chosen or removed in the image
 * picker activities come back through onActivityResult and update selectedImages, which the grid
 * adapter displays. A submit click passes the checks in click_submit. A background thread then
 * runs submitRecord: uploadImages downsamples and Base64-encodes each photo into a fresh
 * formBuilder, the remaining fields are added, and OkHttp posts the form asynchronously.
 * uploadStatus and the submit button are shared between the click handler and the HTTP callbacks,
 * and the callbacks change them only on the UI thread. A Timer refreshes the clock label every
 * second until onDestroy cancels it.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.GlideImageLoader;
import com.example.kyle.yixinu_jinxiao_v1.ImagePathUtils;
import com.example.kyle.yixinu_jinxiao_v1.PhotoGridAdapter;
import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.SelectDialog;
import com.example.kyle.yixinu_jinxiao_v1.utils.DateFormatter;
import com.lzy.imagepicker.b_2;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.lzy.imagepicker.view.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CustomerVisitActivity extends CommonActivity implements PhotoGridAdapter.OnPhotoClickListener {


    private Button submitButton;
    private TextView timeView;
    private TextView distanceView ;
    private TextView storeNameView;


    String token;
    protected File photoFile = null;       //照片和缩略图
    protected Bitmap photoBitmap = null;
    protected Bitmap thumbnailBitmap = null;

    /**
     * 0 from the start of a submit until its response has been handled, which click_submit reads
     * as "upload in progress"; 1 otherwise.
     */
    public int uploadStatus=1;
    int sequence=0;
    String userId="";

    Timer timer=null;
    String distance="";
    String storeName="";
    //图片上传
    private FormBody.Builder formBuilder;
    private PhotoGridAdapter photoAdapter;
    /**
     * This is the list handed to PhotoGridAdapter in initRecyclerView. onActivityResult edits it
     * in place and passes it back with setImages, and uploadImages reads it in order.
     */
    private ArrayList<com.lzy.imagepicker.a.b_2> selectedImages; // 已选择的图片
    /**
     * Limits the grid. Before each picker launch, onItemClick passes this value minus the current
     * list size.
     */
    private int maxImageCount = 8;  // 允许选择图片最大数

    private ArrayList<Bitmap> bitmaps;

    /**
     * Starts at 1 and doubles while both halved dimensions still exceed the request. It keeps
     * doubling while the sampled pixel count is above twice the requested area. For example, a
     * 3000 wide by 4000 high photo with a request of 800 by 1000 gets 2 from the first loop,
     * because 2000/2 is not above 1000. The second loop then raises this to 4 (see below).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int width = options.outWidth;
        final int height = options.outHeight;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            // Keep halving while the total pixel count is still more than twice the requested size
            long totalPixels = width * height / (inSampleSize * inSampleSize);
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 4;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null for an empty path. If either requested dimension is zero or negative, the file
     * is decoded at full size. Otherwise only the bounds are read first, a sample size is chosen
     * from them, and the file is decoded once at that reduced size.
     */
    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        if (!TextUtils.isEmpty(pathName)) {
            Bitmap bitmap;
            if (reqWidth > 0 && reqHeight > 0) {
                // 设置 inJustDecodeBounds 为 true 后，decodeFile 并不分配空间，但可计算出原始图片的长度和宽度
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pathName, options);
                //获取不到宽高时从 EXIF 信息中读取
                if (options.outHeight == -1 || options.outWidth == -1) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(pathName);
                        options.outHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);
                        options.outWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 调用上面定义的方法计算inSampleSize值
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                // 使用获取到的inSampleSize值再次解析图片
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(pathName, options);
            } else {
                bitmap = BitmapFactory.decodeFile(pathName);
            }
            return bitmap;
        }
        return null;
    }

    //文字选择框
    private SelectDialog showSelectDialog(SelectDialog.OnDialogItemClickListener listener, List<String> strings) {
        final SelectDialog dialog = new SelectDialog(this, R.style.transparentFrameWindowStyle, listener, strings);
        if (!this.isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    //配置图片选择器
    private void initImagePicker() {
        // Called once from onCreate, before initRecyclerView. onItemClick later calls a(int) on
        // b_2.a() again with the remaining photo count before each picker launch.
        b_2 imagePicker = b_2.a();
        imagePicker.a(new GlideImageLoader());
        imagePicker.c(true);
        imagePicker.b(false);
        imagePicker.d(true);
        imagePicker.a(maxImageCount);
        imagePicker.a(false);
        imagePicker.a(CropImageView.c_2.RECTANGLE);
        imagePicker.d(800);
        imagePicker.e(800);
        imagePicker.b(1000);
        imagePicker.c(1000);
    }

    private void initRecyclerView() {

        // Creates the upload builder and selectedImages before the adapter, which receives that
        // list at construction.
        formBuilder = new FormBody.Builder();
        bitmaps=new ArrayList<Bitmap>();

        RecyclerView mPhotoRv = (RecyclerView) findViewById(R.id.recyclerView);
        selectedImages = new ArrayList<>();

        photoAdapter = new PhotoGridAdapter(this, selectedImages, maxImageCount);
        photoAdapter.setOnItemClickListener(this);
        // Lays out the photos four per row.
        mPhotoRv.setLayoutManager(new GridLayoutManager(this, 4));
        mPhotoRv.setHasFixedSize(true);
        mPhotoRv.setAdapter(photoAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // -1 marks the add-photo cell. Any other value is used as the index of the photo to
        // preview.
        switch (position) {
            case -1://点击添加照片按钮
                List<String> names = new ArrayList<>();
                names.add("拍照");
                names.add("相册");
                showSelectDialog(new SelectDialog.OnDialogItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int po, long id) {
                        // Item 0 launches ImageGridActivity with the TAKE extra set, and item 1
                        // launches it without. Both first pass maxImageCount minus the current
                        // count (8 - 3 = 5 with three photos chosen). Both use request code 100,
                        // so onActivityResult appends the returned items.
                        switch (po) {
                            case 0:
                                b_2.a().a(maxImageCount - selectedImages.size());
                                Intent intent = new Intent(CustomerVisitActivity.this, ImageGridActivity.class);
                                intent.putExtra("TAKE", true);
                                startActivityForResult(intent, 100);
                                break;
                            case 1:
                                b_2.a().a(maxImageCount - selectedImages.size());
                                Intent intent1 = new Intent(CustomerVisitActivity.this, ImageGridActivity.class);
                                startActivityForResult(intent1, 100);
                                break;
                        }
                    }
                }, names);
                break;
            default://点击某一项
                //打开预览
                Intent intentPreview = new Intent(this, ImagePreviewDelActivity.class);
                intentPreview.putExtra("extra_image_items", (ArrayList) photoAdapter.getImages());
                intentPreview.putExtra("selected_image_position", position);
                intentPreview.putExtra("extra_from_items", true);
                startActivityForResult(intentPreview, 101);
                break;
        }
    }

    /**
     * Starts a new formBuilder and adds each image to it as img1, img2, ... (1-based, in list
     * order), so a retried submit sends one form. Any exception stops the loop and returns false.
     */
    public boolean uploadImages()
    {
        formBuilder = new FormBody.Builder();
        boolean handleStatus=true;
        try {
            for(int i=0;i<selectedImages.size();i++) {
                // Each photo is sampled down toward 800 wide by 1000 high before encoding. If the
                // decode returns null, compress throws, and the catch turns that into a false
                // result.
                Bitmap bitmap=decodeSampledBitmap(ImagePathUtils.getPath(selectedImages.get(i).b),
                        800,1000);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output. The
                // bytes become Base64 text with Base64.DEFAULT line breaks, and FormBody
                // percent-encodes that text.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                String a= new String(Base64.encodeToString(bytes,Base64.DEFAULT));

                // Keys start at img1, so the third photo (i = 2) is sent as img3.
                String key="img"+Integer.toString(i+1);
                formBuilder.add(key,a);
            }
        } catch (Exception e) {
            handleStatus=false;
            showToast("系统异常，图片上传失败！");
            e.printStackTrace();
        }

        return handleStatus;
    }


    /** The upload runs off the UI thread, so its toasts are posted to the UI thread. */
    @Override
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomerVisitActivity.super.showToast(toast);
            }
        });
    }

    /**
     * Runs on the thread that click_submit starts, which keeps the image encoding off the UI
     * thread. Only when encoding succeeds does it mark an upload in progress and start another
     * thread to finish and send the form.
     */
    public void submitRecord(){
        if (!uploadImages()) {
            showToast("系统异常，图片上传失败！");
        }
        else {
            // token defaults to "0" when none is stored. It is sent both inside the signed map and
            // as its own form field.
            token=preferences.getString("token","0");
            uploadStatus=0;

            Thread th=new Thread() {
                @Override
                public void run() {
                    String rand=getTime();
                    int clerkId=preferences.getInt("clerk_id",0);
                    String clerkName=preferences.getString("clerk_name","");
                    String clerkIdStr=Integer.toString(clerkId);
                    String mchId=preferences.getString("mchid","0");

                    // Only these seven values go into makeSign. The location fields and the images
                    // are added to the form outside the signed map.
                    HashMap<String,String> stringStringHashMap = new HashMap<String, String>();
                    stringStringHashMap.put("clerk_id",clerkIdStr);
                    stringStringHashMap.put("mchid",mchId);
                    stringStringHashMap.put("rand",rand);
                    stringStringHashMap.put("store_name",storeName);
                    stringStringHashMap.put("user_id",userId);
                    stringStringHashMap.put("clerk_name",clerkName);
                    stringStringHashMap.put("token",token);
                    String signStr=makeSign(stringStringHashMap);


                    // Each signed value is added under the same key it has in the map, followed by
                    // the sign itself.
                    formBuilder.add("rand",rand);
                    formBuilder.add("mchid",mchId);
                    formBuilder.add("store_name",storeName);
                    formBuilder.add("user_id",userId);
                    formBuilder.add("clerk_id",clerkIdStr);
                    formBuilder.add("clerk_name",clerkName);
                    formBuilder.add("token", token);
                    formBuilder.add("sign",signStr);

                    // These values come from the "customer" preferences that
                    // LocationActivity.onLocationChanged writes. With nothing stored, lat and lng
                    // fall back to "0" and the address parts fall back to empty strings. The key
                    // detailadress must match the spelling used there.
                    String lat = getSharedPreferences("customer", MODE_PRIVATE).getString("lat","0");
                    String lng = getSharedPreferences("customer", MODE_PRIVATE).getString("lng","0");
                    String province = getSharedPreferences("customer", MODE_PRIVATE).getString("province","");
                    String city = getSharedPreferences("customer", MODE_PRIVATE).getString("city","");
                    String district = getSharedPreferences("customer", MODE_PRIVATE).getString("district","");
                    String detailaddress = getSharedPreferences("customer", MODE_PRIVATE).getString("detailadress","");
                    formBuilder.add("lat",lat);
                    formBuilder.add("lng",lng);
                    // The parts are joined with no separator, so province P, city C, district D
                    // and detail S are sent as PCDS.
                    formBuilder.add("address",province+city+district+detailaddress);
                    // distance holds the juli intent extra read in onCreate and is null when that
                    // extra is absent, hence the empty-string fallback.
                    formBuilder.add("juli",distance == null ? "" : distance);
                    OkHttpClient httpClient = new OkHttpClient();
                    FormBody requestBody = formBuilder.build();
                    // enqueue returns at once and runs the callbacks on an OkHttp worker thread.
                    // For that reason, every view change and every uploadStatus change inside them
                    // is posted with runOnUiThread.
                    httpClient.newCall(new Request.Builder().url(apiurl + "/app/xundianpaizhao").post(requestBody).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // After a network failure the button is re-enabled so the clerk can
                            // try again. The retry rebuilds the form from scratch in uploadImages.
                            showToast("提交失败！");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.setText("提交");
                                    submitButton.setEnabled(true);
                                    uploadStatus=1;
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, final Response response) throws IOException {
                            // The body is read on the callback thread because reading it is
                            // blocking I/O. Only the parsed result is handled on the UI thread.
                            final String responseBody = response.body().string();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        JSONObject jsonObject=new JSONObject(responseBody);
                                        int errcode=jsonObject.getInt("errcode");
                                        String errmsg= jsonObject.getString("errmsg");
                                        // errcode 0 means success. The button keeps the disabled
                                        // state set in click_submit and now shows 完成, so
                                        // click_submit is not reached again from it.
                                        if(errcode==0){
                                            submitButton.setText("完成");
                                            submitButton.setBackgroundResource(R.drawable.button2);
                                            showToast("提交成功！");
                                        }
                                        else{
                                          alert(CustomerVisitActivity.this,errmsg);
                                        }
                                    } catch (Exception e) {
                                        showToast("提交失败！");
                                        e.printStackTrace();
                                    }

                                    // Reset after every parsed or unparsed response, so
                                    // click_submit stops reporting an upload in progress.
                                    uploadStatus=1;

                                }
                            });
                        }
                    });
                }
            };
            th.start();
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates it. startTimer runs
     * from onCreate on the UI thread, so handleMessage may update timeView.
     */
    private Handler timeHandler;

    public void startTimer() {
        timeHandler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        try {
                            String currentTime =DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                            timeView.setText(currentTime);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        timer = new Timer();
        // The TimerTask first runs after 1000 ms and then every 1000 ms on the Timer's own thread,
        // which must not touch views. It therefore only sends message 1 to timeHandler.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                timeHandler.sendMessage(message);
            }
        }, 1000, 1000);

    }

    /**
     * Opens selectCur tagged with from=costomer_visit and finishes this screen, so any photos
     * already chosen here are dropped.
     */
    public void click_select_cus(View view) {
        Intent intent = new Intent();
        intent.putExtra("from","costomer_visit");
        intent.setClass(this, selectCur.class);
        startActivity(intent);
        finish();
    }


    /**
     * The checks run in this order: the inherited newwork_request_status equal to 0 (reported as a
     * finished visit), an upload in progress, no customer, and no photos. Only when all pass is
     * the button disabled and submitRecord started off the UI thread.
     */
    public void click_submit(View view) {
        if(newwork_request_status==0){
            showToast("本次巡店已经完成，请不要重复上传！");
        }
        else if(uploadStatus==0) {
            showToast("记录正在上传，请稍等……");
        }
        else if(TextUtils.isEmpty(userId)) {
            showToast("请选择客户");
        }
        else if(selectedImages.size()==0) {
            showToast("请先添加图片！");
        }
        else{

            submitButton.setText("正在上传...");
            submitButton.setEnabled(false);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    submitRecord();
                }
            };
            thread.start();
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1004 for a picker launch (request 100) appends the returned items. Result 1005
        // for a preview (request 101) replaces the list, which is how deletions made in the
        // preview take effect. Both cases hand the list back to the adapter so the grid redraws.
        if (resultCode == 1004) {
            if (data != null && requestCode == 100) {
                ArrayList<com.lzy.imagepicker.a.b_2> images = (ArrayList<com.lzy.imagepicker.a.b_2>) data.getSerializableExtra("extra_result_items");
                if (images != null) {
                    selectedImages.addAll(images);
                    photoAdapter.setImages(selectedImages);
                }
            }
        } else if (resultCode == 1005) {
            if (data != null && requestCode == 101) {
                ArrayList<com.lzy.imagepicker.a.b_2> delImages = (ArrayList<com.lzy.imagepicker.a.b_2>) data.getSerializableExtra("extra_image_items");
                if (delImages != null) {
                    selectedImages.clear();
                    selectedImages.addAll(delImages);
                    photoAdapter.setImages(selectedImages);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_costomer_visit);
        submitButton =(Button)findViewById(R.id.btnsubtmit);
        timeView =(TextView)findViewById(R.id.vist_costomer_time);
        storeNameView=(TextView)findViewById(R.id.vist_costomer_storename);
        // store_name, juli and user_id come from the launching intent. An empty user_id later
        // blocks submitting in click_submit.
        storeName=getIntent().getStringExtra("store_name");
        storeNameView.setText(storeName);

        distanceView =(TextView)findViewById(R.id.vist_costomer_juli);
        // Called here on the UI thread so that timeHandler is bound to it.
        startTimer();
        distance=getIntent().getStringExtra("juli");
        userId=getIntent().getStringExtra("user_id");
        // The distance is shown only when it parses to a value above zero: "1.5" shows as 1.5km,
        // and "0" leaves the label as the layout set it.
        if(!TextUtils.isEmpty(distance)){
            Double juli= Double.valueOf(distance);
            if(juli!=null&&juli>0.0){
                distanceView.setText(juli+"km");
            }
        }

        // The picker and the grid are set up before any click can reach onItemClick.
        initImagePicker();
        initRecyclerView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the ticks so no more messages reach timeHandler once the activity is destroyed.
        timer.cancel();
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }
    }
}
