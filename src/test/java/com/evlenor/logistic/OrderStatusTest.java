/*
 * Exercises the order-detail screen's status and delay controls against the backend's order
 * records. Each test logs in, opens one order by its number and taps the controls in the order the
 * screen reveals them. It then waits until both the backend's recorded state and the local
 * Workflow agree. The refusal test shows that local state changes only after the backend accepts
 * the call.
 */
package com.evlenor.logistic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OrderStatusTest extends CourierTest {

    /**
     * Clicks the views in the order given. The status and delay controls reveal their next button
     * only after the previous click, so the order of ids matters.
     */
    private static void tap(MainActivity main, int... ids) {
        for (int id : ids) {
            main.findViewById(id).performClick();
        }
    }

    private MainActivity openOrder(String number) {
        MainActivity main = loginAs("ivan", "1234");
        // The list position is looked up from the order number, so the tests do not depend on how
        // the list is sorted.
        OrdersTest.openOrder(main, workflow().getProcessingOrders().indexOf(workflow().getOrderByNumber(number)));
        return main;
    }

    @Test
    public void advancingTheStatusTellsTheBackendAndShowsTheNextState() {
        MainActivity main = openOrder("102");
        // Three taps: open the status choices, pick the next status, then confirm it.
        tap(main, R.id.currentStatusContainer, R.id.nextStatusContainer, R.id.confirmNextContainer);
        // The backend records order 102 as picked_up, and after that the screen shows the taken
        // state; both are awaited because the reply is asynchronous.
        await(() -> "picked_up".equals(backend.orderStatus(102)));
        await(() -> main.getString(R.string.taken).equals(OrdersTest.shownStatus(main)));
        assertEquals(OrderState.TAKEN, workflow().getOrderByNumber("102").getState());
    }

    @Test
    public void aDeliveredOrderLeavesTheListAndCountsInTheProfile() {
        MainActivity main = openOrder("103");
        tap(main, R.id.currentStatusContainer, R.id.nextStatusContainer, R.id.confirmNextContainer);
        // A delivered order is dropped from the workflow once the reply arrives, so looking it up
        // by number returns null.
        await(() -> workflow().getOrderByNumber("103") == null);
        assertEquals("delivered", backend.orderStatus(103));
        // The completed count rises by one, from the single completed order that login loaded to
        // 2.
        assertEquals(2, workflow().getProfile().getNumberCompletedOrders());
        // The details then show the order that is now at the head of the processing list.
        assertEquals(main.getString(workflow().getProcessingOrders().get(0).getState().getValue()), OrdersTest.shownStatus(main));
    }

    @Test
    public void cancellingRemovesTheOrder() {
        MainActivity main = openOrder("101");
        // The cancel path uses its own container and its own confirm button, not the next-status
        // ones.
        tap(main, R.id.currentStatusContainer, R.id.canceledStatusContainer, R.id.confirmCancelContainer);
        await(() -> workflow().getOrderByNumber("101") == null);
        assertEquals("cancelled_by_driver", backend.orderStatus(101));
    }

    @Test
    public void aRefusedCallChangesNothingLocally() {
        MainActivity main = openOrder("102");
        // The stored cookie is replaced by one the backend does not accept, so the status call is
        // refused.
        main.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("cookie", "session=forged").commit();
        tap(main, R.id.currentStatusContainer, R.id.nextStatusContainer, R.id.confirmNextContainer);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal shows a toast that carries the HTTP status 401. The order stays CONFIRMED
        // both locally and on the backend.
        assertEquals(main.getString(R.string.order_call_failed, "401"), ShadowToast.getTextOfLatestToast());
        assertEquals(OrderState.CONFIRMED, workflow().getOrderByNumber("102").getState());
        assertEquals("approved_by_place_and_driver", backend.orderStatus(102));
    }

    @Test
    public void aPickupDelayIsSentWithItsTypeAndShownAfterTheRefresh() {
        MainActivity main = openOrder("102");
        // The pickup delay button opens the delay form; confirming sends the default of 10
        // minutes.
        tap(main, R.id.pickupDelayButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.delayCompound).getVisibility());
        tap(main, R.id.confirmButtonContainer);
        // delays holds the pickup delay at index 0 and the delivery delay at index 1, as the later
        // check against {0, 10} shows.
        await(() -> backend.delays(102)[0] == 10);
        // delay1 changes only after the orders are refreshed, so it is awaited separately from the
        // backend record.
        await(() -> workflow().getOrderByNumber("102").delay1 == 10);
        assertEquals(View.GONE, main.findViewById(R.id.delayCompound).getVisibility());
    }

    @Test
    public void aDeliveryDelayWithTheOtherReasonNeedsText() {
        MainActivity main = openOrder("102");
        tap(main, R.id.deliveryDelayButton);
        Spinner reasons = main.findViewById(R.id.delayReasonSpinner);
        // The spinner entry is found by its text, so the test does not rely on where the
        // other-reason entry sits in the list.
        for (int i = 0; i < reasons.getCount(); i++) {
            if (main.getString(R.string.delay_other).equals(reasons.getItemAtPosition(i))) {
                reasons.setSelection(i);
            }
        }
        tap(main, R.id.confirmButtonContainer);
        EditText reason = main.findViewById(R.id.inputReason);
        // Confirming the other reason with empty text sends nothing and turns the input's hint
        // red.
        assertEquals(Color.parseColor("#FF0000"), reason.getCurrentHintTextColor());
        reason.setText("Road closed");
        tap(main, R.id.confirmButtonContainer);
        await(() -> backend.delays(102)[1] == 10);
        // Only the delivery slot changed; the pickup slot stays at 0.
        assertArrayEquals(new int[]{0, 10}, backend.delays(102));
    }

    @Test
    public void cancelClosesTheDelayFormWithoutSending() {
        MainActivity main = openOrder("102");
        // Cancel closes the form, and nothing follows: no delay request, no toast and no local
        // change.
        tap(main, R.id.pickupDelayButton, R.id.cancelButtonContainer);
        assertEquals(View.GONE, main.findViewById(R.id.delayCompound).getVisibility());
        assertEquals(0, backend.hits("order/delay"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(workflow().getOrderByNumber("102").delay1 == 0);
    }
}
