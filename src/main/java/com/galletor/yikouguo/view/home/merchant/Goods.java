/*
 * Holds one good as Gson parses it, plus the count the user picked. The count starts at 0, and
 * DishFragment keeps it within 0..99.
 */
package com.galletor.yikouguo.view.home.merchant;

import java.io.Serializable;

/**
 * 商品对象
 */
public class Goods implements Serializable
{
    public String name;
    public String icoPath;
    public float money;
    public String introduce;
    public String id;
    public boolean discount;// 是否具有折扣
    public float discountMoney;// 折扣价
    public boolean recommend;// 是否推荐

    private int selectNum = 0;

    public int getNum()
    {
        return selectNum;
    }

    public void setNum(int num)
    {
        this.selectNum = num;
    }
}
