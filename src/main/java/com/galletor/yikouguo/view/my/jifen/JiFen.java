/*
 * One points-history entry read by Gson. Time and points stay as the server's text.
 */
package com.galletor.yikouguo.view.my.jifen;

/**
 * 积分记录 (Gson).
 */
public class JiFen
{
    private String time;// ms, as text
    private String orderNo;
    /**
     * Any value other than 1 counts as spent, including 0 when the key is absent.
     */
    private int optionType;// 1 获得, 其他 消费
    private String integral;// 积分数

    public String getTime()
    {
        return time;
    }

    public String getOrderNo()
    {
        return orderNo;
    }

    public int getOptionType()
    {
        return optionType;
    }

    public String getIntegral()
    {
        return integral;
    }
}
