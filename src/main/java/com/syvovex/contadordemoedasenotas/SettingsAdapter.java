package com.syvovex.contadordemoedasenotas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Shows each settings item in two lines; it reads the given list, so changes to it show after notifyDataSetChanged
public class SettingsAdapter extends ArrayAdapter<ListItem> {

    public SettingsAdapter(Context context, ArrayList<ListItem> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ListItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getDescription());
        return view;
    }
}
