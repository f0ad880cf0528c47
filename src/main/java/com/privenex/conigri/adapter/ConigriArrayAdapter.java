/*
 * Shows a fixed array of strings as help rows, inflating tab_help_listrow for each row and putting
 * the string at that position into its helpRowText view.
 */
package com.privenex.conigri.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.privenex.conigri.R;

public class ConigriArrayAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] values;


    public ConigriArrayAdapter(Context context, String[] values) {
        super(context, R.layout.tab_help_listrow, values);
        this.context = context;
        this.values = values;


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.tab_help_listrow, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.helpRowText);


        // A new row is inflated on every call and convertView is not reused, so no row state
        // carries over between positions.
        textView.setText(values[position]);

        return rowView;
    }
}
