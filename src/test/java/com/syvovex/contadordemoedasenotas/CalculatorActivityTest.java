/*
 * Drives the count screen under Robolectric and reaches it the way a user does: each test starts
 * from a real main screen, clicks a floating button, and builds the calculator from the intent
 * that click started. Helpers type quantities, read views and click them, and pickDate walks the
 * date dialog and then the time dialog. records() reads the stored counts through a fresh view
 * model after background work settles, so assertions see what reached the database. The tests
 * cover totals, clearing, saving, sharing, leaving with changes, rotation and editing a stored
 * count.
 */
package com.syvovex.contadordemoedasenotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovex.contadordemoedasenotas.data.Record;
import com.syvovex.contadordemoedasenotas.data.RecordViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    /**
     * The text the date field shows after pickDate. The date dialog takes a zero-based month, so
     * the month passed there is one less than the month shown here.
     */
    private static final String DATE = "15/03/2024 - 09:05";
    private MainActivity main;
    private ActivityController<CalculatorActivity> controller;
    private CalculatorActivity calc;

    @Before
    public void setUp() throws Exception {
        // Host.start resets static state and the database before any activity is built. The main
        // activity must exist because open clicks its floating buttons.
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open(int fab) {
        main.findViewById(fab).performClick();
        // Robolectric does not launch the calculator by itself, so the intent the main screen
        // tried to start is taken and built by hand with whatever extras the click put on it.
        show(shadowOf(main).getNextStartedActivity());
    }

    private void show(Intent intent) {
        // setup runs create, start and resume. The controller is kept so tests can recreate the
        // activity to mimic rotation.
        controller = Robolectric.buildActivity(CalculatorActivity.class, intent).setup();
        calc = controller.get();
    }

    private void type(int id, String text) {
        ((EditText) calc.findViewById(id)).setText(text);
    }

    private void has(String text, int id) {
        assertEquals(text, ((TextView) calc.findViewById(id)).getText().toString());
    }

    private void click(int id) {
        calc.findViewById(id).performClick();
    }

    private static void press(Dialog dialog, int button) {
        // Idling the main looper lets anything the click posted run before the caller looks for
        // the next dialog.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pickDate() {
        click(R.id.datetime_edit_text);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is zero-based; together with 9 and 5 for the time, these picks produce DATE.
        date.updateDate(2024, 2, 15);
        press(date, android.R.id.button1);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        press(time, android.R.id.button1);
    }

    private static List<Record> records() throws Exception {
        List<List<Record>> seen = new ArrayList<>();
        // Every emission is kept and the last one is returned, giving the newest list delivered
        // after background queries settle. If nothing was delivered, get(-1) throws and the test
        // fails.
        new RecordViewModel(RuntimeEnvironment.getApplication()).getAllRecords().observeForever(seen::add);
        Host.settle();
        return seen.get(seen.size() - 1);
    }

    // New count from each floating button, totals follow typing
    @Test
    public void newCountUpdatesRowAndTotals() {
        open(R.id.fab_brl);
        type(R.id.brl_coin_25_edit_text, "3");
        type(R.id.brl_note_100_edit_text, "1");
        // The subtotal is 3 × 0.25 = 0.75; the 100 note raises the grand total to 100.75.
        has("0.75", R.id.brl_coin_25_subtotal);
        has("Total em moedas: R$ 0.75", R.id.total_coins);
        has("Total em cédulas: R$ 100.00", R.id.total_notes);
        has("Total: R$ 100.75", R.id.total_text_view);
        // Reopening through another button switches the currency. The USD and EUR totals show that
        // each new screen counts only its newly typed note.
        open(R.id.fab_usd);
        type(R.id.usd_note_1_edit_text, "4");
        has("Total: US$ 4.00", R.id.total_text_view);
        open(R.id.fab_eur);
        type(R.id.eur_note_500_edit_text, "1");
        has("Total: € 500.00", R.id.total_text_view);
    }

    // X of a coin or note row, then Clear all
    @Test
    public void clearRowAndClearAll() {
        open(R.id.fab_brl);
        type(R.id.brl_coin_1_edit_text, "7");
        type(R.id.brl_note_2_edit_text, "3");
        type(R.id.brl_note_5_edit_text, "1");
        // Clearing the 2-note row empties its field and removes 3 × 2 from 11.07, leaving 5.07.
        // Clearing the one-cent row then removes the 0.07.
        click(R.id.clear_brl_note_2);
        has("", R.id.brl_note_2_edit_text);
        has("Total: R$ 5.07", R.id.total_text_view);
        click(R.id.clear_brl_coin_1);
        has("Total: R$ 5.00", R.id.total_text_view);
        click(R.id.clear_all_button);
        has("", R.id.brl_note_5_edit_text);
        has("Total: R$ 0.00", R.id.total_text_view);
    }

    // Date picker, then time picker; cancelling keeps the field
    @Test
    public void dateThenTimeFillsField() {
        open(R.id.fab_brl);
        pickDate();
        has(DATE, R.id.datetime_edit_text);
        click(R.id.datetime_edit_text);
        // Cancelling the date dialog must leave the previously chosen text untouched.
        ShadowDialog.getLatestDialog().cancel();
        has(DATE, R.id.datetime_edit_text);
    }

    // Save needs a date; stores cents and whole notes; listed
    @Test
    public void saveNeedsDateThenStoresAndLists() throws Exception {
        open(R.id.fab_brl);
        type(R.id.brl_coin_25_edit_text, "1");
        type(R.id.brl_coin_1_edit_text, "4");
        type(R.id.brl_note_50_edit_text, "1");
        // Without a date the save is refused with a toast, the screen stays open and nothing is
        // stored.
        click(R.id.save_button);
        assertEquals(calc.getString(R.string.select_datetime), ShadowToast.getTextOfLatestToast());
        assertFalse(calc.isFinishing());
        assertTrue(records().isEmpty());
        pickDate();
        click(R.id.save_button);
        assertEquals(calc.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        assertTrue(calc.isFinishing());
        Record record = records().get(0);
        // Coins are stored in cents: 0.25 + 4 × 0.01 gives 29. Notes are stored in whole units:
        // 50. The coin quantity list runs from the largest coin, so the 25 coin is third and the 1
        // coin sixth.
        assertEquals(29, record.getCoins());
        assertEquals(50, record.getNotes());
        assertEquals("0, 0, 1, 0, 0, 4", record.getCoinsValues());
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The list row shows 50 + 29/100 = 50.29 with the currency prefix.
        TextView item = list.getAdapter().getView(0, null, list).findViewById(R.id.record_total);
        assertEquals("R$ 50.29", item.getText().toString());
    }

    // Share saves when dated, once, and sends the count as text
    @Test
    public void shareSavesOnceAndOpensChooser() throws Exception {
        open(R.id.fab_brl);
        type(R.id.brl_coin_1_edit_text, "5");
        // Sharing an undated count still opens the chooser but stores nothing.
        shadowOf(calc).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(calc).getNextStartedActivity().getAction());
        assertTrue(records().isEmpty());
        type(R.id.title_edit_text, "Caixa");
        pickDate();
        // Once the count has a title and a date, share saves it and puts the title, date, each
        // quantity line and the total into the text.
        shadowOf(calc).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(calc).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("Caixa (" + DATE + ")\n\n"));
        assertTrue(shared.contains("\n5 " + calc.getString(R.string.brl_coins_1) + "\n"));
        assertTrue(shared.endsWith("Total: R$ 0.05"));
        assertEquals(1, records().size());
        // A later save updates the record that share created instead of adding a second one, so 6
        // one-cent coins store as 6.
        type(R.id.brl_coin_1_edit_text, "6");
        click(R.id.save_button);
        List<Record> stored = records();
        assertEquals(1, stored.size());
        assertEquals(6, stored.get(0).getCoins());
    }

    // Changes ask before leaving; Discard leaves without the lock
    @Test
    public void backAsksBeforeDiscarding() {
        open(R.id.fab_brl);
        // With no changes, back finishes at once, sets the static skipLock flag and shows no
        // dialog.
        calc.onBackPressed();
        assertTrue(calc.isFinishing());
        assertTrue(CurrencyTables.skipLock);
        assertNull(ShadowDialog.getLatestDialog());
        open(R.id.fab_brl);
        type(R.id.brl_coin_1_edit_text, "2");
        shadowOf(calc).clickMenuItem(android.R.id.home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The negative button keeps the screen and the typed quantity. The positive button, on the
        // second attempt below, discards the changes and finishes.
        press(dialog, android.R.id.button2);
        assertFalse(dialog.isShowing());
        has("2", R.id.brl_coin_1_edit_text);
        calc.onBackPressed();
        assertFalse(calc.isFinishing());
        press(ShadowDialog.getLatestDialog(), android.R.id.button1);
        assertTrue(calc.isFinishing());
        assertTrue(CurrencyTables.skipLock);
    }

    // Rotation keeps quantities (USD note_1 too), title and date
    @Test
    public void rotationKeepsInput() throws Exception {
        open(R.id.fab_usd);
        type(R.id.usd_coin_25_edit_text, "2");
        type(R.id.usd_note_1_edit_text, "7");
        type(R.id.title_edit_text, "Caixa");
        pickDate();
        // recreate mimics rotation. The total checks both rows: 2 × 0.25 + 7 = 7.50.
        calc = controller.recreate().get();
        has("2", R.id.usd_coin_25_edit_text);
        has("7", R.id.usd_note_1_edit_text);
        has("Caixa", R.id.title_edit_text);
        has(DATE, R.id.datetime_edit_text);
        has("Total: US$ 7.50", R.id.total_text_view);
        click(R.id.save_button);
        Record saved = records().get(0);
        // Code 1 is USD, matching the floating button used above. After an edit and a recreate,
        // the screen must keep the typed 9 rather than reload the stored 7.
        show(new Intent(main, CalculatorActivity.class).putExtra("id", saved.getId()).putExtra("code", 1));
        // Settling lets the stored record load before typing, so the load cannot overwrite the
        // edit.
        Host.settle();
        type(R.id.usd_note_1_edit_text, "9");
        calc = controller.recreate().get();
        Host.settle();
        has("9", R.id.usd_note_1_edit_text);
    }

    // A stored count opens filled; Save changes updates that row
    @Test
    public void editFillsAndUpdatesSameRow() throws Exception {
        open(R.id.fab_brl);
        type(R.id.brl_coin_10_edit_text, "2");
        type(R.id.title_edit_text, "Caixa");
        pickDate();
        click(R.id.save_button);
        long id = records().get(0).getId();
        Intent edit = new Intent(main, CalculatorActivity.class).putExtra("id", id).putExtra("code", 0);
        show(edit);
        Host.settle();
        // Editing a stored count relabels the save button and fills the fields from the record;
        // rows holding zero show empty.
        has(calc.getString(R.string.save_changes), R.id.save_button);
        has("2", R.id.brl_coin_10_edit_text);
        has("", R.id.brl_coin_1_edit_text);
        has("Caixa", R.id.title_edit_text);
        has(DATE, R.id.datetime_edit_text);
        has("Total: R$ 0.20", R.id.total_text_view);
        type(R.id.brl_note_10_edit_text, "1");
        // Saving the edit keeps the same id and a single row; the added 10 note makes notes 10.
        click(R.id.save_button);
        List<Record> stored = records();
        assertEquals(1, stored.size());
        assertEquals(id, stored.get(0).getId());
        assertEquals(10, stored.get(0).getNotes());
        show(edit);
        Host.settle();
        // With nothing changed since loading, back leaves without asking.
        calc.onBackPressed();
        assertTrue(calc.isFinishing());
    }
}
