/*
 * Tests the nearby-user list. The main test first records two users' positions through the app's
 * own nearUser call, one beside Wangjing and one far south. It then clears the session and opens
 * the list as a visitor at a point next to the first user. Users must show nearest first, with the
 * distance in metres, and a tap opens that user's profile. Other tests cover a missing position,
 * where a dialog offers the location settings, and a failed load, where a hint reloads the list on
 * a tap.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.model.User;
import com.app.model.request.NearUserRequest;
import com.app.model.response.NearUserResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NearByUserListActivityTest extends TestSupport {

	/** Where the user of that nickname is in the list, -1 when not there. */
	private static int position(ListView list, String nickName) {
		// Walks the list's own items, so any header rows count toward the positions.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof User && nickName.equals(((User) item).getNickName())) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void usersNearThePlaceShowByDistanceAndATapOpensTheProfile() {
		// a user seen far from Wangjing, in the southern sea
		logIn("远方");
		AtomicReference<Object> answer = new AtomicReference<Object>();
		// Sending a position while logged in records where that user was seen; the answer is
		// awaited so the next login cannot race it.
		RequestApiData.getInstance().nearUser(new NearUserRequest(18.25f, 109.5f, 1, 20), NearUserResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		// and one seen right there
		logIn("邻居");
		answer.set(null);
		RequestApiData.getInstance().nearUser(new NearUserRequest(39.9965f, 116.4701f, 1, 20), NearUserResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);

		// the list is seen by a visitor
		BasePreferences.getInstance().setJsessionCookie("");
		BaseApplication.getInstance().setCurrentUser(null);
		Intent wangjing = new Intent().putExtra("lat", 39.9966f).putExtra("lng", 116.4702f);
		NearByUserListActivity activity = Robolectric.buildActivity(NearByUserListActivity.class, wangjing).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.nearby_user_list_view);
		// Waiting until the far user sits past position 0 means the list has loaded with both
		// users present.
		idleUntil(() -> position(list, "远方") > 0);
		int first = position(list, "邻居");
		User nearest = (User) list.getItemAtPosition(first);
		assertTrue(first < position(list, "远方"));
		TextView distance = (TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.near_distance);
		// The points differ by 0.0001° in both latitude and longitude: about 11 m north and 8.5 m
		// east at this latitude, so about 14 m in all.
		assertEquals("14米", distance.getText().toString());

		list.performItemClick(null, first, 0);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(nearest.getId(), ((User) profile.getSerializableExtra("user")).getId());
	}

	@Test
	public void withNoPositionADialogOffersTheLocationSettings() {
		NearByUserListActivity activity = Robolectric.buildActivity(NearByUserListActivity.class).setup().get();
		// With no lat or lng extras the screen shows a dialog; its second button opens the system
		// location settings.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_2).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void aFailedLoadShowsTheHintAndATapOnItLoadsAgain() {
		String host = com.app.constants.ConfigConstants.URL_HOST;
		com.app.constants.ConfigConstants.URL_HOST = "http://127.0.0.1:1/app/api/";
		Intent wangjing = new Intent().putExtra("lat", 39.9966f).putExtra("lng", 116.4702f);
		NearByUserListActivity activity;
		try {
			activity = Robolectric.buildActivity(NearByUserListActivity.class, wangjing).setup().get();
			// The host is restored once the hint shows, so the retry reaches the server.
			idleUntil(() -> activity.findViewById(R.id.not_network_hint_layout).getVisibility() == android.view.View.VISIBLE);
		} finally {
			com.app.constants.ConfigConstants.URL_HOST = host;
		}
		int loads = standIn.calls("nearUserList");
		activity.findViewById(R.id.not_network_hint_layout).performClick();
		// The tap on the hint must cause exactly one more load, after which the list is visible
		// again.
		idleUntil(() -> standIn.calls("nearUserList") == loads + 1);
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.nearby_user_list_view).getVisibility());
	}
}
