package backend;

import backend.BackendServer.NotFound;
import backend.BackendServer.Refused;
import backend.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * In-memory state of the back-end replacement (stand-in, not the real server), seeded from
 * seed.json (the class path next to this class, else stubs/backend/seed.json under the working
 * directory), and the "Android/..." paths that work on it. Keys starting with "_" are kept on
 * the server and never sent. Tests use the public members: phoneCode, user, order, ordersOf, step, addOrder.
 */
public class Store {
	public final List<JsonObject> sites = new ArrayList<>(), types = new ArrayList<>(), businesses = new ArrayList<>(),
			goodsTypes = new ArrayList<>(), goods = new ArrayList<>(), pics = new ArrayList<>(),
			contents = new ArrayList<>(), users = new ArrayList<>(), addresses = new ArrayList<>(),
			orders = new ArrayList<>(), comments = new ArrayList<>(), msgs = new ArrayList<>(),
			moneyRecords = new ArrayList<>(), pointRecords = new ArrayList<>();
	public final JsonObject settings;
	/** The last SMS code made for each phone, until a call uses it. */
	public final Map<String, String> codes = new HashMap<>();
	private final Map<String, Function<Req, Object>> routes = new HashMap<>();
	private final Random random = new Random();
	private int seq = 1000;

	Store() {
		JsonObject s;
		try (InputStream in = open()) {
			s = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("seed.json not found", e);
		}
		settings = s.getAsJsonObject("settings");
		add(sites, s, "sites");
		add(types, s, "businessTypes");
		add(pics, s, "pics");
		add(contents, s, "contents");
		for (JsonObject b : add(businesses, s, "businesses")) {
			b.add("businessType", find(types, str(b, "businessType"), "分类").deepCopy());
			b.add("site", find(sites, str(b, "site"), "区域").deepCopy());
		}
		for (JsonObject t : add(goodsTypes, s, "goodsTypes"))
			hide(t, "business");
		for (JsonObject g : add(goods, s, "goods")) {
			hide(g, "goodsType");
			g.addProperty("_bid", str(find(goodsTypes, str(g, "_goodsType"), "菜品分类"), "_business"));
			g.addProperty("discount", dbl(g, "discountMoney") < dbl(g, "money"));
		}
		for (JsonObject u : add(users, s, "users")) {
			hide(u, "password");
			hide(u, "favourites");
			u.add("site", siteList(str(u, "site")));
		}
		for (JsonObject a : add(addresses, s, "addresses")) {
			hide(a, "user");
			setSite(a, str(a, "site"));
			JsonObject u = find(users, str(a, "_user"), "用户");
			if (!u.has("_defaultAddress"))
				u.addProperty("_defaultAddress", str(a, "id"));
		}
		for (JsonElement e : s.getAsJsonArray("accountRecords")) {
			JsonObject r = e.getAsJsonObject();
			moneyRecord(find(users, str(r, "user"), "用户"), str(r, "money"), str(r, "account"),
					r.get("netPayType").getAsInt(), null, r.get("postTime").getAsLong());
		}
		for (JsonObject p : add(pointRecords, s, "pointRecords"))
			hide(p, "user");
		for (JsonObject c : add(comments, s, "comments")) {
			hide(c, "business");
			c.add("user", author(find(users, str(c, "user"), "用户")));
			JsonArray imgs = new JsonArray();
			for (JsonElement path : c.remove("images").getAsJsonArray())
				imgs.add(image(str(c, "id") + "_" + imgs.size(), c.get("createTime").getAsLong(), path.getAsString()));
			c.add("comment_Images", imgs);
		}
		routes();
	}

	private static InputStream open() throws IOException {
		InputStream in = Store.class.getResourceAsStream("seed.json");
		return in != null ? in : new FileInputStream("stubs/backend/seed.json");
	}

	// ---------------------------------------------------------------- for tests

	/** The SMS code last made for the phone (also printed on stdout), or null. */
	public synchronized String phoneCode(String phone) {
		return codes.get(phone);
	}

	/** The user with this phone number (all fields, hidden ones too), or null. */
	public synchronized JsonObject user(String phone) {
		return first(users, u -> phone.equals(str(u, "phoneNum")));
	}

	public synchronized JsonObject order(String orderId) {
		return first(orders, o -> orderId.equals(str(o, "id")));
	}

	/** The orders of the user with this phone, newest first. */
	public synchronized List<JsonObject> ordersOf(String phone) {
		String uid = str(user(phone), "id");
		return newestFirst(filter(orders, o -> uid.equals(str(o, "_user"))), "createTime");
	}

	/**
	 * The merchant's steps: 3 accepts (from 2), 4 sent out with a courier (from 3), 6 delivered
	 * (from 4). Any other move is refused with {@link Refused}.
	 */
	public synchronized JsonObject step(String orderId, int status) {
		JsonObject o = find(orders, orderId, "订单");
		int from = num(o, "status");
		if (status == 3 && from == 2)
			step(o, 3, "商家已接单，正在准备");
		else if (status == 4 && from == 3)
			step(o, 4, "配送员已取餐，正在配送");
		else if (status == 6 && from == 4)
			finish(o, "订单已送达，交易完成");
		else
			throw new Refused("订单状态" + from + "不能变为" + status);
		return o;
	}

