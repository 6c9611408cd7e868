/*
 * Lets a clerk create or edit a shop customer and post it to the server's customer_add endpoint.
 * onCreate fills the form from one of three sources: extras naming an existing customer, a JSON
 * record kept under edit_customer_info in preferences, or the last location saved in the customer
 * preference file. A shop photo comes from the camera or the gallery, passes through the crop
 * activity and is kept as photoBitmap. The address button opens a web picker and finishes this
 * screen. Submitting checks the required fields, then builds and signs a form on a background
 * thread, posts it with OkHttp and shows the reply as a toast on the UI thread.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.utils.NetworkUtils;
import com.lidroid.xutils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class AddCustomerActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Sent as user_id. "0" marks a new customer; otherwise it is the id from the edit record or
     * from the user_id extra.
     */
    String userId = "";
    /**
     * Parsed from the record's userRank string. When a record is loaded, 0 checks the retail
     * button and any other value checks wholesale.
     */
    int userRank = 0;
    String mobile = "";
    String bossName = "";
    /**
     * Location of the current shop image, shown through BitmapUtils and written back into the edit
     * record when the customer arrives by extras.
     */
    String imagePath = "";
    String storeName = "";
    String token = "";
    /**
     * Set only by the crop result. While it is null, the submitted avatar is an empty string.
     */
    private Bitmap photoBitmap = null;
    public EditText storeNameEdit;
    public EditText bossNameEdit;
    public EditText phoneEdit;
    public RadioButton retailRadio;
    public RadioButton wholesaleRadio;
    public EditText addressEdit;
    public TextView provinceText;
    public TextView cityText;
    public TextView districtText;
    public TextView submitText;
    public TextView latText;
    public TextView lngText;
    private ImageView backImage;
    private Button refreshButton;
    /**
     * Used both as a Context and, cast to Activity, for the camera permission request.
     */
    Context context = this;
    private ImageView shouJiZhaoPianImageView;
    /**
     * Set to the camera's temporary file when a camera result arrives, so that the crop result can
     * delete it.
     */
    private File tempFile;
    private AlertDialog dialog = null;
    private AlertDialog.Builder builder = null;

    /**
     * Starts the crop activity with request code 3 on a square 1:1 region scaled to 150×150 JPEG.
     * return-data true makes the crop send the bitmap back in the result's data extra instead of
     * writing a file, and onActivityResult reads it from there.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_customer);


        // Defaults to "0" when no token is stored. The token is both signed and posted with the
        // form.
        token = preferences.getString("token", "0");

        // Views must be bound before any branch below writes into them.
        initViews();
        // The customer detail screen hands its customer over as extras (below), not as the record.
        String jsonString = getIntent().hasExtra("user_id") ? "" : preferences.getString("edit_customer_info", "");
        // getString throws when its key is missing. The catch below then stops filling, and any
        // fields already set stay set.
        try {
            if (TextUtils.isEmpty(jsonString)) {
                userId = "0";
                loadSavedAddress();
            } else {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A record with an id edits an existing customer, so every field is filled from
                // it, including rank and photo.
                if (jsonObject.has("id")) {
                    userId = jsonObject.getString("id");
                    String userRankString = jsonObject.getString("userRank");
                    if (!TextUtils.isEmpty(userRankString)) {
                        userRank = Integer.parseInt(userRankString);
                    }
                    storeName = jsonObject.getString("store_name");
                    mobile = jsonObject.getString("mobile");
                    bossName = jsonObject.getString("bossname");
                    imagePath = jsonObject.getString("image");

                    if (!TextUtils.isEmpty(storeName)) {
                        storeNameEdit.setText(storeName);
                    }
                    if (!TextUtils.isEmpty(bossName)) {
                        bossNameEdit.setText(bossName);
                    }
                    if (!TextUtils.isEmpty(mobile)) {
                        phoneEdit.setText(mobile);
                    }
                    if (userRank == 0) {
                        retailRadio.setChecked(true);
                    } else {
                        wholesaleRadio.setChecked(true);
                    }
                    BitmapUtils bitmapUtils = new BitmapUtils(context);
                    ImageView imageView = (ImageView) findViewById(R.id.imageView2);
                    bitmapUtils.display(imageView, imagePath);

                    String province = jsonObject.getString("province");
                    String city = jsonObject.getString("city");
                    String district = jsonObject.getString("district");
                    provinceText.setText(province);
                    cityText.setText(city);
                    districtText.setText(district);

                    // Strips the leading region names so that the edit box holds only the street
                    // part; each step cuts up to the end of the first match. With province "A",
                    // city "B", district "C" and address "ABC 12 Road", the steps give "BC 12
                    // Road", "C 12 Road", then " 12 Road". An empty name matches at index 0 and
                    // leaves the address unchanged.
                    String address = jsonObject.getString("address");
                    if (address.contains(province)) {
                        int index = address.indexOf(province);
                        address = address.substring(index + province.length());
                    }
                    if (address.contains(city)) {
                        int index = address.indexOf(city);
                        address = address.substring(index + city.length());
                    }
                    if (address.contains(district)) {
                        int index = address.indexOf(district);
                        address = address.substring(index + district.length());
                    }
                    addressEdit.setText(address);
                    latText.setText(jsonObject.getString("lat"));
                    lngText.setText(jsonObject.getString("lng"));
                } else {
                    userId = "0";
                    if (jsonObject.has("province")) {
                        String province = jsonObject.getString("province");
                        String city = jsonObject.getString("city");
                        String district = jsonObject.getString("district");
                        provinceText.setText(province);
                        cityText.setText(city);
                        districtText.setText(district);

                        // Same prefix stripping as for an existing customer.
                        String address = jsonObject.getString("address");
                        if (address.contains(province)) {
                            int index = address.indexOf(province);
                            address = address.substring(index + province.length());
                        }
                        if (address.contains(city)) {
                            int index = address.indexOf(city);
                            address = address.substring(index + city.length());
                        }
                        if (address.contains(district)) {
                            int index = address.indexOf(district);
                            address = address.substring(index + district.length());
                        }
                        addressEdit.setText(address);

                        latText.setText(jsonObject.getString("lat"));
                        lngText.setText(jsonObject.getString("lng"));
                    } else {
                        loadSavedAddress();
                    }
                }
            }
            // When user_id is present, the record was skipped above, so userId was first set to
            // "0" and the saved location loaded. These extras then replace the id, names, phone
            // and photo.
            if (getIntent().hasExtra("user_id")) {
                userId = String.valueOf(getIntent().getIntExtra("user_id", 0));
                imagePath = getIntent().getStringExtra("avatar");
                storeNameEdit.setText(getIntent().getStringExtra("store_name"));
                bossNameEdit.setText(getIntent().getStringExtra("boss_name"));
                phoneEdit.setText(getIntent().getStringExtra("phome"));
                new BitmapUtils(context).display((ImageView) findViewById(R.id.imageView2), imagePath);
                // The address picker rebuilds the form from the record, so this customer goes into it.
                preferences.edit().putString("edit_customer_info", new JSONObject().put("id", userId)
                        .put("userRank", String.valueOf(userRank)).put("store_name", getIntent().getStringExtra("store_name"))
                        .put("bossname", getIntent().getStringExtra("boss_name")).put("mobile", getIntent().getStringExtra("phome"))
                        .put("image", imagePath).toString()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requests the camera permission with code 1 after the form is filled, and only if it is
        // not yet granted.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 申请相机权限
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.CAMERA}, 1);
        }


    }

    /**
     * Binds the form views and registers this activity as the click listener for back, submit and
     * the location refresh button.
     */
    private void initViews() {
        storeNameEdit = (EditText) findViewById(R.id.addcostomer_storename);
        bossNameEdit = (EditText) findViewById(R.id.addcostomer_storebossname);
        phoneEdit = (EditText) findViewById(R.id.addcostomer_storephoneno);
        retailRadio = (RadioButton) findViewById(R.id.radioButton);
        wholesaleRadio = (RadioButton) findViewById(R.id.radioButton2);
        // The phone field accepts digits only.
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        addressEdit = (EditText) findViewById(R.id.addcostomer_storeadress);
        provinceText = (TextView) findViewById(R.id.addcostomer_province);
        cityText = (TextView) findViewById(R.id.addcostomer_city);
        districtText = (TextView) findViewById(R.id.addcostomer_district);
        latText = (TextView) findViewById(R.id.addcostomer_lat);
        lngText = (TextView) findViewById(R.id.addcostomer_lng);
        backImage = (ImageView) findViewById(R.id.addcustomer_back);
        submitText = (TextView) findViewById(R.id.addcustomer_submit);
        refreshButton = (Button) findViewById(R.id.addcostomer_refresh_loction);

        backImage.setOnClickListener(this);
        submitText.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    /**
     * The camera file is written in takePhoto and read back in onActivityResult only when this
     * returns true.
     */
    private boolean isSdCardMounted() {
        return (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 加载已保存的地址
     */
    public void loadSavedAddress() {
        // Reads the separate customer preference file for the last saved location, not the
        // preferences field.
        SharedPreferences preferences = getSharedPreferences("customer", Context.MODE_PRIVATE);

        // Latitude and longitude are always set, even when no address is saved.
        latText.setText(preferences.getString("lat", ""));
        lngText.setText(preferences.getString("lng", ""));


        // Cuts the saved full address after the first 市, then after the first 区, then after the
        // first 县, each cut working on what is left. For "X市Y区Z路" this leaves "Y区Z路", then "Z路".
        // Province, city and district are filled only when a full address exists.
        String address = preferences.getString("fulladress", "");
        if (!TextUtils.isEmpty(address)) {
            if (address.contains("市")) {
                int index = address.indexOf("市");
                address = address.substring(index + 1);
            }
            if (address.contains("区")) {
                int index = address.indexOf("区");
                address = address.substring(index + 1);
            }
            if (address.contains("县")) {
                int index = address.indexOf("县");
                address = address.substring(index + 1);
            }
            addressEdit.setText(address);

            String province = preferences.getString("province", "");
            String city = preferences.getString("city", "");
            String district = preferences.getString("district", "");
            provinceText.setText(province);
            cityText.setText(city);
            districtText.setText(district);
        }
    }


    /**
     * Opens a two-item chooser for the shop photo: item 0 launches the camera and item 1 the
     * gallery. The image view is looked up here because the crop result later writes into it.
     */
    public void xuanzedianpuzhaopian(View view) {
        shouJiZhaoPianImageView = (ImageView) findViewById(R.id.imageView2);
        String[] items = {"拍照上传", "从照片选择"};


        dialog = null;
        builder = new AlertDialog.Builder(this);
        dialog = builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (position == 0) {
                    takePhoto(); //点击的是拍照上传
                }
                if (position == 1) {
                    pickPhoto(); //点击的是从相册选择

                }
            }
        }).create();
        dialog.show();
    }

    /**
     * Uses request code 1. The camera writes to a fixed file in external storage, exposed through
     * the app's .provider FileProvider authority. onActivityResult reads the same file name back,
     * so the two names must stay equal. Without mounted storage, no output location is set.
     */
    public void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (isSdCardMounted()) {
            File file = new File(Environment.getExternalStorageDirectory(), "temp_dianpuzhaopian.jpg");
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file));
        }
        startActivityForResult(openCameraIntent, 1);
    }

    // 请求相册
    public void pickPhoto() {
        // Gallery pick with request code 2. Its result goes straight to the crop step.
        Intent openAlbumIntent = new Intent(
                Intent.ACTION_PICK);
        openAlbumIntent.setType("image/*");
        startActivityForResult(openAlbumIntent, 2);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are 1 for the camera, 2 for the gallery and 3 for the crop. Both photo
        // sources end in cropImage, so only the crop branch sets photoBitmap. The gallery branch
        // needs only non-null data, not RESULT_OK.
        if (requestCode == 2) {
            if (null != data) {
                cropImage(data.getData());
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {//相机
            if (isSdCardMounted()) {
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), "temp_dianpuzhaopian.jpg");
                    tempFile = file;
                    String Path = file.getAbsolutePath();
                    // insertImage copies the camera file into the media store and returns its
                    // content URL. The crop activity receives that URL as input.
                    String url = MediaStore.Images.Media.insertImage(
                            getContentResolver(), Path, null, null);
                    //对该图片进行裁剪
                    cropImage(Uri.parse(url));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showToast("未找到存储卡，无法存储照片！");
            }
        } else if (requestCode == 3) {//裁剪
            try {
                // The cropped bitmap arrives in the data extra because cropImage asked for
                // return-data. It is shown before the temporary file is deleted. After a gallery
                // pick, tempFile may be null; the exception that follows is caught only after the
                // image is already set.
                photoBitmap = (Bitmap) data.getParcelableExtra("data");
                shouJiZhaoPianImageView.setImageBitmap(photoBitmap);
                boolean b = tempFile.delete();
                System.out.println("delete = " + b);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addcustomer_back:
                finish();
                break;
            case R.id.addcustomer_submit:
                submitCustomer();
                break;
            case R.id.addcostomer_refresh_loction:
                // Opens the web address picker and finishes this screen, so any unsubmitted input
                // in the form is dropped.
                startActivity(new Intent(AddCustomerActivity.this, v2_common_web.class).putExtra("show_page", "select_address_addcus"));
                finish();
                break;
        }
    }

    /**
     * Checks, in order, the network, store name, boss name, mobile and latitude, stopping at the
     * first failure with a toast. Longitude and address may be empty. The request is then built on
     * a new thread and sent asynchronously.
     */
    private void submitCustomer() {
        if (!NetworkUtils.isNetworkAvailable(AddCustomerActivity.this)) {
            showToast("当前无网络连接");
        } else {
            String storeName = storeNameEdit.getText().toString().trim();
            if (TextUtils.isEmpty(storeName)) {
                showToast("店铺名不能为空");
            } else {
                String bossName = bossNameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(bossName)) {
                    showToast("店铺老板名不能为空");
                } else {
                    String mobile = phoneEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(mobile)) {
                        showToast("电话号码不能为空");
                    } else {
                        final String address = addressEdit.getText().toString().trim();
                        final String lat = latText.getText().toString().trim();
                        if (TextUtils.isEmpty(lat)) {
                            showToast("经纬度不能为空");
                        } else {
                            showProgressDialog();
                            new Thread() {
                                @Override
                                public void run() {
                                    // clerk_id is stored as an int and sent as its decimal string.
                                    // A missing value becomes "0".
                                    final String clerkId = Integer.toString(preferences.getInt("clerk_id", 0));
                                    final String rand = getTime();
                                    final String mchid = preferences.getString("mchid", "0");
                                    final String latitude = latText.getText().toString();
                                    final String longitude = lngText.getText().toString();
                                    final String province = provinceText.getText().toString();
                                    final String city = cityText.getText().toString();
                                    final String region = districtText.getText().toString();
                                    // The rank comes from the checked radio button's label. The
                                    // two known labels map to linshou and pifa; any other label is
                                    // sent as its own text.
                                    RadioGroup shopType = (RadioGroup) findViewById(R.id.shanghuleixing);
                                    RadioButton shopRadio = (RadioButton) findViewById(shopType.getCheckedRadioButtonId());
                                    String rank = shopRadio.getText().toString();
                                    if (TextUtils.equals(rank, "零售客户(零售价售出)")) {
                                        rank = "linshou";
                                    }
                                    if (TextUtils.equals(rank, "批发商户(批发价售出)")) {
                                        rank = "pifa";
                                    }

                                    String avatar = "";

                                    //把裁剪后的图片转base64编码
                                    if (photoBitmap != null) {
                                        // Compressed as PNG, then Base64-encoded with default
                                        // flags, which wrap lines.
                                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                        photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);

                                        byte[] b = bs.toByteArray();
                                        avatar = new String(Base64.encodeToString(b, 0));
                                    }

                                    // The map passed to makeSign holds the same fields as the form
                                    // except avatar and sign. A form field that must be signed has
                                    // to be added in both places.
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("clerk_id", clerkId);
                                    map.put("user_id", userId);
                                    map.put("mchid", mchid);
                                    map.put("rand", rand);
                                    map.put("userrank", rank);
                                    map.put("lat", latitude);
                                    map.put("lng", longitude);
                                    map.put("provice", province);
                                    map.put("city", city);
                                    map.put("county", region);
                                    map.put("address", address);
                                    map.put("mobile", mobile);
                                    map.put("store_boss_name", bossName);
                                    map.put("store_name", storeName);
                                    map.put("token", token);
                                    final String sign = makeSign(map);
                                    // A new client is built for each submission.
                                    OkHttpClient httpClient = new OkHttpClient();
                                    FormBody formBody = new FormBody.Builder()
                                            .add("clerk_id", clerkId)
                                            .add("user_id", userId)
                                            .add("mchid", mchid)
                                            .add("rand", rand)
                                            .add("userrank", rank)
                                            .add("lat", latitude)
                                            .add("lng", longitude)
                                            .add("provice", province)
                                            .add("city", city)
                                            .add("county", region)
                                            .add("address", address)
                                            .add("mobile", mobile)
                                            .add("store_boss_name", bossName)
                                            .add("store_name", storeName)
                                            .add("avatar", avatar)
                                            .add("token", token)
                                            .add("sign", sign)
                                            .build();

                                    Request httpRequest = new Request.Builder()
                                            .url(apiurl + "/app/customer_add")
                                            .post(formBody)
                                            .build();
                                    Call call = httpClient.newCall(httpRequest);
                                    // enqueue runs the call on OkHttp's threads. Both callbacks
                                    // switch to the UI thread before touching the dialog or
                                    // toasts.
                                    call.enqueue(new Callback() {
                                        @Override
                                        public void onResponse(Call call, final Response response) throws IOException {
                                            // The body is read on the callback thread, since
                                            // string() does I/O, and only the text is passed to
                                            // the UI thread.
                                            final String responseJsonString = response.body().string();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog closes before parsing, so it also
                                                    // closes when the reply is not valid JSON.
                                                    dissmissProgressDialog();
                                                    try {
                                                        JSONObject responseJsonObject = new JSONObject(responseJsonString);
                                                        int errcode = responseJsonObject.getInt("errcode");
                                                        String errmsg = responseJsonObject.getString("errmsg");


                                                        // errcode 0 means success. Either way the server's
                                                        // errmsg is shown, and the screen stays open.
                                                        if (errcode == 0) {
                                                            showToast(errmsg == null ? "添加成功" : errmsg);
                                                        } else {
                                                            showToast(errmsg == null ? "添加失败" : errmsg);
                                                        }

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dissmissProgressDialog();
                                                    showToast("添加失败");
                                                }
                                            });
                                        }
                                    });
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
