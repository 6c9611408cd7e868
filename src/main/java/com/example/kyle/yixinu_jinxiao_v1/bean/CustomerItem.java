/*
 * Holds one customer and is filled once through the constructor; with no setters it doesn't change
 * after that. Coordinates and distance stay as the server's strings, so callers parse them before
 * any arithmetic.
 */
package com.example.kyle.yixinu_jinxiao_v1.bean;

/**
 * One customer (store) of the customer list; distance is the server's juli in km.
 */
public class CustomerItem {
    private int id;
    private String storeName;
    private String bossName;
    private String mobile;
    /**
     * Latitude and longitude are kept as text, the same as distance below.
     */
    private String lat;
    private String lng;
    private String address;
    private String distance;
    private String avatar;

    /**
     * The arguments are stored unchanged, with no parsing or null checks.
     */
    public CustomerItem(int id, String storeName, String bossName, String mobile, String lat, String lng,
                        String address, String distance, String avatar) {
        this.id = id;
        this.storeName = storeName;
        this.bossName = bossName;
        this.mobile = mobile;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.distance = distance;
        this.avatar = avatar;
    }

    public int getId() {
        return id;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public String getAvatar() {
        return avatar;
    }
}
