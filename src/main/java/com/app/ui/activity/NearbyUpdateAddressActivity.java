/*
 * Lets the user replace the app's current address with another place. The screen lists a copy of
 * the application's current address, then the user's collected addresses, and swaps to keyword
 * search results while the search box holds text. Every network call goes through RequestApiData
 * with this activity as the callback, and onSuccess and onFailure branch on the api name. Before
 * each collect or delete request, mCollectedType records which list started it, so the reply
 * updates the right row. Tapping an address posts an EventUpdateAddress on the event bus and
 * finishes the activity.
 */
package com.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.listener.EventUpdateAddress;
import com.app.model.Address;
import com.app.model.City;
import com.app.model.NewAddress;
import com.app.model.request.AddressCollectRequest;
import com.app.model.request.AddressDeleteRequest;
import com.app.model.request.AddressSearchRequest;
import com.app.model.request.GetCityListRequest;
import com.app.model.response.AddressCollectResponse;
import com.app.model.response.AddressDeleteResponse;
import com.app.model.response.AddressSearchResponse;
import com.app.model.response.GetCityListResponse;
import com.app.model.response.GetMyAddressListResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.ui.fragment.ActionBarFragment.IActionBarLeftOnClickListener;
import com.app.ui.fragment.ActionBarFragment.IActionBarRightBtnOnClickListener;
import com.app.util.EventBusHelper;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;

import java.util.ArrayList;

/**
 * 
 * 更换地址
 * 
 */
public class NearbyUpdateAddressActivity extends BaseActivity implements ResponeCallBack {
	/**
	 * Request code passed to CityListActivity; onActivityResult only reads the chosen city when
	 * this code comes back.
	 */
	private static final int REQUESTCODE_CITY_LIST = 1001;

