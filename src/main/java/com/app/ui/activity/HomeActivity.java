/*
 * Runs the app's home screen: a two-tab bar for a nearby list and a "my" tab, an action bar, and a
 * left drawer holding the user's info fragment. onCreate wires the action bar and tabs, then sends
 * the launch intent's "from" extra on to a follow-up screen. onNewIntent does similar routing plus
 * exit handling when the running instance is reused. Event-bus subscribers, registered in onCreate
 * and unregistered in onDestroy, rebuild the drawer after login or profile changes and add message
 * and topic counts into the "my" tab badge. The loginType field carries a pending address-change
 * request across a login round trip.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventLoginSuccess;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.EventTopicRefresh;
import com.app.listener.EventUpdateLocation;
import com.app.listener.EventUpdateMyInfo;
import com.app.listener.LocationUpdate;
import com.app.listener.UpdateMsgCountEvent;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Address;
import com.app.model.TabMode;
import com.app.receiver.AlarmReceiver;
import com.app.ui.MediaPlayerActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.ui.fragment.MyFragment;
import com.app.ui.fragment.MyInfoFragment;
import com.app.ui.fragment.NearFragment;
import com.app.util.EventBusHelper;
import com.app.util.ExitUtils;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.string.StringUtils;
import com.app.widget.TabFragment;
import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class HomeActivity extends MediaPlayerActivity {
    private ActionBarFragment mActionBarFragment;
    // 双击退出
    private boolean mIsPendingExit = false;

    /**
     * Tab ids are passed to TabMode and matched again in OnFocusChange and showMessageNum, so they
     * only need to be distinct from each other.
     */
    private static final int HOME_TAB_NEAR = 10001;
    private static final int HOME_TAB_MY = 10002;

    private DrawerLayout mDrawerLayout;
    private TabFragment mTabFragment;
    private MyInfoFragment myInfoFragment;

    /**
     * Set once the profile prompt has been launched, because onStart runs again each time the
     * activity returns to the foreground; without it the prompt would reopen on every return.
     */
    private boolean isShowMyUserInfo = false;

    // 用户未登陆，操作完后，进行界面跳转
    private int loginType = 0;
    // 新消息数量
    private int newMsgCount = 0;
    /**
     * Kept apart from newMsgCount because each count event updates only its own value, while the
     * badge always shows the sum of both.
     */
    private int newTopicCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        // The onEventMainThread methods below are this subscriber's handlers; the matching
        // unregister is in onDestroy.
        EventBusHelper.getDefault().register(this);
        initActionBar();
        // initTab runs after initActionBar because the tab focus callback calls
        // mActionBarFragment, which initActionBar assigns.
        initTab();

        // Each branch opens a screen on top of home, so home stays beneath it; a missing or
        // unknown "from" opens nothing, and "topicComment" only switches to the "my" tab.
        String from = getIntent().getStringExtra("from");
        if ("privateMsg".equals(from)) {
            Intent intent = new Intent(mContext, PrivateMsgActivity.class);
            startActivity(intent);
        } else if ("topicComment".equals(from)) {
            // 显示“我”的选项卡
            if (mTabFragment != null) {
                mTabFragment.setShowTab(HOME_TAB_MY);
            }

        } else if ("webview".equals(from)) {
            String url = getIntent().getStringExtra("url");
            if (!StringUtils.isEmpty(url)) {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        } else if ("topicDetail".equals(from)) {
            // A missing extra yields the default 0, which is treated as no topic, so nothing is
            // opened.
            long topicId = getIntent().getLongExtra("topicId", 0);
            if (topicId != 0) {
                Intent intent = new Intent(mContext, TopicDetailActivity.class);
                intent.putExtra("topicId", topicId);
                startActivity(intent);
            }
        }
        // 加入左侧栏
        bindMyInfo();

    }

    @Override
    public void onStart() {
        super.onStart();
        // 登陆但没设置昵称或头像的 弹窗提示设置个人信息
        if (isCheckCurrentUser() && !isShowMyUserInfo && (!Tools.isSetNickName() || !Tools.isSetUserIcon())) {
            Intent intent = new Intent(BaseApplication.getInstance(), MyUserInfoActivity.class);
            startActivity(intent);
            isShowMyUserInfo = true;
        }
    }

    @Override
    protected void onDestroy() {
        EventBusHelper.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initActionBar() {
        // 初始化导航栏控件
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // 左侧DrawerLayout禁用滑动
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }
            
            @Override
            public void onDrawerStateChanged(int newState) {
                switch (newState) {
                case DrawerLayout.STATE_IDLE:
                    break;
                case DrawerLayout.STATE_DRAGGING:
                    break;
                case DrawerLayout.STATE_SETTLING:
                    break;
                }
            }
            
            @Override
            public void onDrawerOpened(View drawerView) {
               
            }
            
            @Override
            public void onDrawerClosed(View drawerView) {
              
            }
        });
        mActionBarFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.home_action_bar_fragment);
        mActionBarFragment.setTitleName("附近+");
        mActionBarFragment.setOnDoubleClick(new ActionBarFragment.IActionBarTitleOnDoubleClickListener() {
            @Override
            public void onDoubleClick() {
                // A double tap on the title posts a refresh event with true for whichever
                // subscribers handle topic refreshes.
                EventBusHelper.getDefault().post(new EventTopicRefresh(true));               
            }
        });
        // 左边的按钮 打开左侧的栏
        mActionBarFragment.setLeftBtnImage(R.drawable.my_info_icon, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out user is sent to login instead; loginType is left unchanged here, so
                // the drawer does not open by itself afterwards.
                if (isCheckCurrentUser()) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                    UmengEvent.onEvent(UmengEvent.MAINVIEW_NAV_MINEINFO);
                } else {
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    startActivity(intent);
                }

            }
        });

        // 右侧的发布按钮
        mActionBarFragment.setRightBtnImage(R.drawable.btn_release, new ActionBarFragment.IActionBarRightBtnOnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ReleaseTopicActivity.class);
                startActivity(intent);
                UmengEvent.onEvent(UmengEvent.MAINVIEW_NAV_RELEASETOPIC);
            }
        });

    }

    private void initTab() {
        mTabFragment = (TabFragment) getSupportFragmentManager().findFragmentById(R.id.tab_bar_fragment);
        ArrayList<TabMode> listTabModes = new ArrayList<TabMode>();

        TabMode nearTabMode = new TabMode(HOME_TAB_NEAR, R.drawable.tab_1_selector, "", R.color.tab_text_color_selector,
                new NearFragment(), true);
        nearTabMode.setTabSelectorResId(R.drawable.tab_item_bg_selector);
        listTabModes.add(nearTabMode);

        TabMode myTabMode = new TabMode(HOME_TAB_MY, R.drawable.tab_2_selector, "", R.color.tab_text_color_selector,
                new MyFragment());
        myTabMode.setTabSelectorResId(R.drawable.tab_item_bg_selector);
        listTabModes.add(myTabMode);

        // Every tab switch refreshes the looping messages and resets the title's click behaviour.
        // On the near tab with a known address the title gets an icon and an address-change
        // listener; with no address, or on the "my" tab, passing 0 and null clears both.
        mTabFragment.creatTab(this, listTabModes, new TabFragment.IFocusChangeListener() {

            @Override
            public void OnFocusChange(int id, int tabIndex) {
                // 刷新循环消息
                AlarmReceiver.refreshLoopMsg();

                if (id == HOME_TAB_NEAR) {
                    UmengEvent.onEvent(UmengEvent.NEARLIST_VIEW);
                    Address address = BaseApplication.getInstance().getCurrentAddress();
                    if (address == null) {
                        mActionBarFragment.setTitleNameOnClickListener(0, null);
                    } else {
                        mActionBarFragment.setTitleNameOnClickListener(R.drawable.action_bar_title_icon,
                                new ActionBarFragment.IActionBarTitleBtnOnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (isCheckCurrentUser()) {
                                            openUpdateAddress();
                                        } else {
                                            // Records that the user wanted the address screen, so
                                            // the login-success handler can open it once login
                                            // completes.
                                            loginType = 1;
                                            Intent intent = new Intent(mContext, LoginActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                });
                    }
                } else if (id == HOME_TAB_MY) {
                    mActionBarFragment.setTitleNameOnClickListener(0, null);
                    UmengEvent.onEvent(UmengEvent.MINE_VIEW);
                }
            }

        });
    }

    /**
     * Rebuilds the drawer for the new user. If login began from a title tap (loginType 1), it
     * opens the address page and resets loginType first, so the jump fires only once.
     */
    public void onEventMainThread(EventLoginSuccess event) {
        if (event != null) {
            bindMyInfo();
            // 跳到地址切换页面
            if (loginType == 1 && mTabFragment != null) {
                loginType = 0;
                openUpdateAddress();
            }
        }
    }

    // 打开地址切换页面
    private void openUpdateAddress() {
        Intent intent = new Intent(mContext, NearbyUpdateAddressActivity.class);
        startActivity(intent);
        UmengEvent.onEvent(UmengEvent.MAINVIEW_NAV_CHANGEADDRESS);
    }

    public void onEventMainThread(EventUpdateMyInfo event) {
        if (event != null) {
            bindMyInfo();
        }
    }

    /**
     * Creates a new MyInfoFragment on each call and replaces the drawer content.
     * commitAllowingStateLoss is used because login and profile events can arrive while another
     * activity covers this one, after state is saved, when a plain commit would throw
     * IllegalStateException.
     */
    private void bindMyInfo() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        myInfoFragment = MyInfoFragment.newInstance();
        ft.replace(R.id.left_drawer, myInfoFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it count toward the
     * double-press exit.
     */
    @Override
    public void onBackPressed() {
        // 关闭左侧滑栏
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            showExitToast();
        }

    }

    public void closeLeftMenu() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    public void showExitToast() {
        // A second press while the flag is set exits through ExitUtils. The first press sets the
        // flag, shows a toast and clears the flag after 2500 ms. Presses at 0 s and 1.5 s exit the
        // app; presses at 0 s and 3 s just show the toast again.
        if (mIsPendingExit) {
            ExitUtils exitUtils = new ExitUtils(mContext);
            exitUtils.exit(getLocalClassName());
        } else {
            mIsPendingExit = true;
            Tools.showToast("再按一次后退键退出应用", Toast.LENGTH_LONG);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIsPendingExit = false;
                }
            }, 2500);
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        // An exit_flag of 1 asks this reused instance to shut down; any other value falls through
        // to the crash check and routing.
        int flag = i.getIntExtra("exit_flag", 0);
        if (LogUtils.DEBUG) {
            LogUtils.e("onNewIntent退出应用" + flag);
        }
        if (flag == 1) {
            setExit(true);
            exit();
        } else {
            BasePreferences pref = BasePreferences.getInstance();
            // The crash flag is cleared before exiting, so the next launch does not exit again.
            if (pref.isAppCrash()) { // 捕获到未处理异常
                pref.setAppCrash(false);
                setExit(true);
                exit();
                return;
            }

            String from = i.getStringExtra("from");

            // Unlike onCreate, only "webview" and "topicDetail" are handled here; a topic detail
            // jump also posts a nearby-topic refresh.
            if ("webview".equals(from)) {
                String url = i.getStringExtra("url");
                if (!StringUtils.isEmpty(url)) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

            } else if ("topicDetail".equals(from)) {
                long topicId = i.getLongExtra("topicId", 0);
                if (topicId != 0) {
                    Intent intent = new Intent(mContext, TopicDetailActivity.class);
                    intent.putExtra("topicId", topicId);
                    startActivity(intent);
                    // 通知刷新附近话题
                    EventBusHelper.getDefault().post(new EventRefreshNearTopic());
                }

            }
        }
        // super is called after the routing, including on the routing paths that start other
        // activities.
        super.onNewIntent(i);
    }

    /**
     * Cancels pending API tasks, clears the current member and reports the process end to
     * analytics before finishing. On API level 8 or lower it also kills the process.
     */
    private void exit() {
        RequestApiData.getInstance().cancelAllTask();
        clearCurrentMember();
        MobclickAgent.onKillProcess(BaseApplication.getInstance());
        finish();
        if (Build.VERSION.SDK_INT <= 8) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    public void setTitleName(String address) {
        // Empty input and the lone "·" are ignored, so the previous title and listener stay.
        // Otherwise the title gets the same address-change and login behaviour as the near tab.
        if (!StringUtils.isEmpty(address) && mActionBarFragment != null && !"·".equals(address)) {
            mActionBarFragment.setTitleName(address);
            mActionBarFragment.setTitleNameOnClickListener(R.drawable.action_bar_title_icon,
                    new ActionBarFragment.IActionBarTitleBtnOnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isCheckCurrentUser()) {
                                openUpdateAddress();
                            } else {
                                loginType = 1;
                                Intent intent = new Intent(mContext, LoginActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
        }
    }

    public void onEventMainThread(UpdateMsgCountEvent event) {
        if (event != null) {
            // The badge shows the total of both counts: 3 messages and 2 new topics give 5 on the
            // "my" tab.
            newMsgCount = event.getMsgCount();
            if (mTabFragment!=null) {
                mTabFragment.showMessageNum(HOME_TAB_MY, newMsgCount+newTopicCount);
            }
        }
    }
    
    public void onEventMainThread(UpdateNewTopicCountEvent event) {
        if (event != null) {
            newTopicCount = event.getMsgCount();
            if (mTabFragment!=null) {
                mTabFragment.showMessageNum(HOME_TAB_MY, newMsgCount+newTopicCount);
            }
        }
    }

    /**
    * 刷新位置
    * */
    public void refreshLocation() {
        final BaseApplication application = BaseApplication.getInstance();
        // Attaches a one-shot listener. On the first update it stops location, stores the
        // coordinates, detaches itself and posts EventUpdateLocation.
        application.attachLocationUpdate(new LocationUpdate() {
            @Override
            public void update(BDLocation bdLocation) {
                stopLocation();
                BasePreferences preferences = BasePreferences.getInstance();
                // A null location or a location type of 602 yields 0 for both coordinates.
                float lat = (float) (bdLocation == null || bdLocation.getLocType() == 602 ? 0
                        : bdLocation.getLatitude());
                float lng = (float) (bdLocation == null || bdLocation.getLocType() == 602 ? 0
                        : bdLocation.getLongitude());
                // Only positive values are written, so a 0 or negative coordinate leaves the
                // stored value unchanged.
                if (lat > 0) {
                    preferences.setLatitude(lat);
                }
                if (lng > 0) {
                    preferences.setLongitude(lng);
                }
                // Detaching here keeps later location fixes from running this listener again.
                application.detachLocationUpdate(this);

                // 通知位置已更新
                EventBusHelper.getDefault().post(new EventUpdateLocation());

            }
        });
        // The listener is attached before location starts, so it is already in place when updates
        // begin.
        startLocation();
    }
}
