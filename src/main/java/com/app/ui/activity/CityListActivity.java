/*
 * Shows the city list cached in BaseApplication as a pinned-header list with an alphabet index,
 * and returns the tapped city to the caller. onCreate builds the title from the optional
 * "cityName" extra. It hands one MySectionIndexer to the index layout, the list and the adapter,
 * and re-pins the header on every scroll. Tapping the city named by the extra closes without a
 * result; any other tap returns RESULT_OK with the city under "city". CityAdapter draws each row
 * and shows a letter header only on the first row of each section.
 */
package com.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.model.City;
import com.app.model.response.GetCityListResponse;
import com.app.ui.BaseActivity;
import com.app.ui.adapter.AbsAdapter;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.string.StringUtils;
import com.app.widget.AlphabetIndexLayout;
import com.app.widget.MySectionIndexer;
import com.app.widget.PinnedHeaderListView;

/**
 * 说明:城市选择
 */
public class CityListActivity extends BaseActivity {

    /**
     * Kept as a field so the scroll listener can update the pinned header. It is set only when the
     * cached city list exists.
     */
    private PinnedHeaderListView mPinnedHeaderListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.city_list_layout);
        ActionBarFragment actionFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.city_list_action_bar);
        //设置标题
        StringBuilder titleSb = new StringBuilder();
        // Optional extra naming the current city. It is final because the item click listener
        // compares taps against it.
        final String cityName = this.getIntent().getStringExtra("cityName");
        // For example, a cityName of A gives the title "当前城市.A", while a missing or empty extra
        // gives "选择城市".
        if (!StringUtils.isEmpty(cityName)) {
            titleSb.append("当前城市");
            titleSb.append(".");
            titleSb.append(cityName);
        } else {
            titleSb.append("选择城市");
        }
        actionFragment.setTitleName(titleSb.toString());
        actionFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View view) {
                CityListActivity.this.finish();
            }
        });

        BaseApplication application = BaseApplication.getInstance();
        GetCityListResponse getCityListResponse = application.getCityList();
        // With no cached list none of the list views are wired, so only the title and the back
        // button work.
        if (getCityListResponse != null) {
            // One indexer built from the pinned entities is shared by the index layout, the list
            // and the adapter, so all three agree on where each section starts.
            final MySectionIndexer mySectionIndexer = new MySectionIndexer(
                    getCityListResponse.getPinnedEntities());
            final CityAdapter adapter = new CityAdapter(mContext);
            AlphabetIndexLayout mAlphabetIndexLayout = (AlphabetIndexLayout) findViewById(R.id.activity_city_gjalphabetindexlistview);
            // The list lives in a separately inflated layout that is handed to initView. That is
            // why the list view is looked up inside selectCityLayout and not in the activity's own
            // view.
            LinearLayout selectCityLayout = (LinearLayout) LayoutInflater.from(
                    this).inflate(R.layout.item_pinned_header_list_view, null);
            mPinnedHeaderListView = (PinnedHeaderListView) selectCityLayout.findViewById(R.id.pinned_header_list_view);
            mAlphabetIndexLayout.initView(this, selectCityLayout, mPinnedHeaderListView);
            mAlphabetIndexLayout.setPinnedEntitis(getCityListResponse.getPinnedEntities());
            mAlphabetIndexLayout.setMySectionIndexer(mySectionIndexer);
            mAlphabetIndexLayout.setAdapter(adapter);
            mAlphabetIndexLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    City city = (City) adapter.getItem(position);
                    // Picking the city already named by the extra finishes without setResult, so
                    // the caller gets the default result. Any other pick, including a null item,
                    // returns RESULT_OK with that city, or null, as the extra.
                    if (city != null && !StringUtils.isEmpty(cityName) && cityName.equals(city.getName())) {
                        finish();
                    } else {
                        CityListActivity.this.setResult(Activity.RESULT_OK, new Intent().putExtra("city",
                                city));
                        finish();
                    }
                }
            });
            mPinnedHeaderListView.setSectionIndexer(mySectionIndexer);
            adapter.setMySectionIndexer(mySectionIndexer);
            adapter.setContents(getCityListResponse.getListCity());
            // Passing the list as parent with attachToRoot false gives the header the list's
            // layout params without adding it to the list.
            View view = getLayoutInflater().inflate(
                    R.layout.city_item_title, mPinnedHeaderListView, false);
            TextView leftTextView = (TextView) view.findViewById(R.id.activity_city_title_letter);
            mPinnedHeaderListView.setPinnedHeaderView(view, leftTextView);
            mPinnedHeaderListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // On each scroll the list receives the first visible position, so it can set
                    // the pinned header for that row's section.
                    mPinnedHeaderListView.configureHeaderView(
                            firstVisibleItem);
                }
            });
        }
    }

    /**
     * Rows come from mContent, which setContents fills. setMySectionIndexer must be called before
     * the list draws, because getView uses the indexer without a null check.
     */
    private class CityAdapter extends AbsAdapter {

        private MySectionIndexer mMySectionIndexer;

        public CityAdapter(Context context) {
            super(context);
        }

        public void setMySectionIndexer(MySectionIndexer mySectionIndexer) {
            this.mMySectionIndexer = mySectionIndexer;
        }

        private class ViewHolder {
            private LinearLayout titleAllLayout;
            private TextView titleLeftTextView;
            private TextView cityTextView;
            private ImageView lineImageView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its views are cached in a ViewHolder tag; a recycled
            // row reuses that tag. This is why each visibility below is set in both branches, so
            // state left by the previous row is cleared.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.city_listview_item, null);
                holder = new ViewHolder();
                holder.titleAllLayout = (LinearLayout) convertView
                        .findViewById(R.id.city_all_title);
                holder.titleLeftTextView = (TextView) convertView
                        .findViewById(R.id.activity_city_title_letter);
                holder.cityTextView = (TextView) convertView
                        .findViewById(R.id.activity_city_listview_item_textview);
                holder.lineImageView = (ImageView) convertView.findViewById(R.id.city_divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (mContent != null) {
                // An entry that is not a City leaves a recycled view showing whatever it last
                // held.
                Object object = mContent.elementAt(position);
                if (object instanceof City) {
                    City city = (City) object;
                    int section = mMySectionIndexer.getSectionForPosition(position);
                    // The header appears only on the first row of its section. For example, if
                    // section 2 starts at position 7, row 7 shows the letter and rows 8 onward
                    // hide it.
                    if (mMySectionIndexer.getPositionForSection(section) == position) {
                        String title = city.getCityIndexName();
                        // An empty index name keeps the header visible but leaves the old letter
                        // text of a recycled view in place.
                        if (!StringUtils.isEmpty(title)) {
                            holder.titleLeftTextView.setText(title);
                        }
                        holder.titleAllLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.titleAllLayout.setVisibility(View.GONE);
                    }
                    holder.cityTextView.setText(city.getName());
                    // Each city carries its own divider flag, so the line is shown or hidden row
                    // by row.
                    if (city.isShowLine) {
                        holder.lineImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.lineImageView.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }
    }
}
