/*
 * Tests ReleaseTopicActivity, the topic composer. Pictures come in through a dialog opened from
 * the grid's last tile. The camera returns a Bitmap under "data", and the local picker returns
 * paths under "listImage". The grid keeps at most nine pictures. A release needs a login and some
 * text. The first test then queries nearTopicList at the same point and checks the topic's place
 * and its nine uploaded image URLs. Other tests cover a screen destroyed before the position
 * arrives, the visitor, empty-text and back-confirm paths, the picker's selection limit, and a
 * session the server no longer knows.
 */
package com.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.TestSupport;
import com.app.api.RequestApiData;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.request.NearTopicListRequest;
import com.app.model.response.NearTopicListResponse;
import com.norroza.imageloader.ImageSelectorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTopicActivityTest extends TestSupport {

	private static ReleaseTopicActivity open() {
		// setup runs create through resume, so the screen is fully shown.
		return Robolectric.buildActivity(ReleaseTopicActivity.class).setup().get();
	}

	/** Taps the add tile, then a button of the picture dialog; answers the intent it started. */
	private static Intent pickThrough(ReleaseTopicActivity activity, int button) {
		GridView grid = (GridView) activity.findViewById(R.id.release_topic_img_gridview);
		// The add tile is the grid's last entry, so tapping count - 1 opens the picture dialog.
		// pictureDialogButton then taps the given button and returns the intent it started, which
		// the caller answers with receiveResult.
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		return pictureDialogButton(activity, button);
	}

	private static int pictures(ReleaseTopicActivity activity) {
		// the add tile is the last entry until nine pictures are in
		return ((GridView) activity.findViewById(R.id.release_topic_img_gridview)).getAdapter().getCount() - 1;
	}

	@Test
	public void aTopicWithPicturesIsReleasedAtTheDevicePlaceAndListedThere() throws Exception {
		// The composer shows the place name resolved from the device position, which the wait
		// below expects.
		placeDevice(39.9834, 116.3162);
		logIn();
		ReleaseTopicActivity activity = open();
		TextView place = (TextView) activity.findViewById(R.id.release_topic_address);
		idleUntil(() -> "中关村".equals(place.getText().toString()));

		Intent picker = pickThrough(activity, R.id.local_picture);
		assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
		// Two real files are created so that the upload at release has something to read.
		ArrayList<String> chosen = new ArrayList<String>(Arrays.asList(pictureFile("DCIM/Camera", "a.png"),
				pictureFile("DCIM/Camera", "b.png")));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("listImage", chosen));
		assertEquals(2, pictures(activity));
		// a pick past the nine pictures a topic takes: the first nine are kept, and sent
		ArrayList<String> more = new ArrayList<String>();
		// Eight more, alternating a and b. With the two already in, that makes ten, one past the
		// limit.
		for (int i = 0; i < 8; i++) {
			more.add(chosen.get(i % 2));
		}
		shadowOf(activity).receiveResult(pickThrough(activity, R.id.local_picture), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("listImage", more));
		// Nine entries and no add tile means exactly nine pictures were kept.
		assertEquals(9, ((GridView) activity.findViewById(R.id.release_topic_img_gridview)).getAdapter().getCount());

		// nanoTime makes the text unique, so the listing below finds this run's topic and not one
		// left from an earlier run.
		String text = "中关村的新话题 " + System.nanoTime();
		((EditText) activity.findViewById(R.id.release_topic_content)).setText(text);
		activity.findViewById(R.id.btn_right).performClick();
		// The screen finishes only once the release has succeeded.
		idleUntil(activity::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		AtomicReference<Object> answer = new AtomicReference<Object>();
		RequestApiData.getInstance().nearTopicList(new NearTopicListRequest(39.9834f, 116.3162f, 0, 1, 20),
				NearTopicListResponse.class, callback(answer));
		idleUntil(() -> answer.get() != null);
		Topic released = null;
		// The last match is kept. The unique text means at most one topic should match.
		for (Topic topic : ((NearTopicListResponse) answer.get()).getListTopic()) {
			released = text.equals(topic.getDesc()) ? topic : released;
		}
		assertNotNull(released);
		assertEquals("中关村", released.getAddress());
		assertEquals(9, released.getListImage().size());
		for (Image image : released.getListImage()) {
			// Every picture has been uploaded, so each URL is on the storage host rather than a
			// local path.
			assertTrue(image.getImageUrl(), image.getImageUrl().startsWith("http://storage.example:8080/files/image/"));
		}
	}

	@Test
	public void aScreenLeftBeforeThePositionComesLooksNothingUp() {
		placeDevice(39.9834, 116.3162);
		// A marker value: if the late position were stored, the latitude would no longer be 1.
		BasePreferences.getInstance().setLatitude(1f);
		// Created and destroyed without ever resuming. Idling the main looper afterwards runs
		// anything still posted, including the position coming in late.
		Robolectric.buildActivity(ReleaseTopicActivity.class).create().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// the position, come late, is neither kept nor looked up
		assertEquals(1f, BasePreferences.getInstance().getLatitude(), 0f);
	}

	@Test
	public void aVisitorLogsInFirstEmptyIsRefusedAndLeavingAsks() {
		ReleaseTopicActivity activity = open();
		// With no user yet, releasing leads to LoginActivity before anything else is checked.
		activity.findViewById(R.id.btn_right).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		logIn();
		activity.findViewById(R.id.btn_right).performClick();
		// Logged in but with empty content, the release is refused with a toast.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		// Leaving with an edit open asks first; dialog_button_2 confirms, and the screen finishes.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您确认退出此次编辑吗？", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
		dialog.findViewById(R.id.dialog_button_2).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void picturesComeFromTheCameraOrUpToTheCountFromTheDevice() throws Exception {
		ReleaseTopicActivity activity = open();
		Intent camera = pickThrough(activity, R.id.take_picture);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 20 by 20 bitmap under "data", the extra where an image-capture result carries its
		// thumbnail.
		Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, shot);
		assertEquals(1, pictures(activity));

		Intent picker = pickThrough(activity, R.id.local_picture);
		// Three files in one folder, so the selector lists exactly three.
		for (String name : new String[] { "c.png", "d.png", "e.png" }) {
			pictureFile("Pictures/Trip", name);
		}
		// The limit goes on the picker intent itself, and that intent then launches
		// ImageSelectorActivity, which reads the limit from it.
		picker.putExtra("selectMaxNum", 2);
		ImageSelectorActivity selector = Robolectric.buildActivity(ImageSelectorActivity.class, picker).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.id_gridView);
		assertEquals(3, grid.getAdapter().getCount());
		// The third tap goes past the limit of 2 and is refused with the toast below.
		for (int i = 0; i < 3; i++) {
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.id_item_select).performClick();
		}
		assertEquals("最多可以选择2张图片", ShadowToast.getTextOfLatestToast());
		selector.findViewById(R.id.btn_right).performClick();
		Intent chosen = shadowOf(selector).getResultIntent();
		assertEquals(2, chosen.getStringArrayListExtra("listImage").size());

		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen);
		// One picture from the camera plus the two picked makes three.
		assertEquals(3, pictures(activity));
	}

	@Test
	public void whenTheServerHasNoUserForTheSessionTheScreenLogsInAgain() {
		logIn();
		ReleaseTopicActivity activity = open();
		// the session's cookie is gone, so the server no longer knows the user
		BasePreferences.getInstance().setJsessionCookie("");
		((EditText) activity.findViewById(R.id.release_topic_content)).setText("text");
		activity.findViewById(R.id.btn_right).performClick();

		// The server's answer arrives asynchronously, so the start of LoginActivity is awaited.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, BaseApplication.getInstance().getCurrentUser());
	}
}
