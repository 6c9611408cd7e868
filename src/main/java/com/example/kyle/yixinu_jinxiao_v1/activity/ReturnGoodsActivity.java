/*
 * Sets the activity_return_goods layout in onCreate and does nothing else.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.os.Bundle;

import com.example.kyle.yixinu_jinxiao_v1.R;

public class ReturnGoodsActivity extends CommonActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_goods);
    }
}