	// ---------------------------------------------------------------- routing

	private static final Pattern PIC = Pattern.compile("Android/Pic/select/(\\d+)/All\\.do");
	private static final Pattern DELIVERY_TIME = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})\\D+(\\d{1,2}):(\\d{2})");

	Object call(String path, Req r) {
		Matcher pic = PIC.matcher(path);
		if (pic.matches())
			return arr(filter(pics, p -> pic.group(1).equals(str(p, "kind"))));
		Function<Req, Object> h = routes.get(path);
		if (h == null)
			throw new NotFound(path);
		return h.apply(r);
	}

	private void routes() {
		routes.put("Android/Site/select/3/All.do", r -> arr(sites));
		routes.put("Android/BusinessType/select.do", r -> arr(sorted(types, "orders")));
		routes.put("Android/Content/select.do", r -> arr(contents));
		routes.put("Android/Content/get.do", r -> find(contents, r.need("id", "文章"), "文章"));
		routes.put("Android/SystemConfig/getTransport.do", r -> value(settings.get("transport")));
		routes.put("Android/SystemConfig/getVantagesUse.do", r -> value(settings.get("vantagesUse")));
		routes.put("Android/SystemConfig/getSoftwareUpgrade.do", r -> settings.get("softwareUpgrade"));

		routes.put("Android/PhoneCode/send.do", this::sendCode);
		routes.put("Android/Login/normal.do", this::login);
		routes.put("Android/User/loginForOtherAccount.do", this::loginOther);
		routes.put("Android/User/save.do", this::register);
		routes.put("Android/User/get.do", this::user);
		routes.put("Android/User/update.do", this::updateUser);
		routes.put("Android/User/findPassword.do", r -> newPassword(r, false));
		routes.put("Android/User/updatePass.do", r -> newPassword(r, true));
		routes.put("Android/User/selectUseMoneyList.do", r -> page(newestFirst(mine(moneyRecords, r), "postTime"), r, 20));
		routes.put("Android/User/selectIntegration.do", r -> page(newestFirst(mine(pointRecords, r), "time"), r, 20));
		routes.put("Android/User/saveUserMoney.do", this::recharge);
		routes.put("Android/User/saveBackMoney.do", this::withdraw);
		routes.put("Android/Message/getUserMessage.do", this::messages);

		routes.put("Android/Address/select.do", this::addressList);
		routes.put("Android/Address/save.do", this::saveAddress);
		routes.put("Android/Address/delete.do", r -> {
			JsonObject u = user(r), a = myAddress(u, r.need("id", "地址"));
			addresses.remove(a);
			if (str(a, "id").equals(str(u, "_defaultAddress"))) {
				List<JsonObject> left = mine(addresses, r);
				u.addProperty("_defaultAddress", left.isEmpty() ? "" : str(left.get(0), "id"));
			}
			r.msg = "删除成功";
			return null;
		});
		routes.put("Android/Address/updateDefault.do", r -> {
			JsonObject u = user(r);
			u.addProperty("_defaultAddress", str(myAddress(u, r.need("id", "地址")), "id"));
			r.msg = "已设为默认地址";
			return null;
		});

		routes.put("Android/CollectionBusiness/selectBusiness.do", r -> {
			JsonArray out = new JsonArray();
			for (JsonElement id : user(r).getAsJsonArray("_favourites"))
				out.add(find(businesses, id.getAsString(), "商家"));
			return out;
		});
		routes.put("Android/CollectionBusiness/save.do", r -> favourite(r, true));
		routes.put("Android/CollectionBusiness/delete.do", r -> favourite(r, false));

		routes.put("Android/Business/select.do", r -> page(filter(businesses, b -> inSite(b, r)
				&& (r.p("businessType_id") == null || r.p("businessType_id").equals(str(b.getAsJsonObject("businessType"), "id")))), r, 10));
		routes.put("Android/Business/selectByName.do", r -> page(filter(businesses, b -> inSite(b, r)
				&& (r.p("name") == null || str(b, "name").contains(r.p("name")))), r, 10));
		routes.put("Android/Business/get.do", r -> business(r));
		routes.put("Android/Business/selectGoodsType.do", r -> {
			String bid = str(business(r), "id");
			return arr(sorted(filter(goodsTypes, t -> bid.equals(str(t, "_business"))), "orders"));
		});
		routes.put("Android/Business/selectGoods.do", r -> {
			String tid = str(find(goodsTypes, r.need("goodType_id", "菜品分类"), "菜品分类"), "id");
			return arr(filter(goods, g -> tid.equals(str(g, "_goodsType"))));
		});
		routes.put("Android/Business/selectLikeGoods.do", r -> {
			String bid = str(business(r), "id");
			return arr(filter(goods, g -> bid.equals(str(g, "_bid")) && g.get("recommend").getAsBoolean()));
		});
		routes.put("Android/Business/selectBusiness_Comment.do", r -> page(commentsOf(business(r)), r, 10));
		routes.put("Android/Business/selectBusiness_CommentTop.do", r -> {
			List<JsonObject> list = commentsOf(business(r));
			list.sort(Comparator.comparingInt((JsonObject c) -> num(c, "favourableComment")).reversed());
			return list.isEmpty() ? null : list.get(0);
		});

		routes.put("Android/Orders/save.do", r -> newOrder(r, false));
		routes.put("Android/Orders/saveForNetPay.do", r -> payString(newOrder(r, true)));
		routes.put("Android/Orders/getPayOrderInfo.do", r -> {
			JsonObject o = order(r);
			if (num(o, "status") != 0)
				throw new Refused("该订单无需支付");
			return payString(o);
		});
		routes.put("Android/Orders/select.do", r -> {
			List<String> wanted = r.params.entrySet().stream().filter(e -> e.getKey().startsWith("status["))
					.map(e -> e.getValue().trim()).collect(Collectors.toList());
			return page(newestFirst(filter(mine(orders, r), o -> !o.has("_deleted") && madeIn(o, r)
					&& (wanted.isEmpty() || wanted.contains(str(o, "status")))), "createTime"), r, 10);
		});
		routes.put("Android/Orders/getById.do", this::order);
		routes.put("Android/Orders/selectOrderTracert.do", r -> order(r).get("_steps"));
		routes.put("Android/Orders/updateStatus.do", this::updateStatus);
		routes.put("Android/Orders/returnMoney.do", r -> {
			JsonObject o = order(r);
			int pt = num(o, "payType");
			if (num(o, "status") != 3 || num(o, "payStatus") != 3 || pt == 0 || pt == 4)
				throw new Refused("该订单不能申请退款");
			step(o, 8, "已申请退款：" + r.need("remarks", "退款原因"));
			r.msg = "退款申请已提交";
			return null;
		});
		routes.put("Android/Orders/deleteOrder.do", r -> {
			JsonObject o = order(r);
			int st = num(o, "status");
			if (st != 7 && st != 9 && st != 10)
				throw new Refused("该订单还不能删除");
			o.addProperty("_deleted", true);
			r.msg = "订单已删除";
			return null;
		});
		routes.put("Android/Orders/submitComment.do", this::comment);
	}

	// ---------------------------------------------------------------- users

	private Object sendCode(Req r) {
		String phone = phone(r.need("phoneNum", "手机号"));
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[sms stand-in] code " + code + " for " + phone);
		r.msg = "验证码已发送";
		return null;
	}

	/** Checks the phone code last sent to the phone; a code is good for one successful use. */
	private void useCode(String phone, Req r) {
		String code = r.need("phoneCode", "验证码");
		if (!codes.containsKey(phone))
			throw new Refused("请先获取验证码");
		if (!code.equals(codes.get(phone)))
			throw new Refused("验证码错误");
		codes.remove(phone);
	}

	private Object login(Req r) {
		JsonObject u = user(phone(r.need("phoneNum", "手机号")));
		String pwd = r.need("password", "密码");
		if (u == null)
			throw new Refused("该手机号尚未注册");
		if (!pwd.equals(str(u, "_password")))
			throw new Refused("密码错误");
		r.msg = "登录成功";
		return session(u);
	}

	private Object loginOther(Req r) {
		String third = r.need("open_id", "第三方账号");
		JsonObject u = first(users, x -> third.equals(str(x, "_third")));
		if (u == null) {
			u = newUser("#" + third, "用户" + third.substring(Math.max(0, third.length() - 4)), r);
			u.addProperty("_third", third);
		}
		r.msg = "登录成功";
		return str(u, "id");
	}

	private Object register(Req r) {
		String phone = phone(r.need("phoneNum", "手机号"));
		if (user(phone) != null)
			throw new Refused("该手机号已注册");
		String pwd = password(r.need("password", "密码"));
		String name = r.need("name", "昵称");
		String invite = r.p("invitationCode");
		if (invite != null && first(users, x -> invite.equals(str(x, "invitationCode"))) == null)
			throw new Refused("邀请码不存在");
		String site = r.p("site_id");
		if (site != null)
			find(sites, site, "区域");
		useCode(phone, r);
		JsonObject u = newUser(phone, name, r);
		u.addProperty("_password", pwd);
		if (site != null)
			u.add("site", siteList(site));
		r.msg = "注册成功";
		return session(u);
	}

	private JsonObject newUser(String phone, String name, Req r) {
		JsonObject u = new JsonObject();
		String id = next("u");
		u.addProperty("id", id);
		u.addProperty("phoneNum", phone);
		u.addProperty("name", name);
		u.addProperty("sex", sex(r));
		u.addProperty("birthday", r.p("birthday") == null ? "" : r.p("birthday"));
		u.add("site", new JsonArray());
		u.addProperty("invitationCode", "YK" + id.substring(1));
		u.addProperty("money", 0.0);
		u.addProperty("vantages", 0);
		u.addProperty("headPath", "");
		u.add("_favourites", new JsonArray());
		u.addProperty("_defaultAddress", "");
		users.add(u);
		return u;
	}

	private Object updateUser(Req r) {
		JsonObject u = user(r);
		u.addProperty("name", r.need("name", "昵称"));
		u.addProperty("sex", sex(r));
		String phone = r.p("phone");
		if (phone != null && !phone.equals(str(u, "phoneNum"))) {
			if (user(phone(phone)) != null)
				throw new Refused("该手机号已被使用");
			u.addProperty("phoneNum", phone);
		}
		if (r.p("birthday") != null)
			u.addProperty("birthday", r.p("birthday"));
		if (r.p("site_id") != null)
			u.add("site", siteList(r.p("site_id")));
		byte[] file = r.files.get("file");
		if (file != null && file.length > 0)
			u.addProperty("headPath", "head/" + str(u, "id") + "_" + now() + ".png");
		r.msg = "修改成功";
		return u;
	}

	/** findPassword.do (phoneNum, phoneCode, password) or updatePass.do (openId, phoneNum, phoneCode, newPass). */
	private Object newPassword(Req r, boolean loggedIn) {
		String phone = phone(r.need("phoneNum", "手机号"));
		JsonObject u = loggedIn ? user(r) : user(phone);
		if (u == null)
			throw new Refused("该手机号尚未注册");
		if (!phone.equals(str(u, "phoneNum")))
			throw new Refused("手机号与账号不符");
		String pwd = password(r.need(loggedIn ? "newPass" : "password", "新密码"));
		useCode(phone, r);
		u.addProperty("_password", pwd);
		r.msg = loggedIn ? "密码修改成功" : "密码已重置，请重新登录";
		return null;
	}

	private Object recharge(Req r) {
		user(r);
		double money = amount(r);
		int net = r.num("netPayType", 0);
		if (net != 1 && net != 2)
			throw new Refused("请选择支付方式");
		// The payment gateway is a stand-in: nothing is credited until a payment arrives, and none does.
		return payString(next("CZ"), money, "账户充值", net);
	}

	private Object withdraw(Req r) {
		JsonObject u = user(r);
		double money = amount(r);
		String account = r.need("account", "提现账号");
		if (money > dbl(u, "money"))
			throw new Refused("账户余额不足");
		balance(u, -money, account, r.num("netPayType", 1), null);
		r.msg = "提现申请已提交";
		return null;
	}

	/** Messages not yet fetched; each is sent once. */
	private Object messages(Req r) {
		List<JsonObject> list = newestFirst(filter(mine(msgs, r), m -> !m.has("_sent")), "createTime");
		for (JsonObject m : list)
			m.addProperty("_sent", true);
		return arr(list);
	}

	private Object addressList(Req r) {
		JsonObject u = user(r);
		List<JsonObject> list = mine(addresses, r);
		list.sort(Comparator.comparingInt(a -> str(a, "id").equals(str(u, "_defaultAddress")) ? 0 : 1));
		return arr(list);
	}

	private Object saveAddress(Req r) {
		JsonObject u = user(r);
		String id = r.p("id");
		JsonObject a = id == null ? new JsonObject() : myAddress(u, id);
		String site = r.p("site_id");
		if (site == null && id == null)
			throw new Refused("请选择区域");
		String name = r.need("name", "联系人"), tel = r.need("phoneNum", "联系电话"), text = r.need("address", "详细地址");
		if (!tel.matches("[0-9-]{7,20}"))
			throw new Refused("联系电话格式不对");
		if (site != null)
			setSite(a, site);
		a.addProperty("name", name);
		a.addProperty("phoneNum", tel);
		a.addProperty("address", text);
		if (id == null) {
			a.addProperty("id", next("a"));
			a.addProperty("_user", str(u, "id"));
			addresses.add(a);
			if (str(u, "_defaultAddress").isEmpty())
				u.addProperty("_defaultAddress", str(a, "id"));
		}
		r.msg = "保存成功";
		return a;
	}

	private Object favourite(Req r, boolean add) {
		JsonArray favs = user(r).getAsJsonArray("_favourites");
		JsonElement bid = business(r).get("id");
		if (favs.contains(bid) == add)
			throw new Refused(add ? "已经收藏过了" : "尚未收藏该商家");
		if (add)
			favs.add(bid);
		else
			favs.remove(bid);
		r.msg = add ? "收藏成功" : "已取消收藏";
		return null;
	}

	// ---------------------------------------------------------------- orders

	private JsonObject newOrder(Req r, boolean net) {
		JsonObject u = user(r), b = business(r);
		if (!"0".equals(str(b, "disabled")))
			throw new Refused("商家暂停营业");
		JsonObject a = myAddress(u, r.need("address_id", "收货地址"));
		String site = r.need("site_id", "区域");
		if (!site.equals(str(b.getAsJsonObject("site"), "id")) || !site.equals(str(a, "siteId")))
			throw new Refused("收货地址不在商家配送区域");
		JsonArray lines = new JsonArray();
		double full = 0, discounted = 0;
		for (int i = 0; r.p("goodsInfos[" + i + "].goods_id") != null; i++) {
			String gid = r.p("goodsInfos[" + i + "].goods_id");
			JsonObject g = first(goods, x -> gid.equals(str(x, "id")));
			if (g == null || !str(b, "id").equals(str(g, "_bid")))
				throw new Refused("菜品不属于该商家");
			int n = r.num("goodsInfos[" + i + "].selectNums", 0);
			if (n <= 0 || n > 99)
				throw new Refused("菜品数量不对");
			JsonObject line = g.deepCopy();
			line.addProperty("selectNum", n);
			lines.add(line);
			full += dbl(g, "money") * n;
			discounted += dbl(g, "discountMoney") * n;
		}
		if (lines.size() == 0)
			throw new Refused("请选择菜品");
		if (discounted < num(b, "deliveryMoney"))
			throw new Refused("未达到起送金额");
		int payType = r.num("payType", -1), netPayType = net ? r.num("netPayType", 0) : 0;
		if (net ? payType != 1 && payType != 3 || netPayType != 1 && netPayType != 2
				: payType != 0 && payType != 2 && payType != 4 && payType != 5)
			throw new Refused("支付方式不对");
		boolean withPoints = payType == 3 || payType == 4 || payType == 5;
		int points = withPoints ? r.num("integration", 0) : 0;
		if (points < 0 || points > num(u, "vantages"))
			throw new Refused("积分不足");
		double deduct = round((double) points / settings.get("vantagesUse").getAsInt());
		if (deduct > discounted)
			throw new Refused("积分抵扣不能超过菜品金额");
		double transport = settings.get("transport").getAsDouble(), pay = round(discounted + transport - deduct);
		boolean balance = payType == 2 || payType == 5;
		if (balance && pay > dbl(u, "money"))
			throw new Refused("账户余额不足");
		long delivery = deliveryTime(r.need("deliveryTime", "配送时间"), b);

		JsonObject o = new JsonObject();
		o.addProperty("id", next("o"));
		o.addProperty("orderNo", orderNo(now(), "" + seq));
		o.addProperty("createTime", now());
		o.addProperty("deliveryTime", delivery);
		o.addProperty("residualAmount", round(full + transport));
		o.addProperty("payAmount", pay);
		o.addProperty("transportMoney", transport);
		o.addProperty("integration", points);
		o.add("ordersGoods", lines);
		o.addProperty("payType", payType);
		o.addProperty("netPayType", netPayType);
		o.addProperty("payStatus", balance ? 3 : 0);
		o.add("business", b.deepCopy());
		o.add("address", a.deepCopy());
		o.addProperty("remarks", r.p("remarks") == null ? "" : r.p("remarks"));
		o.addProperty("_user", str(u, "id"));
		o.add("_steps", new JsonArray());
		if (points > 0)
			points(u, -points, str(o, "orderNo"));
		if (balance)
			balance(u, -pay, "", 0, str(o, "orderNo"));
		orders.add(o);
		step(o, net ? 0 : 2, net ? "订单已提交，等待支付" : balance ? "余额支付成功，等待商家接单" : "订单已提交，等待商家接单");
		r.msg = "下单成功";
		return o;
	}

	private static String orderNo(long time, String tail) {
		return "YK" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time)) + tail;
	}

	/** The user's own order by orders_id; year and month, when sent, must be those of its creation. */
	private JsonObject order(Req r) {
		String uid = str(user(r), "id"), id = r.need("orders_id", "订单");
		JsonObject o = order(id);
		if (o == null || !uid.equals(str(o, "_user")) || o.has("_deleted") || !madeIn(o, r))
			throw new Refused("订单不存在");
		return o;
	}

	/** Whether the order was made in the year and month sent (orders are kept by month); true when none are sent. */
	private static boolean madeIn(JsonObject o, Req r) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(o.get("createTime").getAsLong());
		return r.p("year") == null || r.p("month") == null || r.p("year").equals("" + c.get(Calendar.YEAR))
				&& r.p("month").equals("" + (c.get(Calendar.MONTH) + 1));
	}

	/**
	 * For tests: adds an order already in any state, from {id, user, business, address, goods: {goods id:
	 * count}, payType, netPayType, payStatus, status, remarks, ago: seconds before now, steps: [{texts,
	 * courier: true when the courier is named}]}. Amounts are worked out as newOrder does them.
	 */
	public synchronized JsonObject addOrder(JsonObject s) {
		JsonArray lines = new JsonArray();
		double full = 0, discounted = 0;
		for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("goods").entrySet()) {
			JsonObject line = find(goods, e.getKey(), "菜品").deepCopy();
			line.addProperty("selectNum", e.getValue().getAsInt());
			lines.add(line);
			full += dbl(line, "money") * num(line, "selectNum");
			discounted += dbl(line, "discountMoney") * num(line, "selectNum");
		}
		double transport = settings.get("transport").getAsDouble();
		long created = now() - s.get("ago").getAsLong() * 1000;
		JsonObject o = new JsonObject();
		o.addProperty("id", str(s, "id"));
		o.addProperty("orderNo", orderNo(created, str(s, "id")));
		o.addProperty("createTime", created);
		o.addProperty("deliveryTime", created + 3600000);
		o.addProperty("residualAmount", round(full + transport));
		o.addProperty("payAmount", round(discounted + transport));
		o.addProperty("transportMoney", transport);
		o.addProperty("integration", 0);
		o.add("ordersGoods", lines);
		for (String k : new String[] { "payType", "netPayType", "payStatus", "status" })
			o.add(k, s.get(k));
		o.add("business", find(businesses, str(s, "business"), "商家").deepCopy());
		o.add("address", find(addresses, str(s, "address"), "收货地址").deepCopy());
		o.addProperty("remarks", str(s, "remarks"));
		o.addProperty("_user", str(find(users, str(s, "user"), "用户"), "id"));
		JsonArray steps = new JsonArray(), seeded = s.getAsJsonArray("steps");
		for (int i = 0; i < seeded.size(); i++) {
			JsonObject t = seeded.get(i).getAsJsonObject();
			steps.add(trackStep(created + (now() - created) * i / seeded.size(), str(t, "texts"), t.has("courier")));
		}
		o.add("_steps", steps);
		orders.add(o);
		return o;
	}

	/** The app's own steps: 10 cancel (from 0 or 2), 5 confirm receipt (from 4, the order is then finished). */
	private Object updateStatus(Req r) {
		JsonObject o = order(r);
		int from = num(o, "status");
		String to = r.need("status", "订单状态");
		if (to.equals("10") && (from == 0 || from == 2)) {
			giveBack(o);
			step(o, 10, "订单已取消");
			r.msg = "订单已取消";
		} else if (to.equals("5") && from == 4) {
			finish(o, "已确认收货，交易完成");
			r.msg = "已确认收货";
		} else
			throw new Refused("订单当前状态不能进行该操作");
		return null;
	}

	private Object comment(Req r) {
		JsonObject o = order(r);
		if (num(o, "status") != 6)
			throw new Refused("该订单不能评价");
		int stars = r.num("favourableComment", 0);
		if (stars < 1 || stars > 5)
			throw new Refused("请给商家评分");
		String text = r.need("comment", "评价内容");
		if (text.length() < 10 || text.length() > 100)
			throw new Refused("评价内容须为10-100个字");
		TreeMap<Integer, byte[]> photos = new TreeMap<>();
		r.files.forEach((k, v) -> {
			if (k.matches("files\\d+"))
				photos.put(Integer.parseInt(k.substring(5)), v);
		});
		if (photos.size() > 3)
			throw new Refused("最多上传3张图片");
		JsonObject c = new JsonObject(), u = user(r);
		String id = next("bc");
		c.addProperty("id", id);
		c.add("user", author(u));
		c.addProperty("createTime", now());
		c.addProperty("comment", text);
		c.addProperty("favourableComment", stars);
		JsonArray imgs = new JsonArray();
		for (byte[] photo : photos.values()) {
			imgs.add(image(id + "_" + imgs.size(), now(), "comment/" + id + "_" + imgs.size() + ".jpg"));
		}
		c.add("comment_Images", imgs);
		String bid = str(o.getAsJsonObject("business"), "id");
		c.addProperty("_business", bid);
		comments.add(c);
		// The merchant's score (0-100) is the mean of its ratings (1-5).
		JsonObject b = find(businesses, bid, "商家");
		b.addProperty("favourableComment", (int) Math.round(commentsOf(b).stream()
				.mapToInt(x -> num(x, "favourableComment")).average().orElse(0) * 20));
		step(o, 7, "已评价");
		r.msg = "评价成功";
		return null;
	}

	/** Sets the status, adds a tracking step and sends the owner a message. */
	private void step(JsonObject o, int status, String text) {
		o.addProperty("status", status);
		o.getAsJsonArray("_steps").add(trackStep(now(), text, status == 4));
		JsonObject m = new JsonObject();
		m.addProperty("id", next("m"));
		m.addProperty("title", "订单状态更新");
		m.addProperty("msg", "您的订单" + str(o, "orderNo") + "：" + text);
		m.addProperty("orderNo", str(o, "orderNo"));
		m.addProperty("createTime", now());
		m.addProperty("_user", str(o, "_user"));
		msgs.add(m);
	}

	/** A tracking step; with the courier, the one who took the order out. */
	private JsonObject trackStep(long time, String text, boolean courier) {
		JsonObject s = new JsonObject();
		s.addProperty("createTime", time);
		s.addProperty("texts", text);
		if (courier)
			s.add("deliveryBoy", settings.get("deliveryBoy").deepCopy());
		return s;
	}

	/** Finished (6): the buyer earns one point per whole unit paid. */
	private void finish(JsonObject o, String text) {
		int earned = (int) dbl(o, "payAmount");
		JsonObject u = find(users, str(o, "_user"), "用户");
		if (earned > 0)
			points(u, earned, str(o, "orderNo"));
		step(o, 6, text);
	}

	/** On cancel or refund: points used come back, and money paid from the balance goes back to it. */
	private void giveBack(JsonObject o) {
		JsonObject u = find(users, str(o, "_user"), "用户");
		int points = num(o, "integration");
		if (points > 0)
			points(u, points, str(o, "orderNo"));
		int pt = num(o, "payType");
		if (num(o, "payStatus") == 3 && (pt == 2 || pt == 5))
			balance(u, dbl(o, "payAmount"), "", 0, str(o, "orderNo"));
	}

	/** "<date>-<time>:00" as the app sends it, e.g. 2024/05/01-12:30:00; within the merchant's delivery hours. */
	private static long deliveryTime(String text, JsonObject b) {
		Matcher m = DELIVERY_TIME.matcher(text);
		if (!m.find())
			throw new Refused("配送时间格式不对");
		int minutes = Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
		if (minutes < minutes(str(b, "deliveryStartTime")) || minutes > minutes(str(b, "deliveryEndTime")))
			throw new Refused("配送时间不在商家配送时段内");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
		if (c.getTimeInMillis() < now())
			throw new Refused("配送时间已过");
		return c.getTimeInMillis();
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	private String payString(JsonObject o) {
		return payString(str(o, "orderNo"), dbl(o, "payAmount"), str(o.getAsJsonObject("business"), "name"), num(o, "netPayType"));
	}

	/** Alipay order string (netPayType 1) or WeChat pay request JSON (2), for the billing stand-ins. */
	private String payString(String tradeNo, double amount, String subject, int netPayType) {
		if (netPayType == 1)
			return "partner=\"2088000000000000\"&seller_id=\"pay@shop.example\"&out_trade_no=\"" + tradeNo
					+ "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\"" + money(amount)
					+ "\"&notify_url=\"http://app.example/Android/notify.do\"&service=\"mobile.securitypay.pay\""
					+ "&payment_type=\"1\"&_input_charset=\"utf-8\"&sign=\"stand-in\"&sign_type=\"RSA\"";
		JsonObject w = new JsonObject();
		w.addProperty("appid", "wx0000000000000000");
		w.addProperty("partnerid", "1200000000");
		w.addProperty("prepayid", "wx" + tradeNo);
		w.addProperty("package", "Sign=WXPay");
		w.addProperty("noncestr", Integer.toHexString(random.nextInt()));
		w.addProperty("timestamp", "" + now() / 1000);
		w.addProperty("out_trade_no", tradeNo);
		w.addProperty("total_fee", Math.round(amount * 100));
		w.addProperty("sign", "stand-in");
		return w.toString();
	}

	// ---------------------------------------------------------------- helpers

	/** The caller by open_id (openId on some paths), which is the user's id: the app uses the two alike. */
	private JsonObject user(Req r) {
		String id = r.p("open_id") != null ? r.p("open_id") : r.p("openId");
		if (id == null)
			throw new Refused("请先登录");
		JsonObject u = first(users, x -> id.equals(str(x, "id")));
		if (u == null)
			throw new Refused("用户不存在，请重新登录");
		return u;
	}

	private JsonObject session(JsonObject u) {
		JsonObject s = new JsonObject();
		s.addProperty("openId", str(u, "id"));
		s.add("user", u);
		return s;
	}

	private List<JsonObject> mine(List<JsonObject> list, Req r) {
		String uid = str(user(r), "id");
		return filter(list, x -> uid.equals(str(x, "_user")));
	}

	private JsonObject myAddress(JsonObject u, String id) {
		JsonObject a = first(addresses, x -> id.equals(str(x, "id")) && str(u, "id").equals(str(x, "_user")));
		if (a == null)
			throw new Refused("收货地址不存在");
		return a;
	}

	private JsonObject business(Req r) {
		return find(businesses, r.need("business_id", "商家"), "商家");
	}

	private List<JsonObject> commentsOf(JsonObject b) {
		return newestFirst(filter(comments, c -> str(b, "id").equals(str(c, "_business"))), "createTime");
	}

	private static boolean inSite(JsonObject b, Req r) {
		return r.p("site_id") == null || r.p("site_id").equals(str(b.getAsJsonObject("site"), "id"));
	}

	/** An address's siteId, siteName and site. */
	private void setSite(JsonObject a, String siteId) {
		JsonObject site = find(sites, siteId, "区域");
		a.addProperty("siteId", siteId);
		a.addProperty("siteName", str(site, "name"));
		a.add("site", site.deepCopy());
	}

	/** A user's site: a list of one site. */
	private JsonArray siteList(String siteId) {
		JsonArray list = new JsonArray();
		list.add(find(sites, siteId, "区域").deepCopy());
		return list;
	}

	private static String phone(String phone) {
		if (!phone.matches("1\\d{10}"))
			throw new Refused("手机号格式不对");
		return phone;
	}

	private static String password(String pwd) {
		if (!pwd.matches("[^\\s]{6,16}"))
			throw new Refused("密码须为6-16位非空白字符");
		return pwd;
	}

	private static int sex(Req r) {
		int sex = r.num("sex", 0);
		if (sex < 0 || sex > 2)
			throw new Refused("性别不对");
		return sex;
	}

	private static double amount(Req r) {
		try {
			double money = Double.parseDouble(r.need("money", "金额"));
			if (money > 0 && money <= 100000)
				return round(money);
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new Refused("金额不对");
	}

	private void moneyRecord(JsonObject u, String signed, String account, int netPayType, String orderNo, long time) {
		JsonObject use = new JsonObject();
		use.addProperty("account", account);
		use.addProperty("money", signed);
		use.addProperty("netPayType", netPayType);
		if (orderNo != null)
			use.addProperty("orderNo", orderNo);
		JsonObject rec = new JsonObject();
		rec.addProperty("useList", use.toString());
		rec.addProperty("postTime", "" + time);
		rec.addProperty("_user", str(u, "id"));
		moneyRecords.add(rec);
	}

	/** Changes the balance by delta and records it. */
	private void balance(JsonObject u, double delta, String account, int netPayType, String orderNo) {
		u.addProperty("money", round(dbl(u, "money") + delta));
		moneyRecord(u, (delta < 0 ? "-" : "+") + money(Math.abs(delta)), account, netPayType, orderNo, now());
	}

	/** Changes the points by delta and records it: optionType 1 earned, 2 spent. */
	private void points(JsonObject u, int delta, String orderNo) {
		u.addProperty("vantages", num(u, "vantages") + delta);
		JsonObject rec = new JsonObject();
		rec.addProperty("time", "" + now());
		rec.addProperty("orderNo", orderNo);
		rec.addProperty("optionType", delta > 0 ? 1 : 2);
		rec.addProperty("integral", "" + Math.abs(delta));
		rec.addProperty("_user", str(u, "id"));
		pointRecords.add(rec);
	}

	private static JsonObject author(JsonObject u) {
		JsonObject a = new JsonObject();
		for (String k : new String[] { "id", "name", "headPath" })
			a.add(k, u.get(k));
		return a;
	}

	private static JsonObject image(String id, long time, String path) {
		JsonObject img = new JsonObject();
		img.addProperty("id", id);
		img.addProperty("createTime", time);
		img.addProperty("path", path);
		return img;
	}

	private static JsonObject value(JsonElement v) {
		JsonObject o = new JsonObject();
		o.add("value", v);
		return o;
	}

	/** One page of the list (page from 1, rows per page); sets the reply's page object. */
	private static JsonArray page(List<JsonObject> all, Req r, int defRows) {
		int rows = Math.max(1, r.num("rows", defRows)), page = Math.max(1, r.num("page", 1));
		int total = all.size(), pages = Math.max(1, (total + rows - 1) / rows);
		r.page = new JsonObject();
		r.page.addProperty("currentPage", page);
		r.page.addProperty("totalPage", pages);
		r.page.addProperty("total", total);
		r.page.addProperty("next", page < pages);
		return arr(all.subList(Math.min(total, (page - 1) * rows), Math.min(total, page * rows)));
	}

	/** A copy without the server's own keys (those starting with "_"). */
	static JsonElement out(JsonElement e) {
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			e.getAsJsonArray().forEach(x -> a.add(out(x)));
			return a;
		}
		if (!e.isJsonObject())
			return e;
		JsonObject o = new JsonObject();
		e.getAsJsonObject().entrySet().stream().filter(x -> !x.getKey().startsWith("_"))
				.forEach(x -> o.add(x.getKey(), out(x.getValue())));
		return o;
	}

	private static List<JsonObject> add(List<JsonObject> into, JsonObject seed, String key) {
		seed.getAsJsonArray(key).forEach(e -> into.add(e.getAsJsonObject()));
		return into;
	}

	private static void hide(JsonObject o, String key) {
		o.add("_" + key, o.remove(key));
	}

	private static JsonArray arr(Collection<JsonObject> list) {
		JsonArray a = new JsonArray();
		list.forEach(a::add);
		return a;
	}

	private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> p) {
		return list.stream().filter(p).collect(Collectors.toList());
	}

	private static JsonObject first(List<JsonObject> list, Predicate<JsonObject> p) {
		return list.stream().filter(p).findFirst().orElse(null);
	}

	private static JsonObject find(List<JsonObject> list, String id, String what) {
		JsonObject o = first(list, x -> id.equals(str(x, "id")));
		if (o == null)
			throw new Refused(what + "不存在");
		return o;
	}

	private static List<JsonObject> sorted(List<JsonObject> list, String key) {
		return list.stream().sorted(Comparator.comparingDouble(x -> dbl(x, key))).collect(Collectors.toList());
	}

	private static List<JsonObject> newestFirst(List<JsonObject> list, String key) {
		List<JsonObject> l = sorted(list, key);
		java.util.Collections.reverse(l);
		return l;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int num(JsonObject o, String k) {
		return o.get(k).getAsInt();
	}

	static double dbl(JsonObject o, String k) {
		return o.get(k).getAsDouble();
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private String next(String prefix) {
		return prefix + (++seq);
	}

	private static long now() {
		return System.currentTimeMillis();
	}
}
