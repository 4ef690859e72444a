/*
 * One image attached to a comment; AssessmentActivity loads its path behind a fixed URL prefix.
 */
package com.galletor.yikouguo.view.home.merchant;

import java.io.Serializable;

/**
 * 评论的图片
 */
public class Comment_Images implements Serializable
{
    public String id;
    public long createTime;
    public String path;// 路径
    public Business_Comment business_comment;
}
