/*
 * Shows a splash screen with an animated loading image, asks for one location fix, then registers
 * the device and moves on to the home screen. onCreate does one-time setup, attaches a location
 * listener to the application and starts location. The listener's single update stores the
 * coordinates, detaches itself and sends the register request with this activity as the callback.
 * Both callback outcomes call startLoginGuideActivity, which forwards the launch extras to
 * HomeActivity and finishes this activity. onDestroy cancels pending requests, detaches the
 * listener, stops the animation and tears down the view tree.
 */
package com.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.listener.LocationUpdate;
import com.app.model.request.RegisterDeviceRequest;
import com.app.model.response.RegisterDeviceResponse;
import com.app.ui.BaseActivity;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.file.FileUtils;
import com.app.util.net.ResponeCallBack;
import com.app.widget.CannotRecycledImageView;
import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;

public class WelcomeActivity extends BaseActivity implements ResponeCallBack {
    
    private FrameLayout welcomeLayout = null;

    private Handler mHandler;

    private Runnable mRunnable;
    
    /**
     * Created in onCreate and stopped in onDestroy if still running, so onDestroy relies on
     * onCreate having set it.
     */
    private AnimationDrawable welcomeLoadingAnim;

    /**
     * Kept so that onDestroy detaches the same listener instance that onCreate attached.
     */
    private LocationUpdate locationUpdate;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_layout);
        
        MobclickAgent.setDebugMode(LogUtils.DEBUG);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(mContext);
        
        BasePreferences pref = BasePreferences.getInstance();
        // The crash flag is cleared each time this screen is created.
        pref.setAppCrash(false);
        
        // The shortcut is added only once, because the flag saved afterwards makes later launches
        // skip this block.
        if(!pref.isShortcutCreated()) {
            Tools.addShortCut(this);
            pref.setShortcutCreated(true);
        }

        welcomeLayout = (FrameLayout) findViewById(R.id.welcome_layout);

        CannotRecycledImageView welcomeBg = (CannotRecycledImageView) findViewById(R.id.welcome_bg);
        welcomeBg.setBackgroundDrawable(getResources().getDrawable(R.drawable.welcome_bg));
        CannotRecycledImageView welcomeLoading = (CannotRecycledImageView) findViewById(R.id.welcome_loading);
        welcomeLoadingAnim = (AnimationDrawable) getResources().getDrawable(R.anim.welcome_loading_anim_list);
        welcomeLoading.setBackgroundDrawable(welcomeLoadingAnim);
        // Starting is posted to the view's message queue, so it runs after onCreate returns rather
        // than during it.
        welcomeLoading.post(new Runnable() {

            @Override
            public void run() {
                welcomeLoadingAnim.start();
            }
        });

        FileUtils.initCacheFile(mContext);

        final BaseApplication application = BaseApplication.getInstance();
        application.attachLocationUpdate(locationUpdate = new LocationUpdate() {
            @Override
            public void update(BDLocation location) {
                // Location is stopped as soon as the first update arrives.
                stopLocation();

                BasePreferences preferences = BasePreferences.getInstance();
                // A null location, or one whose location type is 602, gives 0 for both
                // coordinates. For example, a fix at 31.2, 121.4 of any other type yields those
                // two values as floats.
                float lat = (float) ((location == null) ? 0 : (location.getLocType() == 602 ? 0
                        : location.getLatitude()));
                float lng = (float) ((location == null) ? 0 : (location.getLocType() == 602 ? 0
                        : location.getLongitude()));
                // Stored coordinates are overwritten only when both are nonzero, so a failed fix
                // leaves the previous values in preferences.
                if (lat == 0 || lng == 0) {
                    if (LogUtils.DEBUG) {
                        LogUtils.d("update location 经纬度为0");
                    }
                } else {
                    preferences.setLatitude(lat);
                    preferences.setLongitude(lng);
                }

                application.detachLocationUpdate(this);

                // The register request is sent whether or not a position was stored, and its
                // callbacks arrive on this activity.
                RequestApiData.getInstance().registerDevice(new RegisterDeviceRequest(),
                        WelcomeActivity.this);
            }
        });
        startLocation();
    }

    private void startLoginGuideActivity() {
        Intent intent = new Intent(mContext, HomeActivity.class);
        // Copies the launch intent's extras to the home screen, and finish takes the splash off
        // the back stack.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Cancels the request tasks tied to this callback before teardown.
        RequestApiData.getInstance().cancelAllTask(this);
        // a position that comes after the splash has gone registers nothing and opens nothing
        BaseApplication.getInstance().detachLocationUpdate(locationUpdate);
        super.onDestroy();
        
        if (mHandler != null) {
            if (mRunnable != null) {
                mHandler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
            mHandler = null;
        }
        
        if(welcomeLoadingAnim.isRunning()) {
            welcomeLoadingAnim.stop();
        }
        // Replaces the content with an empty layout, then passes the old welcome layout to
        // destroyViewGroupAndGC.
        setContentView(R.layout.view_null);
        destroyViewGroupAndGC(welcomeLayout);
    }

    @Override
    public void onResponeStart(String apiName) {
    }

    @Override
    public void onLoading(String apiName,long count,long current) {
    }

    @Override
    public void onSuccess(String apiName, Object object) {
        // Only the register-device result is handled here: it saves three polling intervals, keeps
        // the response on the application, then opens the home screen. Any other api name or
        // result type is ignored.
        if ("registerDevice".equals(apiName)
                && object instanceof RegisterDeviceResponse) {

            RegisterDeviceResponse registerDeviceResponse = (RegisterDeviceResponse) object;
            BasePreferences basePrefs = BasePreferences.getInstance();
            basePrefs.setMsgBoxLoopTime(registerDeviceResponse.getMsgBoxListSecondInterval());
            basePrefs.setMsgListLoopTime(registerDeviceResponse.getMsgListSecondInterval());
            basePrefs.setPushLoopTime(registerDeviceResponse.getPushLoopInterval());

            BaseApplication.getInstance().setRegisterDeviceResponse(registerDeviceResponse);
            startLoginGuideActivity();
        }
    }

    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // A failed register request still opens the home screen, but no intervals or response are
        // stored.
        startLoginGuideActivity();
    }
}
