/*
 * Tests the orders list and the detail pages that open from it, after a login that loads three
 * processing orders and one completed one. The static helpers lay the list out at a fixed size so
 * that its rows exist as child views. They also open an order by list position through the
 * fragment manager and read the status the details show; OrderStatusTest reuses them. Other tests
 * build the detail controls and the adapter directly, advance the looper clock to check the
 * per-minute countdown, and check order sorting and date round-tripping on their own.
 */
package com.evlenor.logistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlenor.logistic.adapters.OrdersAdapter;
import com.evlenor.logistic.compoundcontrols.DelayCompound;
import com.evlenor.logistic.compoundcontrols.OrderDetailsTabsSectionCompound;
import com.evlenor.logistic.compoundcontrols.OrderStatusCompound;
import com.evlenor.logistic.models.InvoiceInfo;
import com.evlenor.logistic.models.OrderModel;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

public class OrdersTest extends CourierTest {

    static ListView ordersList(MainActivity main) {
        // A ListView creates its child rows only when it is laid out, so the list is measured and
        // laid out at 480 by 2000 before getChildAt is used.
        ListView list = main.findViewById(R.id.ordersList);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static Fragment openOrder(MainActivity main, int position) {
        ListView list = ordersList(main);
        // The row view, the position and the id are passed as a real click would supply them, with
        // the id taken to equal the position.
        list.performItemClick(list.getChildAt(position), position, position);
        // The click adds the details fragment through a transaction; running pending transactions
        // makes the fragment findable at once.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    static String shownStatus(MainActivity main) {
        // The status is read inside orderStatusCompound, because the list rows use the same
        // orderStatus id.
        return ((TextView) main.findViewById(R.id.orderStatusCompound).findViewById(R.id.orderStatus)).getText().toString();
    }

    @Test
    public void listsTheProcessingOrdersSortedByPickup() {
        MainActivity main = loginAs("ivan", "1234");
        // Login yields three processing orders and one completed one.
        assertEquals(3, workflow().getProcessingOrders().size());
        assertEquals(1, workflow().getCompletedOrders().size());
        View first = ordersList(main).getChildAt(0);
        // Order 103 sorts first and is shown as A103 through the order_number_only format. Its
        // first time is red, its index by number is 0, and an unknown number gives -1.
        assertEquals(main.getString(R.string.order_number_only, "A103"), ((TextView) first.findViewById(R.id.orderNumber)).getText().toString());
        assertEquals(main.getString(R.string.taken), ((TextView) first.findViewById(R.id.orderStatus)).getText().toString());
        // The price ends with the currency suffix that branch validation set in Constants.
        assertTrue(((TextView) first.findViewById(R.id.orderPrice)).getText().toString().endsWith("\u043b\u0432."));
        assertEquals(Color.rgb(255, 0, 0), ((TextView) first.findViewById(R.id.orderTimeLeft1)).getCurrentTextColor());
        assertEquals(0, workflow().getOrderIndexByNumber("103"));
        assertEquals(-1, workflow().getOrderIndexByNumber("999"));
    }

    @Test
    public void timeLeftCountsDownEveryMinute() {
        MainActivity main = loginAs("ivan", "1234");
        OrderModel order = workflow().getProcessingOrders().get(1);
        order.deliveryTime1 = new GregorianCalendar();
        order.deliveryTime1.add(GregorianCalendar.MINUTE, -5);
        // Advancing the looper clock by one minute runs the per-minute refresh, which recomputes
        // the time left from deliveryTime1. At most -4 rather than exactly -5 allows for a partial
        // minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(order.getTimeLeft1() <= -4);
        assertEquals(order.getTimeLeft1AsString(), ((TextView) ordersList(main).getChildAt(1).findViewById(R.id.orderTimeLeft1)).getText().toString());
    }

    @Test
    public void aTapOpensTheOrderAndItsCallButtons() {
        MainActivity main = loginAs("ivan", "1234");
        OrderModel order = workflow().getProcessingOrders().get(0);
        // Position 0 opens an OrderDetailsFragment in the main container.
        assertTrue(openOrder(main, 0) instanceof OrderDetailsFragment);
        assertEquals(main.getString(R.string.taken), shownStatus(main));
        // The delivery phone button starts ACTION_CALL with a tel: URI built from the order's
        // delivery phone.
        main.findViewById(R.id.deliveryPhoneButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + order.deliveryPhone, call.getData().toString());
    }

    @Test
    public void theDetailsShowTheItemsAndTheInvoiceOnDemand() {
        MainActivity main = loginAs("ivan", "1234");
        // Order 101 has two items; the first has its options joined with a comma and a space, and
        // a visible extra comment.
        openOrder(main, workflow().getProcessingOrders().indexOf(workflow().getOrderByNumber("101")));
        ViewGroup items = main.findViewById(R.id.itemsContainer);
        assertEquals(2, items.getChildCount());
        assertEquals("Extra cheese, Thin crust", ((TextView) items.getChildAt(0).findViewById(R.id.itemOptions)).getText().toString());
        assertEquals(View.VISIBLE, items.getChildAt(0).findViewById(R.id.itemAdditionalComment).getVisibility());

        // The invoice section starts hidden on each page and opens only through the expand button.
        // Moving to another order and back hides it again and resets the arrow's rotation to 0.
        main.findViewById(R.id.nextOrderButton).performClick();
        View invoice = main.findViewById(R.id.invoiceInfoContainer);
        assertEquals(View.GONE, invoice.getVisibility());
        main.findViewById(R.id.expandInvoiceButton).performClick();
        assertEquals(View.VISIBLE, invoice.getVisibility());
        assertEquals("Trakia Foods Ltd", ((TextView) main.findViewById(R.id.invoiceCompanyName)).getText().toString());
        main.findViewById(R.id.previousOrderButton).performClick();
        assertEquals(View.GONE, invoice.getVisibility());
        main.findViewById(R.id.nextOrderButton).performClick();
        assertEquals(0f, main.findViewById(R.id.invoice_triangle_arrow).getRotation(), 0f);
        main.findViewById(R.id.expandInvoiceButton).performClick();
        assertEquals(View.VISIBLE, invoice.getVisibility());
        main.findViewById(R.id.expandInvoiceButton).performClick();
        assertEquals(View.GONE, invoice.getVisibility());
        // An invoice with only a company name shows nothing of the previous company's.
        workflow().getOrderByNumber("101").requireInvoice = true;
        workflow().getOrderByNumber("101").setInvoiceInfo(new InvoiceInfo("Napoli Ltd", null, null, null, null));
        main.findViewById(R.id.previousOrderButton).performClick();
        main.findViewById(R.id.expandInvoiceButton).performClick();
        assertEquals("Napoli Ltd", ((TextView) main.findViewById(R.id.invoiceCompanyName)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.invoiceRegisteredCity)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.invoiceUIC)).getText().toString());
    }

    @Test
    public void theDetailControlsMadeInCodeShowTheOrder() {
        MainActivity main = loginAs("ivan", "1234");
        OrderModel order = workflow().getOrderByNumber("101");
        // The compound controls are built with only the activity as context, outside any layout,
        // and must still work. The status control shows the cancel choice after the current status
        // is tapped. The tabs section fills two item rows when given null as its second argument.
        // The delay control reports its default of 10 minutes to the listener when confirmed.
        OrderStatusCompound status = new OrderStatusCompound(main);
        status.updateView(order.getState(), OrderState.getNextState(order.getState()));
        status.findViewById(R.id.currentStatusContainer).performClick();
        assertEquals(View.VISIBLE, status.findViewById(R.id.canceledStatusContainer).getVisibility());
        OrderDetailsTabsSectionCompound tabs = new OrderDetailsTabsSectionCompound(main);
        tabs.setData(order, null);
        assertEquals(2, ((ViewGroup) tabs.findViewById(R.id.itemsContainer)).getChildCount());
        final ArrayList<Integer> minutes = new ArrayList<Integer>();
        DelayCompound delay = new DelayCompound(main);
        delay.setOnPostDelayListener(new DelayCompound.OnPostDelayListener() {
            public void onPostDelay(int delayMinutes, String reason) { minutes.add(delayMinutes); }
        });
        delay.findViewById(R.id.confirmButtonContainer).performClick();
        assertEquals(Arrays.asList(10), minutes);
    }

    @Test
    public void buttonsAndSwipesMoveBetweenOrders() {
        MainActivity main = loginAs("ivan", "1234");
        ArrayList<OrderModel> orders = workflow().getProcessingOrders();
        openOrder(main, 0);
        // One press of the next button moves from order 0 to order 1. Two more presses reach order
        // 2 and stay there, so the last order does not wrap around.
        main.findViewById(R.id.nextOrderButton).performClick();
        assertEquals(main.getString(orders.get(1).getState().getValue()), shownStatus(main));
        main.findViewById(R.id.nextOrderButton).performClick();
        main.findViewById(R.id.nextOrderButton).performClick();
        assertEquals(main.getString(orders.get(2).getState().getValue()), shownStatus(main));
        // A swipe to the left through the window, from the right edge of the tab contents.
        shadowOf(Looper.getMainLooper()).idle();
        View tabs = main.findViewById(R.id.orderDetailsTabs);
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        // The swipe starts 4 pixels inside the right edge at mid-height and moves 200 pixels left
        // in two steps over 40 ms. It takes the screen from order 2 back to order 1, so a
        // right-to-left swipe here moves to the previous order.
        float x = at[0] + tabs.getWidth() - 4;
        float y = at[1] + tabs.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 200, y, 0));
        assertEquals(main.getString(orders.get(1).getState().getValue()), shownStatus(main));
    }

    @Test
    public void theRestaurantButtonOffersEachNumberAndHidesWithoutOne() {
        MainActivity main = loginAs("ivan", "1234");
        ArrayList<OrderModel> orders = workflow().getProcessingOrders();
        // Order 101 has two restaurant numbers, so its button offers a two-entry list in an alert
        // dialog.
        int withTwo = orders.indexOf(workflow().getOrderByNumber("101"));
        openOrder(main, withTwo);
        main.findViewById(R.id.restaurantPhoneButton).performClick();
        assertEquals(2, shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getCount());
        // The neighbour of 101 gets an empty restaurant phone. Moving to it, in whichever
        // direction it lies, hides the button.
        orders.get(withTwo == 0 ? 1 : 0).setRestaurantPhone("");
        main.findViewById(withTwo == 0 ? R.id.nextOrderButton : R.id.previousOrderButton).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.restaurantPhoneButton).getVisibility());
    }

    @Test
    public void sortingComparesTheSameTimeOnBothOrders() {
        // The orders are built directly, without login. early is ten minutes before late on both
        // times, so compareTo orders them each way and gives 0 against itself.
        OrderModel early = new OrderModel();
        OrderModel late = new OrderModel();
        early.deliveryTime1 = new GregorianCalendar(2026, 0, 1, 10, 0);
        early.deliveryTime2 = new GregorianCalendar(2026, 0, 1, 10, 30);
        late.deliveryTime1 = new GregorianCalendar(2026, 0, 1, 10, 10);
        late.deliveryTime2 = new GregorianCalendar(2026, 0, 1, 10, 40);
        assertTrue(early.compareTo(late) < 0);
        assertTrue(late.compareTo(early) > 0);
        assertEquals(0, early.compareTo(early));
    }

    @Test
    public void aTimeWithAColonInItsOffsetReadsBack() {
        GregorianCalendar time = new GregorianCalendar(2026, 0, 1, 10, 0);
        // The text that fromCalendar produces must read back through DeserializeDate to the same
        // millisecond.
        assertEquals(time.getTimeInMillis(), Utilities.DeserializeDate(Utilities.fromCalendar(time)).getTimeInMillis());
    }

    @Test
    public void aRecycledRowLosesTheRedDeliveryTime() {
        MainActivity main = loginAs("ivan", "1234");
        // A copy of the list is given to a fresh adapter, so the changes below leave the
        // workflow's own orders list untouched.
        ArrayList<OrderModel> orders = new ArrayList<>(workflow().getProcessingOrders());
        // Row 0 has a negative second time left, which colours its delivery time red; row 1 has 12
        // minutes left.
        orders.get(0).timeLeft2 = -3;
        orders.get(1).timeLeft2 = 12;
        OrdersAdapter adapter = new OrdersAdapter(main, R.layout.list_item_order, orders);
        View row = adapter.getView(0, null, new FrameLayout(main));
        // Passing the first row as convertView makes the adapter reuse it for row 1, which must
        // then lose the red colour.
        row = adapter.getView(1, row, new FrameLayout(main));
        assertNotEquals(Color.rgb(255, 0, 0), ((TextView) row.findViewById(R.id.orderTimeLeft2)).getCurrentTextColor());
    }
}