	private ActionBarFragment actionBarFragment;
	/**
	 * Filled from the application's current address by Tools.copyObject and flagged as current. It
	 * is row 0 of the collected list, and its city drives every search.
	 */
	private Address mAddress = null;
	/**
	 * Search result whose collect button was tapped last. onSuccess flips its flag for type 3, and
	 * the text watcher uses it to decide whether to refetch the collected list.
	 */
	private Address mSearcAddress = null;
	private ListView mListView = null;
	private MyCollectedAdapter mMyCollectedAdapter = null;
	private SearchAddressAdapter mSearchAddressAdapter = null;
	private EditText mSearchEditText = null;
	private View noSearchResultView = null;
	/**
	 * Holds only the most recent tap; it is set just before a collect or delete request and read
	 * when that reply arrives.
	 */
	private int mCollectedType = 0;// 请求类型 1.获取我的定位地址收藏 2.获取我收藏的地址 3.获取搜索出的地址
	private int currDelAddressPosition = -1; // 当前删除收藏的地址索引，适用于“我收藏的地址列表”
	/**
	 * True while the search box has text; onBackPressed then clears the search instead of
	 * finishing.
	 */
	private boolean isShowSearchResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_update_address_layout);
		BaseApplication application = BaseApplication.getInstance();
		Address currentAddress = application.getCurrentAddress();
		// With no current address there is nothing to show, so the activity finishes before any
		// view or adapter is set up.
		if (currentAddress == null) {
			this.finish();
		} else {
			mAddress = new Address();
			Tools.copyObject(currentAddress, mAddress);
			// The value 1 makes MyCollectedAdapter.getItemViewType render this address with the
			// header layout.
			mAddress.setIsCurrentAddress(1);
			initActionBar();
			init();
			// Until this reply arrives, the list shows only the current-address row.
			getCollectList();
		}
	}

	private void initActionBar() {
		actionBarFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(
				R.id.nearby_update_addr_action_bar_fragment);
		actionBarFragment.setTitleName("更换地址");
		actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new IActionBarLeftOnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		// A missing city falls back to the placeholder label, which also becomes the right
		// button's text.
		String cityName = null;
		if (mAddress != null && mAddress.getCity() != null) {
			cityName = mAddress.getCity();
		} else {
			// 默认
			cityName = "选择城市";
		}
		// Strips a trailing 市 from a real city name and writes it back, so searches and the city
		// picker see the short form; for example 北京市 becomes 北京.
		if (!"选择城市".equals(cityName)) {
			if (cityName.endsWith("市")) {
				cityName = cityName.substring(0, cityName.length() - 1);
				mAddress.setCity(cityName);
			}
		}
		actionBarFragment.setRightBtnName(cityName, new IActionBarRightBtnOnClickListener() {
			@Override
			public void onClick(View view) {
				BaseApplication application = BaseApplication.getInstance();
				GetCityListResponse getCityListResponse = application.getCityList();
				// With no cached city list, the list is fetched first, and the getCityList branch
				// of onSuccess opens the picker. Both paths pass the current city name.
				if (getCityListResponse == null) {
					RequestApiData.getInstance().getCityList(new GetCityListRequest(0),
							GetCityListResponse.class, NearbyUpdateAddressActivity.this);
				} else {
					Intent intent = new Intent(mContext, CityListActivity.class);
					if (mAddress != null) {
						intent.putExtra("cityName", mAddress.getCity());
					}
					NearbyUpdateAddressActivity.this.startActivityForResult(intent,
							REQUESTCODE_CITY_LIST);
				}
			}
		});
		actionBarFragment.setRightBtnIcon(R.drawable.action_bar_title_icon);
		actionBarFragment.setRightBtnMarginRight(Tools.dp2px(20));
	}

	@SuppressLint("InflateParams")
	private void init() {
		mListView = (ListView) findViewById(R.id.nearby_update_addr_list_view);
		mListView.setFooterDividersEnabled(false);

		// Both adapters are created once and reused; the list switches between them as the search
		// text changes.
		if (mMyCollectedAdapter == null) {
			mMyCollectedAdapter = new MyCollectedAdapter(mAddress);
		}

		if (mSearchAddressAdapter == null) {
			mSearchAddressAdapter = new SearchAddressAdapter();
		}

		// 前面的类型为final类型，内部类才能使用
		/** 搜索关键字 */
		final TextView searchTitle = (TextView) findViewById(R.id.search_result_title);
		/** 清空按钮 */
		final ImageView btnClear = (ImageView) findViewById(R.id.btn_clear);
		// Clearing the text fires onTextChanged with empty text, which restores the collected
		// list.
		btnClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchEditText.setText("");
			}
		});
		mSearchEditText = (EditText) findViewById(R.id.edit_search_address);
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change that leaves non-empty text shows the search adapter and sends a new
				// search request for the whole text.
				if (s.length() > 0) {
					searchTitle.setVisibility(View.VISIBLE);
					isShowSearchResult = true;
					mListView.setAdapter(mSearchAddressAdapter);
					searchAddress(s.toString());
					btnClear.setVisibility(View.VISIBLE);
				} else {
					searchTitle.setVisibility(View.GONE);
					btnClear.setVisibility(View.GONE);
					isShowSearchResult = false;
					if (noSearchResultView != null) {
						noSearchResultView.setVisibility(View.GONE);
					}
					// Back on the collected list, the list is refetched only once some search
					// result has been collected or uncollected, since that may have changed the
					// saved addresses. mSearcAddress is never reset, so after the first such tap
					// every clear refetches.
					mListView.setAdapter(mMyCollectedAdapter);
					if (mSearcAddress != null) {
						getCollectList();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 搜索框事件监听
		mSearchEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only hides the keyboard on search, Enter or D-pad center. It returns false so
				// default handling continues; searching is already driven by the text watcher.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		// 无返回结果布局
		noSearchResultView = View.inflate(mContext, R.layout.search_address_empty_layout, null);
		noSearchResultView.setVisibility(View.GONE);
		mListView.addFooterView(noSearchResultView);

		mListView.setAdapter(mMyCollectedAdapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer row yields no item here, so taps on it fall through the null check.
				Address addr = (Address) parent.getItemAtPosition(position);
				if (addr != null) {
					EventBusHelper.getDefault().post(new EventUpdateAddress(addr));
					NearbyUpdateAddressActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The first back press clears the search, and the text watcher returns to the collected
		// list; only a back press on that list finishes.
		if (isShowSearchResult) { // 如果当前显示的是搜索结果画面
			if (mSearchEditText != null) {
				mSearchEditText.setText("");
			}
		} else {
			Tools.hideSystemSoftInputKeyboard(mSearchEditText);
			this.finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled picker leaves the city unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case REQUESTCODE_CITY_LIST:
				if (data != null) {
					City selectCity = (City) data.getSerializableExtra("city");
					if (selectCity != null && mAddress != null && actionBarFragment != null) {
						String cityName = selectCity.getName();
						mAddress.setCity(cityName);
						// 清除经纬度
						mAddress.setLat(0);
						mAddress.setLng(0);
						actionBarFragment.setRightBtnName(cityName);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * 取消收藏地址
	 * 
	 * @param address
	 */
	private void cancelCollected(Address address) {
		// The Address is copied into a NewAddress to build the request; the reply arrives in
		// onSuccess under addressDelete.
		NewAddress newAddress = new NewAddress();
		Tools.copyObject(address, newAddress);
		AddressDeleteRequest deleteRequest = new AddressDeleteRequest(newAddress);
		RequestApiData.getInstance().addressDelete(deleteRequest, AddressDeleteResponse.class,
				this);
	}

	/**
	 * 收藏地址
	 * 
	 * @param address
	 */
	private void collected(Address address) {
		NewAddress newAddress = new NewAddress();
		Tools.copyObject(address, newAddress);
		AddressCollectRequest collectRequest = new AddressCollectRequest(newAddress);
		RequestApiData.getInstance().addressCollect(collectRequest, AddressCollectResponse.class,
				this);
	}

	/**
	 * 获取收藏地址列表
	 */
	private void getCollectList() {
		// The reply rebuilds MyCollectedAdapter with mAddress first, then the returned addresses.
		RequestApiData.getInstance().getMyAddressList(GetMyAddressListResponse.class, this);
	}

	/**
	 * 查询地址
	 * 
	 * @param key
	 *            关键字
	 */
	private void searchAddress(String key) {
		// Without a city, a toast is shown and no request is sent; the request carries the city
		// and the keyword.
		if (mAddress != null) {
			String city = mAddress.getCity();
			if (StringUtils.isEmpty(city)) {
				Tools.showToast("请选择城市");
			} else {
				AddressSearchRequest addressSearchRequest = new AddressSearchRequest(city, 0, 0, key);
				RequestApiData.getInstance().addressSearch(addressSearchRequest,
						AddressSearchResponse.class, this);
			}
		}
	}

	@Override
	public void onResponeStart(String apiName) {
		// A loading dialog is shown only for collect and delete, but onSuccess and onFailure
		// dismiss it for every api.
		if ("addressCollect".equals(apiName)) {
			showLoadingDialog("正在收藏...");
		} else if ("addressDelete".equals(apiName)) {
			showLoadingDialog("正在取消...");
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {
	}

	@Override
	public void onSuccess(String apiName, Object t) {
		// Returns before touching views once finishing; the loading dialog is not dismissed on
		// this path.
		if (isFinishing()) {
			return;
		}
		if ("addressCollect".equals(apiName)) {
			if (t instanceof AddressCollectResponse) {
				AddressCollectResponse response = (AddressCollectResponse) t;
				// A state of 1 is the only success case. Type 1 flips mAddress and refetches the
				// list, and type 3 flips the tapped search row in place. Collected rows offer only
				// cancel, so type 2 never reaches this branch.
				if (response.getState() == 1) {
					if (mCollectedType == 1) {
						mAddress.setIsCollected(1);
						if (mMyCollectedAdapter != null) {
							mMyCollectedAdapter.notifyDataSetChanged();
						}
						// 收藏成功，刷新收藏地址列表
						getCollectList();
					} else if (mCollectedType == 3 && mSearcAddress != null) {
						mSearcAddress.setIsCollected(1);
						if (mSearchAddressAdapter != null) {
							mSearchAddressAdapter.notifyDataSetChanged();
						}
					}
					Tools.showToast("收藏成功");
				} else {
					Tools.showToast("收藏失败");
				}
			}
		} else if ("addressDelete".equals(apiName)) {
			if (t instanceof AddressDeleteResponse) {
				AddressDeleteResponse response = (AddressDeleteResponse) t;
				if (response.getState() == 1) {
					if (mCollectedType == 1) {
						mAddress.setIsCollected(0);
						if (mMyCollectedAdapter != null) {
							mMyCollectedAdapter.notifyDataSetChanged();
						}
						// 删除成功，刷新收藏地址列表
						getCollectList();
					} else if (mCollectedType == 2 && currDelAddressPosition != -1) {
						if (mMyCollectedAdapter != null) {
							mMyCollectedAdapter.removeAddress(currDelAddressPosition);
							currDelAddressPosition = -1;
						}
					} else if (mCollectedType == 3 && mSearcAddress != null) {
						mSearcAddress.setIsCollected(0);
						if (mSearchAddressAdapter != null) {
							mSearchAddressAdapter.notifyDataSetChanged();
						}
					}
					Tools.showToast("取消收藏成功");
				} else {
					Tools.showToast("取消收藏失败");
				}
			}
		} else if ("getMyAddressList".equals(apiName)) {
			if (t instanceof GetMyAddressListResponse) {
				GetMyAddressListResponse getMyAddressListResponse = (GetMyAddressListResponse) t;
				ArrayList<Address> listAddress = getMyAddressListResponse.getListAddress();
				// A missing list leaves the rows already shown unchanged; an empty one leaves only
				// the current place.
				if (listAddress != null) {
					if (mMyCollectedAdapter != null) {
						mMyCollectedAdapter.setData(mAddress, listAddress);
						mMyCollectedAdapter.notifyDataSetChanged();
					}
				}
			}
		} else if ("addressSearch".equals(apiName)) {
			if (t instanceof AddressSearchResponse) {
				AddressSearchResponse searchResponse = (AddressSearchResponse) t;
				ArrayList<Address> listAddress = searchResponse.getListAddress();
				// Results replace the search list; a null or empty list clears it and shows the
				// no-result footer.
				if (listAddress != null && listAddress.size() > 0) {
					if (noSearchResultView != null) {
						noSearchResultView.setVisibility(View.GONE);
					}
					mSearchAddressAdapter.setData(listAddress);
					mSearchAddressAdapter.notifyDataSetChanged();
				} else {
					mSearchAddressAdapter.clearData();
					if (noSearchResultView != null) {
						noSearchResultView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else if ("getCityList".equals(apiName)) {
			// The response only triggers opening the picker; this class does not store the list.
			if (t instanceof GetCityListResponse) {
				Intent intent = new Intent(mContext, CityListActivity.class);
				if (mAddress != null) {
					intent.putExtra("cityName", mAddress.getCity());
				}
				startActivityForResult(intent, REQUESTCODE_CITY_LIST);
			}
		}
		dismissLoadingDialog();
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		// A failed search shows the no-result footer. A failed city list gets its own toast and
		// skips the server message, while every other api shows strMsg.
		if ("addressSearch".equals(apiName)) {
			if (noSearchResultView != null) {
				noSearchResultView.setVisibility(View.VISIBLE);
			}
		} else if ("getCityList".equals(apiName)) {
			Tools.showToast("获取城市列表失败");
		}

		if (!"getCityList".equals(apiName)) {
			Tools.showToast(strMsg);
		}
		dismissLoadingDialog();
	}

	/**
	 * 当前位置/我收藏的地址
	 * 
	 */
	private class MyCollectedAdapter extends BaseAdapter {
		/**
		 * Rows whose isCurrentAddress is 1 use the header layout, and all others use the
		 * collected-item layout. With getViewTypeCount returning 2, ListView recycles each kind
		 * separately, so a reused view's holder always matches its type.
		 */
		private final static int ADDRESS_TYPE_COLLECT = 0;
		private final static int ADDRESS_TYPE_CURRENT = 1;
		private ArrayList<Address> listAddress = null;

		private class ViewHolder {
			private TextView addressView;
			private ImageView btnCollected;
			private TextView btnCancelCollect;
			private TextView myCollectedTitle;
		}

		/**
		 * The list starts with the current address, so it has one row before any server reply.
		 */
		public MyCollectedAdapter(Address address) {
			if (listAddress == null) {
				listAddress = new ArrayList<Address>();
			}
			if (mAddress != null) {
				listAddress.add(address);
			}
		}

		/**
		 * The current address always stays at index 0, followed by the collected ones. A list
		 * position therefore maps straight to the index that removeAddress takes.
		 */
		public void setData(Address address, ArrayList<Address> list) {
			listAddress.clear();// 先清空
			listAddress.add(address);
			listAddress.addAll(list);
		}

		/**
		 * Refreshes itself, so the delete branch in onSuccess needs no further notify.
		 */
		public void removeAddress(int position) {
			if (listAddress != null) {
				listAddress.remove(position);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return listAddress != null ? listAddress.size() : 0;
		}

		@Override
		public Address getItem(int position) {
			return listAddress != null ? listAddress.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Address addr = getItem(position);
			return addr.getIsCurrentAddress() != ADDRESS_TYPE_CURRENT ? ADDRESS_TYPE_COLLECT
					: ADDRESS_TYPE_CURRENT;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				if (ADDRESS_TYPE_CURRENT == type) {
					convertView = View.inflate(mContext, R.layout.nearby_update_address_header,
							null);
					holder.addressView = (TextView) convertView.findViewById(R.id.my_location_address);
					holder.btnCollected = (ImageView) convertView.findViewById(R.id.my_location_collected);
					holder.myCollectedTitle = (TextView) convertView.findViewById(R.id.my_collected_title);
				} else {
					convertView = View.inflate(mContext,
							R.layout.nearby_collected_address_item, null);
					holder.addressView = (TextView) convertView.findViewById(R.id.my_collected_address);
					holder.btnCancelCollect = (TextView) convertView.findViewById(R.id.btn_cancel_collected);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Address address = getItem(position);
			if (address != null) {
				if (ADDRESS_TYPE_CURRENT == type) {
					// The header text is the city followed by the community; for example, city A
					// with community B shows AB.
					StringBuffer sb = new StringBuffer();
					sb.append(address.getCity());
					sb.append(address.getCommunity());
					String myLocations = sb.toString();
					if (!StringUtils.isEmpty(myLocations)) {
						holder.addressView.setText(myLocations);
						// This row's address is mAddress itself, so its flag and the one tested
						// here are the same.
						if (mAddress.getIsCollected() == 1) {
							holder.btnCollected.setImageResource(R.drawable.btn_collected);
						} else {
							holder.btnCollected.setImageResource(R.drawable.btn_cancel_collected);
						}
						// The address is read back from the tag because recycled views keep old
						// listeners; the tag always holds the current binding.
						holder.btnCollected.setTag(R.id.tag_obj, address);
						holder.btnCollected.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Taps for which Tools.isFastDoubleClick(500) returns true are
								// ignored, so one tap sends at most one request.
								if (!Tools.isFastDoubleClick(500)) {
									Address btnAddr = (Address) v.getTag(R.id.tag_obj);
									if (btnAddr != null) {
										mCollectedType = 1;
										if (btnAddr.getIsCollected() == 1) {
											cancelCollected(btnAddr);
										} else {
											collected(btnAddr);
										}
									}
								}
							}
						});
						holder.btnCollected.setVisibility(View.VISIBLE);
					}

					// More than one row means at least one collected address follows, so the
					// section title is shown.
					if (getCount() > 1) {// 判断是否有“我收藏的地址”
						holder.myCollectedTitle.setVisibility(View.VISIBLE);
					} else {
						holder.myCollectedTitle.setVisibility(View.GONE);
					}
				} else {
					holder.addressView.setText(address.getCommunity());
					// The tags carry the address and position of the row bound now; the position
					// feeds the local removal in onSuccess.
					holder.btnCancelCollect.setTag(R.id.tag_obj, address);
					holder.btnCancelCollect.setTag(R.id.tag_position, position);
					holder.btnCancelCollect.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Address btnAddr = (Address) v.getTag(R.id.tag_obj);
							if (btnAddr != null) {
								mCollectedType = 2;
								// The position is recorded before the request, because the delete
								// reply only knows the api name.
								currDelAddressPosition = (Integer) v.getTag(R.id.tag_position);
								cancelCollected(btnAddr);
							}
						}
					});
				}
			}
			return convertView;
		}
	}

	/**
	 * 地址列表
	 * 
	 */
	private class SearchAddressAdapter extends BaseAdapter {
		/**
		 * Stays null until the first setData, and getCount returns 0 meanwhile.
		 */
		private ArrayList<Address> listAddress = null;

		private class ViewHolder {
			private TextView searchAddress;
			private TextView searchResultName;
			private ImageView btnCollect;
		}

		/**
		 * Results are copied into this adapter's own list. Unlike clearData, this does not notify,
		 * so the caller must call notifyDataSetChanged.
		 */
		public void setData(ArrayList<Address> listAddress) {
			if (this.listAddress == null) {
				this.listAddress = new ArrayList<Address>();
			}
			this.listAddress.clear();// 先清空
			this.listAddress.addAll(listAddress);
		}

		public void clearData() {
			if (this.listAddress != null) {
				this.listAddress.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return listAddress != null ? listAddress.size() : 0;
		}

		@Override
		public Address getItem(int position) {
			return listAddress != null ? listAddress.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.nearby_search_address_item, null);
				holder = new ViewHolder();
				holder.searchAddress = (TextView) convertView.findViewById(R.id.nearby_search_address);
				holder.searchResultName = (TextView) convertView.findViewById(R.id.nearby_search_name);
				holder.btnCollect = (ImageView) convertView.findViewById(R.id.btn_nearby_search_collected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Address address = getItem(position);
			if (address != null) {
				// 地址名称
				holder.searchResultName.setText(address.getCommunity());
				// An empty full address hides its line, so the row shows only the place name.
				String addr = address.getAddres();// 完整地址
				if (!StringUtils.isEmpty(addr)) {
					holder.searchAddress.setText(addr);
					holder.searchAddress.setVisibility(View.VISIBLE);
				} else {
					holder.searchAddress.setVisibility(View.GONE);
				}
				// A value of 1 shows the collected icon; any other value shows the uncollected
				// one.
				if (address.getIsCollected() == 1) {
					holder.btnCollect.setImageResource(R.drawable.btn_collected);
				} else {
					holder.btnCollect.setImageResource(R.drawable.btn_cancel_collected);
				}
				holder.btnCollect.setTag(R.id.tag_obj, address);
				holder.btnCollect.setTag(R.id.tag_position, position);
				holder.btnCollect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Tools.isFastDoubleClick(500)) {
							Address btnAddr = (Address) v.getTag(R.id.tag_obj);
							if (btnAddr != null) {
								mCollectedType = 3;
								// Remembering the tapped row lets onSuccess flip its flag and
								// redraw without another search.
								mSearcAddress = btnAddr;
								if (btnAddr.getIsCollected() == 1) {
									cancelCollected(btnAddr);
								} else {
									collected(btnAddr);
								}
							}
						}
					}
				});
			}
			return convertView;
		}
	}
}
