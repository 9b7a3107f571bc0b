/*
 * Checks CurrencyConfig's static helpers against the three shared currency objects with fixed
 * rates. It covers conversion through reais, the online test, the same-currency test, and the
 * lookups from a button or field id to a row index or a coin value. setRates runs before each test
 * because setRate changes static objects that outlive a single test.
 */
package com.syvovex.contadordemoedasenotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvovex.contadordemoedasenotas.data.Record;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CurrencyConfigTest {

    private static final CurrencyConfig BRL = CurrencyTables.brlConfig;
    private static final CurrencyConfig USD = CurrencyTables.usdConfig;
    private static final CurrencyConfig EUR = CurrencyTables.eurConfig;

    @Before
    public void setRates() {
        // BRL's rate is 1, so toBrl and fromBrl leave reais unchanged.
        BRL.setRate(1);
        USD.setRate(5.0);
        EUR.setRate(6.0);
    }

    private static List<Record> records(int... currencies) {
        List<Record> records = new ArrayList<>();
        for (int currency : currencies) {
            // sameCurrency reads only the currency; the other fields are left null or zero.
            records.add(new Record(currency, null, 0L, 0, "0", 0, "0"));
        }
        return records;
    }

    // Conversion through the downloaded rates
    @Test
    public void convertsThroughReais() {
        assertEquals(10.0, CurrencyConfig.toBrl(10, 0), 1e-9);
        // 2 dollars at 5.0 make 10 reais; 20 reais make 4 dollars; 6 euros make 36 reais, which
        // make 7.2 dollars.
        assertEquals(10.0, CurrencyConfig.toBrl(2, 1), 1e-9);
        assertEquals(4.0, CurrencyConfig.fromBrl(20, 1), 1e-9);
        assertEquals(20 / 6d, CurrencyConfig.fromBrl(20, 2), 1e-9);
        assertEquals(7.2, CurrencyConfig.fromBrl(CurrencyConfig.toBrl(6, 2), 1), 1e-9);
    }

    // Online only once both rates are known
    @Test
    public void isOnlineNeedsBothRates() {
        assertTrue(CurrencyConfig.isOnline());
        // Either rate at 0 counts as offline.
        USD.setRate(0);
        assertFalse(CurrencyConfig.isOnline());
        USD.setRate(5.0);
        EUR.setRate(0);
        assertFalse(CurrencyConfig.isOnline());
    }

    // One currency needs no rate, mixed ones do
    @Test
    public void sameCurrencyIsFalseForMixedRecords() {
        assertTrue(CurrencyConfig.sameCurrency(records(2)));
        assertTrue(CurrencyConfig.sameCurrency(records(1, 1, 1)));
        // Every record is compared with the first, so a mismatch anywhere returns false.
        assertFalse(CurrencyConfig.sameCurrency(records(0, 0, 2)));
        assertFalse(CurrencyConfig.sameCurrency(records(1, 0, 0)));
    }

    // Plus and minus buttons find their coin or note row
    @Test
    public void indexOfViewFindsPlusAndMinusOfCoinsAndNotes() {
        assertEquals(0, CurrencyConfig.indexOfView(R.id.plus_brl_coin_100, BRL));
        assertEquals(0, CurrencyConfig.indexOfView(R.id.minus_brl_coin_100, BRL));
        // Coins come before notes in the arrays. The BRL 1-cent coin is index 5, and the 2 note is
        // index 11, the last of six notes after six coins. The USD 1 note is index 12 after six
        // coins and seven notes.
        assertEquals(5, CurrencyConfig.indexOfView(R.id.minus_brl_coin_1, BRL));
        assertEquals(11, CurrencyConfig.indexOfView(R.id.plus_brl_note_2, BRL));
        assertEquals(12, CurrencyConfig.indexOfView(R.id.minus_usd_note_1, USD));
        assertEquals(3, CurrencyConfig.indexOfView(R.id.plus_eur_coin_20, EUR));
        assertEquals(7, CurrencyConfig.indexOfView(R.id.minus_eur_note_500, EUR));
        assertEquals(-1, CurrencyConfig.indexOfView(R.id.brl_coin_100_edit_text, BRL));
        // An id belonging to another currency is not in BRL's arrays, so the result is -1.
        assertEquals(-1, CurrencyConfig.indexOfView(R.id.plus_usd_coin_100, BRL));
    }

    // Each quantity view is worth its coin or note
    @Test
    public void valueOfViewGivesTheCoinOrNoteValue() {
        assertEquals(0.05, CurrencyConfig.valueOfView(R.id.brl_coin_5_edit_text, BRL), 0);
        assertEquals(2.0, CurrencyConfig.valueOfView(R.id.brl_note_2_edit_text, BRL), 0);
        assertEquals(1.0, CurrencyConfig.valueOfView(R.id.usd_note_1_edit_text, USD), 0);
        assertEquals(0.2, CurrencyConfig.valueOfView(R.id.eur_coin_20_edit_text, EUR), 0);
        assertEquals(500.0, CurrencyConfig.valueOfView(R.id.eur_note_500_edit_text, EUR), 0);
        // A plus button, or another currency's field, gives 0.
        assertEquals(0.0, CurrencyConfig.valueOfView(R.id.plus_brl_coin_5, BRL), 0);
        assertEquals(0.0, CurrencyConfig.valueOfView(R.id.usd_coin_5_edit_text, BRL), 0);
    }
}
