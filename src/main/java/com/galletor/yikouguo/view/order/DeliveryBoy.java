/*
 * A courier's name and phone, read by Gson and carried inside Serializable tracking steps.
 */
package com.galletor.yikouguo.view.order;

import java.io.Serializable;

/**
 * 配送员 (Gson).
 */
public class DeliveryBoy implements Serializable
{
    private String name;
    private String phoneNum;

    public String getName()
    {
        return name;
    }

    public String getPhoneNum()
    {
        return phoneNum;
    }
}
