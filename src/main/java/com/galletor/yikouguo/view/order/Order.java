package com.galletor.yikouguo.view.order;

import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.view.home.merchant.Goods;
import com.galletor.yikouguo.view.my.address.Address;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 订单对象 (Gson; field names are the server's JSON keys). Also posted on the event bus when an
 * order has been submitted.
 */
public class Order implements Serializable
{
    private String id;
    private String orderNo;// 订单号
    private long createTime;// 下单时间 (ms)
    private long deliveryTime;// 送达时间 (ms)
    private float payAmount;// 实付金额
    private float residualAmount;// 优惠前金额, 含配送费
    private float transportMoney;// 配送费
    private List<Goods> ordersGoods = new ArrayList<Goods>();
    /**
     * 0 unpaid, 2 waiting, 3 preparing, 4 delivering, 5 arrival confirmed, 6 finished, 7 rated,
     * 8 refunding, 9 refunded, 10 cancelled.
     */
    private int status;
    /**
     * 0 cash on delivery, 1 online, 2 account, 3 online+points, 4 cash+points, 5 account+points.
     */
    private int payType;
    private int netPayType;// 1 支付宝, 2 微信
    private int payStatus;// 1 支付失败, 3 支付成功
    private Business business;
    private Address address;
    private String remarks = "";// 备注

    public String getId()
    {
        return id;
    }

    public String getOrderNo()
    {
        return orderNo;
    }

    public long getCreateTime()
    {
        return createTime;
    }

    public long getDeliveryTime()
    {
        return deliveryTime;
    }

    public float getPayAmount()
    {
        return payAmount;
    }

    public float getResidualAmount()
    {
        return residualAmount;
    }

    public float getTransportMoney()
    {
        return transportMoney;
    }

    public List<Goods> getOrdersGoods()
    {
        return ordersGoods;
    }

    public int getStatus()
    {
        return status;
    }

    public int getPayType()
    {
        return payType;
    }

    public int getNetPayType()
    {
        return netPayType;
    }

    public int getPayStatus()
    {
        return payStatus;
    }

    public Business getBusiness()
    {
        return business;
    }

    public Address getAddress()
    {
        return address;
    }

    public String getRemarks()
    {
        return remarks == null ? "" : remarks;
    }
}
