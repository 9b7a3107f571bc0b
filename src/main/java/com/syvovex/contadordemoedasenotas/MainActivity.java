/*
 * Shows the saved money-count records in a list and lets the user create, edit, delete, sum and
 * share them. Records come from RecordViewModel as LiveData, and the adapter receives each new
 * list. Long-pressing a row starts a selection mode whose ids are kept in selectedIds; the sum
 * action converts every total through BRL using the rates that FetchRatesTask writes into
 * CurrencyTables. Tapping a row opens a popup whose add-coins and add-notes dialogs share the
 * currency, total and view fields with plus, minus and resetDialogState, so only one such dialog
 * can be in use at a time. A bound billing service handles the ad-removal purchase, and onResume
 * opens the password screen unless CurrencyTables.skipLock was set before an in-app navigation.
 */
package com.syvovex.contadordemoedasenotas;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.syvovex.contadordemoedasenotas.data.Record;
import com.syvovex.contadordemoedasenotas.data.RecordViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Ids of the rows checked in the contextual action mode, toggled as rows change state and
     * cleared when the mode ends. It is static, so every instance of the activity shares one list.
     */
    public static ArrayList<Long> selectedIds = new ArrayList<>();

    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabBrl;
    private FloatingActionButton fabUsd;
    private FloatingActionButton fabEur;
    private ListView listView;
    private RecordViewModel recordViewModel;
    private CoinListAdapter adapter;
    /**
     * Currency of the record whose popup or add dialog is open. The popup sets it, plus and minus
     * read it, and resetDialogState sets it back to null.
     */
    private CurrencyConfig currency;
    /**
     * Total label and the coin and note fields of the open add dialog. They are filled when that
     * dialog is built, read by plus, minus and the save buttons, and cleared by resetDialogState.
     */
    private TextView totalView;
    private TextView[] coinViews;
    private TextView[] noteViews;
    private int checkedCount;
    private SharedPreferences prefs;
    private AdView adView;
    private IInAppBillingService billingService;
    /**
     * Every known currency, used by the sum action to seed one zero entry per currency code before
     * the records are added up.
     */
    private ArrayList<CurrencyConfig> currencies = CurrencyConfig.all();
    /**
     * Running value of the counts entered in the open add dialog. plus adds and minus subtracts
     * the value of the denomination that changed, and it restarts at 0 for each new dialog.
     */
    private double total = 0d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        // Conectamos com o serviço de compras
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binder arrives later through serviceConnection, so billingService stays null until
        // onServiceConnected runs, and the remove-ads action has to handle that null.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        prefs = getSharedPreferences("com.example.contadordemoedasenotas", Context.MODE_PRIVATE);

        // adsRemoved is read before the layout and the options menu are chosen, because both
        // depend on it.
        CurrencyTables.adsRemoved = prefs.getBoolean("prm", false);
        // A stored value of -1, or no value at all, means there is no password in the old
        // single-number format.
        CurrencyTables.hasOldPassword = prefs.getInt("p", -1) != -1;

        // Migrates a stored four-digit password into one preference per digit
        if (CurrencyTables.hasOldPassword) {
            // A PIN that starts with 0 was stored as a shorter int: pad it back to four digits
            String password = String.format(Locale.US, "%04d", prefs.getInt("p", -1));
            SharedPreferences.Editor editor = prefs.edit();
            // A number above 9999 formats to more than four characters and is not split, but "p"
            // is still reset below. Example: a stored 123 becomes "0123" and is saved as the
            // digits 0, 1, 2 and 3.
            if (password.length() == 4) {
                int p1 = Integer.parseInt(password.substring(0, 1));
                int p2 = Integer.parseInt(password.substring(1, 2));
                int p3 = Integer.parseInt(password.substring(2, 3));
                int p4 = Integer.parseInt(password.substring(3, 4));

                editor.putInt("p1", p1);
                editor.putInt("p2", p2);
                editor.putInt("p3", p3);
                editor.putInt("p4", p4);
                editor.putBoolean("hp", true);
            }
            // Writing -1 makes hasOldPassword false on the next start, so the migration runs only
            // once.
            editor.putInt("p", -1);
            editor.apply();
        }

        setContentView(R.layout.activity_main);

        // The plain layout is kept when ads were removed. Otherwise the ad layout replaces it and
        // a banner request is loaded. This has to happen before bindViews, which looks up views in
        // whichever layout is current.
        if (CurrencyTables.adsRemoved) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_ad);
            adView = findViewById(R.id.mainAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // The rates download runs in the background, so a sum requested right after start may
        // still find no USD or EUR rate.
        fetchRates();
        bindViews();

        // Each currency button opens the calculator for a new record in that currency, passing
        // only the currency code and no record id.
        fabBrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                // skipLock is set before leaving, so the onResume that runs on return skips the
                // password screen once and then clears the flag.
                CurrencyTables.skipLock = true;
                Intent intent = new Intent(MainActivity.this, CalculatorActivity.class);
                intent.putExtra("code", CurrencyTables.brlConfig.getCode());
                startActivity(intent);
            }
        });

        fabUsd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                CurrencyTables.skipLock = true;
                Intent intent = new Intent(MainActivity.this, CalculatorActivity.class);
                intent.putExtra("code", CurrencyTables.usdConfig.getCode());
                startActivity(intent);
            }
        });

        fabEur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.close(true);
                CurrencyTables.skipLock = true;
                Intent intent = new Intent(MainActivity.this, CalculatorActivity.class);
                intent.putExtra("code", CurrencyTables.eurConfig.getCode());
                startActivity(intent);
            }
        });

        // The empty view is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(findViewById(R.id.empty_view));
        adapter = new CoinListAdapter(MainActivity.this);
        listView.setAdapter(adapter);

        // The ViewModel is scoped to this activity, so the same instance and its LiveData survive
        // configuration changes.
        recordViewModel = ViewModelProviders.of(this).get(RecordViewModel.class);

        // Observamos todos os registros para alimentar a lista
        recordViewModel.getAllRecords().observe(this, new Observer<List<Record>>() {
            @Override
            public void onChanged(@Nullable final List<Record> records) {
                // The adapter receives the whole list on every change to the stored records,
                // including after deletes and updates made here.
                adapter.setRecords(records);
            }
        });

        // In modal multiple-choice mode, a long press starts an action mode that the listener
        // below drives.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        // MultiChoiceModeListener e MenuItemClickListener controlam o menu contextual, que aparece ao fazer um long click em um item da lista
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // The count comes from the ListView itself. Counts of 0 and 1 use the singular
                // string.
                checkedCount = listView.getCheckedItemCount();
                mode.setTitle(checkedCount <= 1 ?
                        String.format(getString(R.string.checked_count_singular), checkedCount) :
                        String.format(getString(R.string.checked_count_plural), checkedCount));

                // The id is toggled on whether it is already present: a row that becomes checked
                // is added, and a row that becomes unchecked is removed.
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.add(id);
                }
            }

            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.contextual_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu was not changed here.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final android.view.ActionMode mode, MenuItem item) {
                // The count is taken when the action is tapped, so the delete dialog and the toast
                // report the number selected at that moment.
                final int selectedCount = selectedIds.size();
                switch (item.getItemId()) {
                    case R.id.item_select_all:
                        int listLength = listView.getCount();
                        // When the number of selected ids equals the row count, everything is
                        // selected, so the same action unchecks every row instead.
                        if (listLength == selectedIds.size()) {
                            selectedIds.clear();
                            for (int i = 0; i < listLength; i++) {
                                listView.setItemChecked(i, false);
                            }
                        } else {
                            for (int i = 0; i < listLength; i++) {
                                long id = listView.getItemIdAtPosition(i);
                                listView.setItemChecked(i, true);
                                // The contains check keeps an id from being added twice when some
                                // rows were already checked.
                                if (!selectedIds.contains(id)) {
                                    selectedIds.add(id);
                                }
                            }
                        }
                        return true;
                    case R.id.item_delete:
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        if (selectedCount <= 1) {
                            builder.setMessage(R.string.are_you_sure_singular);
                        } else {
                            builder.setMessage(String.format(getString(R.string.are_you_sure_plural), selectedCount));
                        }

                        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each id is deleted through the ViewModel. The list observer then
                                // receives the shorter list and refreshes the rows.
                                for (long id : selectedIds) {
                                    recordViewModel.deleteById(id);
                                }
                                Toast.makeText(MainActivity.this, selectedCount == 1 ?
                                                String.format(getString(R.string.deleted_count_singular), selectedCount) :
                                                String.format(getString(R.string.deleted_count_plural), selectedCount),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                // Finishing the action mode runs onDestroyActionMode, which clears
                                // selectedIds and checkedCount.
                                mode.finish();
                            }
                        });
                        // Cancel only closes the dialog, so the selection and the action mode stay
                        // as they were.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.create().show();
                        return true;
                    case R.id.item_sum:
                        // Retrieve the records from the ids in the store
                        final LiveData<List<Record>> sumRecords;
                        // The ids are copied into a long array because getRecords takes a long[]
                        // rather than the list.
                        long[] sumIds = new long[selectedIds.size()];
                        for (int i = 0; i < selectedIds.size(); i++) {
                            sumIds[i] = selectedIds.get(i);
                        }
                        sumRecords = recordViewModel.getRecords(sumIds);
                        sumRecords.observe(MainActivity.this, new Observer<List<Record>>() {
                            @Override
                            public void onChanged(@Nullable List<Record> records) {
                                // There are three cases. Records in one currency with isOnline
                                // false get a sum in that currency only. Any selection gets a
                                // converted sum when isOnline is true. Mixed currencies with
                                // isOnline false get only a message asking for a connection.
                                if (CurrencyConfig.sameCurrency(records) && !CurrencyConfig.isOnline()) {
                                    // Without rates only the sum in the records' own currency is shown
                                    CurrencyConfig recordsCurrency = CurrencyConfig.forId(records.get(0).getCurrency());
                                    double sum = 0d;
                                    for (Record record : records) {
                                        // Coins are stored as cents and notes as whole units.
                                        // Example: coins 150 and notes 20 give 1.5 + 20 = 21.5.
                                        sum += (record.getCoins() / 100d) + record.getNotes();
                                    }
                                    StringBuilder offlineMessage = new StringBuilder();
                                    offlineMessage.append(String.format(getString(R.string.in), recordsCurrency.getName())).append("\n")
                                            .append(String.format(getString(recordsCurrency.getStringIds()[0]), sum)).append("\n\n")
                                            .append(getString(R.string.connect_to_the_internet_to_convert));
                                    AlertDialog.Builder offlineBuilder = new AlertDialog.Builder(MainActivity.this);
                                    offlineBuilder.setTitle(R.string.sum);
                                    offlineBuilder.setMessage(offlineMessage.toString());
                                    offlineBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    offlineBuilder.create().show();
                                    // A new download is started so that a later sum can convert.
                                    fetchRates();
                                } else if (CurrencyConfig.isOnline()) {
                                    // Both maps get a 0 entry for every code in currencies, so the
                                    // get calls below find a value for those codes instead of
                                    // null.
                                    HashMap<Integer, Double> sums = new HashMap<>();
                                    HashMap<Integer, Double> converted = new HashMap<>();
                                    for (CurrencyConfig moeda : currencies) {
                                        sums.put(moeda.getCode(), 0d);
                                        converted.put(moeda.getCode(), 0d);
                                    }
                                    // Totals are grouped by the record's currency code. Example:
                                    // two USD records worth 1.50 and 3.00 leave sums[USD] at 4.5.
                                    for (Record record : records) {
                                        int currencyCode = record.getCurrency();
                                        double recordSum = (record.getCoins() / 100d) + record.getNotes();
                                        double total = sums.get(currencyCode) + recordSum;
                                        sums.put(currencyCode, total);
                                    }
                                    // The BRL entry of converted is used as the accumulator for
                                    // every per-currency sum expressed in BRL through
                                    // CurrencyConfig.toBrl.
                                    converted.put(CurrencyTables.brlConfig.getCode(), 0d);
                                    for (Map.Entry<Integer, Double> entries : sums.entrySet()) {
                                        int currencyCode = entries.getKey();
                                        double value = converted.get(CurrencyTables.brlConfig.getCode());
                                        double recordSum = entries.getValue();
                                        converted.put(CurrencyTables.brlConfig.getCode(), value + CurrencyConfig.toBrl(recordSum, currencyCode));
                                    }
                                    // Each entry is then replaced by the BRL total converted with
                                    // fromBrl into that entry's currency, so each line of the
                                    // dialog shows the whole selection in one currency.
                                    for (Map.Entry<Integer, Double> entries : converted.entrySet()) {
                                        int currencyCode = entries.getKey();
                                        double targetSum = converted.get(CurrencyTables.brlConfig.getCode());
                                        converted.put(entries.getKey(), CurrencyConfig.fromBrl(targetSum, currencyCode));
                                    }
                                    StringBuilder sumMessage = new StringBuilder();
                                    boolean firstEntry = true;
                                    // firstEntry puts the blank-line separator only between
                                    // entries, not before the first.
                                    for (Map.Entry<Integer, Double> entries : converted.entrySet()) {
                                        if (!firstEntry) {
                                            sumMessage.append("\n\n");
                                        } else {
                                            firstEntry = false;
                                        }
                                        int code = entries.getKey();
                                        CurrencyConfig currency = CurrencyConfig.forId(code);
                                        sumMessage.append(String.format(getString(R.string.in), currency.getName()));
                                        sumMessage.append("\n");
                                        // The first string id of a currency is the format used for
                                        // a sum amount.
                                        sumMessage.append(String.format(getString(currency.getStringIds()[0]), entries.getValue()));
                                    }
                                    AlertDialog.Builder successBuilder = new AlertDialog.Builder(MainActivity.this);
                                    successBuilder.setTitle(R.string.sum);
                                    successBuilder.setMessage(sumMessage.toString());
                                    successBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    successBuilder.create().show();
                                } else {
                                    AlertDialog.Builder errorBuilder = new AlertDialog.Builder(MainActivity.this);
                                    errorBuilder.setTitle(R.string.sum);
                                    errorBuilder.setMessage(R.string.connect_to_the_internet_to_convert);
                                    errorBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorBuilder.create().show();
                                    fetchRates();
                                }
                                // The observer is removed after its first delivery, so later
                                // database changes do not open the sum dialog again.
                                sumRecords.removeObservers(MainActivity.this);
                            }
                        });
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                // Ending the mode, whether by finish, back or the done button, resets the
                // selection state.
                checkedCount = 0;
                selectedIds.clear();
            }

        });

        // Opens a popup menu with the actions for the clicked record
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                // A one-element array lets the inner listeners set the flag, because captured
                // locals must be final. Once it is true, later deliveries from the observer skip
                // the popup.
                final boolean[] finished = {false};
                final LiveData<List<Record>> recordLiveData = recordViewModel.getRecord(id);
                recordLiveData.observe(MainActivity.this, new Observer<List<Record>>() {
                    @Override
                    public void onChanged(@Nullable final List<Record> records) {
                        // A null or empty list means no record has this id, and no popup is shown.
                        if (!finished[0] && records != null && records.size() != 0) {
                            final Record record = records.get(0);
                            // The menu opens once, for this tap; later changes to the record don't reopen it
                            recordLiveData.removeObservers(MainActivity.this);
                            // The currency field is shared, so the popup actions, the dialogs and
                            // plus and minus all read the tapped record's currency.
                            currency = CurrencyConfig.forId(record.getCurrency());
                            final PopupMenu popup = new PopupMenu(MainActivity.this, view);
                            popup.setGravity(Gravity.RIGHT);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.action_edit:
                                            popup.dismiss();
                                            Intent intent = new Intent(MainActivity.this, CalculatorActivity.class);
                                            // Passing both the id and the currency code lets the
                                            // calculator open the existing record instead of
                                            // starting a new one.
                                            intent.putExtra("id", id);
                                            intent.putExtra("code", currency.getCode());
                                            finished[0] = true;
                                            startActivity(intent);
                                            // The flag is set before this activity resumes again,
                                            // so the return from editing skips the password
                                            // screen.
                                            CurrencyTables.skipLock = true;
                                            return true;

                                        case R.id.action_add_coins:
                                            // The counts and cents are captured when the dialog
                                            // opens, and the save button adds the new entries on
                                            // top of them.
                                            final int startingCoins = record.getCoins();
                                            final String startingCoinsValuesString = record.getCoinsValues();
                                            View coinDialogView = View.inflate(MainActivity.this, currency.getCoinLayout(), null);
                                            AlertDialog.Builder coinBuilder = new AlertDialog.Builder(MainActivity.this);
                                            // A dialog closed with back skipped resetDialogState
                                            total = 0d;
                                            totalView = coinDialogView.findViewById(R.id.total_coins);
                                            // The coin fields are the first coinCount entries of
                                            // getEditTextIds, in the same order as the
                                            // denomination values.
                                            int coinCount = currency.getCoinCount();

                                            int[] coinViewIds = currency.getEditTextIds();
                                            coinViews = new TextView[coinCount];
                                            for (int i = 0; i < coinCount; i++) {
                                                coinViews[i] = coinDialogView.findViewById(coinViewIds[i]);
                                            }
                                            coinBuilder.setView(coinDialogView);
                                            coinBuilder.setTitle(getString(R.string.add_coins));
                                            coinBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    double[] values = currency.getValues();
                                                    int amount = 0;
                                                    // coinsValues holds one count per denomination,
                                                    // joined with ", ". Each typed count is added to the
                                                    // stored count at the same index. Example: "2, 0, 1"
                                                    // with 3 typed in the first field becomes "5, 0, 1".
                                                    String[] startingValues = startingCoinsValuesString.split(", ");
                                                    for (int i = 0; i < coinViews.length; i++) {
                                                        if (!TextUtils.isEmpty(coinViews[i].getText())) {
                                                            int value = Integer.parseInt(coinViews[i].getText().toString());
                                                            startingValues[i] = String.valueOf(Integer.parseInt(startingValues[i]) + value);
                                                            // Each entry is turned into cents. Example: 3 coins
                                                            // worth 0.25 add round(3 × 0.25 × 100) = 75.
                                                            // Rounding absorbs floating-point error, such as 0.1
                                                            // × 3 × 100 giving 30.000000000000004.
                                                            amount += Math.round(value * values[i] * 100);
                                                        }
                                                    }
                                                    // New cents are added to the cents already stored in
                                                    // the record, so the record's total only grows here.
                                                    amount = startingCoins + amount;
                                                    String newCoinsValues = TextUtils.join(", ", startingValues);
                                                    record.setCoins(amount);
                                                    record.setCoinsValues(newCoinsValues);
                                                    finished[0] = true;
                                                    // The update is sent before the shared dialog fields
                                                    // are cleared. The list observer then shows the new
                                                    // amounts.
                                                    recordViewModel.update(record);
                                                    resetDialogState();
                                                    dialog.dismiss();
                                                }
                                            });
                                            coinBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    resetDialogState();
                                                    finished[0] = true;
                                                    dialog.dismiss();
                                                }
                                            });
                                            coinBuilder.create().show();
                                            popup.dismiss();
                                            return true;

                                        case R.id.action_add_notes:
                                            final int startingNotes = record.getNotes();
                                            final String startingNotesValuesString = record.getNotesValues();
                                            AlertDialog.Builder notesBuilder = new AlertDialog.Builder(MainActivity.this);
                                            total = 0d;
                                            View notesDialogView = View.inflate(MainActivity.this, currency.getNoteLayout(), null);
                                            totalView = notesDialogView.findViewById(R.id.total_notes);
                                            // The note fields and note values follow the coin ones
                                            // in the id and value arrays, so every note index is
                                            // shifted by the coin count.
                                            final int notesOffset = currency.getCoinCount();
                                            int noteCount = currency.getNoteCount();
                                            int[] noteViewIds = currency.getEditTextIds();
                                            noteViews = new TextView[noteCount];
                                            for (int i = 0; i < noteCount; i++) {
                                                noteViews[i] = notesDialogView.findViewById(noteViewIds[i + notesOffset]);
                                            }
                                            notesBuilder.setView(notesDialogView);
                                            notesBuilder.setTitle(getString(R.string.add_notes));
                                            notesBuilder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    double[] values = currency.getValues();
                                                    int amount = 0;
                                                    String[] startingValues = startingNotesValuesString.split(", ");
                                                    for (int i = 0; i < noteViews.length; i++) {
                                                        if (!TextUtils.isEmpty(noteViews[i].getText())) {
                                                            int value = Integer.parseInt(noteViews[i].getText().toString());
                                                            startingValues[i] = String.valueOf(Integer.parseInt(startingValues[i]) + value);
                                                            // The compound assignment narrows the double product
                                                            // to int, so notes are kept as whole units. Example:
                                                            // 2 notes worth 50 add 100.
                                                            amount += value * values[notesOffset + i];
                                                        }
                                                    }
                                                    // Like coins, new note units are added to the units
                                                    // already stored in the record.
                                                    amount = startingNotes + amount;
                                                    String newNotesValues = TextUtils.join(", ", startingValues);
                                                    record.setNotes(amount);
                                                    record.setNotesValues(newNotesValues);
                                                    finished[0] = true;
                                                    recordViewModel.update(record);
                                                    resetDialogState();
                                                    dialog.dismiss();
                                                }
                                            });
                                            notesBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancel clears the shared dialog fields so that
                                                    // plus and minus have no stale views.
                                                    resetDialogState();
                                                    dialog.dismiss();
                                                }
                                            });
                                            notesBuilder.create().show();
                                            popup.dismiss();
                                            return true;

                                        case R.id.action_share_list_item:
                                            String title = record.getTitle();
                                            long datetime = record.getDatetime();
                                            double coins = record.getCoins();
                                            double notes = record.getNotes();
                                            String cValues = record.getCoinsValues();
                                            String nValues = record.getNotesValues();
                                            int cCount = currency.getCoinCount();
                                            StringBuilder recordText = new StringBuilder();
                                            // The record's timestamp is formatted as day, month,
                                            // year, hour and minute. A record with no title shows
                                            // only the date.
                                            String date = DateFormat.format("dd/MM/yyyy - HH:mm", new Date(datetime)).toString();
                                            if (TextUtils.isEmpty(title)) {
                                                recordText.append(date);
                                            } else {
                                                recordText.append(title).append(" (").append(date).append(")");
                                            }
                                            recordText.append("\n\n");
                                            recordText.append(getString(R.string.coins));
                                            // Counts come from the ", "-joined string. An empty
                                            // entry is written as 0, followed by the label of its
                                            // denomination.
                                            String[] coinValues = cValues.split(", ");
                                            int[] labelIds = currency.getLabelIds();
                                            for (int i = 0; i < coinValues.length; i++) {
                                                recordText.append("\n").append(TextUtils.isEmpty(coinValues[i]) ? "0" : coinValues[i]).append(" ").append(getString(labelIds[i]));
                                            }
                                            recordText.append("\n").append("------------------------------").append("\n");
                                            // Coins are stored in cents, so they are divided by
                                            // 100 before formatting. String ids 1, 2 and 3 of the
                                            // currency format the coin total, the note total and
                                            // the grand total.
                                            recordText.append(String.format(getString(currency.getStringIds()[1]), coins / 100)).append("\n\n");
                                            recordText.append(getString(R.string.notes));
                                            // The note counts reuse the array, and their labels
                                            // are shifted by the coin count because the label ids
                                            // list coins first.
                                            coinValues = nValues.split(", ");
                                            for (int i = 0; i < coinValues.length; i++) {
                                                recordText.append("\n").append(TextUtils.isEmpty(coinValues[i]) ? "0" : coinValues[i]).append(" ").append(getString(labelIds[i + cCount]));
                                            }

                                            recordText
                                                    .append("\n").append("------------------------------").append("\n")
                                                    .append(String.format(getString(currency.getStringIds()[2]), notes)).append("\n\n")
                                                    .append(String.format(getString(currency.getStringIds()[3]), coins / 100 + notes));

                                            Intent sharingIntent = new Intent();
                                            sharingIntent.setAction(Intent.ACTION_SEND);
                                            sharingIntent.putExtra(Intent.EXTRA_TEXT, recordText.toString());
                                            sharingIntent.setType("text/plain");
                                            popup.dismiss();
                                            // A chooser lets the user pick the app that receives
                                            // the plain-text summary.
                                            startActivity(Intent.createChooser(sharingIntent, getResources().getText(R.string.send_to)));
                                            return true;
                                        default:
                                            popup.dismiss();
                                            return false;
                                    }
                                }
                            });
                            // The menu is inflated after the click listener is set, then shown
                            // anchored to the tapped row and aligned right.
                            popup.getMenuInflater().inflate(R.menu.list_item_actions, popup.getMenu());
                            popup.show();
                        }
                    }
                });

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu without the remove-ads action is used once adsRemoved is true. queryPurchases
        // can switch to it by invalidating the options menu.
        if (CurrencyTables.adsRemoved) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.main_menu_ads, menu);
        }
        return true;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Owned purchases are checked as soon as the service connects, so an ad-free purchase
            // made earlier is detected.
            queryPurchases();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the remove-ads action fall through to the try-again
            // message.
            billingService = null;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is unbound only when a binder was received.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_left_right_enter_1, R.anim.anim_left_right_exit_1);
            // Returning from settings does not ask for the password.
            CurrencyTables.skipLock = true;
            return true;
        } else if (id == R.id.action_remove_ads) {
            Bundle buyIntentBundle = null;
            if (billingService != null) {
                try {
                    // The request uses billing API version 3 for the in-app product "no_ads". The
                    // bundle stays null when the service is not connected or the remote call
                    // throws, and the user is then told to try again later.
                    buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), "no_ads", "inapp", "");
                } catch (RemoteException rme) {
                    rme.printStackTrace();
                }
            }

            if (buyIntentBundle != null) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try {
                    if (pendingIntent != null) {
                        // Request code 1001 is the one onActivityResult checks. The three zeros
                        // leave the fill-in intent's flags and extra flags unset.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    } else {
                        Toast.makeText(this, R.string.remove_ads_error, Toast.LENGTH_SHORT).show();
                    }
                } catch (IntentSender.SendIntentException e1) {
                    e1.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.try_again_later, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.action_share_with_friends) {
            // Shares a fixed text containing the app's store address through a chooser.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.contadordemoedasenotas");
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_contador_with_friends)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase started with request code 1001 is handled. Canceled or failed results
        // leave the ads on.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Parsing serves only as a check that the purchase data is valid JSON. A
                    // JSONException shows the error toast and leaves the preference unchanged.
                    JSONObject jo = new JSONObject(purchaseData);
                    Toast.makeText(this, getString(R.string.removed_ads_success), Toast.LENGTH_LONG).show();
                    // commit writes synchronously, so the new instance started next reads "prm" as
                    // true.
                    prefs.edit().putBoolean("prm", true).commit();
                    // The activity is restarted because the ad-free layout is chosen only in
                    // onCreate.
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } catch (JSONException e) {
                    Toast.makeText(this, getString(R.string.remove_ads_error), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    private void queryPurchases() {
        // Query purchased items
        Bundle ownedItems = null;
        try {
            // A RemoteException is logged and leaves ownedItems null, and nothing changes.
            ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (ownedItems != null) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means success, and only then are the lists read.
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                try {
                    // Looking into the purchased items to see whether the ads were removed or not
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String sku = ownedSkus.get(i);
                        // The write happens only when the flag is not yet stored. The layout with
                        // the banner stays until the activity is created again.
                        if (sku.equals("no_ads") && !prefs.getBoolean("prm", false)) {
                            prefs.edit().putBoolean("prm", true).commit();
                            CurrencyTables.adsRemoved = true;
                            // Invalidating the options menu runs onCreateOptionsMenu again, which
                            // now picks the menu without the remove-ads action.
                            supportInvalidateOptionsMenu();
                        }
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        }
    }

    private void fetchRates() {
        // BRL is the base of every conversion, so its rate is fixed at 1 before the USD and EUR
        // rates arrive.
        CurrencyTables.brlConfig.setRate(1);
        FetchRatesTask fetchRatesTask = new FetchRatesTask();
        fetchRatesTask.execute();
    }

    // Downloads the current USD and EUR rates
    static class FetchRatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            OkHttpClient httpClient = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder();
            // The host can be replaced through the "rates.host" system property. Otherwise the
            // built-in default host is used.
            Request request = requestBuilder.url(System.getProperty("rates.host", "http://api.promasters.net.br") + "/cotacao/v1/valores?moedas=USD,EUR&alt=json").build();
            try {
                Response response;
                response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    // The reply is expected to hold a "valores" object with a USD and an EUR
                    // object, each carrying its rate under "valor".
                    JSONObject mainObject = new JSONObject(response.body().string());
                    JSONObject jsonObject = (JSONObject) mainObject.get("valores");
                    JSONObject usdObject = (JSONObject) jsonObject.get("USD");
                    CurrencyTables.usdConfig.setRate((double) usdObject.get("valor"));
                    JSONObject eurObject = (JSONObject) jsonObject.get("EUR");
                    CurrencyTables.eurConfig.setRate((double) eurObject.get("valor"));
                } else {
                    // An unsuccessful reply is closed without parsing, and the previous rates
                    // remain.
                    response.close();
                }
            } catch (JSONException e) {
                // Parse and network errors are only logged, so the rates keep whatever values they
                // had before.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The password flag is read again on every resume rather than cached from onCreate.
        CurrencyTables.hasPassword = prefs.getBoolean("hp", false);
        if (CurrencyTables.hasPassword && !CurrencyTables.skipLock) {
            openPassword();
        } else {
            // The skip applies to one resume only, so the next return from outside the app asks
            // for the password again.
            CurrencyTables.skipLock = false;
        }
    }

    public void plus(View view) {
        // The tapped button's id is mapped to a field index. Indexes below the coin count are
        // coins, and the rest index into the note fields after subtracting that count. This needs
        // an open add dialog, because currency and the field arrays are set only while one is
        // shown.
        int viewIndex = CurrencyConfig.indexOfView(view.getId(), currency);
        int coinCount = currency.getCoinCount();

        TextView textView;

        if (viewIndex >= coinCount) {
            textView = noteViews[viewIndex - coinCount];
        } else {
            textView = coinViews[viewIndex];
        }

        // The field's text must parse as an integer, since the increment builds on the current
        // count.
        int value = Integer.parseInt(textView.getText().toString());

        // The count stops at 998. Example: 997 becomes 998, and a further tap at 998 changes
        // nothing, including the total.
        if (value < 998) {
            value++;
            textView.setText(String.valueOf(value));

            // The denomination value of the changed field is added. Example: one more 0.25 coin
            // raises the total by 0.25.
            double multiplier = CurrencyConfig.valueOfView(textView.getId(), currency);
            total += multiplier;

            // The fifth string id of the currency formats the running total shown in the dialog.
            totalView.setText(String.format(getString(currency.getStringIds()[4]), total));
        }
    }

    public void minus(View view) {
        int viewIndex = CurrencyConfig.indexOfView(view.getId(), currency);
        int coinCount = currency.getCoinCount();

        TextView textView;

        if (viewIndex >= coinCount) {
            textView = noteViews[viewIndex - coinCount];
        } else {
            textView = coinViews[viewIndex];
        }

        int value = Integer.parseInt(textView.getText().toString());

        // The count never goes below 0, so the total is reduced only when a unit was actually
        // removed.
        if (value > 0) {
            value--;
            textView.setText(String.valueOf(value));

            double multiplier = CurrencyConfig.valueOfView(textView.getId(), currency);
            total -= multiplier;

            totalView.setText(String.format(getString(currency.getStringIds()[4]), total));

        }
    }

    private void bindViews() {
        // These lookups must follow the final setContentView in onCreate.
        listView = findViewById(R.id.list_view);
        fabMenu = findViewById(R.id.floating_action_menu);
        fabBrl = findViewById(R.id.fab_brl);
        fabUsd = findViewById(R.id.fab_usd);
        fabEur = findViewById(R.id.fab_eur);
    }

    private void openPassword() {
        // The password screen is opened on top of this activity.
        Intent intent = new Intent(this, PasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Clears the state shared by the add dialogs and plus and minus. After this, currency is null
     * until another popup sets it.
     */
    private void resetDialogState() {
        currency = null;
        total = 0d;
        coinViews = null;
        noteViews = null;
        totalView = null;
    }
}
