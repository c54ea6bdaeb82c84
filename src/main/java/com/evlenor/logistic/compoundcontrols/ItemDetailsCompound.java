/*
 * Inflates the same list_item_order_item layout as the order-item list rows, then setData fills it
 * from one OrderItemModel. setData writes the name, the quantity with a " x " prefix and a
 * trailing " !" when it exceeds 1, price and total with the currency suffix, the comment only when
 * non-empty, and the options joined by ", ". It must be called after construction; until then the
 * views show the layout's defaults.
 */
package com.evlenor.logistic.compoundcontrols;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlenor.logistic.Constants;
import com.evlenor.logistic.R;
import com.evlenor.logistic.models.OrderItemModel;

//Compound control showing the details of a single order item
public class ItemDetailsCompound extends RelativeLayout {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private TextView itemName, itemQuantity, itemPrice, itemTotal, itemOptionsTitle,
            itemOptions, itemAdditionalComment;

    /**
     * Only this constructor exists, so the control is built in code, not from XML attributes.
     */
    public ItemDetailsCompound(Context context) {
        super(context);
        mContext = context;

        mLayoutInflater = LayoutInflater.from(context);
        mLayoutInflater.inflate(R.layout.list_item_order_item, this);

        itemName = (TextView) findViewById(R.id.itemName);
        itemQuantity = (TextView) findViewById(R.id.itemQuantity);
        itemPrice = (TextView) findViewById(R.id.itemPrice);
        itemTotal = (TextView) findViewById(R.id.itemTotal);
        itemOptionsTitle = (TextView) findViewById(R.id.itemOptionsTitle);
        itemOptions = (TextView) findViewById(R.id.itemOptions);
        itemAdditionalComment = (TextView) findViewById(R.id.itemAdditionalComment);
    }

    public void setData(OrderItemModel item) {
        itemName.setText(item.getName());
        // The plain quantity text is set first, so it stays when the check below fails or throws.
        itemQuantity.setText(" x " + mContext.getString(R.string.ordered_pcs, item.getQuantityAsString()));
        try {
            // The quantity is parsed through its string form; 2 gives the same text plus " !", and
            // a parse error is swallowed, leaving the plain text.
            if (Double.valueOf(String.valueOf(item.quantity)) > 1) {
                itemQuantity.setText(" x " + mContext.getString(R.string.ordered_pcs, item.getQuantityAsString()) + " !");
            }
        } catch (Exception ex) {}

        itemPrice.setText(item.getPriceAsString() + Constants.with_currency);

        itemTotal.setText(item.getTotalAsString() + Constants.with_currency);

        String itemComment = item.getComment();
        // getComment must not return null here; when it is empty the comment view keeps whatever
        // visibility the layout gives it.
        if (!itemComment.isEmpty()) {
            itemAdditionalComment.setVisibility(VISIBLE);
            itemAdditionalComment.setText(itemComment);
        }

        // Both options views are hidden first and shown only when there is at least one option.
        itemOptionsTitle.setVisibility(GONE);
        itemOptions.setVisibility(GONE);

        if (item.options != null && item.options.length > 0) {
            itemOptionsTitle.setVisibility(VISIBLE);
            itemOptions.setVisibility(VISIBLE);
            // For options {"a", "b"} the loop builds "a, b, " and the substring drops the last two
            // characters, giving "a, b"; the length check above ensures there is something to
            // trim.
            String listString = "";
            for (String s : item.options) {
                listString += s + ", ";
            }

            itemOptions.setText(listString.substring(0, listString.length() - 2));
        }
    }
}
