/*
 * Drives SettingsActivity the way a user reaches it, from MainActivity's settings menu item, and
 * checks its list rows, links, password dialog and ad removal. setUp() starts the host with a
 * BillingService whose getBuyIntent answers with the test's buy bundle when one is set. open()
 * must run before item(), click(), enterPassword() or started(), because they all read the
 * settings field it fills. item() reads both the row count and a row's second text line, so one
 * assertion checks both.
 */
package com.syvovex.contadordemoedasenotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Null means getBuyIntent falls back to the base BillingService answer, which carries the
     * BILLING_UNAVAILABLE response code and no buy intent.
     */
    private Bundle buy;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> main;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        Host.start(new BillingService() {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                return buy != null ? buy : super.getBuyIntent(api, pkg, sku, type, payload);
            }
        });
        // The same preferences file the app reads: prm marks ads as removed, hp marks a password
        // as set, and p1 to p4 hold its digits.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.example.contadordemoedasenotas", 0);
    }

    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Clears what MainActivity queued earlier, such as the lock intent on its first resume
        // when hp is set, so later checks on main see only new starts.
        shadowOf(main.get()).clearNextStartedActivities();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Host.settle();
    }

    private String str(int id) {
        return settings.getString(id);
    }

    private String item(int position) {
        ListView list = settings.findViewById(R.id.settings_list_view);
        // A null convertView makes the adapter build a fresh row; text2 is the platform id of the
        // row's second line.
        TextView view = list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2);
        // Joins the count and the text with a space, e.g. "4 " plus the description, so every
        // assertion also pins the number of rows.
        return list.getAdapter().getCount() + " " + view.getText();
    }

    /**
     * Clicks by position, with no view and the position also passed as the row id.
     */
    private void click(int position) {
        ((ListView) settings.findViewById(R.id.settings_list_view)).performItemClick(null, position, position);
    }

    private void enterPassword(String password) {
        // Row 3 is the password row only while the remove-ads row is listed, as it is when prm is
        // not set.
        click(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edit_text)).setText(password);
        dialog.findViewById(android.R.id.button1).performClick();
        // Runs the work posted to the main thread by the dialog's button, so the toast and
        // preferences are ready to check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String started() {
        Intent next = shadowOf(settings).getNextStartedActivity();
        return next == null ? null : next.getAction() + " " + next.getData();
    }

    // The list, about, create an app, back and Up
    @Test
    public void settingsListAndLinks() throws Exception {
        open();
        assertEquals("4 " + str(R.string.create_an_app_description), item(0));
        assertEquals("4 " + str(R.string.click_to_access_developer_website), item(1));
        assertEquals("4 " + str(R.string.click_to_remove_ads), item(2));
        assertEquals("4 " + str(R.string.click_to_set_password), item(3));
        click(1);
        // Row 1 opens the developer website with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " http://developer.example/", started());
        click(0);
        // No app handles mailto: yet, so clicking row 0 starts nothing.
        assertNull(started());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "mail";
        // Once a mail app resolves SENDTO mailto:, the same click starts it.
        shadowOf(settings.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        click(0);
        assertEquals(Intent.ACTION_SENDTO + " mailto:", started());
        // Up (android.R.id.home) counts as an own move and sets the skip flag; back press then
        // finishes the screen.
        assertFalse(CurrencyTables.skipLock);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(CurrencyTables.skipLock);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    // With ads removed, no remove-ads item and the password item moves up
    @Test
    public void adsRemovedHidesItem() throws Exception {
        // With prm set before open(), the list has three rows and the password row moves from 3 to
        // 2.
        prefs.edit().putBoolean("prm", true).commit();
        open();
        assertEquals("3 " + str(R.string.click_to_set_password), item(2));
        click(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Four digits are stored and the item turns into remove; else a toast
    @Test
    public void setPasswordNeedsFourDigits() throws Exception {
        open();
        // "12" is too short and "12a4" holds a letter; each gives the invalid toast and stores no
        // digits.
        for (String bad : new String[]{"12", "12a4"}) {
            enterPassword(bad);
            assertEquals(str(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
            assertFalse(prefs.contains("p1"));
        }
        enterPassword("2580");
        assertEquals(str(R.string.added_password), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("hp", false));
        // Joins p1 to p4 in order; a missing key would show its default of -1 instead.
        assertEquals("2580", "" + prefs.getInt("p1", -1) + prefs.getInt("p2", -1) + prefs.getInt("p3", -1) + prefs.getInt("p4", -1));
        assertEquals("4 " + str(R.string.click_to_remove_password), item(3));
    }

    // Removing the password ends the lock
    @Test
    public void removePasswordEndsLock() throws Exception {
        // Only hp is set, with no digits, which is enough for row 3 to offer removal.
        prefs.edit().putBoolean("hp", true).commit();
        open();
        assertEquals("4 " + str(R.string.click_to_remove_password), item(3));
        // Removal needs no dialog: the click alone removes the password and shows the toast.
        click(3);
        assertEquals(str(R.string.removed_password), ShadowToast.getTextOfLatestToast());
        assertEquals("4 " + str(R.string.click_to_set_password), item(3));
        // open() cleared the lock MainActivity queued on its first resume, so a null here shows
        // that this new resume does not lock.
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    // Unpaid answer and no billing service
    @Test
    public void removeAdsErrors() throws Exception {
        open();
        // buy is null, so the base answer, with no buy intent, gives the remove-ads error.
        click(2);
        assertEquals(str(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
        // The billing bind action is declared unbindable, so the new SettingsActivity below cannot
        // reach a billing service and the click asks the user to try again later.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.settle();
        click(2);
        assertEquals(str(R.string.try_again_later), ShadowToast.getTextOfLatestToast());
    }

    // A purchase result removes the ads and restarts the main screen
    @Test
    public void purchaseRemovesAdsAndRestarts() throws Exception {
        buy = new Bundle();
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        open();
        click(2);
        int request = shadowOf(settings).getLastIntentSenderRequest().requestCode;
        // "{" is not valid JSON, so the result gives the error toast and prm stays false.
        shadowOf(settings).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
        assertEquals(str(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("prm", false));
        // A purchase of no_ads sets prm, finishes settings and starts MainActivity again, which
        // then has no ad view.
        shadowOf(settings).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}"));
        assertTrue(prefs.getBoolean("prm", false));
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNull(restarted.findViewById(R.id.mainAdView));
    }
}
