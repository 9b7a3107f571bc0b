/*
 * Shows the settings list, where a tap on a row can open a web page, set or clear a four-digit
 * password, start an in-app purchase that removes ads, or compose an email. refreshItems rebuilds
 * the rows from the static flags in CurrencyTables and records each row's index in static position
 * fields, which the click listener compares against the tapped position. The billing service is
 * bound in onCreate and reached only through the connection callback, so a purchase tap before it
 * connects shows a try-again message. The skipLock flag, set before leaving or showing an ad, lets
 * onResume skip the password screen once.
 */
package com.syvovex.contadordemoedasenotas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Row indices filled by refreshItems; they are static, so every instance of this activity
     * shares them. removeAdsPosition is set to -1 when the ads row is absent, so no list position
     * can match it.
     */
    private static int aboutPosition;
    private static int passwordPosition;
    private static int removeAdsPosition;
    private static int createAppPosition;

    /**
     * Backing list handed to the adapter; refreshItems clears and refills it in place, so the
     * adapter keeps working on the same list object.
     */
    private ArrayList<ListItem> items = new ArrayList<>();
    private SharedPreferences prefs;
    private IInAppBillingService billingService;

    /**
     * Built once in onCreate and reused; both password rows exist, and refreshItems picks one
     * according to CurrencyTables.hasPassword.
     */
    private ListItem aboutItem;
    private ListItem setPasswordItem;
    private ListItem removePasswordItem;
    private ListItem removeAdsItem;
    private ListItem createAppItem;
    private SettingsAdapter adapter;
    private InterstitialAd interstitialAd;

    /**
     * Keeps billingService in step with the bound service: null until connected and null again
     * after a disconnect, which the purchase branch checks before calling it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder inService) {
            billingService = IInAppBillingService.Stub.asInterface(inService);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.settings);

        // The interstitial is created only while ads are not removed; savePassword checks the same
        // flag before touching it.
        if(!CurrencyTables.adsRemoved) {
            this.interstitialAd = new InterstitialAd(this);
            this.interstitialAd.setAdUnitId(getString(R.string.password_insterstitial_ad_unit_id));
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        // Binding with BIND_AUTO_CREATE connects asynchronously, so billingService stays null
        // until onServiceConnected runs.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);

        // This preferences file holds the password digits under p1 to p4 and the flags hp and prm.
        prefs = getSharedPreferences("com.example.contadordemoedasenotas", Context.MODE_PRIVATE);
        ListView listView = findViewById(R.id.settings_list_view);

        aboutItem = new ListItem(getString(R.string.about_title),getString(R.string.click_to_access_developer_website));
        setPasswordItem = new ListItem(getString(R.string.password_title), getString(R.string.click_to_set_password));
        removePasswordItem = new ListItem(getString(R.string.password_title), getString(R.string.click_to_remove_password));
        removeAdsItem = new ListItem(getString(R.string.remove_ads), getString(R.string.click_to_remove_ads));
        createAppItem = new ListItem(getString(R.string.create_an_app), getString(R.string.create_an_app_description));

        // The adapter must exist before refreshItems runs, because refreshItems calls
        // notifyDataSetChanged on it.
        adapter = new SettingsAdapter(this, items);
        listView.setAdapter(adapter);
        refreshItems();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are compared with the values from the latest refreshItems call, so
                // they follow the current row order; with ads removed, removeAdsPosition is -1 and
                // that branch cannot be taken.
                if(position == aboutPosition){
                    Intent webpageIntent = new Intent(Intent.ACTION_VIEW);
                    webpageIntent.setData(Uri.parse("http://developer.example/"));
                    startActivity(webpageIntent);
                }
                else if(position == passwordPosition) {
                    // With a password already set, a tap removes it at once with no dialog;
                    // otherwise a dialog asks for a new one.
                    if(CurrencyTables.hasPassword)
                        removePassword();
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                        dialog.setTitle(getString(R.string.add_a_password));

                        // Inflated with a null parent because the dialog supplies its own
                        // container.
                        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
                        dialog.setView(dialogView);

                        dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EditText passwordEditText = dialogView.findViewById(R.id.password_edit_text);
                                // savePassword throws NumberFormatException both for a length
                                // other than four and for a non-digit character, so one catch
                                // covers both; for example 12a4 fails in parseInt on its third
                                // character.
                                try {
                                    savePassword(passwordEditText.getText().toString());
                                } catch (NumberFormatException e) {
                                    Toast.makeText(SettingsActivity.this, getString(R.string.invalid_password), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        dialog.show();
                    }
                }
                else if(position == removeAdsPosition) {
                    // The bundle stays null when the service is not yet connected or the remote
                    // call fails, which leads to the try-again toast below.
                    Bundle buyIntentBundle = null;
                    try{
                        // Arguments are the billing API version, this package, the product id, the
                        // purchase type and a developer payload.
                        if (billingService != null)
                            buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "no_ads", "inapp", "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if(buyIntentBundle != null){
                        PendingIntent buyIntent =  buyIntentBundle.getParcelable("BUY_INTENT");
                        try
                        {
                            // Request code 1001 ties this launch to the check in onActivityResult.
                            if (buyIntent != null)
                                startIntentSenderForResult(buyIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                            else
                                Toast.makeText(SettingsActivity.this, R.string.remove_ads_error, Toast.LENGTH_SHORT).show();
                        }catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                        Toast.makeText(SettingsActivity.this, R.string.try_again_later, Toast.LENGTH_SHORT).show();
                }
                else if(position == createAppPosition){
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@developer.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[Criação de App]");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Quer criar um app para você ou seu negócio?\n" +
                                        "Descreva exatamente o que precisa e o desenvolvedor irá respondê-lo(a) para que você possa transformar a sua ideia em realidade!\n\n");
                    // Starting only when some app can handle mailto avoids an
                    // ActivityNotFoundException; otherwise the tap does nothing.
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(emailIntent);
                    }
                }
            }
        });
    }

    /**
     * Accepts only a string of exactly four characters and stores each as its own int, so leading
     * zeros survive: 0427 writes p1=0, p2=4, p3=2, p4=7 and sets hp to true in the same apply.
     */
    void savePassword(String password) {
        if(password.length() == 4) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Stores each of the four digits separately
            int pass_digit_1 = Integer.parseInt(password.substring(0, 1));
            int pass_digit_2 = Integer.parseInt(password.substring(1, 2));
            int pass_digit_3 = Integer.parseInt(password.substring(2, 3));
            int pass_digit_4 = Integer.parseInt(password.substring(3, 4));
            prefsEditor.putInt("p1", pass_digit_1);
            prefsEditor.putInt("p2", pass_digit_2);
            prefsEditor.putInt("p3", pass_digit_3);
            prefsEditor.putInt("p4", pass_digit_4);
            prefsEditor.putBoolean("hp", true).apply();
            // The static flag mirrors the stored hp value so refreshItems and onResume see the
            // change at once, without rereading preferences.
            CurrencyTables.hasPassword = true;
            refreshItems();

            Toast.makeText(this, getString(R.string.added_password), Toast.LENGTH_SHORT).show();

            // Setting skipLock when the ad is shown keeps onResume from opening the password
            // screen when the ad closes and this activity resumes.
            if (!CurrencyTables.adsRemoved && interstitialAd.isLoaded()) {
                interstitialAd.show();
                CurrencyTables.skipLock = true;
            }
        }
        else throw new NumberFormatException();
    }

    /**
     * Rebuilds the rows in fixed order: create-app, about, then remove-ads only while ads are
     * shown, then whichever password row fits. With ads shown the positions are 0, 1, 2, 3; with
     * ads removed the password row moves to 2.
     */
    void refreshItems(){
        items.clear();
        int currentPosition = 0;
        items.add(createAppItem);
        createAppPosition = currentPosition;
        currentPosition++;

        items.add(aboutItem);
        aboutPosition = currentPosition;
        currentPosition++;

        if(!CurrencyTables.adsRemoved){
            items.add(removeAdsItem);
            removeAdsPosition = currentPosition;
            currentPosition++;
        }
        else removeAdsPosition = -1;

        if(CurrencyTables.hasPassword) items.add(removePasswordItem);
        else items.add(setPasswordItem);
        passwordPosition = currentPosition;
        currentPosition++;

        adapter.notifyDataSetChanged();
    }

    /**
     * Opened by onResume whenever a password exists and skipLock is not set.
     */
    void openPasswordActivity() {
        startActivity(new Intent(this, PasswordActivity.class));
    }

    /**
     * Clears only the hp flag and its static mirror; the digits p1 to p4 stay in preferences until
     * the next savePassword overwrites them.
     */
    void removePassword() {
        prefs.edit().putBoolean("hp", false).apply();
        CurrencyTables.hasPassword = false;
        refreshItems();

        Toast.makeText(this, getString(R.string.removed_password), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase flow started with code 1001 is handled; other request codes and
        // results other than RESULT_OK do nothing.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    // The parsed object is discarded; parsing only checks that the purchase data
                    // is well-formed JSON, and a failure shows the error toast without recording
                    // the purchase.
                    new JSONObject(purchaseData);
                    Toast.makeText(SettingsActivity.this, getString(R.string.removed_ads_success), Toast.LENGTH_LONG).show();
                    items.remove(removeAdsItem);

                    // commit writes synchronously, so the prm flag is stored before MainActivity
                    // starts and this activity finishes.
                    prefs.edit().putBoolean("prm", true).commit();
                    startActivity(new Intent(SettingsActivity.this, MainActivity.class));
                    finish();
                } catch (final JSONException e) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.remove_ads_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // skipLock is set before leaving so the next lock check that reads it does not ask for the
        // password on this in-app navigation.
        CurrencyTables.skipLock = true;
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_left_right_enter_2, R.anim.anim_left_right_exit_2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a password exists, every resume opens the password screen unless skipLock was set;
        // in that case the flag is cleared here, so it skips only one resume.
        if(CurrencyTables.hasPassword && !CurrencyTables.skipLock)
            openPasswordActivity();
        else CurrencyTables.skipLock = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same as the back button: set skipLock before navigating up so the move to the
                // parent screen does not trigger the password screen.
                CurrencyTables.skipLock = true;
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.anim_left_right_enter_2, R.anim.anim_left_right_exit_2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
