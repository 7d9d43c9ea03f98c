/*
 * Attached through BaseApplication.attachLocationUpdate; it is called once per reported position,
 * in attach order.
 */
package com.app.listener;

import com.baidu.location.BDLocation;

/**
 * Hears each position the location client reports.
 */
public interface LocationUpdate {

	void update(BDLocation location);
}
