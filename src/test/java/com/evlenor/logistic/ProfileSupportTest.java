/*
 * Covers the profile, tools and support tabs of the main screen: the day's figures, refresh,
 * logout, printing and calls. Printing is checked end to end. A print request starts
 * PrinterActivity, which finishes on its own after writing to the paper file that FiscalPrinter
 * names, and the test reads that file back as text.
 */
package com.evlenor.logistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlenor.logistic.location.LocationUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import fiscalprinter.FiscalPrinter;
import io.intercom.android.sdk.Intercom;

public class ProfileSupportTest extends CourierTest {

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Tabs swap fragments through the fragment manager; running pending transactions here
        // makes the new views findable straight after the click.
        activity.getFragmentManager().executePendingTransactions();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the printing screen that a print job started, and returns the printer's paper. */
    private static String print(Activity from) throws Exception {
        // getNextStartedActivity removes the queued Intent from the queue, so each print is read
        // once, and it must be a PrinterActivity Intent.
        Intent document = shadowOf(from).getNextStartedActivity();
        assertEquals(PrinterActivity.class.getName(), document.getComponent().getClassName());
        // PrinterActivity is run with that Intent and must already be finishing once setup
        // returns.
        assertTrue(Robolectric.buildActivity(PrinterActivity.class, document).setup().get().isFinishing());
        return new String(Files.readAllBytes(new File(from.getFilesDir(), FiscalPrinter.PAPER_FILE).toPath()), "UTF-8");
    }

    @Test
    public void theProfileShowsTheDayAndRefreshes() {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.tab_profile);
        assertEquals("Ivan Petrov", text(main, R.id.profileCourierName));
        // The profile counts the single completed order and lists it.
        assertEquals("1", text(main, R.id.profileCompletedOrders));
        assertEquals(1, ((ListView) main.findViewById(R.id.completedOrdersList)).getAdapter().getCount());
        tap(main, R.id.refreshButton);
        // Refresh fetches the orders a second time; the first fetch came with login.
        await(() -> backend.hits("orders") == 2);
    }

    @Test
    public void logoutEndsTheSessionAndStopsLocationPosting() {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.tab_profile);
        // Activities started before logout are cleared, so the next one read is the login screen.
        shadowOf(main).clearNextStartedActivities();
        // The location start from login is consumed first, so the next matching start is the one
        // that logout sends.
        startedService(main, LocationUpdateService.class);
        tap(main, R.id.logoutButton);
        // Logout sends the location service a start with the stop extra set. It also opens the
        // login screen, clears the cookie and finishes the main screen. The backend's logout call
        // arrives asynchronously and is awaited.
        assertTrue(startedService(main, LocationUpdateService.class).getBooleanExtra("stop", false));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", main.getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("cookie", ""));
        assertTrue(main.isFinishing());
        await(() -> backend.hits("logout") == 1);
    }

    @Test
    public void aCompletedOrderPrintsAFiscalReceiptCountedInTheZReport() throws Exception {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.tab_profile);
        ListView completed = main.findViewById(R.id.completedOrdersList);
        // Clicking position 0 with a null view prints the completed order A104 as fiscal receipt
        // 1.
        completed.performItemClick(null, 0, 0);
        String paper = print(main);
        assertTrue(paper, paper.startsWith("FISCAL RECEIPT 1\n" + main.getString(R.string.order_number_only, "A104")));
        // The receipt lists net 2.50 and VAT 0.50, with the total printed with one decimal as 3.0.
        assertTrue(paper, paper.contains("NET 2.50\nVAT 0.50\nTOTAL 3.0\n"));

        tap(main, R.id.toolsButton);
        tap(main, R.id.zReportButton);
        paper = print(main);
        // The Z report is matched at the end of the paper text, after the receipt printed earlier,
        // and it totals that one receipt.
        assertTrue(paper, paper.endsWith("Z REPORT\nRECEIPTS 1\nNET 2.50\nVAT 0.50\nTOTAL 3.0\n----\n"));
    }

    @Test
    public void anOrderWithoutDeliveryReceiptPrintsNonFiscally() throws Exception {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.tab_profile);
        ProfileFragment profile = (ProfileFragment) main.getFragmentManager().findFragmentById(R.id.main_container);
        // callPrint is called directly with order 102, and the result starts as a non-fiscal
        // receipt.
        profile.callPrint(workflow().getOrderByNumber("102"));
        assertTrue(print(main).startsWith("NON-FISCAL RECEIPT\n"));
    }

    @Test
    public void theOrdersPrintOnceTheRefreshedOrdersArrive() throws Exception {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.printOrdersButton);
        // Nothing is printed at once. The print waits for a fresh orders fetch, which is the
        // second hit, and only then starts PrinterActivity. peek leaves the Intent queued for
        // print to take.
        assertNull(shadowOf(main).peekNextStartedActivity());
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(2, backend.hits("orders"));
        String paper = print(main);
        assertTrue(paper, paper.startsWith("NON-FISCAL RECEIPT\n" + main.getString(R.string.order_number_only, "A103")));
        // The printout starts with A103, the first processing order, and splits into five lines.
        assertEquals(5, paper.split("\n").length);
    }

    @Test
    public void supportCallsTheBranchNumbersAndShowsUnreadMessages() {
        MainActivity main = loginAs("ivan", "1234");
        tap(main, R.id.tab_support);
        tap(main, R.id.callSupervisorButton);
        // Both support buttons start calls to the numbers that branch validation set.
        assertEquals("tel:+359888000111", shadowOf(main).getNextStartedActivity().getData().toString());
        tap(main, R.id.callCallCenterButton);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+359888000222", call.getData().toString());

        // A conversation received through the Intercom client shows the unread badge with a count
        // of 1; opening the chat hides the badge.
        Intercom.client().receiveConversation();
        assertEquals(View.VISIBLE, main.findViewById(R.id.unreadBadge).getVisibility());
        assertEquals("1", text(main, R.id.unreadBadge));
        tap(main, R.id.chatButton);
        assertEquals(View.GONE, main.findViewById(R.id.unreadBadge).getVisibility());
    }
}
