/*
 * Fills a three-tab order details view from an OrderModel and wires its phone buttons and a
 * collapsible invoice panel. The constructor inflates the layout into this view, caches the child
 * views and adds three tabs to the inner TabHost through createTab and createTabHeaderView.
 * setData is the entry point for each order: it rebuilds the item rows, sets both phone buttons,
 * fills the address, payment and price texts, picks pay or receive labels from the order state,
 * and shows or hides the invoice panel. Phone taps end in dialNumber, which starts a call through
 * the fragment; a restaurant phone string with several numbers goes through a chooser dialog
 * first. The expandState field is shared by setData and the invoice click listener.
 */
package com.evlenor.logistic.compoundcontrols;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.aakira.expandablelayout.Utils;
import com.evlenor.logistic.Constants;
import com.evlenor.logistic.OrderDetailsFragment;
import com.evlenor.logistic.OrderState;
import com.evlenor.logistic.R;
import com.evlenor.logistic.adapters.PhoneNumberAdapter;
import com.evlenor.logistic.models.InvoiceInfo;
import com.evlenor.logistic.models.OrderModel;

import java.util.ArrayList;

/**
 * Order details shown in three tabs (products, address, notes). Both constructors inflate the layout
 * and look up the child views; setData and the click handlers rely on those references.
 */
public class OrderDetailsTabsSectionCompound extends TabHost
{
    private TextView textViewComment;
    private TextView textViewPaymentChangeDetails;
    private TextView textViewRequireInvoice;
    private TextView textViewPaymentMethod;
    private TextView textViewPaymentMethodInItems;
    private TextView textViewhasOptions;

    private TextView textViewPackagePrice;
    private TextView textViewTotalRestaurant;
    private TextView textViewDiscountPrice;

    private TextView textViewDeliveryPrice;
    private TextView textViewTotalPrice;
    private TextView textViewTabAddressTake;
    private TextView textViewTabAddressDeliver;
    private TextView textViewAddressComment;

    private TextView totalToPayOrReceiveLabel;
    private TextView totalToPayOrReceiveValue;
    private TextView receiptLabelTextView;
    private TextView receiptValueTextView;

    /**
     * Because inflate is given this as its root and attaches to it, the returned view is this
     * compound itself, so view.findViewById searches the same tree as findViewById.
     */
    private View view;
    private LayoutInflater mLayoutInflater;

    private Context mContext;
    /**
     * The TabHost nested inside the inflated layout, not this view; the three tabs are added to
     * it.
     */
    private TabHost mTabHost;
    private LinearLayout itemsContainer;

    private LinearLayout invoiceInfoContainer;
    /**
     * True while the invoice panel is open. The invoice click listener reads and flips it, and
     * setData resets it for orders without an invoice.
     */
    private boolean expandState = false;

    public OrderDetailsTabsSectionCompound(Context context)
    {
        // For a view made in code: inflates and looks up the views the same as the XML constructor.
        this(context, null);
    }

    public OrderDetailsTabsSectionCompound(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        // The layout's children must be attached before the findViewById calls below, or they
        // would all return null.
        view = mLayoutInflater.inflate(R.layout.compound_order_details_tabs_section, this);

        itemsContainer = (LinearLayout) findViewById(R.id.itemsContainer);

        textViewComment = (TextView) findViewById(R.id.textViewComment);
        textViewPaymentChangeDetails = (TextView) findViewById(R.id.textViewPaymentChangeDetails);
        textViewRequireInvoice = (TextView)findViewById(R.id.textViewRequireInvoice);
        textViewPaymentMethod = (TextView) findViewById(R.id.textViewPaymentMethod);
        textViewPaymentMethodInItems = (TextView) findViewById(R.id.textViewPaymentMethodInItems);
        textViewhasOptions = (TextView) findViewById(R.id.textViewhasOptions);

        textViewPackagePrice = (TextView) findViewById(R.id.textViewPackagePrice);
        textViewTotalRestaurant = (TextView) findViewById(R.id.textViewTotalRestaurant);
        textViewDiscountPrice = (TextView) findViewById(R.id.textViewDiscountPrice);

        textViewDeliveryPrice = (TextView) findViewById(R.id.textViewDeliveryPrice);
        textViewTotalPrice = (TextView) findViewById(R.id.textViewTotalPrice);
        textViewTabAddressTake = (TextView) findViewById(R.id.textViewTabAddressTake);
        textViewTabAddressDeliver = (TextView) findViewById(R.id.textViewTabAddressDeliver);
        textViewAddressComment = (TextView) findViewById(R.id.textViewAddressComment);
        invoiceInfoContainer = (LinearLayout) findViewById(R.id.invoiceInfoContainer);

        totalToPayOrReceiveLabel = (TextView) findViewById(R.id.totalToPayOrReceiveLabel);
        totalToPayOrReceiveValue = (TextView) findViewById(R.id.totalToPayOrReceiveValue);
        receiptLabelTextView = (TextView) findViewById(R.id.receiptLabel);
        receiptValueTextView = (TextView) findViewById(R.id.receiptValue);

        mTabHost  = (TabHost) findViewById(R.id.tabhostDetails);
        // A TabHost looked up by id needs setup() before addTab, which needs the TabWidget and
        // content frame that setup() finds.
        mTabHost.setup();

        // The first tab added becomes the current one, so the products tab shows first; the tags
        // do not follow the display order.
        createTab("T2", mContext.getString(R.string.tab_products), R.drawable.selector_tab_items, R.id.tab2Content);
        createTab("T1", mContext.getString(R.string.tab_address), R.drawable.selector_tab_map_inner, R.id.tab1Content);
        createTab("T3", mContext.getString(R.string.tab_notes), R.drawable.selector_tab_comments, R.id.tab3Content);
    }

