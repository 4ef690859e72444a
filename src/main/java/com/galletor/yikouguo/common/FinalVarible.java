/*
 * Collects the constants the app shares: preference file and key names, the server base address,
 * and endpoint paths. The endpoint paths are relative and have no leading slash, and the base
 * address ends in a slash, so joining the base with one path gives a full request address. It also
 * holds request codes, storage folder paths, and the message codes and tags that screens use to
 * signal each other. Fields declared in an interface are implicitly public, static and final, so
 * any class can read them through the interface name or by implementing it.
 */
package com.galletor.yikouguo.common;

/**
 * 公共变量
 * 
 */
public interface FinalVarible {
	/**
	 * preferences 文件名
	 */
	public static final String BASE_SHARE = "base_share";
	/**
	 * map存储数据key
	 */
	public static final String DATA = "data";

	public static final String MAIN_LIKES = "main_likes";

	
	/**
	 * 登录用户信息
	 */
	public static final String USERDETAIL = "user_detail";

	/**
	 * 当前用户
	 */
	public static final String CURR_NAME = "current_username";
	/**
	 * 当前用户密码
	 */
	public static final String CURR_PWD = "current_pwd";

	public static final String ISFIRS = "is_first";

	public static final String LOCATION = "location";

	
	public static final String RESULT = "Result";

	public static final String REC_CACHE = "Rec_cache";

	public static final String PAGE_TAG = "tag";

	public static final String PUSH_ID = "push_id";

	public static final String ADS = "ads";

	public static final String USER_SHARE = "user_share";

	public static final String PARAMS_NAME = "param_name";

	public static final String OPENID = "openId";
	/**
	 * 加密种子
	 */
	public static final String SEED = "0123456789ABCDEF";

	/**
	 * Base address that the relative GETURL_ paths below are appended to; it ends in a slash for
	 * that reason.
	 */
	public static final String URL = "http://app.example/";

	/**
	 * A complete address on its own, so it is used as is and not joined with URL.
	 */
	public static final String ceshi="http://203.0.113.10/test.jsp";
	
	/**
	 * Holds the same path as GETURL_GETVERIFYCODE, so both names reach one endpoint and a change
	 * to one does not change the other.
	 */
	public static final String GETURL_GETVERIFYCODE_RE = "Android/PhoneCode/send.do";
	// 注册
	public static final String GETURL_REGISTER = "Android/User/save.do";
	// 用户信息获取
	public static final String GETURL_GETUSERINFO = "Android/User/get.do";
	// 广告位
	public static final String GETURL_QIDONG = "Android/Pic/select/1/All.do";
	// 首页轮播图
	public static final String GETURL_BANNER = "Android/Pic/select/2/All.do";
	// 区域
	public static final String GETURL_AREA = "Android/Site/select/3/All.do";

	// 发送短信验证码 注册 找回密码
	public static final String GETURL_GETVERIFYCODE = "Android/PhoneCode/send.do";
	// 登录
	public static final String GETURL_LOGIN = "Android/Login/normal.do";
	// 第三方账号登录
	public static final String GETURL_LOGIN_OTHER = "Android/User/loginForOtherAccount.do";
	// 修改用户信息
	public static final String GETURL_MODIFYINFO = "Android/User/update.do";
	// 商家分页查询
	public static final String GETURL_SELECT = "Android/Business/select.do";
	// 找回密码
	public static final String GETURL_FINDPWD = "Android/User/findPassword.do";
	// 商家分页查询
	public static final String GETURL_SELECTLIKE = "Android/Business/selectLike.do";
	// 同行业相关商户
	public static final String GETURL_SELECTLIKEGOODS = "Android/Business/selectLikeGoods.do";
	// 商家收藏查询
	public static final String GETURL_COLLECT_BUSINESS = "Android/CollectionBusiness/selectBusiness.do";
	// 收藏商家
	public static final String GETURL_ADD_COLLECT = "Android/CollectionBusiness/save.do";
	// 取消收藏商家
	public static final String GETURL_REMOVE_COLLECT = "Android/CollectionBusiness/delete.do";
	// 商家品类查询
	public static final String GETURL_GOODSLIST = "Android/Business/selectGoods.do";
	// 商家详情查询
	public static final String GETURL_MERCHANTDETAIL = "Android/Business/get.do";
	// 商家更多评论
	public static final String GETURL_COMMENTLIST = "Android/Business/selectBusiness_Comment.do";
	// 商家热门评论
	public static final String GETURL_TOP_COMMENT = "Android/Business/selectBusiness_CommentTop.do";
	// 买家用户账户查询
	public static final String GETURL_ACCOUNTLIST = "Android/User/selectUseMoneyList.do";
	// 商家品类
	public static final String GETURL_GOODSTYPE = "Android/Business/selectGoodsType.do";
	// 默认地址
	public static final String GETURL_SET_INSTALL = "Android/Address/updateDefault.do";
	// 新增地址
	public static final String GETURL_ADD_ADDRESS = "Android/Address/save.do";
	// 删除地址
	public static final String GETURL_DELET_ADDRESS = "Android/Address/delete.do";
	// 地址查询
	public static final String GETURL_ADDRESS_LIST = "Android/Address/select.do";
	// 提交订单
	public static final String GETURL_SUBMITORDER = "Android/Orders/save.do";
	// 提交网络订单
	public static final String GETURL_SUBMITORDER_O = "Android/Orders/saveForNetPay.do";
	// 提交订单-货到付款
	public static final String GETURL_SUBMITORDER_C = "Android/Orders/getPayOrderInfo.do";
	// 全部订单信息查询
	public static final String GETURL_ALLORDER = "Android/Orders/select.do";
	// 更新订单状态
	public static final String GETURL_UPDATEORDERSTATUS = "Android/Orders/updateStatus.do";
	// 订单评价
	public static final String GETURL_COMMENTORDER = "Android/Orders/submitComment.do";
	// 订单详情
	public static final String GETURL_ORDERDETAIL = "Android/Orders/getById.do";
	// 积分兑换
	public static final String GEURL_JIFENLIST = "Android/User/selectIntegration.do";
	// 充值
	public static final String GETURL_RECHARGE = "Android/User/saveUserMoney.do";
	// 商家分页查询
	public static final String GETURL_SEARCH_MERCHANT = "Android/Business/selectByName.do";
	// 订单进展
	public static final String GETURL_ORDERFELLOW = "Android/Orders/selectOrderTracert.do";
	// 文章
	public static final String GETURL_CONTENT = "Android/Content/get.do";
	// 文章列表
	public static final String GETURL_CONTENTLIST = "Android/Content/select.do";
	// 删除订单
	public static final String GETURL_DELTEORDER = "Android/Orders/deleteOrder.do";
	// 版本更新
	public static final String GETURL_ADORCHECKUPDATE = "Android/SystemConfig/getSoftwareUpgrade.do";
	// 订单模块-消息通知
	public static final String GETURL_MESSAGELIST = "Android/Message/getUserMessage.do";
	
