/*
 * Exercises the browsing screens against the server: home() stores site s1 as JSON in base_share
 * and fetches categories through HttpMethodUtil on a plain Activity. It waits until five types are
 * stored, then builds MainActivity. Each test clicks a view, takes the started screen from the
 * clicking activity, and reads ListView rows through the adapter, with header and footer counts
 * taken off. Some tests point the app's base URL elsewhere through a system property, or add to
 * the server's store while a screen is open. They then repeat a tap or a pull to see the new data.
 */
package com.galletor.yikouguo.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.dao.BusinessTypeDaoImpl;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.view.LoginActivity;
import com.galletor.yikouguo.view.MainActivity;
import com.galletor.yikouguo.view.home.merchant.AssessmentActivity;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Browsing from the home tab: a category's merchants, search, a merchant's detail with its
 * favourite button, and all its comments.
 */
public class BrowseJobsTest extends ServerTest {

	/** The home tab, with the current site and the categories stored as WelcomeActivity leaves them. */
	private MainActivity home() {
		// A plain activity serves only as the Context for preferences, the fetch and the DAO;
		// MainActivity is built only after five types are stored.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences base = activity.getSharedPreferences("base_share", Context.MODE_PRIVATE);
		Site site = new Site();
		site.id = "s1";
		site.name = "城东区";
		// commit writes synchronously, so the location is in place before the category fetch is
		// handed these preferences.
		base.edit().putString("location", new Gson().toJson(site)).commit();
		// Completion is judged by the DAO's row count rather than by any callback.
		HttpMethodUtil.method_getcategory(activity, base);
		await(() -> new BusinessTypeDaoImpl(activity).find().size() == 5);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the screen that the view's click started. */
	private <T extends Activity> T open(Activity from, View clicked, Class<T> screen) {
		// performClick runs the listener synchronously, so any activity it starts is recorded on
		// from before next is called.
		clicked.performClick();
		return next(from, screen);
	}

	private MerchantlistActivity list(int tile) {
		MainActivity main = home();
		// Clicks a category tile on a fresh home tab and waits for the first page of merchants, so
		// callers always see at least one row.
		MerchantlistActivity list = open(main, main.findViewById(tile), MerchantlistActivity.class);
		await(() -> rows(list, R.id.listview_searchinfo) > 0);
		return list;
	}

	private static int rows(Activity a, int listId) {
		ListView lv = a.findViewById(listId);
		// getCount includes header and footer views, so both are subtracted; for example, 10
		// merchants plus a load-more footer and no header give 11 - 0 - 1 = 10.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View row(Activity a, int listId, int i) {
		ListView lv = a.findViewById(listId);
		// Adapter positions count headers first, hence the offset; a null convertView makes a
		// fresh row each call.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	/** The load-more footer: a tap on it asks for the next page. */
	private static View footer(Activity a, int listId) {
		ListView lv = a.findViewById(listId);
		// The footer is the last adapter position; a fresh view is built on each call, so its text
		// is read as the list stands now.
		return lv.getAdapter().getView(lv.getCount() - 1, null, lv);
	}

	@Test
	public void categoryListLoadsPagesUntilTheLastAndAnotherCategoryReplacesIt() {
		MerchantlistActivity list = list(R.id.rl_category4);
		int id = R.id.listview_searchinfo;
		assertEquals("城东区", text(list.getWindow().getDecorView(), R.id.bar_left_button3));
		assertEquals("超市便利", text(list.getWindow().getDecorView(), R.id.rb_category4));
		// The first page holds 10 rows; after one footer tap the total of 12 means the next page
		// had 2 and was the last, and the footer text changes to say so.
		assertEquals(10, rows(list, id));
		View first = row(list, id, 0);
		assertEquals("邻家便利店", text(first, R.id.tv_marchantname));
		assertEquals("人均：¥15", text(first, R.id.tv_merchantprice_person));
		assertEquals("东风路1号", text(first, R.id.tv_mearchantaddrees));
		// A delta of 0 means the rating must be exactly 4.
		assertEquals(4f, ((RatingBar) first.findViewById(R.id.ratingBar_service)).getRating(), 0);
		// With no discount, the label is INVISIBLE rather than GONE, so it still takes its space
		// in the row.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.tv_discount).getVisibility());

		assertEquals("点击加载更多", text(footer(list, id), R.id.load_more_tv));
		footer(list, id).performClick();
		await(() -> rows(list, id) == 12);
		assertEquals("没有更多数据了", text(footer(list, id), R.id.load_more_tv));

		// Another category replaces the rows rather than appending to them: 2 rows, not 12 + 2.
		list.findViewById(R.id.rb_category_big).performClick();
		await(() -> rows(list, id) == 2);
		View discounted = row(list, id, 1);
		assertEquals("好味便当", text(discounted, R.id.tv_marchantname));
		assertEquals("8.5折", text(discounted, R.id.tv_discount));
		// A discounted merchant shows its rate in the same label, now visible.
		assertEquals(View.VISIBLE, discounted.findViewById(R.id.tv_discount).getVisibility());
	}

	@Test
	public void searchListsNameMatchesOfTheSiteAndSaysWhenNoneMatch() {
		MerchantlistActivity list = list(R.id.img_category);
		SearchActivity search = open(list, list.findViewById(R.id.tv_search), SearchActivity.class);
		int id = R.id.listview_searchinfo;
		TextView edit = search.findViewById(R.id.edit_search);
		View button = search.findViewById(R.id.btn_search);
		edit.setText("快餐");
		// The search button appears as soon as the field has text, before any click.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// 西城快餐 is of the other site
		await(() -> rows(search, id) == 1);
		// Exactly one name containing the word remains, so results are limited to the stored site
		// s1.
		assertEquals("老王快餐", text(row(search, id, 0), R.id.tv_marchantname));
		assertEquals("快餐便当", text(row(search, id, 0), R.id.tv_marchantcategory));

		edit.setText("火锅");
		button.performClick();
		// With no match, the failure text shows and the list is set to GONE with zero rows.
		await(() -> search.findViewById(R.id.text_searchfail).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(search, id));
		assertEquals(View.GONE, search.findViewById(id).getVisibility());

		// The clear icon empties the field, and the search button hides again.
		search.findViewById(R.id.img_delete).performClick();
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void searchLoadMoreAsksAgainForAPageThatFailed() {
		MerchantlistActivity list = list(R.id.img_category);
		SearchActivity search = open(list, list.findViewById(R.id.tv_search), SearchActivity.class);
		int id = R.id.listview_searchinfo;
		((TextView) search.findViewById(R.id.edit_search)).setText("便利店");
		search.findViewById(R.id.btn_search).performClick();
		await(() -> rows(search, id) == 10);
		// The base URL is pointed at another path under the server, so the next page request
		// fails; the footer going back to its tap-to-load text shows the page is still to be
		// fetched.
		System.setProperty("yikouguo.url", server.url() + "gone/");
		footer(search, id).performClick();
		await(() -> text(footer(search, id), R.id.load_more_tv).equals("点击加载更多"));
		// After restoring the URL, the same tap fetches the page that failed: 10 + 1 = 11 rows,
		// and the footer then says that page was the last.
		System.setProperty("yikouguo.url", server.url());
		footer(search, id).performClick();
		await(() -> rows(search, id) == 11);
		assertEquals("公园便利店", text(row(search, id, 10), R.id.tv_marchantname));
		assertEquals("没有更多数据了", text(footer(search, id), R.id.load_more_tv));
	}

	@Test
	public void detailFromARowShowsNoCommentAndFromABannerTheTopCommentAndLikedGoods() {
		MerchantlistActivity list = list(R.id.img_category);
		// Row 1 of the first category opens a merchant whose detail shows the no-comment text and
		// a liked-goods grid of 2.
		MerchantDetailActivity detail = open(list, row(list, R.id.listview_searchinfo, 1), MerchantDetailActivity.class);
		await(() -> detail.findViewById(R.id.tv_nocomment).getVisibility() == View.VISIBLE
				&& ((GridView) detail.findViewById(R.id.gv_dishes)).getCount() == 2);
		View d = detail.getWindow().getDecorView();
		assertEquals("好味便当", text(d, R.id.tv_marchantname));
		assertEquals("8.5折", text(d, R.id.tv_merchantdiscount));
		assertEquals(View.GONE, d.findViewById(R.id.rl_assementarea).getVisibility());

		// A second home screen is built in the same test; its banner gallery is awaited until its
		// adapter has items, and the first banner's image opens a detail.
		MainActivity main = home();
		Gallery banner = main.findViewById(R.id.viewflow);
		await(() -> banner.getAdapter().getCount() > 0);
		MerchantDetailActivity fromBanner = open(main, banner.getAdapter().getView(0, null, banner)
				.findViewById(R.id.iv_img), MerchantDetailActivity.class);
		View b = fromBanner.getWindow().getDecorView();
		// The detail opened from the banner fills in later, so the comment area, the name and the
		// grid are awaited before anything is read.
		await(() -> b.findViewById(R.id.rl_assementarea).getVisibility() == View.VISIBLE
				&& text(b, R.id.tv_marchantname).length() > 0
				&& ((GridView) b.findViewById(R.id.gv_dishes)).getCount() == 2);
		assertEquals("老王快餐", text(b, R.id.tv_marchantname));
		assertEquals("营业时间：09:00 - 21:30", text(b, R.id.tv_mearchanttime));
		assertEquals("分量很足，味道不错，送餐也快。", text(b, R.id.tv_assement_content));
		assertEquals("小红", text(b, R.id.tv_assement_name));
		assertEquals(View.GONE, b.findViewById(R.id.tv_nocomment).getVisibility());
		GridView likes = b.findViewById(R.id.gv_dishes);
		// Liked goods are read through the grid's adapter, first item first.
		assertEquals("红烧肉饭", text(likes.getAdapter().getView(0, null, likes), R.id.tv_dishname));
	}

	@Test
	public void favouriteAsksASignedOutUserToLogInThenShowsRemovesAndAddsOnServerAndLocally() {
		MerchantlistActivity list = list(R.id.img_category);
		MerchantDetailActivity detail = open(list, row(list, R.id.listview_searchinfo, 0), MerchantDetailActivity.class);
		// The star tapped while signed out starts LoginActivity instead of changing any favourite.
		ImageButton star = detail.findViewById(R.id.bar_right_button2);
		LoginActivity login = open(detail, star, LoginActivity.class);
		((TextView) login.findViewById(R.id.edit_username)).setText("13800000000");
		((TextView) login.findViewById(R.id.edit_pwd)).setText("123456");
		login.findViewById(R.id.button_login).performClick();
		// The login screen finishing marks a successful sign-in, after which the detail updates
		// its star.
		await(login::isFinishing);
		// b1 is already among the user's favourites on the server
		await(() -> shadowOf(star.getDrawable()).getCreatedFromResId() == R.mipmap.my_collection_cl);

		// The array is taken from the store once and checked after each tap, which relies on the
		// store changing that same array.
		JsonArray favourites = server.store().user("13800000000").getAsJsonArray("_favourites");
		star.performClick();
		// The first tap removes the favourite: the local t_ad_collect row and the server's entry
		// both go, with a toast and the plain star.
		await(() -> collected(detail).isEmpty());
		assertFalse(favourites.contains(new JsonPrimitive("b1")));
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(R.mipmap.my_collection, shadowOf(star.getDrawable()).getCreatedFromResId());

		// The second tap adds it back: b1 is on the server again, and one local row is written
		// carrying the signed-in uid u1.
		star.performClick();
		await(() -> favourites.contains(new JsonPrimitive("b1")) && collected(detail).size() == 1);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("u1", collected(detail).get(0).getUid());
		assertEquals(R.mipmap.my_collection_cl, shadowOf(star.getDrawable()).getCreatedFromResId());
		// Changing a favourite does not close the detail screen.
		assertFalse(detail.isFinishing());
	}

	private static List<Business> collected(Activity a) {
		// Local favourites are rows of t_ad_collect matched by merchant id, read through
		// BusinessDaoImpl's raw query.
		return new BusinessDaoImpl(a).rawQuery("select * from t_ad_collect where id=?", new String[] { "b1" });
	}

	@Test
	public void allCommentsLoadAndPullToRefreshReplacesThem() {
		MerchantlistActivity list = list(R.id.img_category);
		MerchantDetailActivity detail = open(list, row(list, R.id.listview_searchinfo, 0), MerchantDetailActivity.class);
		// The comment-count label opens the full comment list for the merchant.
		AssessmentActivity comments = open(detail, detail.findViewById(R.id.tv_goods_assement_num), AssessmentActivity.class);
		int id = R.id.listview_order;
		// Two comments at first; the second has dishes, so its dish strip is visible.
		await(() -> rows(comments, id) == 2);
		assertEquals("红烧肉有点咸，其他都好。", text(row(comments, id, 0), R.id.tv_assement_content));
		assertEquals(View.VISIBLE, row(comments, id, 1).findViewById(R.id.ll_dishes).getVisibility());

		// deepCopy keeps the stored comment unchanged while the copy gets a fresh id, the current
		// time, new text and no user.
		JsonObject added = server.store().comments.get(1).deepCopy();
		added.addProperty("id", "bc9");
		added.addProperty("createTime", System.currentTimeMillis());
		added.addProperty("comment", "今天的汤很好喝，下次还来。");
		added.remove("user");
		// The add is made while holding the store's monitor, so any code that synchronizes on the
		// same store never sees the list mid-change.
		synchronized (server.store()) {
			server.store().comments.add(added);
		}
		ListView lv = comments.findViewById(id);
		// One timestamp serves as both down and event time for the three events, which make a drag
		// at x 10 from y 0 to y 3000: a long pull down the list.
		long t = SystemClock.uptimeMillis();
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 3000 }, { MotionEvent.ACTION_UP, 3000 } })
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], 10, move[1], 0));
		// Refresh replaces the rows rather than appending to them: 3 rows, with the added comment
		// first.
		await(() -> rows(comments, id) == 3);
		assertEquals("今天的汤很好喝，下次还来。", text(row(comments, id, 0), R.id.tv_assement_content));
		// a row that showed a user's comment, reused for the one with no user
		View reused = row(comments, id, 1);
		// The reused row holds a name first; binding the first item, the author-less comment, into
		// it must clear the name to empty rather than keep the old one.
		assertFalse(text(reused, R.id.tv_assement_name).isEmpty());
		assertEquals("", text(lv.getAdapter().getView(lv.getHeaderViewsCount(), reused, lv), R.id.tv_assement_name));
	}
}
