/*
 * Shows the activity_shanghuxingxi layout when created and adds no listeners, data loading or
 * other behaviour.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.kyle.yixinu_jinxiao_v1.R;

public class shanghuxingxiActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shanghuxingxi);
    }
}
