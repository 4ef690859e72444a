package com.galletor.yikouguo.view.my.account;

/**
 * 账户流水 (Gson).
 */
public class AccountRecord
{
    /**
     * A JSON object as text, read into RecordeInfo.
     */
    private String useList;
    private String postTime;// ms, as text

    public String getUseList()
    {
        return useList;
    }

    public String getPostTime()
    {
        return postTime;
    }
}
