/*
 * Lets the user write a topic with text, pictures and an optional place, then sends it to the
 * server. On create it sizes the square picture cells from the screen width, builds the picture
 * grid and starts a location fix. The fix leads to an address analysis request, whose answer fills
 * mAddress and the place label. The grid's backing list localImages ends in an add tile and is
 * kept in step with listImageUrl and listImage as pictures are added or deleted. Both the release
 * and analysis requests report back through the ResponeCallBack methods, which tell them apart by
 * api name.
 */
package com.app.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.LocationUpdate;
import com.app.model.Address;
import com.app.model.DialogModel;
import com.app.model.Image;
import com.app.model.LocalImage;
import com.app.model.NewAddress;
import com.app.model.request.AddressAnalysisRequest;
import com.app.model.request.ReleaseTopicRequest;
import com.app.model.response.ReleaseTopicResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.image.ImageUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.BaseGridView;
import com.app.widget.InsertPictureDialog;
import com.app.widget.LoadingDialog;
import com.app.widget.NotificationDialog;
import com.baidu.location.BDLocation;

import java.util.ArrayList;

/** 
 * 发布话题
 */
public class ReleaseTopicActivity extends BaseActivity implements ResponeCallBack{
	/**
	 * Grid adapter, created once in initImage and dropped in onDestroy.
	 */
	private ImageGridViewAdapter gridViewAdapter;
	/**
	 * Side in pixels of each square picture cell, set in onCreate and also handed to the preview
	 * screen.
	 */
	private int defaultImgW = 0;
	private EditText mEditText;
	
	/**图片添加按钮*/
	private String ADD_IMAGE_TAG = "add_img";
	
	/**
	 * Paths of the chosen pictures in pick order; this list goes into the release request, and its
	 * size picks the loading message.
	 */
	private ArrayList<String> listImageUrl =  new ArrayList<String>();

	/**
	 * Kept so onDestroy can detach the listener that refreshLocation registered.
	 */
	private LocationUpdate locationUpdate;
	/**
	 * The grid's backing list: one entry per picture, with the add tile from setAddImgToItem
	 * normally last so new pictures can be inserted in front of it.
	 */
	private ArrayList<LocalImage> localImages =  new ArrayList<LocalImage>();
	/**
	 * Picture entries handed to ImagePreviewActivity, added and removed at the same indexes as
	 * listImageUrl.
	 */
	private ArrayList<Image> listImage = new ArrayList<Image>(); 
	/**
	 * Null until address analysis answers or the location screen returns an address; copied into
	 * the request only when uploadAddressCheck is ticked.
	 */
	private Address mAddress = null;
	
	/**
	 * Request codes that onActivityResult switches on, so each must stay distinct.
	 */
	private static final int REQUESTCODE_VERIFY_LOGIN = 1100;//认证登陆
	private static final int REQUESTCODE_UPDATE_LOCATION = 1200;//修改定位
	private static final int REQUESTCODE_SET_LOCATION = 1300;//设置定位
	
