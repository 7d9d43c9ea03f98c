/*
 * Fetches the city list through RequestApiData before the activity starts, and takes the expected
 * values from the list the application keeps from that answer. It then checks, on
 * CityListActivity, the row count, the index bar with one entry per section, a jump to section B
 * from the index, the pinned header title, and the result a tapped city returns.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.model.City;
import com.app.model.request.GetCityListRequest;
import com.app.model.response.GetCityListResponse;
import com.app.widget.AlphabetIndexLayout;
import com.app.widget.PinnedHeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CityListActivityTest extends TestSupport {

	@Test
	public void theCitiesShowInSectionsWithAnIndexAndATapAnswersTheCity() {
		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().getCityList(new GetCityListRequest(0), GetCityListResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		GetCityListResponse cities = BaseApplication.getInstance().getCityList();

		CityListActivity activity = Robolectric.buildActivity(CityListActivity.class).setup().get();
		PinnedHeaderListView list = (PinnedHeaderListView) activity.findViewById(R.id.pinned_header_list_view);
		assertEquals(cities.getListCity().size(), list.getAdapter().getCount());

		AlphabetIndexLayout index = (AlphabetIndexLayout) activity.findViewById(R.id.activity_city_gjalphabetindexlistview);
		// Child 1 of the index layout is the letter bar; it has one view per section, and the
		// first is the hot section's.
		LinearLayout bar = (LinearLayout) index.getChildAt(1);
		assertEquals(cities.getPinnedEntities().size(), bar.getChildCount());
		assertEquals("热门", ((TextView) bar.getChildAt(0)).getText().toString());

		// the section "B" starts after the hot cities and the "A" cities
		int b = cities.getPinnedEntities().get(2).mMap;
		assertEquals("B", cities.getPinnedEntities().get(2).mLeftName);
		((TextView) bar.getChildAt(2)).performClick();
		// Idles because the jump triggered by the index click completes on the main looper.
		idleUntil(() -> list.getFirstVisiblePosition() == b);
		// Called by hand because no drawing pass runs here to update the pinned header for
		// position b.
		list.configureHeaderView(b);
		assertEquals("B", sectionTitle(list));

		City tapped = (City) list.getAdapter().getItem(b);
		list.performItemClick(null, b, 0);
		// A tap finishes with RESULT_OK and the chosen City as the Serializable extra "city",
		// compared here by name.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(tapped.getName(), ((City) shadowOf(activity).getResultIntent().getSerializableExtra("city")).getName());
	}

	/**
	 * Reads the private headerTitle field by reflection and rethrows any reflection failure, such
	 * as a renamed field, as a RuntimeException.
	 */
	private static String sectionTitle(ListView list) throws RuntimeException {
		try {
			java.lang.reflect.Field title = PinnedHeaderListView.class.getDeclaredField("headerTitle");
			title.setAccessible(true);
			return ((TextView) title.get(list)).getText().toString();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
