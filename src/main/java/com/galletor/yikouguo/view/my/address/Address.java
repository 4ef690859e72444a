/*
 * Delivery address as Gson reads it from the server's JSON, carried between screens as
 * Serializable. There are no setters, so the fields hold what deserialization put in them.
 */
package com.galletor.yikouguo.view.my.address;

import com.galletor.yikouguo.dao.Site;

import java.io.Serializable;

/**
 * 收货地址 (Gson; field names are the server's JSON keys).
 */
public class Address implements Serializable
{
    private String id;
    private String name;// 收货人
    private String phoneNum;
    private String siteId;
    private String siteName;
    /**
     * Null when the reply omits it; callers must check before use.
     */
    private Site site;// 可为空
    private String address;// 详细地址

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getPhoneNum()
    {
        return phoneNum;
    }

    public String getSiteId()
    {
        return siteId;
    }

    public String getSiteName()
    {
        return siteName;
    }

    public Site getSite()
    {
        return site;
    }

    public String getAddress()
    {
        return address;
    }
}
