/*
 * Tests ReleaseLocationActivity, which picks a place for a new topic. Given an Address extra, it
 * searches within that city as the user types. When nothing matches, a footer offers to create a
 * location. Tapping a result finishes with RESULT_OK and the chosen Address under "address". With
 * no address extra, the screen first opens CityListActivity for a result.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.app.R;
import com.app.TestSupport;
import com.app.model.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseLocationActivityTest extends TestSupport {

	@Test
	public void aPlaceOfTheCityFoundByAWordGoesBackToTheTopic() {
		Address current = new Address();
		current.setCity("北京");
		current.setCommunity("中关村");
		Intent intent = new Intent().putExtra("address", current);
		ReleaseLocationActivity activity = Robolectric.buildActivity(ReleaseLocationActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.release_location_list_view);

		EditText search = (EditText) activity.findViewById(R.id.edit_search_address);
		search.setText("望京x");
		// The footer is the adapter's last entry. It is inflated once here and then polled until
		// create_new_location becomes visible, meaning nothing matched "望京x".
		android.view.View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		idleUntil(() -> footer.findViewById(R.id.create_new_location).getVisibility() == android.view.View.VISIBLE);
		// a character taken back searches what is left
		search.getText().delete(2, 3);
		// the list's last row is the "no result" footer
		idleUntil(() -> list.getAdapter().getCount() - 1 == 1 && "望京".equals(((Address) list.getItemAtPosition(0)).getCommunity()));
		// The clear button shows while the box holds text.
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.btn_clear).getVisibility());
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Address chosen = (Address) shadowOf(activity).getResultIntent().getSerializableExtra("address");
		assertEquals("北京市朝阳区望京街10号", chosen.getAddres());
	}

	@Test
	public void withNoPlaceKnownTheCityListOpensFirst() {
		ReleaseLocationActivity activity = Robolectric.buildActivity(ReleaseLocationActivity.class).setup().get();
		// The city list is started after setup rather than during it, hence the wait.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		assertEquals(CityListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
