/*
 * Shows each phone number string as one text row, reusing rows through a ViewHolder stored in the
 * view tag.
 */
package com.evlenor.logistic.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlenor.logistic.R;

import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<String> {

    /**
     * Holds the same list passed to ArrayAdapter, read by position in getView.
     */
    private List<String> phoneNumbers = null;

    public PhoneNumberAdapter(Context context, int layoutResourceId, List<String> objects) {
        super(context, layoutResourceId, objects);
        phoneNumbers = objects;
    }

    static class ViewHolder {
        public TextView phoneTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            // Getting the inflater as a system service from getContext works with any Context, not
            // only an Activity.
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.adapter_choose_number, null);
            holder = new ViewHolder();
            holder.phoneTextView = (TextView) v.findViewById(R.id.phoneNumberText);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The number at this position is shown as is, without formatting.
        String phoneNumber = phoneNumbers.get(position);
        holder.phoneTextView.setText(phoneNumber);

        return v;
    }

}
