/*
 * Exercises NearbyUpdateAddressActivity, where a user picks the place the nearby feed uses. open
 * stores an Address as the application's current address before launching, because the screen
 * takes its city and community from there. rows counts entries without the trailing footer. The
 * first test collects a place and takes it back, then searches, picks a result, and checks that
 * the Address is posted as EventUpdateAddress and that the screen finishes. The second starts with
 * no city, checks that searching is refused, and sets the city through CityListActivity's result.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.listener.EventUpdateAddress;
import com.app.model.Address;
import com.app.model.City;
import com.app.util.EventBusHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NearbyUpdateAddressActivityTest extends TestSupport {

	/** Hears the place chosen, as the nearby feed does. */
	public static class PlaceListener {
		/**
		 * Holds the latest address delivered, and stays null until an event arrives.
		 */
		final AtomicReference<Address> place = new AtomicReference<Address>();

		/**
		 * Called for each EventUpdateAddress while the listener is registered; each call
		 * overwrites the previous address.
		 */
		public void onEventMainThread(EventUpdateAddress event) {
			place.set(event.getAddress());
		}
	}

	/**
	 * city may be null, as in the second test, to start the screen with no city known. The lat and
	 * lng are fixed, so every search runs around the same point.
	 */
	private static NearbyUpdateAddressActivity open(String city, String community) {
		Address current = new Address();
		current.setCity(city);
		current.setCommunity(community);
		current.setAddress("");
		current.setLat(39.9834f);
		current.setLng(116.3162f);
		BaseApplication.getInstance().setCurrentAddress(current);
		return Robolectric.buildActivity(NearbyUpdateAddressActivity.class).setup().get();
	}

	/**
	 * Returns 0 while no adapter is set, so idleUntil conditions can be polled before the first
	 * load. Otherwise it subtracts the footer: for example, 3 entries give 2 places.
	 */
	private static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// the list's last row is the "no result" footer
		return adapter == null ? 0 : adapter.getCount() - 1;
	}

	@Test
	public void aPlaceIsCollectedTakenBackAndAFoundOneIsChosen() {
		logIn();
		NearbyUpdateAddressActivity activity = open("北京市", "中关村");
		ListView list = (ListView) activity.findViewById(R.id.nearby_update_addr_list_view);
		// The assert requires the button to show "北京" for a current city of "北京市".
		assertEquals("北京", ((TextView) activity.findViewById(R.id.btn_right)).getText().toString());
		// One row at first: the current location, with nothing collected.
		idleUntil(() -> rows(list) == 1);
		// nothing collected yet: no title over the collected places
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.my_collected_title).getVisibility());

		// Collecting the current place adds a second row, and a toast confirms it.
		list.getAdapter().getView(0, null, list).findViewById(R.id.my_location_collected).performClick();
		idleUntil(() -> rows(list) == 2);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Row 1 is the collected place. Cancelling it brings the list back to one row.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_cancel_collected).performClick();
		idleUntil(() -> rows(list) == 1);

		PlaceListener listener = new PlaceListener();
		// Registered only around the search and the pick, and unregistered in finally, so a failed
		// assert cannot leave it subscribed into later tests.
		EventBusHelper.getDefault().register(listener);
		try {
			((EditText) activity.findViewById(R.id.edit_search_address)).setText("望京");
			// The wait checks both the count and the community, so an older result list is not
			// taken for the search's answer.
			idleUntil(() -> rows(list) == 1 && "望京".equals(((Address) list.getItemAtPosition(0)).getCommunity()));
			list.performItemClick(null, 0, 0);
			assertEquals("北京市朝阳区望京街10号", listener.place.get().getAddres());
			assertEquals(true, activity.isFinishing());
		} finally {
			EventBusHelper.getDefault().unregister(listener);
		}
	}

	@Test
	public void withNoCitySearchingAsksForOneAndTheCityListChangesIt() {
		logIn();
		// With a null city and an empty community, the right button asks for a city to be chosen.
		NearbyUpdateAddressActivity activity = open(null, "");
		assertEquals("选择城市", ((TextView) activity.findViewById(R.id.btn_right)).getText().toString());
		((EditText) activity.findViewById(R.id.edit_search_address)).setText("望京");
		// With no city, typing only shows this toast.
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btn_right).performClick();
		// The city list is started asynchronously, so the test waits for the started-for-result
		// intent before reading it.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent cityList = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CityListActivity.class.getName(), cityList.getComponent().getClassName());
		City city = new City();
		city.setName("上海");
		// The City comes back under "city", and the button then shows its name unchanged.
		shadowOf(activity).receiveResult(cityList, Activity.RESULT_OK, new Intent().putExtra("city", city));
		assertEquals("上海", ((TextView) activity.findViewById(R.id.btn_right)).getText().toString());
	}
}
