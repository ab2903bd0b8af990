package com.taltanix.daijia.consumer.tcyjclient.view;

import static org.junit.Assert.assertEquals;

import com.taltanix.daijia.consumer.tcyjclient.AppTestSupport;
import com.taltanix.daijia.consumer.tcyjclient.view.activity.HomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest extends AppTestSupport {

    @Test
    public void withNoServerTheWatchdogToastsAfterFiveSeconds() throws Exception {
        server.stop();
        Robolectric.buildActivity(HomePageActivity.class).setup();
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        assertEquals("数据加载失败,请检查网络连接", ShadowToast.getTextOfLatestToast());
    }
}
