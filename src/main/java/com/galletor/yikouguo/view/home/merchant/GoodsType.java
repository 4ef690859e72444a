/*
 * Holds one goods category with its name, owning business, disabled flag and orders value.
 */
package com.galletor.yikouguo.view.home.merchant;

import com.galletor.yikouguo.dao.Business;

/**
 * 商品的类型
 */
public class GoodsType
{
    public String id;
    public String name;
    public Business business;
    public int disabled;
    public int orders;
}
