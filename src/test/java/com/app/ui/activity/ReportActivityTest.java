/*
 * Tests ReportActivity. Reporting with no reason picked is refused with a toast. With a reason
 * picked, the report goes out carrying the type and user id from the intent, and the screen
 * finishes. The process link opens ReportProcessActivity.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.app.R;
import com.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest extends TestSupport {

	@Test
	public void aUserIsReportedWithTheUsersIdForTheReasonPicked() {
		// The id varies per run, so the line matched below comes from this report and not from an
		// earlier one.
		long userId = 700000 + System.nanoTime() % 100000;
		Intent intent = new Intent().putExtra("reportUserId", userId).putExtra("reportType", 1).putExtra("reportName", "某人");
		ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();

		activity.findViewById(R.id.btn_report).performClick();
		assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast());

		((RadioButton) activity.findViewById(R.id.three_radio_btn)).setChecked(true);
		activity.findViewById(R.id.btn_report).performClick();
		idleUntil(activity::isFinishing);
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
		// Matched by suffix on the lines standIn received, tying the type, the id and the reason
		// together.
		assertTrue(standIn.received().stream().anyMatch(line -> line.endsWith("type 1 id " + userId + " reason 3")));
	}

	@Test
	public void theReportProcessPageOpensFromTheLink() {
		ReportActivity activity = Robolectric.buildActivity(ReportActivity.class).setup().get();
		activity.findViewById(R.id.show_report_process).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReportProcessActivity.class.getName(), next.getComponent().getClassName());
		// Building the page with the started intent checks that it opens without throwing.
		Robolectric.buildActivity(ReportProcessActivity.class, next).setup();
	}
}
