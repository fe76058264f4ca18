/*
 * Tests drive StatisticsAppMetrica as the host does, through a Robolectric Activity, while a
 * Mockito static spy on YandexMetrica records each SDK call and still lets the real SDK run. setUp
 * builds a fresh Activity and instance for each test, then opens the spy, and tearDown closes it.
 * Each test then checks which SDK calls were made, with what arguments and in what order. The
 * settings-file test writes its file before calling start, so start sees it when it activates.
 */
package com.e1c.mobile.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;

import android.app.Activity;

import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Currency;

/** Each job of StatisticsAppMetrica as the host calls it; the real SDK still runs behind the spy. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsAppMetricaTest {

    private Activity activity;
    private StatisticsAppMetrica statistics;
    private MockedStatic<YandexMetrica> sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        statistics = new StatisticsAppMetrica(activity);
        // CALLS_REAL_METHODS makes this a spy rather than a stub, so the real static methods still
        // run while calls are recorded. Construction on the line above happens before the spy
        // opens and so is not recorded.
        sdk = mockStatic(YandexMetrica.class, CALLS_REAL_METHODS);
    }

    @After
    public void tearDown() {
        // A static mock stays registered on the thread until closed, and Mockito refuses to open a
        // second one for the same class, so the next test's setUp would fail without this.
        sdk.close();
    }

    /**
     * Runs start and returns the config that was passed to activate. Mockito.same requires the
     * very application-context object of this Activity, not just an equal one.
     */
    private YandexMetricaConfig startAndCaptureConfig() {
        statistics.start();
        ArgumentCaptor<YandexMetricaConfig> config = ArgumentCaptor.forClass(YandexMetricaConfig.class);
        sdk.verify(() -> YandexMetrica.activate(Mockito.same(activity.getApplicationContext()), config.capture()));
        return config.getValue();
    }

    private void writeSettingsFile(String text) throws Exception {
        File file = new File(activity.getFilesDir(), "ProviderData/stts_common_settings.dat");
        // The ProviderData folder does not exist in a fresh Robolectric files directory, so it
        // must be created before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startActivatesWithBundledKey() {
        YandexMetricaConfig config = startAndCaptureConfig();

        assertEquals("00000000-0000-0000-0000-000000000000", config.apiKey);
        assertFalse(config.statisticsSending);
        assertTrue(config.crashReporting);
        assertTrue(config.nativeCrashReporting);
        assertTrue(config.logs);
        assertTrue(config.locationTracking);
        sdk.verify(() -> YandexMetrica.enableActivityAutoTracking(activity.getApplication()));
    }

    @Test
    public void startReadsSettingsFileFirstAndNeedsAppMetricaProvider() throws Exception {
        // Spaces around the equals sign must be tolerated, and the key from the file replaces the
        // bundled one.
        writeSettingsFile("ApplicationKey = 11111111-2222-3333-4444-555555555555\nProvider = AppMetrica\n");
        assertEquals("11111111-2222-3333-4444-555555555555", startAndCaptureConfig().apiKey);

        // Clears the first activation so that the never() check below sees only the second start.
        sdk.clearInvocations();
        writeSettingsFile("ApplicationKey=11111111-2222-3333-4444-555555555555\nProvider=Other\n");
        statistics.start();
        // With any provider other than AppMetrica, start must not activate at all.
        sdk.verify(() -> YandexMetrica.activate(any(), any()), never());
    }

    @Test
    public void setActiveSwitchesSendingOnlyOnChange() {
        statistics.start();
        // Drops start's own calls so that verifyNoMoreInteractions below counts only what
        // setActive does.
        sdk.clearInvocations();

        statistics.setActive(true, true);
        sdk.verify(() -> YandexMetrica.setStatisticsSending(activity, true));
        assertTrue(statistics.getActive());

        statistics.setActive(true, true);
        // A repeated setActive with the same value must make no further SDK call.
        sdk.verifyNoMoreInteractions();

        statistics.setActive(false, true);
        // On switching off, the events buffer is sent before statistics sending is turned off.
        InOrder order = Mockito.inOrder(YandexMetrica.class);
        order.verify(sdk, YandexMetrica::sendEventsBuffer);
        order.verify(sdk, () -> YandexMetrica.setStatisticsSending(activity, false));
        assertFalse(statistics.getActive());
    }

    @Test
    public void postScreenReportsPathAsEvent() {
        statistics.start();
        statistics.postScreen("Main/Catalog");
        sdk.verify(() -> YandexMetrica.reportEvent("Main/Catalog", ""));
    }

    @Test
    public void postEventReportsCategoryWithJsonAttributes() throws Exception {
        statistics.start();
        // The embedded quote checks that the attributes are real escaped JSON. The second argument
        // becomes "label" and the third becomes "value".
        statistics.postEvent("Catalog", "a\"b", "Books");

        ArgumentCaptor<String> attributes = ArgumentCaptor.forClass(String.class);
        sdk.verify(() -> YandexMetrica.reportEvent(Mockito.eq("Catalog"), attributes.capture()));
        JSONObject json = new JSONObject(attributes.getValue());
        assertEquals("a\"b", json.getString("label"));
        assertEquals("Books", json.getString("value"));
    }

    @Test
    public void postPurchasesInformationReportsRevenue() {
        statistics.start();
        // The fields are order id, product id, name, currency code, price in micros and quantity,
        // with the count matching the length. So 1990000 micros is 1.99 EUR, bought twice.
        statistics.postPurchasesInformation(new String[] {
                "order-1", "book-42", "A book", "EUR", "1990000", "2"}, 6);

        ArgumentCaptor<Revenue> captor = ArgumentCaptor.forClass(Revenue.class);
        sdk.verify(() -> YandexMetrica.reportRevenue(captor.capture()));
        Revenue revenue = captor.getValue();
        assertEquals(Long.valueOf(1990000), revenue.priceMicros);
        assertEquals(Currency.getInstance("EUR"), revenue.currency);
        assertEquals(Integer.valueOf(2), revenue.quantity);
        assertEquals("book-42", revenue.productID);
        assertEquals("{\"source\":\"Google Play\"}", revenue.payload);
    }

    @Test
    public void postPurchasesInformationSkipsOtherCountsAndBadCurrency() {
        statistics.start();
        // A count of 7 is rejected. "EURO" is not an ISO 4217 code, so Currency.getInstance cannot
        // accept it, yet no revenue may be reported and no exception may escape.
        statistics.postPurchasesInformation(new String[] {
                "order-1", "book-42", "A book", "EUR", "1990000", "2", "extra"}, 7);
        statistics.postPurchasesInformation(new String[] {
                "order-1", "book-42", "A book", "EURO", "1990000", "2"}, 6);
        sdk.verify(() -> YandexMetrica.reportRevenue(any()), never());
    }

    @Test
    public void flushSendsEventsBuffer() {
        statistics.start();
        statistics.flush();
        sdk.verify(YandexMetrica::sendEventsBuffer);
    }
}
