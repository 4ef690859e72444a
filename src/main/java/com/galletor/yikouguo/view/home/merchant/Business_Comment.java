/*
 * Holds one comment on a business as Gson parses it from the list response; AssessmentActivity
 * reads its user, time, text, score and images.
 */
package com.galletor.yikouguo.view.home.merchant;

import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.pojo.User;

import java.util.List;

public class Business_Comment
{
    public String id;
    public User user;// 评论的用户
    public long createTime;
    public String comment;
    public int favourableComment;// 商家评分
    public List<Comment_Images> comment_Images;// 评论的图片
    public Business business;
}
