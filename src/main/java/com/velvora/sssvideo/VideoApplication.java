package com.velvora.sssvideo;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Starts Fresco once for the whole app, before any SimpleDraweeView is inflated.
 */
public class VideoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
