/*
 * Drives MainActivity under Robolectric against StubServer, which serves rows from a JSON file
 * over local HTTP and records push notices instead of sending them. Each test writes the agent's
 * id and status into UserPrefs, starts the server on a free port, points the app's roots at it,
 * then launches the activity. Volley delivers replies through the main looper, so waitFor keeps
 * idling that looper until a condition holds. Tests then check list rows, dialogs and toasts, and
 * the rows and notices the server recorded.
 */
package com.zenrenia.fulusagentpanel;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.tabs.TabLayout;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panelserver.StubServer;

/** Each test starts the server stand-in on its own rows and launches MainActivity as the launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MainActivityTest {

    /**
     * A relative path, so the tests must run with the module directory as the working directory.
     */
    private static final Path DATA = Paths.get("src/test/resources/panel-data.json");
    /**
     * Table keys as StubServer stores them, used with server.row to read a row back after an
     * update.
     */
    private static final String PAYMENTS = "fulus_retailer_payment";
    private static final String PACKS = "fulus_user_internet_pack";

    private StubServer server;
    private MainActivity activity;

    @After
    public void stopServer() throws Exception {
        // The unreachable-server test never starts a server, so this can be null.
        if (server != null) server.close();
    }

    /**
     * Prefs are committed before the activity is built, so agent AG-1 and its status are set from
     * the activity's start.
     */
    private void launch(Path data, String userStatus) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserPrefs", MODE_PRIVATE).edit()
                .putString("unique_id", "AG-1").putString("user_status", userStatus).commit();
        // Port 0 takes any free port; point() must run before setup() because ServerRoots reads
        // the roots each time a URL is built.
        server = new StubServer(data, 0);
        server.point();
        // setup() runs create, start and resume, so showTab(0) has queued the Payment fragment.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round, so one already true returns without idling;
        // otherwise it idles the looper, sleeps 20 ms and fails with "timed out" after 15000 ms.
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The fragment in the container: the panel's, or History's own fragment_container2. */
    private Fragment shown(int containerId) {
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Any other container is looked up in the panel fragment's child manager, which only works
        // while History is the panel fragment.
        return containerId == R.id.fragment_container ? panel
                : panel.getChildFragmentManager().findFragmentById(containerId);
    }

    private void selectTab(int tabLayoutId, int position) {
        ((TabLayout) activity.findViewById(tabLayoutId)).getTabAt(position).select();
        // The replace commit is asynchronous, so the looper is idled before a caller checks the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list in the container once it shows rows rows, and its count line reads so. */
    private RecyclerView loaded(int containerId, int rows) throws InterruptedException {
        View screen = shown(containerId).requireView();
        RecyclerView list = screen.findViewById(R.id.recycelview);
        // getChildCount counts only row views that are laid out; the h2000dp screen is tall enough
        // for every row to be laid out.
        waitFor(() -> list.getChildCount() == rows);
        assertEquals("Total Order: " + rows, text(screen, R.id.count));
        return list;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) throws InterruptedException {
        // Both the title and the description reads use the latest dialog, so consecutive calls
        // read the same dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(RecyclerView list, int button, String tnxId, String last4) {
        // Only the first row is acted on.
        View row = list.getChildAt(0);
        ((TextView) row.findViewById(R.id.inputField)).setText(tnxId);
        // null leaves the last-4 field untouched, while "" clears it.
        if (last4 != null) ((TextView) row.findViewById(R.id.inputLast4digit)).setText(last4);
        row.findViewById(button).performClick();
    }

    /** The network threads that the request queues have started. */
    private static long requestThreads() {
        // ServerRoots keeps one shared queue, so an unchanged count shows that later screens
        // started no new dispatcher threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private Map<String, String> notice() throws InterruptedException {
        // Waits for exactly one notice; if a second one arrives before the check, this times out.
        waitFor(() -> server.notices.size() == 1);
        return server.notices.get(0);
    }

    private static void assertRow(JSONObject row, String status, String tnxId, String note) {
        // optString returns "" for a missing key, so an absent field compares as empty.
        assertEquals(status, row.optString("status"));
        assertEquals(tnxId, row.optString("tnxId"));
        assertEquals(note, row.optString("note"));
    }

    @Test
    public void opensOnPaymentAndTabsShowEachScreen() throws Exception {
        launch(DATA, "active");
        // Runs the initial Payment commit from onCreate.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(R.id.fragment_container) instanceof Payment_Fragment);
        selectTab(R.id.tabLayout, 1);
        assertTrue(shown(R.id.fragment_container) instanceof Internet_Fragment);
        selectTab(R.id.tabLayout, 2);
        assertTrue(shown(R.id.fragment_container) instanceof History_Fragment);
        selectTab(R.id.tabLayout, 0);
        assertTrue(shown(R.id.fragment_container) instanceof Payment_Fragment);
    }

    @Test
    public void listsPendingPaymentsInDhakaTime() throws Exception {
        launch(DATA, "active");
        View row = loaded(R.id.fragment_container, 2).getChildAt(0);
        assertEquals("01700000001", text(row, R.id.phoneNumberText));
        assertEquals("bKash", text(row, R.id.operatorText));
        assertEquals("500", text(row, R.id.amountText));
        assertEquals("Shop One", text(row, R.id.retailer_name));
        assertEquals("pending", text(row, R.id.statusText));
        assertEquals("Dec 18, 2026 12:30 AM", text(row, R.id.dateText));
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port with nothing listening, so requests
        // fail to connect; server stays null here.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("fulus.app.root", "http://127.0.0.1:" + closedPort + "/App/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Error: "));
    }

    @Test
    public void noPendingOrderIsToasted() throws Exception {
        Path empty = Files.createTempFile("panel", ".json");
        Files.writeString(empty, "{}");
        launch(empty, "active");
        // StubServer turns "{}" into empty tables, so the pending query answers with status "no
        // data" instead of rows.
        waitFor(() -> "No Order Pending".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payingAPaymentRecordsItAndNotifiesTheRetailer() throws Exception {
        launch(DATA, "active");
        RecyclerView list = loaded(R.id.fragment_container, 2);
        // The space and slash check that the id reaches the server unchanged.
        click(list, R.id.btnSubmit, "TX 9/1", "4411");
        // The row leaves the list at once, before the server replies.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("success", dialogText(R.id.dailoag_title));
        assertEquals("Transaction successful.", dialogText(R.id.dailoag_describcation));
        // row() returns the server's live object, so the update made by the request is visible
        // here.
        JSONObject row = server.row(PAYMENTS, "1");
        // note holds the agent id from UserPrefs, and paidBy holds the last four digits.
        assertRow(row, "paid", "TX 9/1", "AG-1");
        assertEquals("4411", row.optString("paidBy"));
        Map<String, String> notice = notice();
        assertEquals("tok-p1", notice.get("token"));
        // trim() because only the words of the title are checked.
        assertEquals("Payment Paid Successful", notice.get("title").trim());
        assertEquals("500 ৳", notice.get("body"));
    }

    @Test
    public void cancellingAPaymentRecordsItAndNotifiesTheRetailer() throws Exception {
        launch(DATA, "active");
        RecyclerView list = loaded(R.id.fragment_container, 2);
        // Cancelling passes "" for last 4, clearing that field.
        click(list, R.id.btnCancel, "wrong number", "");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Transaction Cancel.", dialogText(R.id.dailoag_describcation));
        assertRow(server.row(PAYMENTS, "1"), "cancel", "wrong number", "AG-1");
        assertEquals("Payment Cancel", notice().get("title").trim());
    }

    /** Submit and Cancel are refused with their toasts: the row stays listed and pending. */
    private void assertRefused(String userStatus, String tnxId, String submitToast, String note, String cancelToast)
            throws Exception {
        launch(DATA, userStatus);
        RecyclerView list = loaded(R.id.fragment_container, 2);
        // Submit is tried first, then Cancel with the last-4 field left as Submit set it.
        click(list, R.id.btnSubmit, tnxId, "4411");
        assertEquals(submitToast, ShadowToast.getTextOfLatestToast());
        click(list, R.id.btnCancel, note, null);
        assertEquals(cancelToast, ShadowToast.getTextOfLatestToast());
        // Both refusals must leave both rows listed and row 1 pending on the server.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("pending", server.row(PAYMENTS, "1").optString("status"));
    }

    @Test
    public void emptyTnxIdOrNoteIsRefused() throws Exception {
        // A note of one space is refused like an empty one.
        assertRefused("active", "", "Please Enter Tnx Id", " ", "Please Enter Note");
    }

    @Test
    public void inactiveAgentIsRefused() throws Exception {
        assertRefused("inactive", "TX1", "Your Account is Inactive", "note", "Your Account is Inactive");
    }

    @Test
    public void failedPaymentAfterLeavingTheScreenPutsTheRowBack() throws Exception {
        launch(DATA, "active");
        RecyclerView list = loaded(R.id.fragment_container, 2);
        // With the server closed, the update request fails.
        server.close();
        click(list, R.id.btnSubmit, "TX1", "4411");
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Runs the tab switch synchronously, so the Payment screen is gone before the failure
        // arrives.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The adapter is still held through list, so the row it puts back after the failure is
        // visible here.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void listsPendingInternetPacks() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 1);
        View row = loaded(R.id.fragment_container, 2).getChildAt(0);
        assertEquals("01600000001", text(row, R.id.phoneNumberText));
        assertEquals("User One", text(row, R.id.retailer_name));
        assertEquals("Dec 18, 2026 05:45 AM", text(row, R.id.dateText));
    }

    @Test
    public void payingAnInternetPackRecordsThePaidTime() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 1);
        RecyclerView list = loaded(R.id.fragment_container, 2);
        click(list, R.id.btnSubmit, "TX7", null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Transaction successful.", dialogText(R.id.dailoag_describcation));
        JSONObject row = server.row(PACKS, "1");
        assertRow(row, "paid", "TX7", "AG-1");
        // For packs, paidBy holds a "Paid time: dd-MM-yyyy hh:mm AM/PM" stamp instead of digits;
        // the assertion message shows the actual value.
        assertTrue(row.optString("paidBy"), row.optString("paidBy").matches("Paid time: \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        assertEquals("tok-i1", notice().get("token"));
    }

    @Test
    public void unrecordedPaymentIsReportedAndTheRowStays() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 1);
        RecyclerView list = loaded(R.id.fragment_container, 2);
        server.close();
        click(list, R.id.btnSubmit, "TX7", null);
        // The failed update shows the toast "Error" and keeps both rows.
        waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void cancellingAnInternetPackRecordsTheCancelTime() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 1);
        RecyclerView list = loaded(R.id.fragment_container, 2);
        click(list, R.id.btnCancel, "no balance", null);
        assertEquals("Transaction Cancelled.", dialogText(R.id.dailoag_describcation));
        JSONObject row = server.row(PACKS, "1");
        assertRow(row, "cancel", "no balance", "AG-1");
        assertTrue(row.optString("paidBy").startsWith("Cancel time: "));
        assertEquals("Internet Cancel", notice().get("title").trim());
    }

    @Test
    public void historyTabsPutTheirListsIntoTheirContainer() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 2);
        assertTrue(shown(R.id.fragment_container2) instanceof Paid_item_show_Fragment);
        // History's own tab bar swaps Paid and Cancel lists inside fragment_container2.
        selectTab(R.id.tabLayouthistory, 1);
        assertTrue(shown(R.id.fragment_container2) instanceof Cancel_Item_Show_Fragment);
        selectTab(R.id.tabLayouthistory, 0);
        assertTrue(shown(R.id.fragment_container2) instanceof Paid_item_show_Fragment);
        // leaving History takes its list along: the panel then holds Payment alone
        selectTab(R.id.tabLayout, 0);
        // getFragments lists only top-level fragments, so 1 means History was replaced rather than
        // kept alongside Payment.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void paidHistoryShowsThisAgentsPaidRowsOfBothTables() throws Exception {
        launch(DATA, "active");
        // Counted after launch, when the Payment load has already created the shared queue.
        long threads = requestThreads();
        selectTab(R.id.tabLayout, 2);
        // StubServer scans the payment table before the pack table, so the payment row comes
        // first.
        RecyclerView list = loaded(R.id.fragment_container2, 2);
        View payment = list.getChildAt(0);
        View pack = list.getChildAt(1);
        assertEquals("T3", text(payment, R.id.tnxid));
        assertEquals("01600000003", text(pack, R.id.phoneNumber));
        assertEquals("paid", text(pack, R.id.status));
        // The retailer name comes from a separate user lookup and fills in after the row appears,
        // so it is polled.
        waitFor(() -> "Agent One".equals(text(pack, R.id.retailer)));
        assertEquals(threads, requestThreads());
    }

    @Test
    public void cancelHistoryShowsThisAgentsCancelledRowsOfBothTables() throws Exception {
        launch(DATA, "active");
        selectTab(R.id.tabLayout, 2);
        // Counted once History is open, so only the switch to the cancel list is measured.
        long threads = requestThreads();
        selectTab(R.id.tabLayouthistory, 1);
        RecyclerView list = loaded(R.id.fragment_container2, 2);
        View payment = list.getChildAt(0);
        // A cancelled payment carries the reason in tnxId, as the cancel tests record it.
        assertEquals("bad number", text(payment, R.id.tnxid));
        assertEquals("cancel", text(list.getChildAt(1), R.id.status));
        waitFor(() -> "Agent One".equals(text(payment, R.id.retailer)));
        assertEquals(threads, requestThreads());
    }
}
