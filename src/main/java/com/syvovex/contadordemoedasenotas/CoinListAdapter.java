/*
 * Feeds a ListView with stored count records. setRecords swaps in a new list and redraws. getView
 * fills a recycled or newly inflated row with the title (or the formatted date when the title is
 * empty), the date and the total in the record's currency. Item ids come from the records, and
 * hasStableIds reports them as stable.
 */
package com.syvovex.contadordemoedasenotas;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvovex.contadordemoedasenotas.data.Record;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// The stored counts in the order given (newest first); item ids are the records' ids
public class CoinListAdapter extends BaseAdapter {

    private final Context context;
    private List<Record> records = new ArrayList<>();

    public CoinListAdapter(Context context) {
        this.context = context;
    }

    public void setRecords(List<Record> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Record getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return records.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; a new one is inflated against the parent without
        // attaching it, so it gets the parent's layout params.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_record, parent, false);
        }
        Record record = records.get(position);
        CurrencyConfig currency = CurrencyConfig.forId(record.getCurrency());
        // The total below adds coins, kept in cents, to notes, kept in whole units: 150 coins and
        // 20 notes give 1.50 + 20 = 21.50, shown through the currency's first format string.
        String date = DateFormat.format("dd/MM/yyyy - HH:mm", new Date(record.getDatetime())).toString();
        ((TextView) view.findViewById(R.id.record_title)).setText(TextUtils.isEmpty(record.getTitle()) ? date : record.getTitle());
        ((TextView) view.findViewById(R.id.record_date)).setText(date);
        ((TextView) view.findViewById(R.id.record_total)).setText(String.format(context.getString(currency.getStringIds()[0]),
                (record.getCoins() / 100d) + record.getNotes()));
        return view;
    }
}
