/*
 * Drives the personal-address screens through the Mine tab against the test server that MineTest
 * provides, and checks both the list on screen and what the server's store holds afterwards. open
 * sets the shared screen and list fields, so it must run before menu, which swipes rows of that
 * list; answer clicks a button of whichever message dialog is showing. The first test sets a
 * default and deletes through the swipe menu. The second adds and edits through
 * PersonalAddress_AddActivity. The third opens the list with a "tag" extra and receives the chosen
 * Address on the EventBus.
 */
package com.galletor.yikouguo.view.my.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.view.my.MineTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Addresses from the Mine tab: the list, its swipe menu, adding and editing; the hand-back to an
 * order.
 */
public class AddressJobsTest extends MineTest {

	/**
	 * Set by open, or directly in the hand-back test; menu reads its strings and the list's rows.
	 */
	private PersonalAddressActivity screen;
	private ListView list;

	/**
	 * Waits until exactly rows entries show, so later row lookups don't race the load from the
	 * server.
	 */
	private void open(int rows) throws Exception {
		screen = openFromMine(R.id.tv_address, PersonalAddressActivity.class);
		list = screen.findViewById(R.id.listview);
		await(() -> rows(list) == rows);
	}

	/** Swipes the row left with the finger, then clicks the menu item that shows. */
	private void menu(int position, int item) {
		// Lets 100 ms of pending main-looper work run first, so the rows are laid out before the
		// swipe reads their positions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt takes an index among visible children, so the adapter position is shifted by
		// the first visible one; with nothing scrolled, position 1 is child 1.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Starts 10 px inside the right edge at the row's vertical middle and drags 300 px left
		// with no vertical move, which opens that row's menu.
		drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f, -300, 0);
		ArrayList<View> found = new ArrayList<>();
		row.findViewsWithText(found, screen.getString(item), View.FIND_VIEWS_WITH_TEXT);
		// The item must be on screen before it is clicked; get(0) throws if no view in the row
		// carries the text.
		assertTrue(found.get(0).isShown());
		found.get(0).performClick();
	}

	/**
	 * In these tests button2 accepts a question, and button1 turns it down or closes a notice.
	 */
	private static void answer(int button) {
		dialogWith(R.id.dialog_showmessage).findViewById(button).performClick();
	}

	@Test
	public void defaultFirstSwipeMenuSetsTheDefaultOrDeletesAfterAsking() throws Exception {
		// Adds a second address for u1 before the list opens, so it loads two rows, with the
		// seeded 小明 as the default and first row.
		String a2 = call("Android/Address/save.do?openId=u1&name=Hua&phoneNum=13900000001&site_id=s2&address=No.1")
				.get("id").getAsString();
		open(2);
		assertEquals("小明", text(row(list, 0), R.id.name_txt));
		// Only the default row shows the set_default_add_txt mark.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.set_default_add_txt).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.set_default_add_txt).getVisibility());

		// Row 1 is Hua's; once confirmed, it moves to the top and its id becomes _defaultAddress
		// of the user 13800000000.
		menu(1, R.string.add_hint);
		assertEquals(screen.getString(R.string.are_you_sure_to_set_hintaddress), prompt());
		answer(R.id.button2);
		await(() -> text(row(list, 0), R.id.name_txt).equals("Hua"));
		assertEquals(a2, server.store().user("13800000000").get("_defaultAddress").getAsString());
		// Site s2 shows as 城西区, so the phone, district and detail concatenate to this string.
		assertEquals("13900000001城西区No.1", text(row(list, 0), R.id.tel_txt)
				+ text(row(list, 0), R.id.city_txt) + text(row(list, 0), R.id.add_detail_txt));

		// Row 1 is now 小明's; the first delete is turned down with button1 and only the second is
		// confirmed, so the list drops to one row.
		menu(1, R.string.app_delete);
		answer(R.id.button1);
		menu(1, R.string.app_delete);
		assertEquals(screen.getString(R.string.are_you_sure_to_delete_order), prompt());
		answer(R.id.button2);
		await(() -> rows(list) == 1);
		// The server removes the address as well, so one of its two stored addresses remains.
		assertEquals(1, server.store().addresses.size());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the area picker from tv_area, sets the first wheel to index and confirms; idling the
	 * main looper lets the chosen area reach the form before the caller reads it.
	 */
	private void pickSite(PersonalAddress_AddActivity add, int index) {
		add.findViewById(R.id.tv_area).performClick();
		await(() -> dialogWith(R.id.textView_sure) != null);
		Dialog picker = dialogWith(R.id.textView_sure);
		((NumberPicker) picker.findViewById(R.id.wheelView1)).setValue(index);
		picker.findViewById(R.id.textView_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addWithAMalformedPhoneRefusedThenEdit() throws Exception {
		open(1);
		screen.findViewById(R.id.bar_right_button2).performClick();
		PersonalAddress_AddActivity add = next(screen, PersonalAddress_AddActivity.class);
		((EditText) add.findViewById(R.id.name_edit)).setText("小华");
		((EditText) add.findViewById(R.id.tel_edit)).setText("1390000");
		((EditText) add.findViewById(R.id.addr_edit)).setText("西城路1号");
		// With no area picked, saving is refused before the phone is checked.
		add.findViewById(R.id.save_btn).performClick();
		assertEquals(add.getString(R.string.please_select_delivery_area), ShadowToast.getTextOfLatestToast());
		pickSite(add, 1);
		assertEquals("城西区", text(add.getWindow().getDecorView(), R.id.tv_area));
		// With the area set, the seven-digit phone 1390000 is refused by a toast that names the
		// phone field.
		add.findViewById(R.id.save_btn).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains(add.getString(R.string.phonenum)));

		((EditText) add.findViewById(R.id.tel_edit)).setText("13900000001");
		add.findViewById(R.id.save_btn).performClick();
		// An eleven-digit phone saves; button1 closes the success prompt, which finishes the add
		// screen, and the list reloads to two rows.
		await(() -> add.getString(R.string.add_address_suc).equals(prompt()));
		assertEquals(2, server.store().addresses.size());
		answer(R.id.button1);
		assertTrue(add.isFinishing());
		await(() -> rows(list) == 2);
		// Index 1 is the new address in the server's list; the edit's assertions below read this
		// same object.
		JsonObject saved = server.store().addresses.get(1);
		assertEquals("s2", saved.get("siteId").getAsString());

		// a tap opens the address for editing
		shadowOf(list).performItemClick(1);
		// Tapping row 1 opens the same add screen, filled from that address.
		PersonalAddress_AddActivity edit = next(screen, PersonalAddress_AddActivity.class);
		assertEquals("13900000001", text(edit.getWindow().getDecorView(), R.id.tel_edit));
		// saved without picking the area again, it keeps its area
		((EditText) edit.findViewById(R.id.addr_edit)).setText("西城路2号");
		edit.findViewById(R.id.save_btn).performClick();
		await(() -> edit.getString(R.string.add_address_suc).equals(prompt()));
		answer(R.id.button1);
		await(() -> text(row(list, 1), R.id.add_detail_txt).equals("西城路2号"));
		// The site is still s2 and the count is still two, so the save updated the address rather
		// than adding one.
		assertEquals("西城路2号", saved.get("address").getAsString());
		assertEquals("s2", saved.get("siteId").getAsString());
		assertEquals(2, server.store().addresses.size());
	}

	/** Stands for the order screen, which takes the address on "tag_select_address". */
	public static class OrderSide {
		/**
		 * Set when an Address is posted on the tag below.
		 */
		Address address;

		@Subscriber(tag = "tag_select_address")
		private void rec_selectAddress(Address address) {
			this.address = address;
		}
	}

	@Test
	public void openedFromAnOrderATapHandsTheAddressBack() throws Exception {
		signIn("13800000000", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalAddressActivity.class);
		// tag 1 makes a tap hand the address back and finish, instead of opening the editor.
		intent.putExtra("tag", 1);
		screen = Robolectric.buildActivity(PersonalAddressActivity.class, intent).setup().get();
		list = screen.findViewById(R.id.listview);
		await(() -> rows(list) == 1);
		OrderSide order = new OrderSide();
		// Idling before unregistering lets a post queued on the main looper reach order;
		// unregistering keeps later posts away from it.
		EventBus.getDefault().register(order);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		EventBus.getDefault().unregister(order);
		assertEquals("a1", order.address.getId());
		assertTrue(screen.isFinishing());
		// No activity was started, so the tap did not open the edit screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
