/*
 * Exercises the DAOs on the real SQLite database under Robolectric. The tests cover sites
 * inserted, read back in insert order and cleared; messages inserted, updated and paged per user
 * with raw SQL; and a favourite found by id and user, then deleted by its row id. Each test builds
 * its rows from JSON through Gson.
 */
package com.galletor.yikouguo.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The DAOs store and read rows of ygk.db for real.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void sitesAreStoredReadAndCleared() {
		SiteDaoImpl siteDao = new SiteDaoImpl(context);
		List<Site> sites = new Gson().fromJson("[{\"id\":\"s1\",\"name\":\"东区\",\"index\":2},{\"id\":\"s2\",\"name\":\"西区\",\"index\":1}]",
				new TypeToken<List<Site>>() { }.getType());
		for (Site site : sites) {
			// The JSON fills index, but indexs is what the test checks after reading back, so it
			// is copied before the insert.
			site.indexs = site.index;
			siteDao.insert(site);
		}

		List<Site> stored = DBUtil.getlist(context, siteDao);
		assertEquals(2, stored.size());
		assertEquals("东区", stored.get(0).name);
		assertEquals(2, stored.get(0).indexs);
		// The test expects nid to grow in insert order.
		assertTrue(stored.get(1).nid > stored.get(0).nid);

		DBUtil.clearData(context, siteDao, "t_site", null);
		// A new DAO reads the table itself, so this checks the rows are really gone.
		assertEquals(0, new SiteDaoImpl(context).find().size());
	}

	@Test
	public void messagesAreUpdatedAndQueriedByUser() {
		MsgDaoImpl msgDao = new MsgDaoImpl(context);
		List<Msg> msgs = new Gson().fromJson("[{\"id\":\"m1\",\"title\":\"a\",\"createTime\":100,\"state\":0},"
				+ "{\"id\":\"m2\",\"title\":\"b\",\"createTime\":300},{\"id\":\"m3\",\"title\":\"c\",\"createTime\":200}]",
				new TypeToken<List<Msg>>() { }.getType());
		for (Msg msg : msgs) {
			msg.setUid("u1");
			msg.setState(1);
			// insertdata returns the new row id as a long, kept as idInt.
			msg.setIdInt((int) DBUtil.insertdata(context, msgDao, msg));
		}
		Msg other = new Msg();
		other.setUid("u2");
		// A row for another user. The uid filters below exclude it, while find() still counts it,
		// giving 4 rows in all.
		msgDao.insert(other);

		msgs.get(1).setState(0);
		// Only m2 goes back to state 0. savedata updates the existing row rather than adding one,
		// as the total of 4 confirms.
		DBUtil.savedata(context, msgDao, msgs.get(1));

		// Newest first with limit 2: m2 (300), then m3 (200). m1 (100) falls outside the limit.
		List<Msg> page = DBUtil.getlist_sql(context, msgDao,
				"select * from t_msg where uid=? order by createTime desc limit 0,?", new String[] { "u1", "2" });
		assertEquals(2, page.size());
		assertEquals("b", page.get(0).getTitle());
		assertEquals(300, page.get(0).getcreateTime());
		assertEquals(0, page.get(0).getState());
		assertEquals("c", page.get(1).getTitle());
		assertEquals(1, page.get(1).getState());

		// The next page continues below the last row shown (m3), and the test expects both
		// remaining u1 rows.
		List<Msg> older = msgDao.rawQuery("select * from t_msg where uid=?  and idInt < ?  order by createTime desc limit 0,?",
				new String[] { "u1", page.get(1).getIdInt() + "", "10" });
		assertEquals(2, older.size());
		assertEquals(4, msgDao.find().size());
	}

	@Test
	public void favouriteIsFoundAndDeletedByNid() {
		BusinessDaoImpl businessDao = new BusinessDaoImpl(context);
		Business business = new Gson().fromJson("{\"id\":\"b1\",\"name\":\"面馆\",\"deliveryMoney\":15}", Business.class);
		business.setUid("u1");
		business.setNid((int) businessDao.insert(business));

		List<Business> found = businessDao.rawQuery("select * from t_ad_collect where id=? and uid=?", new String[] { "b1", "u1" });
		assertEquals(1, found.size());
		assertEquals("面馆", found.get(0).name);
		// deliveryMoney reads back as the int 15 given in the JSON.
		assertEquals(15, found.get(0).deliveryMoney);
		// Same business, other user: no row, so favourites are kept per user.
		assertEquals(0, businessDao.rawQuery("select * from t_ad_collect where id=? and uid=?", new String[] { "b1", "u2" }).size());

		// Deleted by nid, the row id taken from insert's return value, not by the business id.
		businessDao.delete(found.get(0).getNid());
		assertEquals(0, businessDao.find().size());
	}
}
