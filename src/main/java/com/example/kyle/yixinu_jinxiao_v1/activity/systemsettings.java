/*
 * Settings screen that keeps a Bluetooth printer choice and three on/off options in the shared
 * preferences. onCreate calls restoreSwitches, which reconnects to the saved printer address. It
 * then attaches listeners that commit 1 or 0 for each switch and checks each switch whose saved
 * value is 1. connect_bluetooth takes a View argument and saves the first bonded device it finds
 * as the printer that restoreSwitches reconnects to on the next visit.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.printer.BluetoothPrinter;
import com.printer.PrinterResult;
import com.example.kyle.yixinu_jinxiao_v1.R;

import java.util.Set;

public class systemsettings extends CommonActivity{

        private Context context;

        //restore switches
        public void restoreSwitches(){
                //restore bluetooth printer
                String Bluetooth_address = preferences.getString("Bluetooth_address", "0");
                // The string 0 is the default meaning no printer is saved. Any other address is
                // connected at once, and a failure is only reported by a toast that uses the saved
                // name.
                String Bluetooth_name = preferences.getString("Bluetooth_name", "0");
                if (!TextUtils.equals(Bluetooth_address, "0")){
                        BluetoothPrinter bluetoothPrinter = new BluetoothPrinter();
                        PrinterResult.Status result = bluetoothPrinter.connect(context, Bluetooth_address);
                        if (result == PrinterResult.Status.FAILED){
                                showToast(Bluetooth_name + " 蓝牙打印机连接失败！");
                        }
                }

                //restore switch_11
                Switch switch_11 = (Switch) findViewById(R.id.switch_11);
                // The listener is attached before the saved state is applied, so restoring a
                // checked switch runs it and commits 1 again. A saved 0 leaves the switch as the
                // layout sets it and writes nothing.
                switch_11.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if(isChecked) {
                                        // This is the value selectGoods posts as delivery_ware: 1
                                        // when on, 0 when off.
                                        editor.putInt("delivery_warehouse", 1);
                                }else {
                                        editor.putInt("delivery_warehouse", 0);
                                }
                                editor.commit();
                        }
                });
                if(preferences.getInt("delivery_warehouse", 0) == 1){
                        switch_11.setChecked(true);
                }

                //restore switch_12
                Switch switch_12 = (Switch) findViewById(R.id.switch_12);
                // Same listener-then-restore pattern as switch_11, stored under config_12.
                switch_12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if(isChecked) {
                                        editor.putInt("config_12", 1);
                                }else {
                                        editor.putInt("config_12", 0);
                                }
                                editor.commit();
                        }
                });
                if(preferences.getInt("config_12", 0) == 1){
                        switch_12.setChecked(true);
                }

                //restore switch_13
                Switch switch_13 = (Switch) findViewById(R.id.switch_13);
                // Same pattern again, stored under config_13.
                switch_13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = preferences.edit();
                                if(isChecked) {
                                        editor.putInt("config_13", 1);
                                }else {
                                        editor.putInt("config_13", 0);
                                }
                                editor.commit();
                        }
                });
                if(preferences.getInt("config_13", 0) == 1){
                        switch_13.setChecked(true);
                }
        }

        //connect blooth
        public void connect_bluetooth(View view)
        {
                // Without a Bluetooth adapter, only a dialog is shown. When Bluetooth is off, the
                // enable request is started but not waited for, and the bonded list is read right
                // away.
                SharedPreferences.Editor editor = preferences.edit();
                BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
                if(mBluetoothAdapter==null){
                        alert(context, "本机没有蓝牙设备！");
                }else{
                        if(!mBluetoothAdapter.isEnabled()){
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivity(enableBtIntent);
                        }
                        int paired_num = 0;
                        // Only the first device the set's iterator yields is saved: its address
                        // and name are committed and its name is shown, while paired_num just
                        // counts the rest. An empty set shows a retry dialog and keeps the
                        // previous choice.
                        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                        if (pairedDevices.size() > 0) {
                                for (BluetoothDevice device : pairedDevices) {
                                        if (paired_num <= 0) {
                                                editor.putString("Bluetooth_address", device.getAddress());
                                                String name = device.getName();
                                                editor.putString("Bluetooth_name", name);
                                                TextView Bluetooth_name = (TextView) findViewById(R.id.Bluetooth_name);
                                                Bluetooth_name.setText(name);
                                                editor.commit();
                                        }
                                        paired_num++;
                                }
                        } else {
                                alert(context, "没有找到配对的蓝牙设备，请重试！");
                        }
                }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_systemsettings);
                context = this;
                // restoreSwitches passes context to the printer connect, so context is assigned
                // first.
                restoreSwitches();
        }
}