	/**
	 * Holds non-ASCII characters, so any code that builds a path or download name from it must
	 * keep Unicode file names intact.
	 */
	public static final String APK_NAME = "一口锅.apk";
	
	/**
	 * The remaining GETURL_ constants follow the same rule: relative paths with no leading slash,
	 * joined to URL.
	 */
	public static final String GETURL_REGISTER_XIEYI = "Android/Content/getRegInfo.do";
	
	public static final String GETURL_TIXIAN = "Android/User/saveBackMoney.do";
	
	public static final String GETURL_YUNFEI = "Android/SystemConfig/getTransport.do";
	
	public static final String GETURL_JIFENDIKOU = "Android/SystemConfig/getVantagesUse.do";
	
	public static final String GETURL_TUIKUAN = "Android/Orders/returnMoney.do";
	
	
	

	public static final String LOADURL = "loading_url";

	/**
	 * The three request codes, 1, 0 and 2, are distinct so a single result handler can tell which
	 * request came back, and a new code must not reuse one of them.
	 */
	public static final int CAMERA_REQUEST_CODE = 1;
	public static final int IMAGE_REQUEST_CODE = 0;
	public static final int RESULT_REQUEST_CODE = 2;
	public static final String IMAGE_FILE_NAME = "face.png";
	public static final String IMAGE_FILE_WELCOME = "welcome.jpg";
	// 项目根目录
	public static final String PROJECT_PATH = "/YIkouGuo";
	/**
	 * 拍照路径
	 */
	public static final String TAKE_PIC_PATH = "/YIkouGuo/photos";

	/**
	 * PIC_PATH and Log_PATH end in a slash, unlike TAKE_PIC_PATH, so a file name can be appended
	 * to them directly.
	 */
	public static final String PIC_PATH = "/YIkouGuo/pic/";
	public static final String Log_PATH = "/YIkouGuo/crashlog/";

	public static final String TAG_MSG = "tag_recMsg";
	/**
	 * Five consecutive message codes, 0x10 to 0x14 (16 to 20), kept distinct so one handler can
	 * switch on them; a new code must avoid these values.
	 */
	public static final int FRESH = 0x10;
	public static final int GETDATA = 0x11;
	public static final int FRESH_AD = 0x12;
	public static final int FRESH_TIME = 0x13;
	public static final int FRESH_UPDATE = 0x14;
	// 订单
	public static final String TAG_FRESHORDER = "tag_freshorder";
	public static final String TAG_EXIT = "exit";
	public static final String TAG_STOPWARN = "tag_stop_warn";
	public static final String TAG_TIMELIMIT = "time_limit";
	public static final String TAG_SELECT = "tag_select_address";
	public static final String TAG_ADD_ADDRESS = "tag_fresh_address";
	public static final String TAG_PAY_CANCEL = "tag_cancel_pay";
	public static final String TAG_FRESH_RECHARGE = "recharege_refresh";
	public static final String TAG_CATEGORY = "tag_category";
	public static final String TAG_FRESHORDER_DETAIL = "tag_fresh_orderdetail";
	public static final String TAG_INTO_ORDERMANAGE = "tag_into_ordermanage";

	// 历史订单
	public static final String MY_ORDERLIST = "user_order_orderlist";
	// login 刷新
	public static final String TAG_LOGINFRESH = "login_suc";
	// 历史地址
	public static final String MY_ADDLIST = "my_addresslist";
	// 账户
	public static final String MY_ACCOUNT = "my_account";

	/**
	 * A class nested in an interface is implicitly public and static, so its codes are read as
	 * FinalVarible.PlayerMag.PLAY_MAG (1) and FinalVarible.PlayerMag.PAUSE (2).
	 */
	class PlayerMag {
		// 播放
		public static final int PLAY_MAG = 0x0001;
		// 暂停
		public static final int PAUSE = 0x0002;
	}

}
