/*
 * One step of an order's tracking, read by Gson. The texts getter never returns null, and
 * deliveryBoy may be null.
 */
package com.galletor.yikouguo.view.order;

import java.io.Serializable;

/**
 * 订单跟踪的一步 (Gson).
 */
public class OrderFellow implements Serializable
{
    private long createTime;// ms
    private String texts = "";// 说明
    private DeliveryBoy deliveryBoy;// 配送员, 可为空

    public long getCreateTime()
    {
        return createTime;
    }

    public String getTexts()
    {
        // An explicit JSON null overwrites the "" default, hence the guard.
        return texts == null ? "" : texts;
    }

    public DeliveryBoy getDeliveryBoy()
    {
        return deliveryBoy;
    }
}
