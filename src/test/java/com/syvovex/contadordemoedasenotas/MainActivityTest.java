/*
 * Exercises the main list screen under Robolectric, using Host's rates server and billing service.
 * It covers launching, the per-row popup actions, the multi-select actions, currency sums, the old
 * PIN migration, ad removal and sharing the app. launch builds the activity, inserts the given
 * records through its view model and settles, so the rows are on screen before assertions run.
 * Helpers simulate taps and a long press on list rows, reach the contextual action mode by
 * reflection, and read the chooser intents and alert dialogs that actions open.
 */
package com.syvovex.contadordemoedasenotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.syvovex.contadordemoedasenotas.data.Record;
import com.syvovex.contadordemoedasenotas.data.RecordViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Host binds the billing service to this action; declaring it unbindable simulates a device
     * without the service.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    private void launch(Record... records) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view);
        for (Record record : records) {
            // Inserts run in the background; Host.settle below waits for them and for the list
            // refresh.
            ViewModelProviders.of(activity).get(RecordViewModel.class).insert(record);
        }
        Host.settle();
    }

    private static Record rec(int currency, long time, int coins, int notes) {
        // The title carries the time so rows can be told apart; the per-coin and per-note lists
        // are left at 0.
        return new Record(currency, "t" + time, time, coins, "0", notes, "0");
    }

    private static SharedPreferences prefs() {
        // The preferences file the app reads for its ad flag and PIN.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.contadordemoedasenotas", Context.MODE_PRIVATE);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String row(int position, int id) {
        return text(list.getChildAt(position).findViewById(id));
    }

    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent as EXTRA_INTENT, and that intent's text is what
        // gets shared.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Record item(int position) {
        return (Record) list.getItemAtPosition(position);
    }

    private Menu mainMenu() {
        // The toolbar's menu holds the options items checked after ads are removed.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private AlertDialog dialogFromPopup(int position, int actionId) throws Exception {
        tap(position);
        Host.settle();
        // tap opens a popup menu for the row. Its content is a ListView of MenuItems, which is
        // searched for the wanted action id and clicked.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == actionId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int id, int times) {
        // Each press is a separate click, so times is the change in quantity.
        for (int i = 0; i < times; i++) {
            dialog.findViewById(id).performClick();
        }
    }

    private static void click(AlertDialog dialog, int button) throws Exception {
        // The button is clicked directly, then settle lets the write and the list refresh finish.
        dialog.getButton(button).performClick();
        Host.settle();
    }

    private void longPress(int position) {
        View child = list.getChildAt(position);
        // A touch at the middle of the row, held for one second on the looper clock, lasts past
        // the long-press timeout and starts multi-select.
        float x = child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int position) {
        // The row's id is passed along so the multi-choice mode sees a real item click.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private ActionMode mode() {
        // The ListView keeps its multi-choice action mode in a private field, which is null once
        // the mode ends.
        return ReflectionHelpers.getField(list, "mChoiceActionMode");
    }

    private AlertDialog contextual(int id) throws Exception {
        // Runs a contextual item as if tapped and returns the latest alert dialog, which is the
        // previous one if the item opened none.
        mode().getMenu().performIdentifierAction(id, 0);
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String closedRatesHost() throws Exception {
        // Port 0 picks a free port. Closing the socket when the try block ends leaves nothing
        // listening there, so rate downloads fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    // Launch and list
    @Test
    public void launchListsCountsNewestFirstWithBannerAndRates() throws Exception {
        launch();
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals("Ad", text(activity.findViewById(R.id.mainAdView)));
        // The rates from Host's server were downloaded during launch.
        assertTrue(CurrencyConfig.isOnline());
        RecordViewModel model = ViewModelProviders.of(activity).get(RecordViewModel.class);
        model.insert(new Record(0, "Caixa", 1000000000000L, 150, "1, 1, 0, 0, 0, 0", 20, "0, 0, 1, 0, 0, 0"));
        model.insert(new Record(1, null, 1600000000000L, 5, "0, 0, 0, 0, 1, 0", 2, "0, 0, 0, 0, 0, 1, 0"));
        Host.settle();
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        assertEquals(2, list.getChildCount());
        // Rows are newest first, so the later record is row 0; it has no title and shows its date
        // instead.
        assertEquals(DateFormat.format("dd/MM/yyyy - HH:mm", 1600000000000L).toString(), row(0, R.id.record_title));
        // 5 cents + 2 dollars = 2.05; the BRL row gives 150 cents + 20 = 21.50.
        assertEquals(String.format("US$ %.2f", 2.05), row(0, R.id.record_total));
        assertEquals("Caixa", row(1, R.id.record_title));
        assertEquals(String.format("R$ %.2f", 21.5), row(1, R.id.record_total));
    }

    // No banner and no remove-ads item once ads were removed
    @Test
    public void launchAfterAdsRemovedShowsNoBanner() throws Exception {
        // The prm flag, set before launch, hides both the banner and the remove-ads item.
        prefs().edit().putBoolean("prm", true).commit();
        launch();
        assertNull(activity.findViewById(R.id.mainAdView));
        assertNotNull(mainMenu().findItem(R.id.action_settings));
        assertNull(mainMenu().findItem(R.id.action_remove_ads));
    }

    // Add coins
    @Test
    public void addCoinsAddsThemToTheCount() throws Exception {
        launch(new Record(0, "Caixa", 1000L, 150, "1, 1, 0, 0, 0, 0", 20, "0, 0, 1, 0, 0, 0"));
        AlertDialog dialog = dialogFromPopup(0, R.id.action_add_coins);
        // The dialog starts each quantity at 0. Plus twice and minus once leaves 1 one-real coin,
        // minus on 0 stays at 0, and 29 one-cent coins make 1 + 0.29 = 1.29.
        press(dialog, R.id.plus_brl_coin_100, 2);
        press(dialog, R.id.minus_brl_coin_100, 1);
        press(dialog, R.id.minus_brl_coin_50, 1);
        press(dialog, R.id.plus_brl_coin_1, 29);
        assertEquals("1", text(dialog.findViewById(R.id.brl_coin_100_edit_text)));
        assertEquals("0", text(dialog.findViewById(R.id.brl_coin_50_edit_text)));
        assertEquals(String.format("Total: R$ %.2f", 1.29), text(dialog.findViewById(R.id.total_coins)));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Confirming adds to the stored count: 150 + 129 = 279 cents, and per coin 1+1, 1+0 and
        // 0+29, while notes stay untouched.
        assertEquals(279, item(0).getCoins());
        assertEquals("2, 1, 0, 0, 0, 29", item(0).getCoinsValues());
        assertEquals(20, item(0).getNotes());
    }

    // Add notes
    @Test
    public void addNotesAddsThemToTheCount() throws Exception {
        launch(new Record(1, "Cofre", 1000L, 5, "0, 0, 0, 0, 1, 0", 5, "0, 0, 0, 0, 1, 0, 0"));
        AlertDialog dialog = dialogFromPopup(0, R.id.action_add_notes);
        // Two 1-dollar notes and one 100-dollar note make 102, so stored notes become 5 + 102 =
        // 107. In the note list the 100 comes first and the 1 last.
        press(dialog, R.id.plus_usd_note_1, 2);
        press(dialog, R.id.plus_usd_note_100, 1);
        assertEquals(String.format("Total: US$ %.2f", 102d), text(dialog.findViewById(R.id.total_notes)));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(107, item(0).getNotes());
        assertEquals("1, 0, 0, 0, 1, 0, 2", item(0).getNotesValues());
        assertEquals(5, item(0).getCoins());
    }

    // Share one count
    @Test
    public void shareOneCountSendsQuantitiesAndTotals() throws Exception {
        launch(new Record(0, "Caixa", 1000L, 255, "2, 1, 0, 0, 1, 0", 20, "0, 0, 1, 0, 0, 0"));
        dialogFromPopup(0, R.id.action_share_list_item);
        String shared = sharedText();
        // The text runs title with date, coin lines from the largest coin, coin total, note lines,
        // note total and grand total; 255 cents + 20 = 22.55.
        assertTrue(shared, shared.startsWith("Caixa (" + DateFormat.format("dd/MM/yyyy - HH:mm", 1000L) + ")\n\nMoedas\n2 Moedas de R$ 1,00\n1 Moedas de R$ 0,50\n"));
        assertTrue(shared, shared.contains("\n1 Moedas de R$ 0,05\n0 Moedas de R$ 0,01\n"));
        assertTrue(shared, shared.contains(String.format("Total em moedas: R$ %.2f\n\nCédulas\n0 Cédulas de R$ 100\n0 Cédulas de R$ 50\n1 Cédulas de R$ 20\n", 2.55)));
        assertTrue(shared, shared.endsWith(String.format("Total em cédulas: R$ %.2f\n\nTotal: R$ %.2f", 20d, 22.55)));
    }

    // Select counts
    @Test
    public void selectCountsTitlesTheModeAndSelectAllToggles() throws Exception {
        launch(rec(0, 3000L, 0, 1), rec(0, 2000L, 0, 2), rec(0, 1000L, 0, 3));
        longPress(0);
        // The mode title counts checked rows in singular or plural. Tapping row 0 again unchecks
        // it, leaving only row 2's id in selectedIds.
        assertEquals("1 selecionada", mode().getTitle().toString());
        tap(2);
        assertEquals("2 selecionadas", mode().getTitle().toString());
        tap(0);
        assertEquals("1 selecionada", mode().getTitle().toString());
        assertEquals(Arrays.asList(item(2).getId()), MainActivity.selectedIds);
        // When not every row is checked, select all checks them all. Using it again clears every
        // check, ends the mode and empties selectedIds.
        contextual(R.id.item_select_all);
        assertEquals(3, list.getCheckedItemCount());
        assertEquals("3 selecionadas", mode().getTitle().toString());
        assertEquals(3, MainActivity.selectedIds.size());
        contextual(R.id.item_select_all);
        assertEquals(0, list.getCheckedItemCount());
        assertNull(mode());
        assertTrue(MainActivity.selectedIds.isEmpty());
    }

    // Delete selected
    @Test
    public void deleteSelectedAsksThenDeletesOrKeeps() throws Exception {
        launch(rec(0, 3000L, 0, 1), rec(0, 2000L, 0, 2), rec(0, 1000L, 0, 3));
        longPress(0);
        tap(1);
        AlertDialog dialog = contextual(R.id.item_delete);
        // Cancel keeps all three rows. Confirming deletes both selected rows, leaves the oldest
        // and ends the mode.
        assertEquals("Tem certeza de que deseja excluir estas 2 contagens?", message(dialog));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, list.getCount());
        click(contextual(R.id.item_delete), AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 contagens excluídas", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
        assertEquals("t1000", item(0).getTitle());
        assertNull(mode());
        // A single selection uses the singular question and toast; deleting the last row shows the
        // empty view.
        longPress(0);
        dialog = contextual(R.id.item_delete);
        assertEquals(activity.getString(R.string.are_you_sure_singular), message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 contagem excluída", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
    }

    // Sum selected, with rates
    @Test
    public void sumSelectedWithRatesInEachCurrency() throws Exception {
        launch(rec(0, 3000L, 0, 10), rec(1, 2000L, 200, 0), rec(2, 1000L, 100, 0));
        longPress(0);
        tap(1);
        tap(2);
        AlertDialog dialog = contextual(R.id.item_sum);
        assertEquals("Soma", shadowOf(dialog).getTitle().toString());
        // Everything is summed through reais: 10 + 2.00 × 5 + 1.00 × 6 = 26 reais, which are 5.2
        // dollars and 26/6 euros.
        assertEquals(String.format("Em BRL:\nR$ %.2f\n\nEm USD:\nUS$ %.2f\n\nEm EUR:\n€ %.2f", 26d, 5.2, 26 / 6d), message(dialog));
    }

    // Sum selected, without rates: one currency, then mixed
    @Test
    public void sumSelectedWithoutRatesHintsToConnect() throws Exception {
        // Pointing rates.host at a closed port makes the start-up download fail, so launch ends
        // offline.
        System.setProperty("rates.host", closedRatesHost());
        launch(rec(0, 3000L, 0, 10), rec(0, 2000L, 250, 0), rec(2, 1000L, 100, 0));
        assertFalse(CurrencyConfig.isOnline());
        String hint = "Conecte-se à internet para converter os valores";
        longPress(0);
        tap(1);
        AlertDialog dialog = contextual(R.id.item_sum);
        // Two BRL counts sum without any rate, 10 + 2.50 = 12.50, followed by the hint. Adding the
        // EUR row leaves only the hint.
        assertEquals(String.format("Em BRL:\nR$ %.2f\n\n", 12.5) + hint, message(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        tap(2);
        assertEquals(hint, message(contextual(R.id.item_sum)));
    }

    // Download rates, at start and again when a sum lacked them
    @Test
    public void downloadsRatesAtStartAndAfterASumLackedThem() throws Exception {
        launch(rec(0, 2000L, 0, 10), rec(1, 1000L, 100, 0));
        assertEquals(Host.USD_RATE, CurrencyConfig.toBrl(1, 1), 0);
        assertEquals(Host.EUR_RATE, CurrencyConfig.toBrl(1, 2), 0);
        // Clearing one rate makes the sum lack rates, so the dialog hints to connect. After settle
        // the USD rate is back from the server.
        CurrencyTables.usdConfig.setRate(0);
        longPress(0);
        tap(1);
        assertEquals(activity.getString(R.string.connect_to_the_internet_to_convert), message(contextual(R.id.item_sum)));
        Host.settle();
        assertEquals(Host.USD_RATE, CurrencyConfig.toBrl(1, 1), 0);
    }

    // Old password
    @Test
    public void oldPasswordBecomesFourDigitsAndLocks() throws Exception {
        // A single int PIN becomes four digit preferences; hp is set, p becomes -1, and the
        // password screen starts.
        prefs().edit().putInt("p", 1234).commit();
        launch();
        SharedPreferences prefs = prefs();
        assertEquals("1234", "" + prefs.getInt("p1", -1) + prefs.getInt("p2", -1) + prefs.getInt("p3", -1) + prefs.getInt("p4", -1));
        assertTrue(prefs.getBoolean("hp", false));
        assertEquals(-1, prefs.getInt("p", 0));
        assertEquals(PasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A PIN that starts with 0 was stored as a three-digit int
        prefs.edit().putInt("p", 123).putBoolean("hp", false).commit();
        // Launching again with hp cleared runs the split once more and pads the digits to 0, 1, 2,
        // 3.
        launch();
        assertEquals("0123", "" + prefs.getInt("p1", -1) + prefs.getInt("p2", -1) + prefs.getInt("p3", -1) + prefs.getInt("p4", -1));
        assertTrue(prefs.getBoolean("hp", false));
    }

    // The unpaid stand-in's answer
    @Test
    public void removeAdsUnpaidSaysItFailed() throws Exception {
        launch();
        // With Host's default billing service, the request ends in the remove-ads error toast.
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(activity.getString(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
    }

    // No billing service
    @Test
    public void removeAdsWithoutServiceSaysTryLater() throws Exception {
        // With the bind intent unbindable, the request shows the try-again-later toast.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND);
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        assertEquals(activity.getString(R.string.try_again_later), ShadowToast.getTextOfLatestToast());
    }

    // Purchase result, unreadable then OK
    @Test
    public void purchaseResultOkRemovesAdsAndRestarts() throws Exception {
        launch();
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "not json");
        // Request code 1001 with unparseable purchase data shows the error and leaves prm false.
        // Data naming no_ads then sets prm and restarts the main screen.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, data);
        assertEquals(activity.getString(R.string.remove_ads_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("prm", false));
        assertFalse(activity.isFinishing());
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"no_ads\"}");
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, data);
        assertTrue(prefs().getBoolean("prm", false));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // An owned no_ads found at start
    @Test
    public void ownedNoAdsFoundAtStartRemovesAds() throws Exception {
        // A billing service reporting no_ads as owned, with response code 0, makes launch set prm
        // and drop the menu item without any purchase.
        Host.start(new BillingService() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", 0);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("no_ads")));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                return owned;
            }
        });
        launch();
        assertTrue(prefs().getBoolean("prm", false));
        assertNull(mainMenu().findItem(R.id.action_remove_ads));
    }

    // Share the app
    @Test
    public void shareAppSendsTheStoreLink() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_share_with_friends);
        // Share with friends sends only the store page address as text, through a chooser.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.contadordemoedasenotas", sharedText());
    }
}
