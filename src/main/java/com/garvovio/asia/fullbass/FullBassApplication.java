/*
 * Hands the application to ConnectivityUtil before any activity or service is created.
 */
package com.garvovio.asia.fullbass;

import android.app.Application;

public class FullBassApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.setContext(this);
    }
}
