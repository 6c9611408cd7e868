/*
 * Asks the Tencent location SDK for repeated location updates as soon as the activity is created
 * and removes them in onDestroy. Each fix with ERROR_OK is written to the "customer" shared
 * preferences, which CustomerVisitActivity.submitRecord later reads for lat, lng, province, city,
 * district and detailadress. The same values are then passed to onLocationResolved, which is empty
 * here and can be overridden by a subclass. A permission request made in onCreate leads back to
 * startLocationUpdates through onRequestPermissionsResult.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.tencent.map.geolocation.TencentPoi;

import java.util.List;

public class LocationActivity extends CommonActivity implements View.OnClickListener, TencentLocationListener {


    TencentLocationRequest locationRequest=null;
    TencentLocationManager locationManager=null;

    /**
     * These hold the last fix from onLocationChanged and stay 0.0 until a fix with ERROR_OK
     * arrives.
     */
    public double latitude=0.0D;
    public double longitude=0.0D;

    Context context=this;

    /**
     * Called at the end of each successful onLocationChanged, after the preferences are committed.
     * adress carries the trimmed detail address, or "" when none was found.
     */
    public void onLocationResolved(Double latitude,Double longitude,String province,String city,String district,
                                   String town,String street,String cardNo,String village,String adress){
    }

    /**
     * Only ACCESS_COARSE_LOCATION is checked. When it is missing, all three permissions are
     * requested together with request code 0. Below API 23, nothing is requested.
     */
    public void checkPermissions(){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String perms[] = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (checkSelfPermission(perms[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perms, 0);
            }
        }
    }
    /**
     * Each call builds a new request with an update interval of 40000 ms. The status that
     * requestLocationUpdates returns is only logged.
     */
    public void startLocationUpdates(){
        locationRequest = TencentLocationRequest.create();
        locationRequest.setInterval(40000);
        locationRequest.setRequestLevel(4);

        locationManager = TencentLocationManager.getInstance(context);
        int status=locationManager.requestLocationUpdates(
                this.locationRequest,this);

        Log.i("yixinu", "监听器状态 error:"+status);
    }
    /**
     * The fields are cleared so that a later startLocationUpdates creates them again.
     */
    public void stopLocationUpdates(){
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        locationRequest = null;
        locationManager = null;
    }
    @Override
    public void onClick(View v) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
        startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        Log.i("yixinu ", "yixinu 关闭定位监听器");
    }

    @Override
    public void onLocationChanged(TencentLocation tencentLocation, int i, String s) {
        Log.i("yixinu_address", "监听器 ok");
        // Other error codes are only logged, leaving both the stored preferences and
        // latitude/longitude unchanged.
        if(i == TencentLocation.ERROR_OK) {
            latitude=tencentLocation.getLatitude();
            longitude=tencentLocation.getLongitude();
            SharedPreferences.Editor editor = getSharedPreferences("customer", MODE_PRIVATE).edit();

            // A double concatenated with "" is never empty, so lat and lng are always written. The
            // remaining fields are written only when non-empty; otherwise the earlier stored value
            // stays.
            String lat=tencentLocation.getLatitude()+"";
            if(!TextUtils.isEmpty(lat)){
                editor.putString("lat",lat);
            }

            String lng=tencentLocation.getLongitude()+"";
            if(!TextUtils.isEmpty(lng)){
                editor.putString("lng",lng);
            }

            String province=tencentLocation.getProvince();
            if(!TextUtils.isEmpty(province)){
                editor.putString("province",province);
            }

            String city=tencentLocation.getCity();
            if(!TextUtils.isEmpty(city)){
                editor.putString("city",city);
            }

            String district=tencentLocation.getDistrict();
            if(!TextUtils.isEmpty(district)){
                editor.putString("district",district);
            }

            String fullDetailAddress="";
            String detailAddress="";
            List<TencentPoi> poiList=tencentLocation.getPoiList();
            // Only the first POI's address is used. With no POIs, fulladress and detailadress keep
            // their old stored values.
            if(poiList!=null&&!poiList.isEmpty()){
                fullDetailAddress=poiList.get(0).getAddress();
            }

            if(!TextUtils.isEmpty(fullDetailAddress)){
                editor.putString("fulladress",fullDetailAddress);
                //根据街镇等信息截取需要上传的详细的地址信息
                if(fullDetailAddress.contains("区")){
                    detailAddress=fullDetailAddress.substring(fullDetailAddress.indexOf("区")+1);

                }
                else if(fullDetailAddress.contains("县")){
                    detailAddress=fullDetailAddress.substring(fullDetailAddress.indexOf("县")+1);
                }
                else if(fullDetailAddress.contains("市")){
                    detailAddress=fullDetailAddress.substring(fullDetailAddress.indexOf("市")+1);
                }
                editor.putString("detailadress",detailAddress);

            }

            // commit writes synchronously, so the values are stored before onLocationResolved
            // runs.
            editor.commit();

            String town=tencentLocation.getTown();
            String nation=tencentLocation.getNation();
            String village=tencentLocation.getVillage();
            String street=tencentLocation.getStreet();
            String cardNo=tencentLocation.getStreetNo();
            String altitude=tencentLocation.getAltitude()+"";
            String accuracy=tencentLocation.getAccuracy()+"";

            Log.i("yixinu ", detailAddress);
            Log.i("yixinu ", "yixinu 纬度:"+latitude+" 经度:"+longitude+" 海拔:"+altitude+"  精度"+accuracy);
            Log.i("yixinu ", "yixinu 国家:"+nation+" 省:"+province+" 市:"+city+"  区:"+district);
            Log.i("yixinu ", "yixinu 镇:"+town+" 街道:"+street+" 门号:"+cardNo + "  村:"+village);

            onLocationResolved(latitude,  longitude,  province,  city,  district,
                    town,  street,  cardNo,  village,  detailAddress);

        }
        else{
            Log.i("yixinu ", "定位失败:"+i);
        }
    }

    @Override
    public void onStatusUpdate(String s, int i, String s1) {
        Log.i("yixinu", "定位状态："+s);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Calls startLocationUpdates whatever grantResults contains, in addition to the call
        // already made in onCreate.
        startLocationUpdates();
    }
}
