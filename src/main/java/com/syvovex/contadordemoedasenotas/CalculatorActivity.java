package com.syvovex.contadordemoedasenotas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.syvovex.contadordemoedasenotas.data.Record;
import com.syvovex.contadordemoedasenotas.data.RecordViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Calculator screen for one currency, chosen by the "code" extra. It creates a new record when the
 * "id" extra is absent (-1) and edits the stored one otherwise. Totals are recomputed on every
 * keystroke, and any change marks the screen dirty so leaving asks before discarding.
 */
public class CalculatorActivity extends AppCompatActivity {

    // Input fields for coins and notes
    private EditText[] coinInputs;
    private EditText[] noteInputs;
    // Text views where the subtotal of each coin and note is shown
    private TextView[] coinSubtotals;
    private TextView[] noteSubtotals;
    // Keys under which the input values are saved in instance state
    private String[] inputKeys;

    private TextView totalCoins;
    private TextView totalNotes;
    private TextView totalText;

    // Subtotals
    private double coinTotal;
    private double noteTotal;

    // How many coin and note fields we have
    private int coinCount;
    private int noteCount;

    // Values of coins and notes
    private double[] values;
    // IDs of the Clear buttons, in the same order as the input fields
    private int[] clearIds;

    // All coin and note input fields, in order
    private ArrayList<EditText> inputs = new ArrayList<>();

    private Button clearAllButton;
    private EditText titleEditText;
    private EditText dateTimeEditText;

    private RecordViewModel viewModel;
    private Record record;
    private Locale locale;
    private long recordId = -1;

    private long timestamp = 0;

    // The date and time chosen in the pickers
    private int pickedYear;
    private int pickedMonth;
    private int pickedDay;
    private int pickedHour;
    private int pickedMinute;

    // Specific calculator data
    private CurrencyConfig config;

    // We need this to show ads
    private InterstitialAd interstitialAd;

    // This is used to check if the record have been modified by the user
    private boolean dirty = false;

    private Button saveButton;

    private ScrollView scrollView;

