/*
 * Holds one payment and is filled once through the constructor, then read through getters. Money
 * and date stay as strings, and payMethod keeps the raw code, so callers choose the display text.
 */
package com.example.kyle.yixinu_jinxiao_v1.bean;

/**
 * One payment record; payMethod is the server's code "1" to "5".
 */
public class PayRecord {
    private String storeName;
    private int id;
    private String date;
    private String payMethod;
    private String clerkName;
    private String money;
    private String comment;

    /**
     * The arguments are stored unchanged; in the argument order the store name comes before the
     * id.
     */
    public PayRecord(String storeName, int id, String date, String payMethod, String clerkName, String money, String comment) {
        this.storeName = storeName;
        this.id = id;
        this.date = date;
        this.payMethod = payMethod;
        this.clerkName = clerkName;
        this.money = money;
        this.comment = comment;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public String getClerkName() {
        return clerkName;
    }

    public String getMoney() {
        return money;
    }

    public String getComment() {
        return comment;
    }
}
