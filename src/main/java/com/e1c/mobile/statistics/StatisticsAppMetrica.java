/*
 * Connects a host-driven statistics interface to the AppMetrica SDK. start reads an application
 * key from a key=value settings file and activates the SDK with statistics sending switched off.
 * It prefers a copy of that file under the app's files directory over the bundled asset. setActive
 * later switches sending on or off, and the post methods turn screens, events and purchases into
 * AppMetrica events and revenue reports. Calls the SDK has no counterpart for do nothing, and SDK
 * exceptions are caught and passed to trace instead of propagating.
 */
package com.e1c.mobile.statistics;

import android.app.Activity;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Currency;

@Keep
public class StatisticsAppMetrica {

    /**
     * start sets this to true before the SDK config is built; setActive only records later values.
     */
    private boolean m_reportUncaughtExceptions;
    /**
     * Mirrors whether statistics sending was last switched on through setActive; start resets it
     * to false to match the config it builds.
     */
    private boolean m_active;

    private final Activity m_activity;

    public StatisticsAppMetrica(Activity activity) {
        m_activity = activity;

        m_active = false;
        m_reportUncaughtExceptions = false;
    }

    /**
     * Returns the ApplicationKey value, or an empty string when the file is missing from both
     * places, cannot be read, or names a provider other than AppMetrica. A key found with no
     * Provider line is still returned once the whole file has been read. If an exception occurs
     * mid-read, whatever key was already stored is returned.
     */
    private String getStatisticsKeyID() {
        String appKey = "";
        boolean providerNameCheck = false;
        BufferedReader reader = null;
        try {
            // The files-directory copy wins over the packaged asset of the same relative path.
            File settingsFile = new File(m_activity.getFilesDir().getAbsolutePath(), "ProviderData/stts_common_settings.dat");
            InputStream fileInputStream = null;
            String traceMessage = null;
            if (settingsFile.exists())
            {
                fileInputStream = new FileInputStream(settingsFile);
                traceMessage = this + ".getStatisticsKeyID() reading from file.";
            }
            else
            {
                AssetManager assetManager = m_activity.getAssets();
                fileInputStream = assetManager.open("ProviderData/stts_common_settings.dat");
                traceMessage = this + ".getStatisticsKeyID() reading from asset.";
            }

            trace(traceMessage);

            reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines without "=" are skipped, and only the first two pieces of the split are
                // used as key and value.
                String[] parts = line.split("=");
                if (parts.length > 1)
                {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    if (key.equalsIgnoreCase("Provider"))
                    {
                        // A mismatching Provider line clears any key read before it and ends the
                        // scan.
                        providerNameCheck = value.equalsIgnoreCase("AppMetrica");
                        if (!providerNameCheck)
                        {
                            trace(this + ".getStatisticsKeyID() kProviderName name fault (" + key + ")");
                            appKey = "";
                            break;
                        }
                    }
                    else if (key.equalsIgnoreCase("ApplicationKey"))
                    {
                        appKey = value;
                    }
                }

                // Stops early once the provider is confirmed and a non-empty key is held,
                // whichever of the two lines came first.
                if (providerNameCheck && appKey.length() > 0)
                {
                    break;
                }
            }
        } catch (Exception e) {
            trace(this + ".getStatisticsKeyID(): Exception: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return appKey;
    }

    @Keep
    public void start()
    {
        // The SDK is activated with sending off, so m_active starts false to keep setActive's
        // comparison in step; crash and native crash reporting are always enabled here.
        m_active = false;
        m_reportUncaughtExceptions = true;

        String appKey = getStatisticsKeyID();

        trace(this + ".start appKey=" + appKey);

        if (appKey.length() > 0) {
            try {
                // withStatisticsSending(false) means nothing is sent until setActive(true, ...)
                // calls setStatisticsSending.
                YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder(appKey).withStatisticsSending(false);
                builder.withCrashReporting(m_reportUncaughtExceptions);
                builder.withLogs();
                builder.withNativeCrashReporting(m_reportUncaughtExceptions);
                builder.withLocationTracking(true);

                YandexMetricaConfig config = builder.build();

                // Initializing the AppMetrica SDK.
                YandexMetrica.activate(m_activity.getApplicationContext(), config);

                // Automatic tracking of user activity.
                YandexMetrica.enableActivityAutoTracking(m_activity.getApplication());

            } catch (Exception e) {
                trace(this + ".start() Initialization AppMetrica fault");
                e.printStackTrace();
            }
        }
    }

    @Keep
    public boolean isSupported()
    {
        return true;
    }

    @Keep
    public boolean getActive()
    {
        return m_active;
    }

    @Keep
    public void setActive(boolean active, boolean reportUncaughtExceptions)
    {
        // Does nothing when both flags already match, so repeated identical calls skip the SDK.
        if (getActive() != active || m_reportUncaughtExceptions != reportUncaughtExceptions)
        {
            try {
                // Buffered events are dispatched before sending is switched off, so events
                // collected while active go out first.
                if (getActive() && !active)
                    YandexMetrica.sendEventsBuffer();

                YandexMetrica.setStatisticsSending(m_activity, active);

            } catch (Exception e)
            {
                trace(this + ".setActive() AppMetrica fault");
            }

            // Both flags are updated even if the SDK call threw.
            m_active = active;

            // The stored value is not passed to the SDK; crash reporting stays as configured in
            // start.
            m_reportUncaughtExceptions = reportUncaughtExceptions;

        }
    }

    @Keep
    public long getDispatchInterval()
    {
        // Fixed at 0 because setDispatchInterval stores nothing.
        return 0;
    }

    @Keep
    public void setDispatchInterval(long interval)
    {
        // The SDK no needed parameter
    }

    @Keep
    public void postApplicationLaunchParameters(String appLaunchParameters)
    {
        // The SDK no needed parameter
    }

    @Keep
    public void postScreen(String screenPath)
    {
        try {
            // The screen path becomes the event name, with an empty attribute string.
            YandexMetrica.reportEvent(screenPath, "");
        } catch (Exception e)
        {
            trace(this + ".postScreen() AppMetrica fault");
        }
    }

    @Keep
    public void postEvent(String category, String action, String label)
    {
        // The action goes under "label" and the label under "value", so action "buy" and label
        // "red" give {"label":"buy", "value":"red"}; JSONObject.quote escapes quotes and
        // backslashes in both.
        String JSONAttributes = "{\"label\":" + JSONObject.quote(action) + ", \"value\":" + JSONObject.quote(label) + "}";
        try{
            YandexMetrica.reportEvent(category, JSONAttributes);
        } catch (Exception e)
        {
            trace(this + ".postEvent() AppMetrica fault");
            e.printStackTrace();
        }
    }

    @Keep
    public void postErrorInformation(String error, boolean fatal)
    {
        // The SDK no needed parameter
    }

    @Keep
    public void postPurchasesInformation(String[] purchases, long purchaseCount)
    {
        // Expects exactly six entries, in the order order ID, product ID, name, currency code,
        // price and quantity; any other count is ignored.
        if (purchaseCount == 6)
        {
            try {
                String orderId = purchases[0];
                String productID = purchases[1];
                String productName = purchases[2];
                String productCurrencyID = purchases[3];
                String productPrice = purchases[4];
                String productQuantity = purchases[5];

                // The price is taken as micros, so "1990000" with currency "USD" reports 1.99 USD.
                // A non-numeric price or quantity, or an unknown currency code, throws and the
                // purchase is not reported.
                long price = Long.parseLong(productPrice);
                int quantity = Integer.parseInt(productQuantity);

                Revenue.Builder builder = Revenue.newBuilderWithMicros(price,
                        Currency.getInstance(productCurrencyID))
                        .withProductID(productID)
                        .withQuantity(quantity)
                        .withPayload("{" + "\"source\":\"Google Play\"" + "}");

                Revenue revenue = builder.build();

                YandexMetrica.reportRevenue(revenue);

            } catch (Exception e)
            {
                trace(this + ".postPurchasesInformation() AppMetrica fault");
            }
        }
    }

    @Keep
    public void postExtension(String content)
    {
        // The SDK no needed parameter
    }

    @Keep
    public void writeLog(int code, String message)
    {
        // Embedded logs are not used
    }

    @Keep
    public void flush()
    {
        try{
            // Asks the SDK to send its buffered events immediately.
            YandexMetrica.sendEventsBuffer();
        }catch (Exception e)
        {
            trace(this + ".flush() AppMetrica fault");
        }
    }
    /**
     * Single sink for this class's diagnostic messages; as written it discards them.
     */
    public static void trace(String message)
    {

    }

}