    /**
     * Clears the container and then adds one ItemDetailsCompound per item, so a second setData
     * replaces the rows instead of appending. An empty item list leaves the container empty.
     */
    private void setItems(OrderModel order)
    {
        itemsContainer.removeAllViews();

        for (int i= 0; i < order.items.size(); i++)
        {
            ItemDetailsCompound itemView = new ItemDetailsCompound(this.getContext());
            itemView.setData(order.items.get(i));
            itemsContainer.addView(itemView);
        }
    }

    /**
     * Called after construction for each order shown. orderDetails is captured by the phone click
     * listeners and later starts the call activity.
     */
    public void setData(OrderModel order, OrderDetailsFragment orderDetails)
    {
        setItems(order);
        setCustomerPhoneButton(order.deliveryPhone, orderDetails);
        setRestaurantPhoneButton(order.getRestaurantPhone(), orderDetails);

        textViewTabAddressTake.setText(mContext.getString(R.string.details_restaurant, order.getAddress1()));
        textViewTabAddressDeliver.setText(mContext.getString(R.string.details_delivery, order.getAddress2()));
        textViewAddressComment.setText(order.getAddressComment());

        String comment = order.getComment();
        // A comment must be longer than three characters to show. For example, "ok" (length 2)
        // hides the view and "fine" (length 4) shows it.
        if (comment != null && comment.length() > 3)
        {
            textViewComment.setVisibility(View.VISIBLE);
            textViewComment.setText(comment);
        } else {
            textViewComment.setVisibility(View.GONE);
        }

        if (order.getNeedBigChange())
        {
            textViewPaymentChangeDetails.setVisibility(View.VISIBLE);
        }else {
            textViewPaymentChangeDetails.setVisibility(View.GONE);
        }

        String paymentMethodString = order.getPaymentMethodString();
        // The same formatted paid_by text goes to two views, one on the products tab.
        textViewPaymentMethod.setText(getResources().getString(R.string.paid_by, paymentMethodString));
        textViewPaymentMethodInItems.setText(getResources().getString(R.string.paid_by, paymentMethodString));

        if(order.get_has_options())
        {
            textViewhasOptions.setVisibility(View.VISIBLE);
            textViewhasOptions.setText(getContext().getString(R.string.order_has_options));
        }else{
            textViewhasOptions.setVisibility(View.GONE);
        }

        // Each amount is the model's string followed by Constants.with_currency.
        textViewDiscountPrice.setText(order.getTotalDiscountPriceAsString()+ Constants.with_currency);
        textViewPackagePrice.setText(order.getPackagePriceAsString()+ Constants.with_currency);
        textViewTotalRestaurant.setText(order.getFoodValue()+ Constants.with_currency);

        textViewDeliveryPrice.setText(order.getDeliveryPriceAsString()+ Constants.with_currency);
        textViewTotalPrice.setText(order.getPriceString()+ Constants.with_currency);

        // Any state other than TAKEN shows what is paid and received at the restaurant. TAKEN
        // shows what is collected from the customer and the delivery receipt.
        if (order.getState() != OrderState.TAKEN)
        {
            totalToPayOrReceiveLabel.setText(getResources().getString(R.string.total_pay_restaurant));
            String totalToPayValue = getResources().getString(R.string.no_cash);
            // A zero amount shows the no_cash text instead of a number. A value of 12 shows as
            // "12" followed by Constants.with_currency.
            if(order.getCourierPlacePay() != 0){
                totalToPayValue = String.valueOf(order.getCourierPlacePay()) + Constants.with_currency;
            }
            totalToPayOrReceiveValue.setText(totalToPayValue);

            receiptLabelTextView.setText(getResources().getString(R.string.receipt_restaurant));
            // Unlike the delivery branch, this receipt is shown as a number even when it is zero.
            receiptValueTextView.setText(String.valueOf(order.getCourierPlaceReceipt()) + Constants.with_currency);
        }
        else
        {
            totalToPayOrReceiveLabel.setText(getResources().getString(R.string.total_receive_customer));
            String totalToReceiveValue = getResources().getString(R.string.no_cash);
            if(order.getCourierDeliveryGetPaid()!= 0){
                totalToReceiveValue = String.valueOf(order.getCourierDeliveryGetPaid()) + Constants.with_currency;
            }
            totalToPayOrReceiveValue.setText(totalToReceiveValue);

            receiptLabelTextView.setText(getResources().getString(R.string.receipt_delivery));

            String receiptValue = getResources().getString(R.string.from_restaurant);
            // A zero delivery receipt shows the from_restaurant text instead of an amount.
            if(order.getCourierDeliveryReceipt()!= 0){
                receiptValue = String.valueOf(order.getCourierDeliveryReceipt()) + Constants.with_currency;
            }
            receiptValueTextView.setText(receiptValue);
        }

        // Looked up on every call instead of being cached in the constructor.
        final RelativeLayout expandInvoiceInfoButton = (RelativeLayout) findViewById(R.id.expandInvoiceButton);
        if (order.getRequireInvoice())
        {
            textViewRequireInvoice.setVisibility(View.VISIBLE);
            expandInvoiceInfoButton.setVisibility(View.VISIBLE);
            // A new click listener replaces the old one on every call. expandState is a field, so
            // the expanded or collapsed state carries over between orders that need an invoice; an
            // order without one collapses it.
            initIvoiceLayout(expandInvoiceInfoButton);
            setInvoiceData(order.getInvoiceInfo());
        }
        else
        {
            textViewRequireInvoice.setVisibility(View.GONE);
            expandInvoiceInfoButton.setVisibility(View.GONE);
            // Hiding the container and resetting the flag and the arrow to 0 degrees, the
            // collapsed angle used by the click listener, keeps the three in step for the next
            // invoice order.
            invoiceInfoContainer.setVisibility(View.GONE);
            expandState = false;
            findViewById(R.id.invoice_triangle_arrow).setRotation(0f);
        }
    }

