package com.privenex.conigri.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavizo.QuaviZo;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a contact's WhatsApp data rows, one per line. A row's text is its DATA3 (for example
 * "Message +49 123 4567"), or DATA1 when DATA3 is empty.
 */
public class WhatsAppListAdapter extends ArrayAdapter<Contact.ContactData> {

    private final QuaviZo logger;

    public WhatsAppListAdapter(Context context, int appWidgetId, List<Contact.ContactData> values) {
        // A null list shows as an empty one.
        super(context, android.R.layout.simple_list_item_1,
                (values != null) ? values : new ArrayList<Contact.ContactData>());
        logger = Util.getLogger(context, appWidgetId, "WhatsAppListAdapter");
        logger.debug(appWidgetId + ";WhatsApp rows: " + getCount());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        TextView textView = (TextView) rowView.findViewById(android.R.id.text1);

        Contact.ContactData cdata = getItem(position);
        String text = cdata.data3;
        if (TextUtils.isEmpty(text)) {
            text = cdata.data1;
        }
        textView.setText(text);

        return rowView;
    }
}
