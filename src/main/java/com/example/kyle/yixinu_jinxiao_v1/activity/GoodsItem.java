package com.example.kyle.yixinu_jinxiao_v1.activity;

/**
 * One row of the pickers' and lists' adapters. Each screen fills the fields it shows:
 * goods (id, name, price, stock num, sn, thumb, unit), customers (id, name, address as price,
 * contact as num, distance as sn), ranking (name, id, quantity as info, total as detail) and
 * orders (id, store as name, time as info, order number as sn, goods name, goods line, footer,
 * amount).
 */
public class GoodsItem {
    private int id;
    private String name;
    private String price;
    private String num;
    private String sn;
    private String thumb;
    private String unit;
    private String info;
    private String detail;
    private String goodsName;
    private String goodsStr;
    private String bottomText;
    private String amount;

    public GoodsItem(int id, String name, String price, String num, String sn) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.num = num;
        this.sn = sn;
    }

    public GoodsItem(int id, String name, String price, String num, String sn, String thumb, String unit) {
        this(id, name, price, num, sn);
        this.thumb = thumb;
        this.unit = unit;
    }

    public GoodsItem(String name, int id, String info, String detail) {
        this.name = name;
        this.id = id;
        this.info = info;
        this.detail = detail;
    }

    public GoodsItem(int id, String name, String info, String sn, String goodsName, String goodsStr, String bottomText, String amount) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.sn = sn;
        this.goodsName = goodsName;
        this.goodsStr = goodsStr;
        this.bottomText = bottomText;
        this.amount = amount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getNum() {
        return num;
    }

    public String getSn() {
        return sn;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUnit() {
        return unit;
    }

    public String getInfo() {
        return info;
    }

    public String getDetail() {
        return detail;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsStr() {
        return goodsStr;
    }

    public String getBottomText() {
        return bottomText;
    }

    public String getAmount() {
        return amount;
    }
}
