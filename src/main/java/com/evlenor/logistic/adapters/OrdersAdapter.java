/*
 * Fills each order row with state-dependent details for two delivery legs, numbered 1 and 2. The
 * constructor keeps the order list and an inflater taken from the Activity context; getView reuses
 * or inflates a row and hands it to a ViewHolder, whose updateView sets visibility, colors and
 * texts from one OrderModel. The context is held in a static field, so every ViewHolder, from any
 * instance, reads strings and colors through the context of the most recently constructed adapter.
 */
package com.evlenor.logistic.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlenor.logistic.Constants;
import com.evlenor.logistic.OrderState;
import com.evlenor.logistic.R;
import com.evlenor.logistic.models.OrderModel;

import java.util.ArrayList;

public class OrdersAdapter extends ArrayAdapter<OrderModel> {

    private LayoutInflater mInflater;
    /**
     * The same list given to ArrayAdapter; getView indexes it by the position the ListView asks
     * for.
     */
    private ArrayList<OrderModel> mOrders;
    /**
     * Static so the static ViewHolder can call getString and ContextCompat.getColor without
     * holding an adapter reference.
     */
    static Context mContext;

    public OrdersAdapter(Context context, int textViewResourceId, ArrayList<OrderModel> orders) {
        super(context, textViewResourceId, orders);
        mContext = context;
        // The cast requires an Activity context; any other Context type throws ClassCastException
        // here.
        mInflater = ((Activity) context).getLayoutInflater();
        mOrders = orders;
        // Logs how many orders the adapter starts with.
        Log.i("", "OrdersAdapter - " + Integer.toString(mOrders.size()));
    }

    /**
     * Caches the row's child views once per inflated row; updateView then rewrites every field it
     * touches, because a recycled row still carries the previous order's state.
     */
    static class ViewHolder {
        RelativeLayout orderStatusContainer;
        ImageView completedIcon1;
        ImageView completedIcon2;
        TextView orderTimeLeft1;
        TextView orderTimeLeft2;
        TextView orderDelay1;
        TextView orderDelay2;
        TextView labelMinutes1;
        TextView labelMinutes2;
        TextView orderNumber;
        TextView orderStatus;
        TextView orderPrice;
        TextView orderDeliveryTime1;
        TextView orderDeliveryTime2;
        TextView orderAddress1;
        TextView orderAddress2;
        ImageView orderFixedImageView;

        /**
         * Looked up once per inflated row; the ids must exist in list_item_order or later calls in
         * updateView fail.
         */
        void findViews(View view) {
            orderStatusContainer = (RelativeLayout) view.findViewById(R.id.orderStatusContainer);
            orderNumber = (TextView) view.findViewById(R.id.orderNumber);
            orderStatus = (TextView) view.findViewById(R.id.orderStatus);
            orderPrice = (TextView) view.findViewById(R.id.orderPrice);
            completedIcon1 = (ImageView) view.findViewById(R.id.completedIcon1);
            completedIcon2 = (ImageView) view.findViewById(R.id.completedIcon2);
            orderTimeLeft1 = (TextView) view.findViewById(R.id.orderTimeLeft1);
            orderTimeLeft2 = (TextView) view.findViewById(R.id.orderTimeLeft2);
            orderDelay1 = (TextView) view.findViewById(R.id.orderDelay1);
            orderDelay2 = (TextView) view.findViewById(R.id.orderDelay2);
            labelMinutes1 = (TextView) view.findViewById(R.id.labelMinutes1);
            labelMinutes2 = (TextView) view.findViewById(R.id.labelMinutes2);
            orderDeliveryTime1 = (TextView) view.findViewById(R.id.orderDeliveryTime1);
            orderDeliveryTime2 = (TextView) view.findViewById(R.id.orderDeliveryTime2);
            orderAddress1 = (TextView) view.findViewById(R.id.orderAddress1);
            orderAddress2 = (TextView) view.findViewById(R.id.orderAddress2);
            orderFixedImageView = (ImageView) view.findViewById(R.id.orderFixedImageView);
        }

