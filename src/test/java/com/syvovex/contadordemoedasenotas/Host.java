/*
 * Prepares the host side for each test. It starts a local rates server once and reuses it, putting
 * its address in the rates.host system property. It binds a billing service to the store's bind
 * intent and resets static flags, rates, selections and cached singletons. settle then lets
 * background work deliver its results to the main thread.
 */
package com.syvovex.contadordemoedasenotas;

import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ViewModelProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import rates.RatesServer;

// The host's part, as a device would do it: the rates server, the store's billing service, fresh static state
public class Host {

    static final double USD_RATE = 5.0;
    static final double EUR_RATE = 6.0;
    private static RatesServer ratesServer;

    public static void start(IInAppBillingService.Stub billing) throws Exception {
        // One server serves every test in the run; only its address property is set again each
        // time.
        if (ratesServer == null) {
            Map<String, Double> rates = new HashMap<>();
            rates.put("USD", USD_RATE);
            rates.put("EUR", EUR_RATE);
            ratesServer = new RatesServer(rates);
        }
        System.setProperty("rates.host", ratesServer.address());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the store intent returns the given Stub, so a test can pass in its own billing
        // answers.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), billing);
        // Static state outlives one test in Robolectric's sandbox
        CurrencyTables.skipLock = false;
        CurrencyTables.hasPassword = false;
        CurrencyTables.adsRemoved = false;
        CurrencyTables.hasOldPassword = false;
        // A rate of 0 means not downloaded, so every test starts offline until an activity fetches
        // the rates.
        CurrencyTables.usdConfig.setRate(0);
        CurrencyTables.eurConfig.setRate(0);
        MainActivity.selectedIds.clear();
        // Clearing the view model factory and the database singleton makes the next activity build
        // a fresh database instead of reusing the previous test's.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.syvovex.contadordemoedasenotas.data.RecordRoomDatabase"), "INSTANCE", null);
    }

    public static void start() throws Exception {
        start(new BillingService());
    }

    // Lets the background writes, queries and downloads finish and their results reach the main thread
    public static void settle() throws InterruptedException {
        // Twenty rounds of idling plus a 25 ms sleep give background threads about half a second.
        // The final idle delivers anything they posted at the end.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
