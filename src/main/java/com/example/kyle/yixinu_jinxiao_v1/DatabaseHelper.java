package com.example.kyle.yixinu_jinxiao_v1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local order store. `order` holds the draft orders of 出货开单; `orderGoods` holds their goods
 * lines (orderid set) and the lines the goods picker adds for the current customer (orderid null).
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "yixinu_jinxiao.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table `order` (orderid text, customer_id text, customer_name text, note text,"
                + " total real, status text, create_time text)");
        db.execSQL("create table `orderGoods` (id integer primary key autoincrement, goods_id integer,"
                + " goods_name text, tiaoma text, num integer, present_num integer, price real, total real,"
                + " danwei text, chuhuo text, orderid text, user_id text, store_num integer, store_name text,"
                + " thumb text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
