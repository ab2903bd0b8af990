/*
 * Runs the app for a person to look at, not to check anything. It starts the backend replacement
 * on a free port and publishes its base URL through the daijia.server property before the home
 * screen is built. It then pumps the main looper for about three seconds so replies can arrive,
 * and prints the screen's texts and the ad pager state before tearing everything down.
 */
package com.taltanix.daijia.consumer.tcyjclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import backend.BackendServer;

import com.taltanix.daijia.consumer.tcyjclient.view.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the README's start command. It does the host's part: starts the backend
 * replacement, launches the home screen in Robolectric, lets it run and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        // This has to be set before buildActivity, because the activity starts its requests during
        // setup.
        System.setProperty("daijia.server", server.baseUrl());
        System.out.println("backend: " + server.baseUrl());
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        HomePageActivity home = controller.get();
        // 150 rounds of a 20 ms sleep give background threads about 3 s to deliver replies, and
        // each idle runs the delivered callbacks on the main thread.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ViewPager ads = (ViewPager) home.findViewById(R.id.new_home_page_adv);
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.new_home_page_dll);
        System.out.println("home screen texts: " + AppTestSupport.texts(home.getWindow().getDecorView()));
        System.out.println("ad pages: " + ads.getAdapter().getCount() + ", dots: " + dots.getChildCount());
        // The activity is torn down before the server stops, so its requests are not left pointing
        // at a closed port.
        controller.pause().stop().destroy();
        server.stop();
    }
}
