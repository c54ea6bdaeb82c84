package com.evlenor.logistic.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlenor.logistic.R;
import com.evlenor.logistic.models.OrderItemModel;

import java.util.ArrayList;

/**
 * List adapter that renders each OrderItemModel as one list_item_order_item row, reusing recycled
 * rows through a ViewHolder.
 */
public class OrderItemsAdapter extends ArrayAdapter<OrderItemModel> {

    private LayoutInflater mInflater;

    public ArrayList<OrderItemModel> items;

    public OrderItemsAdapter(Context context, int textViewResourceId, ArrayList<OrderItemModel> items) {
        super(context, textViewResourceId, items);
        // The context must be an Activity, because any other Context makes this cast throw
        // ClassCastException during construction.
        this.mInflater = ((Activity) context).getLayoutInflater();
        this.items = items;
    }

    static class ViewHolder {
        TextView itemQuantity;
        TextView itemTotal;
        TextView itemName;
        TextView itemPrice;

        /**
         * Finds the four row TextViews once, only when a row is first inflated.
         */
        void findViews(View view) {
            itemQuantity = (TextView) view.findViewById(R.id.itemQuantity);
            itemTotal = (TextView) view.findViewById(R.id.itemTotal);
            itemName = (TextView) view.findViewById(R.id.itemName);
            itemPrice = (TextView) view.findViewById(R.id.itemPrice);
        }

        /**
         * Every field is overwritten on each bind, since a recycled row still shows the previous
         * item's text.
         */
        void updateView(OrderItemModel item) {
            itemQuantity.setText(item.getQuantityAsString());
            itemName.setText(item.getName());
            itemTotal.setText(item.getTotalAsString());
            itemPrice.setText(item.getPriceAsString());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_order_item, null);

            // Creates a ViewHolder and store references to the list_item_order_item's views.
            holder = new ViewHolder();
            holder.findViews(convertView);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // position is bounded by the adapter's count, so items must hold at least that many
        // entries.
        OrderItemModel item = items.get(position);
        holder.updateView(item);
        return convertView;
    }

}