    /**
     * Installs the toggle for the invoice panel. Opening rotates the arrow from 0 to 180 degrees,
     * shows the container and passes the UIC field to its parent as the focused child. Closing
     * rotates it back, hides the container and passes the expand button instead.
     */
    private void initIvoiceLayout(final RelativeLayout expandInvoiceInfoButton) {
        final View triangleButton = findViewById(R.id.invoice_triangle_arrow);
        final TextView uicTextView = (TextView) findViewById(R.id.invoiceUIC);
        expandInvoiceInfoButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!expandState)
                {
                    createRotateAnimator(triangleButton, 0f, 180f).start();
                    invoiceInfoContainer.setVisibility(View.VISIBLE);
                    uicTextView.getParent().requestChildFocus(uicTextView, uicTextView);
                }
                else
                {
                    createRotateAnimator(triangleButton, 180f, 0f).start();
                    invoiceInfoContainer.setVisibility(View.GONE);
                    expandInvoiceInfoButton.getParent().requestChildFocus(expandInvoiceInfoButton, expandInvoiceInfoButton);
                }

                // The flag flips after the animation starts, and setRotation then writes the end
                // angle for the new state: 180 when open, 0 when closed.
                expandState = !expandState;
                triangleButton.setRotation(expandState ? 180f : 0f);
            }
        });
    }

    /**
     * Every field overwrites its TextView; a null field leaves it empty, so no text from a previous
     * order stays.
     */
    private void setInvoiceData(InvoiceInfo invoiceData) {

        TextView invoiceCompanyName = (TextView) findViewById(R.id.invoiceCompanyName);
        TextView invoiceRegisteredCity = (TextView) findViewById(R.id.invoiceRegisteredCity);
        TextView invoiceRegisterAddress = (TextView) findViewById(R.id.invoiceRegisterAddress);
        TextView invoiceMOL = (TextView) findViewById(R.id.invoiceMOL);
        TextView invoiceUIC = (TextView) findViewById(R.id.invoiceUIC);

        invoiceCompanyName.setText(invoiceData.getCompanyName());

        invoiceRegisteredCity.setText(invoiceData.getCompanyCity());

        invoiceRegisterAddress.setText(invoiceData.getCompanyAddress());

        invoiceMOL.setText(invoiceData.getCompanyMol());

        invoiceUIC.setText(invoiceData.getCompanyEik());
    }

    /**
     * Builds an unstarted animator on the view's "rotation" property, running from from to to over
     * 300 ms at a linear rate; callers call start().
     */
    private ObjectAnimator createRotateAnimator(final View target, final float from, final float to) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", from, to);
        animator.setDuration(300);
        animator.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return animator;
    }

    /**
     * The button is first made visible and is then hidden for a null or blank number, such as "
     * ", which trims to empty. A listener is set only when there is a number to dial.
     */
    private void setCustomerPhoneButton(final String deliveryPhone, final OrderDetailsFragment orderDetails)
    {
        View deliveryPhoneButton = view.findViewById(R.id.deliveryPhoneButton);
        deliveryPhoneButton.setVisibility(View.VISIBLE);
        if(deliveryPhone != null && !deliveryPhone.trim().isEmpty())
        {
            deliveryPhoneButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialNumber(deliveryPhone, orderDetails);
                }
            });
        }else{
            deliveryPhoneButton.setVisibility(View.GONE);
        }
    }

    private void setRestaurantPhoneButton(final String restaurantPhone, final OrderDetailsFragment orderDetails)
    {
        View restaurantPhoneButton = view.findViewById(R.id.restaurantPhoneButton);
        restaurantPhoneButton.setVisibility(View.VISIBLE);
        // A null or blank number hides the button, so no earlier order's number stays on it.
        if(restaurantPhone != null && !restaurantPhone.trim().isEmpty())
        {
            // The string is split on "/": "111/222" gives two entries and opens the chooser, while
            // "111" gives one and is dialed directly. The pieces are not trimmed, so "111 / 222"
            // gives "111 " and " 222".
            final String[] phones = restaurantPhone.split("/");
            if(phones.length>0 && !restaurantPhone.trim().isEmpty()){
                restaurantPhoneButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(phones.length>1)
                        {
                            buildCallChooserDialog(phones, orderDetails);
                        }
                        else
                        {
                            // With a single piece, the whole unsplit string is dialed.
                            dialNumber(restaurantPhone, orderDetails);
                        }

                    }
                });
            }
        }else{
            restaurantPhoneButton.setVisibility(View.GONE);
        }


    }

    /**
     * Builds a "tel:" URI from the raw string. ACTION_CALL places the call without a dialer screen
     * and needs the CALL_PHONE permission. The activity is started through the fragment, not this
     * view's context.
     */
    private void dialNumber(String phoneNumber, OrderDetailsFragment orderDetails) {
        String phoneCallUri = "tel:"+phoneNumber;

        Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
        phoneCallIntent.setData(Uri.parse(phoneCallUri));    //this is the phone number calling
        orderDetails.startActivity(phoneCallIntent);    //call activity and make phone call
    }

    /**
     * The adapter receives the numbers in split order, so the tapped position which indexes
     * straight back into restaurantPhones.
     */
    private void buildCallChooserDialog(final String[] restaurantPhones, final OrderDetailsFragment orderDetails)
    {
        final PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(getContext(), R.layout.adapter_choose_number, new ArrayList<String>());
        for (String phoneNumber : restaurantPhones) {
            phoneNumberAdapter.add(phoneNumber);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.order_details_choose_number);
        builder.setAdapter(phoneNumberAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialNumber(restaurantPhones[which], orderDetails);
            }
        });
        builder.create().show();
    }

    /**
     * Registers one tab on the inner TabHost. The tag identifies the tab, the indicator is a
     * custom header view, and the content is an existing view id inside the inflated layout.
     */
    private void createTab(String tabTag, String tabLabel, int tabIconId, int contentId) {
        TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
        tabSpec.setIndicator(createTabHeaderView(tabLabel, tabIconId));
        tabSpec.setContent(contentId);
        mTabHost.addTab(tabSpec);
    }

    @SuppressLint("InflateParams") private View createTabHeaderView(String headerText, int tabIconId) {
        // Inflated with no parent because the TabWidget attaches the indicator itself. The
        // SuppressLint annotation silences the lint warning about the null root.
        View tabHeader = mLayoutInflater.inflate(R.layout.tab_header_order_details, null);

        TextView headerTextView = (TextView) tabHeader.findViewById(R.id.textViewTabHeader);
        headerTextView.setText(headerText);

        ImageView headerImageView = (ImageView) tabHeader.findViewById(R.id.imageViewTabHeader);
        headerImageView.setImageResource(tabIconId);

        return tabHeader;
    }
}
