package com.e1c.mobile.statistics;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host application's part and no more. It creates StatisticsAppMetrica with
 * an Activity and calls it as the host does, while logcat (the SDK's tag AppMetrica among it) goes
 * to stdout. Run it with {@code mvn test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        StatisticsAppMetrica statistics = new StatisticsAppMetrica(activity);
        statistics.start();
        statistics.setActive(true, true);
        System.out.println("getActive() = " + statistics.getActive());

        statistics.postScreen("Main/Catalog");
        statistics.postEvent("Catalog", "open", "Books");
        statistics.postPurchasesInformation(new String[] {
                "order-1", "book-42", "A book", "EUR", "1990000", "2"}, 6);
        statistics.flush();

        statistics.setActive(false, true);
        System.out.println("getActive() = " + statistics.getActive());

        // The SDK logs from its own threads.
        Thread.sleep(3000);
    }
}