	/**
	 * Whether the address is sent with the topic; showLocation ticks it when an address name
	 * exists and clears it otherwise.
	 */
	private CheckBox uploadAddressCheck;
	/**
	 * Bitmap of the last deleted picture, recycled by the adapter's observer on the next data
	 * change, once the grid has been told it is gone.
	 */
	private Bitmap recycleBitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_topic_layout);
		UmengEvent.onEvent(UmengEvent.RELEASETOPIC_VIEW);
		int screenW = BasePreferences.getInstance().getScreenWidth();
		float imgLayoutPadding = getResources().getDimension(R.dimen.release_topic_img_layout_padding);
		float imgItemPadding = getResources().getDimension(R.dimen.release_topic_img_item_padding);
		
		// Cell side is a third of the screen width less both outer paddings, minus three item
		// paddings; e.g. screenW 1080, layout padding 30, item padding 10 gives (1080 - 60)/3 - 30
		// = 310 px.
		defaultImgW = Math.round((screenW - (2 * imgLayoutPadding))/3 - (imgItemPadding * 3));
		
		mEditText = (EditText) findViewById(R.id.release_topic_content);
		uploadAddressCheck = (CheckBox) findViewById(R.id.upload_address_check);
		initActionBar();
		initImage();
		refreshLocation();
		// Null shows the placeholder text and an unticked box until a fix and its analysis arrive.
		showLocation(null);
	}
	
	/**
	 * 刷新位置信息
	 */
	public void refreshLocation() {
		BaseApplication application = BaseApplication.getInstance();
		// The listener stops the fix and detaches itself on its first callback, so it handles only
		// one fix per call.
		application.attachLocationUpdate(locationUpdate = new LocationUpdate() {

			@Override
			public void update(BDLocation location) {
				stopLocation();
				BasePreferences preferences = BasePreferences.getInstance();
				float lat = 0;
				float lng = 0;
				// Without a usable fix lat and lng stay zero, and only values above zero overwrite
				// the stored ones, so the analysis then uses the last saved coordinates.
				if (location != null && location.getLocType() != 602) {
					lat =(float) location.getLatitude();
					lng = (float) location.getLongitude();
				}
				if (lat > 0) {
					preferences.setLatitude(lat);
				}
				if (lng > 0) {
					preferences.setLongitude(lng);
				}
				application.detachLocationUpdate(this);

				// Built from the stored coordinates rather than the raw fix; the answer reaches
				// onSuccess as "addressAnalysis".
				AddressAnalysisRequest request= new AddressAnalysisRequest(preferences.getLatitude(), preferences.getLongitude());
				RequestApiData.getInstance().addressAnalysis(request, Address.class, ReleaseTopicActivity.this);
			}
		});
		startLocation();
	}
	
	private void initActionBar() {
		ActionBarFragment actionBarFragment = (ActionBarFragment)getSupportFragmentManager().findFragmentById(R.id.release_topic_action_bar_fragment);
		actionBarFragment.setTitleName("编辑内容");
		actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		actionBarFragment.setRightBtnName("提交", new ActionBarFragment.IActionBarRightBtnOnClickListener(){
			@Override
			public void onClick(View v) {
				//提交验证
				if (isCheckCurrentUser()) {
					if (!Tools.isFastDoubleClick(5000)) {
						releaseTopic();
					}
					
				} else {
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, REQUESTCODE_VERIFY_LOGIN);
				}
			}
			
		});
		actionBarFragment.setRightBtnMarginRight(Tools.dp2px(20));
	}
	
	/**
	 * 发布话题
	 */
	private void releaseTopic() {
		String content = mEditText.getText().toString();
		// Needs text or at least one picture; otherwise only a toast is shown and nothing is sent.
		if (!StringUtils.isEmpty(content) || listImageUrl.size() > 0) {
			if (listImageUrl != null && listImageUrl.size() > 0) {
				showLoadingDialog("正在上传第1张图片");
			} else {
				showLoadingDialog("正在发布...");
			}
			NewAddress address = new NewAddress();
			// The NewAddress receives mAddress's fields only when the box is ticked; otherwise
			// null is passed so no place goes with the topic.
			if (uploadAddressCheck != null && uploadAddressCheck.isChecked()) {
				Tools.copyObject(mAddress, address);
			} else {
				address = null;
			}
			ReleaseTopicRequest request = new ReleaseTopicRequest(1, content, 0, "", listImageUrl, address);
			// The response comes back to onSuccess or onFailure under "releaseTopic".
			RequestApiData.getInstance().releaseTopic(this, request, ReleaseTopicResponse.class, this);
			UmengEvent.onEvent(UmengEvent.RELEASETOPIC_RELEASE);
		}else {
			Tools.showToast("请输入内容");
		}
	}
	
	private void initImage() {
		// Added first so the add tile starts as the only entry and stays behind every picture
		// inserted later.
		setAddImgToItem();
		
		BaseGridView gridView = (BaseGridView) findViewById(R.id.release_topic_img_gridview);
		if (gridViewAdapter == null) {
			gridViewAdapter = new ImageGridViewAdapter();
		}
		//隐藏滚动条
		gridView.setHaveScrollbar(false);
		gridViewAdapter.setData(localImages);
		gridView.setAdapter(gridViewAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the add tile opens the picture picker; tapping a picture opens the
				// preview at that position.
				LocalImage localImage = gridViewAdapter.getItem(position);
				if (localImage != null) {
					String url = localImage.getThumbnailUrl();
					if (ADD_IMAGE_TAG.equals(url)) {
						Tools.hideSystemSoftInputKeyboard(mEditText);
						showInsertPictureDialog(9, new InsertPictureDialog.InsertionPictureOnFinishListener() {

							@Override
							public void onAddImageFinish(String imagePath, Bitmap bitmap) {
								if (!StringUtils.isEmpty(imagePath)) {
									listImageUrl.add(imagePath);
									
									LocalImage image = new LocalImage();
									image.setBitmap(bitmap);
									image.setImageUrl(imagePath);
									image.setThumbnailUrl(imagePath);
									// Inserting at count - 1 puts the picture just before the add
									// tile. With eight pictures plus the tile, the insert lands at
									// index 8, the tile moves to 9, the size reaches 10 and
									// remove(9) drops the tile, so a full grid shows nine pictures
									// and no add tile.
									localImages.add((gridViewAdapter.getCount() - 1), image);
									if (localImages.size() == 10) {
										localImages.remove(9);
									}
									Image img = new Image();
									img.setImageUrl(imagePath);
									img.setThumbnailUrl(imagePath);
									listImage.add(img);
									// listImage is cut back the same way whenever it reaches ten
									// entries.
									if (listImage.size() == 10) {
										listImage.remove(9);
									}
									gridViewAdapter.notifyDataSetChanged();
									
									UmengEvent.onEvent(UmengEvent.RELEASETOPIC_ADDIMAGE);
								} else {
									if (LogUtils.DEBUG) {
										Tools.showToast("加载图片失败"+"imagePath："+imagePath+", bitmap： "+imagePath);
									}
								}
							}

							@Override
							public void onAddImageFinish(ArrayList<String> values) {
								if (values != null) {
									// Each non-empty path is decoded to a small bitmap and
									// inserted before the add tile as in the single-picture case;
									// the grid is refreshed per picture, but one analytics event
									// is sent per pick.
									for (String imagePath : values) {
										// a topic takes nine pictures: the rest of a pick is left
										if (listImageUrl.size() == 9) {
											break;
										}
										if (!StringUtils.isEmpty(imagePath)) {
											listImageUrl.add(imagePath);
											
											LocalImage image = new LocalImage();
											image.setBitmap(ImageUtil.getSmallBitmap(imagePath));
											image.setImageUrl(imagePath);
											image.setThumbnailUrl(imagePath);
											localImages.add((gridViewAdapter.getCount() - 1), image);
											if (localImages.size() == 10) {
												localImages.remove(9);
											}
											Image img = new Image();
											img.setImageUrl(imagePath);
											img.setThumbnailUrl(imagePath);
											listImage.add(img);
											if (listImage.size() == 10) {
												listImage.remove(9);
											}
											gridViewAdapter.notifyDataSetChanged();
										} else {
											if (LogUtils.DEBUG) {
												Tools.showToast("加载图片失败"+"imagePath："+imagePath+", bitmap： "+imagePath);
											}
										}
									}
									
									UmengEvent.onEvent(UmengEvent.RELEASETOPIC_ADDIMAGE);
								}
							}
						});
					} else {
						Intent intent = new Intent(mContext, ImagePreviewActivity.class);
						//点击图片索引
						intent.putExtra("imagePosition", position);
						intent.putExtra("imageHidth", defaultImgW);
						intent.putExtra("imageWidth", defaultImgW);
						if (listImage.size() == 10) {
							listImage.remove(9);
						}
						intent.putExtra("listImage", listImage);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * 添加图片add 图标
	 */
	private void setAddImgToItem() {
		// Appends the add tile at the end of localImages; insertion and deletion both rely on it
		// being the last entry.
		LocalImage img = new LocalImage();
		Bitmap temp = ImageUtil.readDrawableBitmap(getApplicationContext(), R.drawable.release_topic_add_img_selector);
		img.setBitmap(temp);
		img.setThumbnailUrl(ADD_IMAGE_TAG);
		localImages.add(img);
	}
	
	/**
	 * Called with null at start and again with each new address; each call replaces the check box
	 * listener and the label's click listener, and the click listener keeps the address passed in
	 * here.
	 */
	private void showLocation(final Address address) {
		String location =null;
		if (address != null) {
			location = address.getCommunity();
		}
		
		final TextView addressView = (TextView) findViewById(R.id.release_topic_address);
		if (uploadAddressCheck != null) {
			uploadAddressCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					try {
						// Unticked greys the label and swaps its icon; ticked turns it black. Any
						// exception here is swallowed.
						if (!isChecked) {
							addressView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_icon_null, 0, 0, 0);
							addressView.setTextColor(Color.parseColor("#d5d3d3"));
						} else {
							addressView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.local_icon, 0, 0, 0);
							addressView.setTextColor(Color.parseColor("#000000"));
						}
					} catch (Exception e) {
					}
				}
			});
		}
		
		// The listener is set above before setChecked so the label colour follows the new tick
		// state.
		if (StringUtils.isEmpty(location)) {
			location = "在此处设置位置";
			if (uploadAddressCheck != null) {
				uploadAddressCheck.setChecked(false);
			}
		} else {
			if (uploadAddressCheck != null) {
				uploadAddressCheck.setChecked(true);
			}
		}
		addressView.setText(location);
		addressView.setVisibility(View.VISIBLE);
		addressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a non-empty address or a logged-in user the location screen opens directly;
				// otherwise login comes first, and onActivityResult then opens the location screen
				// on RESULT_OK.
				if ((address != null && !StringUtils.isEmpty(address.toString())) || isCheckCurrentUser()) {
					//修改定位
					Intent intent = new Intent(mContext, ReleaseLocationActivity.class);
					intent.putExtra("address", address);
					startActivityForResult(intent, REQUESTCODE_UPDATE_LOCATION);
					UmengEvent.onEvent(UmengEvent.RELEASETOPIC_CHANGEADDRESS);
				} else {
					//验证登录，设置定位
					Intent intent = new Intent(mContext, LoginActivity.class);
					startActivityForResult(intent, REQUESTCODE_SET_LOCATION);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled screen leaves the topic and address unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUESTCODE_VERIFY_LOGIN:
				//认证登陆
				releaseTopic();
				break;

			case REQUESTCODE_SET_LOCATION:
				//设置定位
				Intent intent = new Intent(mContext, ReleaseLocationActivity.class);
				startActivityForResult(intent, REQUESTCODE_UPDATE_LOCATION);
				UmengEvent.onEvent(UmengEvent.RELEASETOPIC_CHANGEADDRESS);
				break;
				
			case REQUESTCODE_UPDATE_LOCATION:
				//修改定位
				if (data != null) {
					// A returned address replaces mAddress and refreshes the label; a missing
					// extra keeps the current one.
					Address address = (Address) data.getSerializableExtra("address");
					if (address != null) {
						mAddress = address;
						showLocation(address);
					}
				}
				break;
				
			default:
				break;
			}
		}
	}
	
	private class ImageGridViewAdapter extends BaseAdapter {
		/**
		 * setData stores the list reference, so the adapter reads localImages itself and sees its
		 * changes on notifyDataSetChanged.
		 */
		private ArrayList<LocalImage> bitmaps = null;
		
		public ImageGridViewAdapter() {
			// Recycles the bitmap saved by a delete only after the change is announced, so the
			// grid is not still showing a freed bitmap when the list changes.
			registerDataSetObserver(new DataSetObserver() {

				@Override
				public void onChanged() {
					super.onChanged();
					//回收上一个数据的图片
					try {
						if (recycleBitmap != null && !recycleBitmap.isRecycled()) {
							recycleBitmap.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		}

		public void setData(ArrayList<LocalImage> list) {
			bitmaps = list;
		}
		@Override
		public int getCount() {
			return bitmaps.size();
		}

		@Override
		public LocalImage getItem(int position) {
			return bitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.gridview_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.release_topic_img);
				holder.btnDelImg = (ImageView) convertView.findViewById(R.id.release_topic_img_del);
				
				// Forces the cell to a defaultImgW square, whether or not the layout supplied
				// parameters.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
				if (layoutParams == null) {
					layoutParams = new RelativeLayout.LayoutParams(defaultImgW, defaultImgW);
				} else {
					// 定义图片的宽高为一样的
					layoutParams.width = defaultImgW;
					layoutParams.height = defaultImgW;
				}
				holder.imageView.setLayoutParams(layoutParams);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (bitmaps != null) {
				LocalImage localImage = bitmaps.get(position);
				
				if (localImage != null) {
					Bitmap bitmap = localImage.getBitmap();
					if (bitmap != null) {
						holder.imageView.setImageBitmap(bitmap);
					} else {
						holder.imageView.setImageResource(R.drawable.default_topic_img);
					}
					
				}
				
				String url = localImage.getThumbnailUrl();
				// The add tile hides the delete button; a real picture stores its position in the
				// button tag for the click handler.
				if (ADD_IMAGE_TAG.equals(url)) {
					holder.btnDelImg.setVisibility(View.INVISIBLE);
				} else {
					holder.btnDelImg.setTag(R.id.tag_position, position);
					holder.btnDelImg.setVisibility(View.VISIBLE);
					holder.btnDelImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tagged position removes the same index from all three lists. The
							// bitmap is saved in recycleBitmap before its entry goes, so the
							// observer frees it during notifyDataSetChanged.
							int position = (Integer)v.getTag(R.id.tag_position);
							if (listImage != null) {
								listImage.remove(position);
							}
							if (listImageUrl != null) {
								listImageUrl.remove(position);
							}
							
							if (localImages != null) {
								try {
									//回收bitmap
									LocalImage img = localImages.get(position);
									if (img != null) {
										recycleBitmap = img.getBitmap();
									}
								} catch (Exception e) {
									e.printStackTrace();
								} 
								
								localImages.remove(position);
							}
							ImageGridViewAdapter.this.notifyDataSetChanged();
							
							int size = localImages.size();
							// Restores the add tile when it was dropped: nine pictures with no
							// tile, one deleted, leaves eight entries ending in a picture, so the
							// tile is appended as the ninth.
							if (size < 10) {
								LocalImage lastImage = localImages.get(size - 1);
								if (!ADD_IMAGE_TAG.equals(lastImage.getThumbnailUrl())) {
									//添加add+
									setAddImgToItem();
								}
							}
						}
					});
				}
			}
			return convertView;
		}

	}

	private static class ViewHolder {
		private ImageView imageView;
		private ImageView btnDelImg;
	}
	
	@Override
	public void onResponeStart(final String apiName) {
		// If the loading dialog is cancelled with back, the pending request for this api name is
		// removed.
		final LoadingDialog loadingDialog = getLoadingDialog();
		if (loadingDialog != null) {
			loadingDialog.setOnBackCancelListener(new LoadingDialog.IOnBackCancelListener() {
				@Override
				public void onBackCancel(DialogInterface dialog) {
					RequestApiData.getInstance().removeAsyncTask(ReleaseTopicActivity.this, apiName);
				}
			});
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {
	}

	@Override
	public void onSuccess(String apiName, Object object) {
		if ("releaseTopic".equals(apiName)) {
			if (object instanceof ReleaseTopicResponse) {
				ReleaseTopicResponse response = (ReleaseTopicResponse) object;
				// State 1 counts as success: a toast, a topic list refresh event and finish; any
				// other state shows a failure toast and closes the loading dialog.
				if (response.getState() == 1) {
					Tools.showToast("发布成功");
					//刷新话题列表
					EventBusHelper.getDefault().post(new EventRefreshNearTopic());
					finish();
				} else {
					Tools.showToast("发布失败");
					dismissLoadingDialog();
				}
			}
		} else if ("addressAnalysis".equals(apiName)) {
			if (object instanceof Address) {
				Address response = (Address) object;
				// The answer is copied into mAddress, created first if absent, then shown in the
				// label.
				if (mAddress == null) {
					mAddress = new Address();
				}
				Tools.copyObject(response, mAddress);
				showLocation(mAddress);
			}
		}
	}
	
	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		// Used for both requests: the server message is shown and the loading dialog closed.
		Tools.showToast(strMsg);
		dismissLoadingDialog();
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes through the confirm dialog instead of closing at once.
		showExitDialog();
	}
	
	/**
	 * 显示退出编辑dialog
	 */
	private void showExitDialog() {
		DialogModel notification = new DialogModel();
		notification.setNotifTitle("附近+");
		notification.setNotifMessage("您确认退出此次编辑吗？");
		ArrayList<String> listButtonText = new ArrayList<String>();
		listButtonText.add("取消");
		listButtonText.add("确定");
		notification.setListButtonText(listButtonText);
		
		showNotificationDialog(notification, new NotificationDialog.IOnClikDialogButtonListener() {
			@Override
			public void onCancel(NotificationDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void OnClick(NotificationDialog dialog, DialogModel notification, View v, int position) {
				// Index 1 is the second button in listButtonText, the confirm one; only it
				// finishes the screen, and either button dismisses the dialog.
				if (position == 1) {
					finish();	
				}
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// a position that comes after the screen has gone is not looked up
		BaseApplication.getInstance().detachLocationUpdate(locationUpdate);
		// Swaps the layout, then recycles every bitmap in localImages, the add tile's included,
		// and clears and drops the lists.
		setContentView(R.layout.view_null);
		if (listImageUrl != null) {
			listImageUrl.clear();
			listImageUrl = null;
		}
	
		if (localImages != null) {
			for (LocalImage localImage : localImages) {
				Bitmap bm = localImage.getBitmap();
				if (bm != null && !bm.isRecycled()) {
					try {
						bm.recycle();
					} catch (Exception e) {
					}
				}
			}
			localImages.clear();
			localImages = null;
		}
		
		if (gridViewAdapter != null) {
			gridViewAdapter = null;
		}
		
		if (mEditText != null) {
			mEditText = null;
		}
		
		if (listImage != null) {
			listImage.clear();
			listImage = null;
		}
		
		super.onDestroy();
	}
}
