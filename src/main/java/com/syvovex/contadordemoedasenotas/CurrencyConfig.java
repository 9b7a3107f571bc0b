package com.syvovex.contadordemoedasenotas;

import com.syvovex.contadordemoedasenotas.data.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One currency: its coins and notes (coins first, then notes, in every array), the resources and
 * views that show them, and its rate, the price of one unit in reais.
 */
public class CurrencyConfig {

    private final int code;
    private final String name;
    // Format strings: item total, coin total, note total, grand total and the adding dialogs' total
    private final int[] stringIds;
    // The label of each coin and note
    private final int[] labelIds;
    private final int coinCount;
    private final int noteCount;
    private final double[] values;
    private final int layoutId;
    private final int coinLayout;
    private final int noteLayout;
    private final int[] minusIds;
    private final int[] plusIds;
    private final String[] inputKeys;
    private final int[] editTextIds;
    private final int[] subtotalIds;
    private final int[] clearIds;
    // 0 until the rate is known
    private double rate;

    CurrencyConfig(int code, String name, int[] stringIds, int[] labelIds, int coinCount, int noteCount,
                   double[] values, int layoutId, int coinLayout, int noteLayout, int[] minusIds,
                   int[] plusIds, String[] inputKeys, int[] editTextIds, int[] subtotalIds, int[] clearIds) {
        this.code = code;
        this.name = name;
        this.stringIds = stringIds;
        this.labelIds = labelIds;
        this.coinCount = coinCount;
        this.noteCount = noteCount;
        this.values = values;
        this.layoutId = layoutId;
        this.coinLayout = coinLayout;
        this.noteLayout = noteLayout;
        this.minusIds = minusIds;
        this.plusIds = plusIds;
        this.inputKeys = inputKeys;
        this.editTextIds = editTextIds;
        this.subtotalIds = subtotalIds;
        this.clearIds = clearIds;
    }

    static ArrayList<CurrencyConfig> all() {
        return new ArrayList<>(Arrays.asList(CurrencyTables.brlConfig, CurrencyTables.usdConfig, CurrencyTables.eurConfig));
    }

    static CurrencyConfig forId(int code) {
        for (CurrencyConfig config : all()) {
            if (config.code == code) {
                return config;
            }
        }
        return null;
    }

    static double toBrl(double amount, int code) {
        return amount * forId(code).rate;
    }

    static double fromBrl(double amount, int code) {
        return amount / forId(code).rate;
    }

    // True once the USD and EUR rates were downloaded
    static boolean isOnline() {
        return CurrencyTables.usdConfig.rate > 0 && CurrencyTables.eurConfig.rate > 0;
    }

    // True when all the records are in one currency, so their sum needs no rate
    static boolean sameCurrency(List<Record> records) {
        for (Record record : records) {
            if (record.getCurrency() != records.get(0).getCurrency()) {
                return false;
            }
        }
        return true;
    }

    // The position of a plus or minus button, or -1
    static int indexOfView(int viewId, CurrencyConfig config) {
        for (int i = 0; i < config.plusIds.length; i++) {
            if (config.plusIds[i] == viewId || config.minusIds[i] == viewId) {
                return i;
            }
        }
        return -1;
    }

    // The value of the coin or note whose quantity view has this id, or 0
    static double valueOfView(int viewId, CurrencyConfig config) {
        for (int i = 0; i < config.editTextIds.length; i++) {
            if (config.editTextIds[i] == viewId) {
                return config.values[i];
            }
        }
        return 0d;
    }

    void setRate(double rate) {
        this.rate = rate;
    }

    int getCode() {
        return code;
    }

    String getName() {
        return name;
    }

    int[] getStringIds() {
        return stringIds;
    }

    int[] getLabelIds() {
        return labelIds;
    }

    int getCoinCount() {
        return coinCount;
    }

    int getNoteCount() {
        return noteCount;
    }

    double[] getValues() {
        return values;
    }

    int getLayoutId() {
        return layoutId;
    }

    int getCoinLayout() {
        return coinLayout;
    }

    int getNoteLayout() {
        return noteLayout;
    }

    String[] getInputKeys() {
        return inputKeys;
    }

    int[] getEditTextIds() {
        return editTextIds;
    }

    int[] getSubtotalIds() {
        return subtotalIds;
    }

    int[] getClearIds() {
        return clearIds;
    }
}