    /**
     * The fallback View only exists so there is some view to ask for a window token when nothing
     * has focus.
     */
    static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The listener runs only on "discard"; "keep editing" just dismisses and leaves the screen as
     * it is.
     */
    private void showDiscardDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.discard_changes);
        builder.setMessage(R.string.are_you_sure_discard);

        builder.setPositiveButton(R.string.discard, listener);
        builder.setNegativeButton(R.string.keep_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (dialogInterface != null) {
                    dialogInterface.dismiss();
                }
            }
        });

        builder.create().show();
    }

    /**
     * config must be set before this runs. Input and subtotal IDs are ordered coins first, then
     * notes, and values follows the same order, so a note's value sits at coinCount + i.
     */
    private void bindViews() {
        locale = getResources().getConfiguration().locale;

        scrollView = findViewById(R.id.scroll_view);

        coinCount = config.getCoinCount();
        noteCount = config.getNoteCount();
        int[] inputIds = config.getEditTextIds();
        int[] subtotalIds = config.getSubtotalIds();
        clearIds = config.getClearIds();
        values = config.getValues();

        // Coin stuff
        coinInputs = new EditText[coinCount];
        coinSubtotals = new TextView[coinCount];
        // The bound is inputIds.length - noteCount, so inputIds must hold exactly coinCount +
        // noteCount entries.
        for (int i = 0; i < inputIds.length - noteCount; i++) {
            coinInputs[i] = findViewById(inputIds[i]);
            coinSubtotals[i] = findViewById(subtotalIds[i]);
        }
        // Note stuff
        noteInputs = new EditText[noteCount];
        noteSubtotals = new TextView[noteCount];
        for (int i = 0; i < noteInputs.length; i++) {
            noteInputs[i] = findViewById(inputIds[coinCount + i]);
            noteSubtotals[i] = findViewById(subtotalIds[coinCount + i]);
        }
        // Automatically grouped variables
        inputs.addAll(Arrays.asList(coinInputs));
        inputs.addAll(Arrays.asList(noteInputs));

        // The keys for input values in instance state
        inputKeys = config.getInputKeys();

        // Total text views
        totalCoins = findViewById(R.id.total_coins);
        totalNotes = findViewById(R.id.total_notes);
        totalText = findViewById(R.id.total_text_view);

        // Buttons, text fields, etc
        clearAllButton = findViewById(R.id.clear_all_button);
        titleEditText = findViewById(R.id.title_edit_text);
        dateTimeEditText = findViewById(R.id.datetime_edit_text);
        saveButton = findViewById(R.id.save_button);
    }

    /**
     * Besides returning the sum, this rewrites every coin subtotal view, so calling it has visible
     * side effects. An empty field counts as 0. Text that is not an int (for example, beyond int
     * range) makes parseInt throw NumberFormatException. Example: 3 coins of 0.25 give 0.75, shown
     * as "0.75", or "0,75" in a comma locale.
     */
    private double sumCoins() {
        double total = 0;

        for (int i = 0; i < coinCount; i++) {
            String stringValue = coinInputs[i].getText().toString();

            if (TextUtils.isEmpty(stringValue)) {
                coinSubtotals[i].setText(String.format(locale, "%1$.2f", 0.0));
            } else {
                int intValue = Integer.parseInt(stringValue);
                double value = intValue * values[i];

                total = total + value;
                coinSubtotals[i].setText(
                        String.format(locale, "%1$.2f", value));
            }
        }

        return total;
    }

    private void updateCoinTotal() {
        coinTotal = sumCoins();
        // labels[1], [2] and [3] are format strings for the coin, note and grand totals, each
        // taking one double.
        totalCoins.setText(String.format(locale, getResources().getString(config.getStringIds()[1]), coinTotal));
        updateGrandTotal();
    }

    /**
     * Same as sumCoins, for notes; their values start at values[coinCount].
     */
    private double sumNotes() {
        double total = 0;

        for (int i = 0; i < noteCount; i++) {
            String stringValue = noteInputs[i].getText().toString();

            if (TextUtils.isEmpty(stringValue)) {
                noteSubtotals[i].setText(String.format(locale, "%1$.2f", 0.0));
            } else {
                int intValue = Integer.parseInt(stringValue);
                double value = intValue * values[coinCount + i];

                total = total + value;
                noteSubtotals[i].setText(
                        String.format(locale, "%1$.2f", value));
            }
        }

        return total;
    }

    private void updateNoteTotal() {
        noteTotal = sumNotes();
        totalNotes.setText(String.format(locale, getResources().getString(config.getStringIds()[2]), noteTotal));
        updateGrandTotal();
    }

    private void updateGrandTotal() {
        totalText.setText(String.format(locale, getResources().getString(config.getStringIds()[3]), (coinTotal + noteTotal)));
    }

    /**
     * The header depends on which of title and date/time are filled; with neither there is no
     * header at all. The total lines are copied from the views, so they must already be current.
     */
    private String buildShareText() {
        StringBuilder formattedString = new StringBuilder();

        // Record name and date and time
        Editable title = titleEditText.getText();
        Editable dateTime = dateTimeEditText.getText();
        boolean nameMissing = TextUtils.isEmpty(title);
        boolean dateTimeMissing = TextUtils.isEmpty(dateTime);

        // Only record name
        if (!nameMissing && dateTimeMissing) {
            formattedString.append(title).append("\n").append("\n");
        }
        // Only date and time
        else if (nameMissing && !dateTimeMissing) {
            formattedString.append(dateTime).append("\n").append("\n");
        }
        // Both record name and date and time
        else if (!nameMissing && !dateTimeMissing) {
            formattedString.append(title).append(" (").append(dateTime).append(")").append("\n").append("\n");
        }

        // Coin values
        formattedString.append(getString(R.string.coins));

        String[] values = new String[coinCount];
        for (int i = 0; i < coinCount; i++) {
            values[i] = coinInputs[i].getText().toString();
        }

        // Build the coin values with labels
        int[] labels = config.getLabelIds();
        for (int i = 0; i < values.length; i++) {
            formattedString.append("\n").append((TextUtils.isEmpty(values[i]) ? "0" : values[i])).append(" ").append(getString(labels[i]));
        }

        formattedString.append("\n").append("------------------------------").
                append("\n").append(totalCoins.getText()).append("\n").append("\n").
                append(getString(R.string.notes));

        // Note values
        String[] noteValues = new String[noteCount];
        for (int i = 0; i < noteCount; i++) {
            noteValues[i] = noteInputs[i].getText().toString();
        }

        // Build the note values with labels
        for (int i = 0; i < noteValues.length; i++) {
            formattedString.append("\n").append((TextUtils.isEmpty(noteValues[i]) ? "0" : noteValues[i])).
                    append(" ").append(getString(labels[coinCount + i]));
        }

        formattedString.append("\n").append("------------------------------").
                append("\n").append(totalNotes.getText()).append("\n").append("\n").
                append(totalText.getText());

        return formattedString.toString();
    }

    // For the Clear buttons (X)
    public void clearEditText(View view) {
        // clearIds holds every Clear button ID, notes included, in the same order as inputs, so
        // index i maps a button to its field. An unknown ID clears nothing, but the keyboard is
        // still hidden. Clearing fires the text watcher, which recomputes totals and marks the
        // screen dirty.
        int buttonId = view.getId();

        for (int i = 0; i < clearIds.length; i++) {
            if (clearIds[i] == buttonId) {
                EditText editText = inputs.get(i);
                editText.setText(null);
                editText.requestFocus();
                break;
            }
        }

        hideKeyboard(CalculatorActivity.this);
    }

    /**
     * A timestamp of 0 means no date/time was picked, so nothing is saved and false is returned.
     * Returns true once the record is handed to the view model.
     */
    boolean saveRecord() {
        if (timestamp != 0) {
            // All right, we can add the record
            int coinsTotal = (int) Math.round(sumCoins() * 100);
            // Notes are stored as whole units; any fraction is cut off, so 50.0 becomes 50 and 5.5
            // would become 5.
            int notesTotal = (int) sumNotes();

            // We first build the coin values
            String[] coinValues = new String[config.getCoinCount()];
            for (int i = 0; i < coinInputs.length; i++) {
                if (TextUtils.isEmpty(coinInputs[i].getText())) {
                    coinValues[i] = "0";
                } else {
                    coinValues[i] = coinInputs[i].getText().toString();
                }
            }
            // Counts are stored as text joined by ", ", with empty fields written as "0". onCreate
            // splits on this exact separator and turns "0" back into an empty field.
            String coinString = TextUtils.join(", ", coinValues);

            // Now we build the note values
            String[] noteValues = new String[config.getNoteCount()];
            for (int i = 0; i < noteInputs.length; i++) {
                Editable buffer = noteInputs[i].getText();
                if (TextUtils.isEmpty(buffer)) {
                    noteValues[i] = "0";
                } else {
                    noteValues[i] = buffer.toString();
                }
            }
            String noteString = TextUtils.join(", ", noteValues);

            // Now add the value to the database.
            String title = titleEditText.getText().toString();

            record.setTitle(title);
            record.setDatetime(timestamp);
            record.setCoins(coinsTotal);
            record.setCoinsValues(coinString);
            record.setNotes(notesTotal);
            record.setNotesValues(noteString);

            // The insert gives the record its new id, so a later save on this screen updates it.
            if (record.getId() == 0) {
                // If the record does not exist yet, just add it
                viewModel.insert(record);
            } else {
                viewModel.update(record);
            }

            return true;
        } else {
            // Date and time were not set
            Toast toast = Toast.makeText(CalculatorActivity.this,
                    getResources().getString(R.string.select_datetime),
                    Toast.LENGTH_SHORT);
            toast.show();

            return false;
        }
    }

    void openPasswordScreen() {
        Intent intent = new Intent(CalculatorActivity.this, PasswordActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // skipLock stops the next onResume from opening the password screen.
        if (!dirty) {
            CurrencyTables.skipLock = true;
            super.onBackPressed();
        } else {
            showDiscardDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    CurrencyTables.skipLock = true;
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Here we get the currency info and set it up
        Intent intent = getIntent();
        // A missing "code" extra falls back to 0.
        int currencyCode = intent.getIntExtra("code", 0);
        config = CurrencyConfig.forId(currencyCode);

        // The layout must be set before bindViews, because bindViews looks up views in it.
        setContentView(config.getLayoutId());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();

        // interstitialAd is left null when ads are removed. The save listener checks the same flag
        // first, so it never touches the null field.
        if (!CurrencyTables.adsRemoved) {
            // Ads
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.calculator_insterstitial_ad_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        viewModel =
                ViewModelProviders.of(this).get(RecordViewModel.class);

        // recordId == -1 is "new"
        recordId = getIntent().getLongExtra("id", -1);
        if (recordId == -1) {
            getSupportActionBar().setTitle(R.string.title_new);
            record = new Record(currencyCode, null, 0, 0, ",", 0, ",");
        } else {
            getSupportActionBar().setTitle(R.string.title_edit);
            ((TextView) findViewById(R.id.want_to_save_label)).
                    setText(getString(R.string.save_changes));
            saveButton.setText(getString(R.string.save_changes));

            viewModel.getRecord(recordId).observe(this, new Observer<List<Record>>() {
                @Override
                public void onChanged(List<Record> records) {
                    // This assumes the query returns at least one record. The stored value lists
                    // must have at least as many entries as there are inputs.
                    record = records.get(0);
                    // After a rotation the restored input stands, not the stored one
                    if (savedInstanceState != null) {
                        return;
                    }

                    String title = record.getTitle();
                    timestamp = record.getDatetime();
                    String[] buildCoinValues = record.getCoinsValues().split(", ");
                    String[] buildNoteValues = record.getNotesValues().split(", ");

                    for (int i = 0; i < coinInputs.length; i++) {
                        String coinValue = buildCoinValues[i];
                        if (coinValue.equals("0")) {
                            // Set empty EditText if the value was 0 in the database
                            coinInputs[i].setText(null);
                        } else {
                            coinInputs[i].setText(coinValue);
                        }
                    }

                    for (int i = 0; i < noteInputs.length; i++) {
                        String noteValue = buildNoteValues[i];
                        if (noteValue.equals("0")) {
                            // Set empty EditText if the value was 0 in the database
                            noteInputs[i].setText(null);
                        } else {
                            noteInputs[i].setText(noteValue);
                        }
                    }

                    titleEditText.setText(title);
                    CharSequence dateTime = DateFormat.format("dd/MM/yyyy - HH:mm", new Date(timestamp));
                    dateTimeEditText.setText(dateTime.toString());

                    // Filling the fields fires the text watchers, which set dirty. It is reset
                    // last so that loading alone does not count as an edit.
                    dirty = false;
                }
            });
        }

        // Each coin edit recomputes the coin total, then the grand total, and marks the screen
        // dirty.
        TextWatcher coinWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateCoinTotal();
                dirty = true;
            }
        };

        // Same as the coin watcher, for the note fields.
        TextWatcher noteWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNoteTotal();
                dirty = true;
            }
        };

        for (EditText coinInput : coinInputs) {
            coinInput.addTextChangedListener(coinWatcher);
        }

        for (EditText noteInput : noteInputs) {
            noteInput.addTextChangedListener(noteWatcher);
        }

        // Every setText(null) fires a watcher, so the totals drop to zero and the screen becomes
        // dirty.
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (EditText coinInput : coinInputs) {
                    coinInput.setText(null);
                }

                for (EditText noteInput : noteInputs) {
                    noteInput.setText(null);
                }

                coinInputs[0].requestFocus();
                // Show the top of the screen
                scrollView.smoothScrollTo(0, 0);

            }
        });

        // Date and time picker
        dateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date picker is shown first; the time dialog is built now with the current
                // hour and minute but only shown once a date is set. timestamp changes only when a
                // time is chosen, so cancelling either dialog keeps the previous value.
                final Calendar calendar = Calendar.getInstance();
                pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
                pickedMinute = calendar.get(Calendar.MINUTE);

                final TimePickerDialog dialog = new TimePickerDialog(CalculatorActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                                // Date was already set, now time was set. So set the
                                // text field to the full date and time
                                pickedHour = i;
                                pickedMinute = i1;

                                // Months are 0-based here, as from DatePicker. set() leaves the
                                // current seconds and milliseconds in place, and these end up in
                                // timestamp.
                                calendar.set(pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute);
                                Date time = calendar.getTime();
                                CharSequence dateTimeText = DateFormat.format("dd/MM/yyyy - HH:mm", time);
                                dateTimeEditText.setText(dateTimeText.toString());

                                timestamp = time.getTime();
                            }
                        },
                        pickedHour, pickedMinute, true);

                // The picked date fields must be set before the DatePickerDialog is built, because
                // it opens on them.
                pickedYear = calendar.get(Calendar.YEAR);
                pickedMonth = calendar.get(Calendar.MONTH);
                pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(CalculatorActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // The date was set, now set the time as well
                        pickedYear = i;
                        pickedMonth = i1;
                        pickedDay = i2;

                        dialog.show();
                    }
                }, pickedYear, pickedMonth, pickedDay).show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (saveRecord()) {
                    if (!CurrencyTables.adsRemoved && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // An ad is being shown, so we skip lock for ads
                        CurrencyTables.skipLock = true;
                    }
                    Toast.makeText(CalculatorActivity.this,
                            getResources().getString(R.string.saved),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.record_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                // It will be checked if this is an edit or a new calculation
                saveRecord();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
                return true;
            // Respond to a click on the "Up" arrow button in the app bar
            case android.R.id.home:
                if (!dirty) {
                    // Same lock skip as in onBackPressed before going up.
                    CurrencyTables.skipLock = true;
                    NavUtils.navigateUpFromSameTask(this);
                    return true;
                } else {
                    showDiscardDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            CurrencyTables.skipLock = true;
                            NavUtils.navigateUpFromSameTask(CalculatorActivity.this);
                        }
                    });
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This runs after onCreate, so the restored text overwrites what was loaded there. setText
     * fires the watchers, which recompute the totals and mark the screen dirty. A missing key
     * restores an empty field.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Let the superclass handle the base stuff
        super.onRestoreInstanceState(savedInstanceState);
        // We have to restore the input fields
        for (int i = 0; i < inputKeys.length; i++) {
            inputs.get(i).setText(savedInstanceState.getString(inputKeys[i], null));
        }

        // Restore the record title and date and time
        titleEditText.setText(savedInstanceState.getString("title"));
        dateTimeEditText.setText(savedInstanceState.getString("datetime"));
        timestamp = savedInstanceState.getLong("timestamp");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The password screen opens on every resume while a password exists, unless skipLock was
        // set just before. The reset means each skipLock covers only one resume.
        if (CurrencyTables.hasPassword && !CurrencyTables.skipLock) {
            openPasswordScreen();
        } else {
            // Reset the skipLock
            CurrencyTables.skipLock = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save coin and note inputs
        for (int i = 0; i < inputKeys.length; i++) {
            // Empty fields are saved as empty strings, in the same order as inputs.
            savedInstanceState.putString(inputKeys[i], inputs.get(i).getText().toString());
        }

        // Save the record title and date and time
        savedInstanceState.putString("title", titleEditText.getText().toString());
        savedInstanceState.putString("datetime", dateTimeEditText.getText().toString());
        savedInstanceState.putLong("timestamp", timestamp);

        // Always call the superclass so it can save the view hierarchy
        super.onSaveInstanceState(savedInstanceState);
    }
}
