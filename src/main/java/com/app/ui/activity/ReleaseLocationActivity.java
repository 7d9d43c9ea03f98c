/*
 * Lets the user pick an address: text typed in the search box is sent to an address-search API,
 * results fill a list, and the tapped Address goes back to the caller as an "address" extra with
 * RESULT_OK. On start, if the intent brings no usable address, a city is chosen first. It comes
 * either from the city list cached in the application or from a fresh fetch, and in both cases
 * CityListActivity is opened and the chosen City returns through onActivityResult. The activity is
 * its own network callback, and onSuccess and onFailure tell search replies from city-list replies
 * by API name. mAddress, searchKeywork and a footer view shared with the list decide whether the
 * list shows the current address, search results, or an empty-result footer offering to create the
 * typed place.
 */
package com.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.model.Address;
import com.app.model.City;
import com.app.model.request.AddressSearchRequest;
import com.app.model.request.GetCityListRequest;
import com.app.model.response.AddressSearchResponse;
import com.app.model.response.GetCityListResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;

import java.util.ArrayList;

/**
 * mAddress scopes every search by its city and coordinates, and it is the single row shown
 * whenever the search box is empty.
 */
public class ReleaseLocationActivity extends BaseActivity implements
        ResponeCallBack {
    /**
     * Used both to start CityListActivity and to match its result, so the cached-list path and the
     * fetched-list path end in the same onActivityResult branch.
     */
    private static final int REQUESTCODE_CITY_LIST = 1001;
    private SearchAddressAdapter mSearchAddressAdapter;
    private EditText mSearchEditText;
    private ListView mListView;
    private TextView searchResultTilte;
    /**
     * Null when the intent carries no address, or a new Address holding only a city once one is
     * picked. A non-null address whose toString() is empty is treated as missing, both in onCreate
     * and when the box is emptied.
     */
    private Address mAddress = null;
    private View noSearchResultView;
    private TextView careateNewLocationView;
    private String searchKeywork = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_location_layout);
        // A missing extra, or an Address whose toString() is empty, forces a city choice before
        // anything useful can be searched.
        mAddress = (Address) getIntent().getSerializableExtra("address");
        if (mAddress == null || StringUtils.isEmpty(mAddress.toString())) {
            BaseApplication application = BaseApplication.getInstance();
            GetCityListResponse cityListResponse = application.getCityList();
            // Null means no cached list: the fetch's reply reaches onSuccess as "getCityList",
            // which opens the same city screen, so both branches end in startActivityForResult
            // with REQUESTCODE_CITY_LIST.
            if (cityListResponse == null) {
                showLoadingDialog("正在获取城市列表");
                RequestApiData.getInstance().getCityList(
                        new GetCityListRequest(0), GetCityListResponse.class,
                        ReleaseLocationActivity.this);
            } else {
                Intent intent = new Intent(mContext, CityListActivity.class);
                startActivityForResult(intent, REQUESTCODE_CITY_LIST);
            }
        }
        // The views are built right after any city request is fired; the chosen city only arrives
        // later in onActivityResult, by which time init has set mSearchEditText.
        initActionBar();
        init();
    }

    private void initActionBar() {
        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.release_location_action_bar_fragment);
        actionBarFragment.setTitleName("更换地址");
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back,
                new ActionBarFragment.IActionBarLeftOnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }

                });

    }

    /**
     * mSearchEditText is assigned after the clear button's listener is created, which works
     * because that listener reads it only when clicked. The setText at the end runs the
     * TextWatcher, so an incoming community is searched at once.
     */
    private void init() {
        mListView = (ListView) findViewById(R.id.release_location_list_view);
        mListView.setFooterDividersEnabled(false);
        if (mSearchAddressAdapter == null) {
            mSearchAddressAdapter = new SearchAddressAdapter();
        }
        final ImageView btnClear = (ImageView) findViewById(R.id.btn_clear);
        searchResultTilte = (TextView) findViewById(R.id.search_result_title);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText("") fires onTextChanged with empty text, which already resets the list
                // and hides this button; the branch below applies the same reset directly.
                mSearchEditText.setText("");
                if (mSearchAddressAdapter != null) {
                    if (mAddress != null
                            && !StringUtils.isEmpty(mAddress.toString())) {
                        searchResultTilte.setText("当前位置");
                        searchResultTilte.setVisibility(View.VISIBLE);
                        mSearchAddressAdapter.setCurrent(mAddress);
                    } else {
                        searchResultTilte.setVisibility(View.GONE);
                        mSearchAddressAdapter.clearData();
                    }
                }
            }
        });
        mSearchEditText = (EditText) findViewById(R.id.edit_search_address);
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Any text left in the box is searched; only an empty box goes back to the
                // current place.
                if (s.length() > 0) {
                    // A request is sent on every change, so each keystroke starts its own search.
                    searchAddress(s.toString());
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                    if (mSearchAddressAdapter != null) {
                        if (mAddress != null
                                && !StringUtils.isEmpty(mAddress.toString())) {
                            searchResultTilte.setText("当前位置");
                            searchResultTilte.setVisibility(View.VISIBLE);
                            // Shows the known address as the only row, so it can be tapped and
                            // returned without searching.
                            mSearchAddressAdapter.setCurrent(mAddress);
                        } else {
                            searchResultTilte.setVisibility(View.GONE);
                            mSearchAddressAdapter.clearData();
                        }
                    }
                    // Hides the empty-result footer so a failed or empty earlier search does not
                    // stay on screen after the box is cleared.
                    if (noSearchResultView != null) {
                        noSearchResultView.setVisibility(View.GONE);
                    }
                    if (careateNewLocationView != null) {
                        careateNewLocationView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSearchEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        // The search action, Enter or D-pad centre only hides the keyboard, since
                        // searching already happens on text change. Returning false leaves the
                        // event to default handling.
                        if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
                            InputMethodManager imm = (InputMethodManager) v
                                    .getContext().getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        return false;
                    }
                });
        // Inflated once and kept hidden until a search returns nothing or fails.
        noSearchResultView = View.inflate(mContext,
                R.layout.release_location_empty_layout, null);
        noSearchResultView.setVisibility(View.GONE);
        careateNewLocationView = (TextView) noSearchResultView
                .findViewById(R.id.create_new_location);
        // A tap on the footer only shows its own text as a toast.
        noSearchResultView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (careateNewLocationView != null) {
                    String text = careateNewLocationView.getText().toString();
                    if (!StringUtils.isEmpty(text)) {
                        Tools.showToast(text);
                    }
                }
            }
        });
        mListView.addFooterView(noSearchResultView);
        mListView.setAdapter(mSearchAddressAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The footer's position yields no Address, so the null check keeps a footer tap
                // from closing the screen with an empty result.
                Address address = (Address) parent.getItemAtPosition(position);
                if (address != null) {
                    Intent intent = new Intent();
                    intent.putExtra("address", address);
                    // The result is set before onBackPressed so it is already attached when the
                    // activity finishes.
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                }
            }
        });

        // setText runs onTextChanged, so a non-empty community both fills the box and starts a
        // search; setSelection then puts the cursor after the last character.
        if (mAddress != null) {
            String address = mAddress.getCommunity();
            mSearchEditText.setText(address);
            if (!StringUtils.isEmpty(address)) {
                try {
                    mSearchEditText.setSelection(address.length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A cancelled city pick leaves mAddress as it was, possibly
        // null, in which case searches send an empty city and 0,0.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUESTCODE_CITY_LIST:
                if (data != null) {
                    City city = (City) data.getSerializableExtra("city");
                    if (city != null) {
                        if (mAddress == null) {
                            mAddress = new Address();
                        }
                        String cityName = city.getName();
                        mAddress.setCity(cityName);
                        // Zeroed so later searches send the new city with 0,0 rather than
                        // coordinates left from a previous address.
                        mAddress.setLat(0);
                        mAddress.setLng(0);
                        if (mSearchEditText != null) {
                            // Putting the city name in the box fires onTextChanged, so the city
                            // name itself becomes the first search keyword.
                            mSearchEditText.setText(cityName);
                            if(!StringUtils.isEmpty(cityName)){
                                try {
                                    mSearchEditText.setSelection(cityName.length());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Backs the list with one lazily created ArrayList holding either the single current address
     * or the latest search results; getCount is 0 while the list is still null.
     */
    private class SearchAddressAdapter extends BaseAdapter {
        private ArrayList<Address> listAddress = null;

        /**
         * Copies the given elements into the adapter's own list, so later changes to the response
         * list do not affect it. It does not notify, which is why onSuccess calls
         * notifyDataSetChanged itself. The only caller passes a non-null, non-empty list.
         */
        public void setData(ArrayList<Address> list) {
            if (listAddress == null) {
                listAddress = new ArrayList<Address>();
            }
            listAddress.clear();
            listAddress.addAll(list);
        }

        /**
         * Does nothing when the list was never created, since there is then nothing shown to
         * clear.
         */
        public void clearData() {
            if (listAddress != null) {
                listAddress.clear();
                notifyDataSetChanged();
            }
        }

        public void setCurrent(Address address) {
            if (address != null) {
                if (listAddress == null) {
                    listAddress = new ArrayList<Address>();
                }
                listAddress.clear();
                listAddress.add(address);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return listAddress != null ? listAddress.size() : 0;
        }

        @Override
        public Address getItem(int position) {
            // Assumes position is below getCount, which holds for positions the ListView asks for.
            return listAddress != null ? listAddress.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated only when convertView is null; its two TextViews are cached in a
         * ViewHolder tag and reused when the row is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext,
                        R.layout.release_location_item, null);
                viewHolder = new ViewHolder();
                viewHolder.searchResultName = (TextView) convertView
                        .findViewById(R.id.release_location_result_name);
                viewHolder.searchResultAddress = (TextView) convertView
                        .findViewById(R.id.release_location_result_address);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Address address = getItem(position);
            if (address != null) {
                viewHolder.searchResultName.setText(address.getCommunity());
                String addr = address.getAddres();
                // The address line is set VISIBLE again each time because a recycled row may have
                // hidden it for an earlier item without an address.
                if (!StringUtils.isEmpty(addr)) {
                    viewHolder.searchResultAddress.setText(addr);
                    viewHolder.searchResultAddress.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.searchResultAddress.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        private class ViewHolder {
            private TextView searchResultName;
            private TextView searchResultAddress;
        }
    }

    private void searchAddress(String keywords) {
        // remembered so an empty result can offer to create this location
        searchKeywork = keywords;
        // With no mAddress the request carries an empty city and 0,0; otherwise it carries the
        // city and coordinates, which are also 0,0 after a city was picked.
        AddressSearchRequest req = new AddressSearchRequest(
                mAddress != null ? mAddress.getCity() : "",
                mAddress != null ? mAddress.getLat() : 0,
                mAddress != null ? mAddress.getLng() : 0, keywords);
        // The reply returns to onSuccess or onFailure under the API name "addressSearch".
        RequestApiData.getInstance().addressSearch(req,
                AddressSearchResponse.class, ReleaseLocationActivity.this);
    }

    @Override
    public void onResponeStart(String apiName) {

    }

    @Override
    public void onLoading(String apiName, long count, long current) {

    }

    /**
     * Replies are ignored once the activity is finishing. For a city-list reply, the dismissal at
     * the end closes the loading dialog opened in onCreate.
     */
    @Override
    public void onSuccess(String apiName, Object object) {
        if (!isFinishing()) {
            if ("addressSearch".equals(apiName)) {
                if (object instanceof AddressSearchResponse) {
                    AddressSearchResponse response = (AddressSearchResponse) object;
                    ArrayList<Address> listAddresses = response.getListAddress();
                    if (searchResultTilte != null) {
                        searchResultTilte.setText("搜索结果");
                        searchResultTilte.setVisibility(View.VISIBLE);
                    }
                    // Three results, for example, hide the footer and show three rows. A null or
                    // empty list clears the rows and shows the footer; with keyword "park", its
                    // text becomes the fixed prefix followed by "park".
                    if (listAddresses != null && listAddresses.size() > 0) {
                        if (noSearchResultView != null) {
                            noSearchResultView.setVisibility(View.GONE);
                        }
                        if (careateNewLocationView != null) {
                            careateNewLocationView.setVisibility(View.GONE);
                        }
                        mSearchAddressAdapter.setData(listAddresses);
                        mSearchAddressAdapter.notifyDataSetChanged();
                    } else {
                        mSearchAddressAdapter.clearData();
                        if (noSearchResultView != null) {
                            noSearchResultView.setVisibility(View.VISIBLE);
                        }
                        if (careateNewLocationView != null
                                && !StringUtils.isEmpty(searchKeywork)) {
                            careateNewLocationView.setText("创建新位置："
                                    + searchKeywork);
                            careateNewLocationView.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else if ("getCityList".equals(apiName)) {
                if (object instanceof GetCityListResponse) {
                    Intent intent = new Intent(mContext, CityListActivity.class);
                    startActivityForResult(intent, REQUESTCODE_CITY_LIST);
                }
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Unlike onSuccess, this runs without an isFinishing check. A failed search shows the footer
     * as an empty result does but leaves existing rows in place, and every failure shows strMsg as
     * a toast.
     */
    @Override
    public void onFailure(String apiName, Throwable error, int errorNo,
            String strMsg) {
        if ("addressSearch".equals(apiName)) {
            if (noSearchResultView != null) {
                noSearchResultView.setVisibility(View.VISIBLE);
            }
            if (careateNewLocationView != null
                    && !StringUtils.isEmpty(searchKeywork)) {
                careateNewLocationView.setText("创建新位置：" + searchKeywork);
                careateNewLocationView.setVisibility(View.VISIBLE);
            }
        }
        Tools.showToast(strMsg);
        dismissLoadingDialog();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before leaving; a row tap also closes the screen through this method.
        Tools.hideSystemSoftInputKeyboard(mSearchEditText);
        super.onBackPressed();
    }

}