        void updateView(OrderModel order) {
            // Leg 1 counts as complete for TAKEN or DELIVERED, so the check icon replaces its
            // countdown, delay and minutes label; both branches set all four views so a recycled
            // row cannot keep stale visibility.
            if (order.getState() == OrderState.TAKEN || order.getState() == OrderState.DELIVERED) {
                completedIcon1.setVisibility(View.VISIBLE);
                orderTimeLeft1.setVisibility(View.GONE);
                orderDelay1.setVisibility(View.GONE);
                labelMinutes1.setVisibility(View.GONE);
            } else {
                completedIcon1.setVisibility(View.GONE);
                orderTimeLeft1.setVisibility(View.VISIBLE);
                orderDelay1.setVisibility(View.VISIBLE);
                labelMinutes1.setVisibility(View.VISIBLE);
            }

            // Leg 2 is complete only when DELIVERED, so a TAKEN order shows the check on leg 1 but
            // still the countdown on leg 2.
            if (order.getState() == OrderState.DELIVERED) {
                completedIcon2.setVisibility(View.VISIBLE);
                orderTimeLeft2.setVisibility(View.GONE);
                orderDelay2.setVisibility(View.GONE);
                labelMinutes2.setVisibility(View.GONE);
            } else {
                completedIcon2.setVisibility(View.GONE);
                orderTimeLeft2.setVisibility(View.VISIBLE);
                orderDelay2.setVisibility(View.VISIBLE);
                labelMinutes2.setVisibility(View.VISIBLE);
            }

            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between fixed-date and other orders.
            if (order.isOrderDeliveryTypeSpecificDate()) {
                orderFixedImageView.setVisibility(View.VISIBLE);
                orderDeliveryTime2.setTextColor(ContextCompat.getColor(mContext, R.color.fixed_order_color));
            } else {
                orderFixedImageView.setVisibility(View.INVISIBLE);
                orderDeliveryTime2.setTextColor(ContextCompat.getColor(mContext, R.color.myWindowBackground));
            }

            // The header color is chosen by OrderState from the state, both remaining times, a
            // true flag and the payment method.
            orderStatusContainer.setBackgroundColor(OrderState.getColorForState(order.getState(), order.timeLeft1, order.timeLeft2, true, order.getPaymentMethod()));

            orderNumber.setText(mContext.getString(R.string.order_number_only, order.getOrderCode()));

            // The state's value is used as a string resource id, so the label follows the device
            // language.
            orderStatus.setText(mContext.getString(order.getState().getValue()));

            // The currency suffix is appended after the formatted header price.
            orderPrice.setText(order.getPriceForHeaderAsString() + Constants.with_currency);

            orderTimeLeft1.setText(order.getTimeLeft1AsString());
            // A negative remaining time, for example -3, draws leg 1's countdown in pure red; zero
            // or more draws it in gray.
            if (order.getTimeLeft1() < 0) {
                orderTimeLeft1.setTextColor(Color.rgb(255,0,0));
            } else {
                orderTimeLeft1.setTextColor(Color.rgb(170,170,170));
            }
            // The delay is wrapped as "(+N)", so a delay of 5 reads "(+5)".
            orderDelay1.setText("(+" + order.getDelay1() + ")");
            orderDeliveryTime1.setText(order.getDeliveryTime1());
            // Leg 1 shows the destination name while leg 2 below shows getAddress2.
            orderAddress1.setText(order.getDestinationName1());

            orderTimeLeft2.setText(order.getTimeLeft2AsString());
            // A negative second time left turns this text red, anything else gray.
            if (order.getTimeLeft2() < 0) {
                orderTimeLeft2.setTextColor(Color.rgb(255,0,0));
            } else {
                orderTimeLeft2.setTextColor(Color.rgb(170,170,170));
            }
            orderDelay2.setText("(+" + order.getDelay2() + ")");
            orderDeliveryTime2.setText(order.getDeliveryTime2());
            orderAddress2.setText(order.getAddress2());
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
            // Inflated without a parent; the ListView attaches the returned row itself.
            convertView = mInflater.inflate(R.layout.list_item_order, null);

            // Creates a ViewHolder and store references to the list_item_order's views.
            holder = new ViewHolder();
            holder.findViews(convertView);

            // Bind the data efficiently with the holder.
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled rows alike, so each bind overwrites whatever the row showed
        // before.
        OrderModel order = mOrders.get(position);
        holder.updateView(order);

        return convertView;
    }
}
