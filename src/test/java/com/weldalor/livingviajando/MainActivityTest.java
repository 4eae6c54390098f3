/*
 * Robolectric tests that drive MainActivity through shop picking and the contact panel. A separate
 * JVM runs stubs/ApiServer.java as a real HTTP server, and its output lines are collected so tests
 * can wait for it to start and check which requests it logged. Network answers on background
 * threads and posts to the main looper, so tests alternate sleeping with idling that looper
 * through waitFor and runNextAnswer. Location outcomes are set by granting or denying permission
 * and by moving Config.default_coordinates after launch.
 */
package com.weldalor.livingviajando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.livingviajando.Contact.ShopListFragment;
import com.weldalor.livingviajando.Offers.OfferContactFragment;
import com.weldalor.livingviajando.Workers.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's flows, run from MainActivity against the stub API server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so one server process is shared by all tests in the class while it stays alive.
     */
    private static Process server;
    private static final List<String> serverLines = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Reuses a running server; a test that kills it (callInWithoutServerShowsError) makes the
        // next test start a fresh one.
        if (server != null && server.isAlive()) return;
        serverLines.clear();
        // Uses the same Java installation that runs the tests, which runs the .java source file
        // directly; the relative path means tests must run from the folder that holds stubs/.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error is merged in, so a compile or startup error also shows in serverLines.
        server = new ProcessBuilder(java, "stubs/ApiServer.java").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Drains the server's output all the time, so a full pipe cannot block its printing; the
        // list is copy-on-write because this thread writes while the test thread reads.
        new Thread(() -> out.lines().forEach(serverLines::add)).start();
        // Waits up to 30 s for the "listening" line; on timeout it goes on quietly, and later
        // requests then fail.
        long end = System.currentTimeMillis() + 30000;
        while (serverLines.stream().noneMatch(l -> l.contains("listening")) && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private void launch() {
        // The offer id "of-7" comes back in the server log lines the call tests check.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("offerId", "of-7");
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Launches, answers the location request, and loads the shops around the given point. */
    private void launchAt(double lat, double lon, boolean locationGranted) {
        launch();
        // Set between launch and the permission answer because Config.init in onCreate replaces
        // default_coordinates with a new Location read from CONFIG.json, so earlier values would
        // be lost.
        Config.default_coordinates.setLatitude(lat);
        Config.default_coordinates.setLongitude(lon);
        // Granting in the shadow application keeps permission checks consistent with the answer
        // given below.
        if (locationGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerLastPermission(locationGranted);
    }

    private void answerLastPermission(boolean granted) {
        // Robolectric shows no permission dialog, so the last recorded request is answered by
        // calling the callback directly; the one-element result fits a request for a single
        // permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails with "timed out" after 10 s; each round idles the main looper so posted network
        // callbacks run, then sleeps so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until another thread (a network answer) posts to the main looper, and runs it. */
    private static void runNextAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
        // Runs whatever was posted, or nothing if 10 s passed; unlike waitFor this never fails on
        // timeout.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the list, so the point 5 px inside the row's corner
        // is in the list's coordinates, as findChildViewUnder expects.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        // Down and then up 50 ms later forms a short tap; both go to the list so item touch
        // listeners on the list see them.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock, running posts delayed up to that time, such as
        // the 500 ms waits after button clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only the activity's top-level fragments are searched; child fragments are not.
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static SweetAlertDialog alert() {
        // getLatestDialog can be one already dismissed, so both its type and isShowing are
        // checked; anything else gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    private static String favouriteShopId() {
        // Throws a NullPointerException if no favourite shop has been saved yet.
        return Config.instance().getFavoriteShopData().optString("idbf");
    }

    private static boolean esUnGrupo() {
        // Read straight from the preferences file because Config has a setter for this flag but no
        // getter.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("es_un_grupo", false);
    }

    /** Launches at the one shop of Sevilla, which is picked at once, and returns the contact panel's view. */
    private View contactPanel(String... permissions) throws InterruptedException {
        // Granted before launch; calling with no arguments grants nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        launchAt(37.3891, -5.9845, false);
        waitFor(() -> fragment(OfferContactFragment.class) != null);
        return fragment(OfferContactFragment.class).getView();
    }

    private boolean callLogged(String prefix) {
        // The stub prints each logged request as its name followed by field=value pairs, so a
        // prefix match checks the leading fields.
        return serverLines.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    public void launchShowsShopPickerAndReadsConfig() {
        launch();
        ShopListFragment picker = fragment(ShopListFragment.class);
        assertTrue(picker.getDialog().isShowing());
        assertEquals("Elige tu tienda", ((TextView) picker.getView().findViewById(R.id.tvTitle)).getText().toString());
        // The CONFIG.json values, which also shows that each launch re-reads the file and drops
        // the coordinates earlier tests set.
        assertEquals(40.4168, Config.default_coordinates.getLatitude(), 1e-9);
        assertEquals(-3.7038, Config.default_coordinates.getLongitude(), 1e-9);
    }

    @Test
    public void severalShopsAreListedAndTheTappedOneIsPicked() throws InterruptedException {
        // Location is denied, so shops are fetched around the default point moved to these
        // coordinates.
        launchAt(40.4168, -3.7038, false);
        ShopListFragment picker = fragment(ShopListFragment.class);
        final RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.shop_list);
        waitFor(() -> list.getChildCount() > 1);
        // The stub is expected to return three shops near this point.
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals("Viajes Retiro", ((TextView) row.findViewById(R.id.shop_name)).getText().toString());
        // Hidden because the distances were measured from default coordinates.
        assertEquals(View.GONE, row.findViewById(R.id.shop_distance).getVisibility());
        View continueButton = picker.getView().findViewById(R.id.continue_button);
        // The continue button stays hidden until a row has been tapped.
        assertEquals(View.INVISIBLE, continueButton.getVisibility());

        tap(list, row);
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();
        // Runs the fragment transactions that the click committed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("102", favouriteShopId());
        // With several shops listed the group flag is saved as true, unlike the single-shop case,
        // which saves false.
        assertTrue(esUnGrupo());
        assertNull(fragment(ShopListFragment.class));
        assertTrue(fragment(OfferContactFragment.class).isVisible());
    }

    @Test
    public void aShopWithMissingFieldsKeepsItsRowSoTheTappedShopIsPicked() throws InterruptedException {
        launchAt(43.2630, -2.9350, false);
        ShopListFragment picker = fragment(ShopListFragment.class);
        final RecyclerView list = (RecyclerView) picker.getView().findViewById(R.id.shop_list);
        waitFor(() -> list.getChildCount() > 0);
        // Takes the last laid-out row, the shop whose data the stub sends with fields left out;
        // picking it checks that such a shop keeps its own row and position.
        View abando = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Viajes Abando", ((TextView) abando.findViewById(R.id.shop_name)).getText().toString());
        tap(list, abando);
        picker.getView().findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("302", favouriteShopId());
    }

    @Test
    public void shopsAnsweredAfterThePickerIsRecreatedOrClosedDoNotCrash() throws InterruptedException {
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Recreates before the permission is answered; the request recorded on the old activity is
        // then answered on the new one.
        controller.recreate();
        activity = controller.get();
        // As on a device, the pending permission answer reaches the recreated activity.
        Config.default_coordinates.setLatitude(37.3891);
        Config.default_coordinates.setLongitude(-5.9845);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The single shop around this point is picked without a tap, which closes the picker.
        waitFor(() -> fragment(ShopListFragment.class) == null);
        assertEquals("201", favouriteShopId());

        // launchAt replaces controller and activity, and the activity is destroyed before the
        // shops answer arrives.
        launchAt(40.4168, -3.7038, false);
        controller.pause().stop().destroy();
        // No assertion: the test passes if the late callback runs without throwing.
        runNextAnswer();
    }

    @Test
    public void oneShopIsPickedAtOnceWhenPlayServicesGiveNoLocation() throws InterruptedException {
        // Location is granted, yet the test name says no location comes back, so the default point
        // is still used and its single shop is picked.
        launchAt(37.3891, -5.9845, true);
        waitFor(() -> fragment(OfferContactFragment.class) != null);
        assertEquals("201", favouriteShopId());
        assertFalse(esUnGrupo());
    }

    @Test
    public void noShopShowsWarning() throws InterruptedException {
        // No stub shop is expected within range of (0, 0), so the answer is an empty array.
        launchAt(0, 0, false);
        waitFor(() -> alert() != null);
        assertEquals(SweetAlertDialog.WARNING_TYPE, alert().getAlerType());
        // The picker's view is checked to not be visible while the warning shows.
        assertFalse(fragment(ShopListFragment.class).getView().getVisibility() == View.VISIBLE);
    }

    @Test
    public void callOutCallsTheShopSendsStatisticsAndCloses() throws InterruptedException {
        View panel = contactPanel(Manifest.permission.CALL_PHONE);
        panel.findViewById(R.id.callOutButton).performClick();
        // Lets the delayed handling of the click run.
        idleFor(500);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dials the favourite shop's phone number.
        assertEquals("tel:954550201", call.getDataString());
        waitFor(() -> callLogged("statistics offerId=of-7 idbf=201"));
        // The panel closes after a further delay.
        idleFor(1000);
        assertNull(fragment(OfferContactFragment.class));
    }

    @Test
    public void callOutWithoutPermissionWarns() throws InterruptedException {
        View panel = contactPanel();
        panel.findViewById(R.id.callOutButton).performClick();
        idleFor(500);
        // Denies the CALL_PHONE request the click made.
        answerLastPermission(false);
        assertEquals(SweetAlertDialog.WARNING_TYPE, alert().getAlerType());
    }

    @Test
    public void callInSendsTheLineNumberAndClosesOnDismiss() throws InterruptedException {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device line number, expected to show without its country code and spaces.
        shadowOf(telephony).setLine1Number("+34 612 345 678");
        View panel = contactPanel(Manifest.permission.READ_PHONE_STATE);
        panel.findViewById(R.id.callInButton).performClick();
        idleFor(500);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.edit_container).getVisibility());
        EditText number = (EditText) panel.findViewById(R.id.phone_number);
        assertEquals("612345678", number.getText().toString());

        // A blank number is neither saved nor sent, so no alert appears.
        number.setText("  ");
        panel.findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", Config.instance().getUserPhoneNumber());
        assertNull(alert());

        number.setText("612345678");
        panel.findViewById(R.id.continue_button).performClick();
        waitFor(() -> alert() != null);
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, alert().getAlerType());
        // Checked once the alert is up; the stub prints the line before it replies.
        assertTrue(callLogged("callme offerId=of-7 idbf=201 phone=612345678"));
        alert().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(OfferContactFragment.class));
    }

    @Test
    public void callInAnsweredAfterThePanelClosesShowsNothing() throws InterruptedException {
        View panel = contactPanel();
        panel.findViewById(R.id.callInButton).performClick();
        idleFor(500);
        ((EditText) panel.findViewById(R.id.phone_number)).setText("600000001");
        panel.findViewById(R.id.continue_button).performClick();
        // Closes the panel before the server's answer is handled.
        panel.findViewById(R.id.close_button).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(fragment(OfferContactFragment.class));
        // Runs the late answer; nothing is shown for a panel that is gone.
        runNextAnswer();
        assertNull(alert());
    }

    @Test
    public void callInWithoutServerShowsError() throws InterruptedException {
        View panel = contactPanel();
        // Waits for the process to exit so the request surely fails; the next test's setup starts
        // a new server.
        server.destroy();
        server.waitFor();
        panel.findViewById(R.id.callInButton).performClick();
        idleFor(500);
        ((EditText) panel.findViewById(R.id.phone_number)).setText("600000000");
        panel.findViewById(R.id.continue_button).performClick();
        waitFor(() -> alert() != null);
        assertEquals(SweetAlertDialog.ERROR_TYPE, alert().getAlerType());
    }

    @Test
    public void closeButtonRemovesThePanel() throws InterruptedException {
        View panel = contactPanel();
        panel.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(OfferContactFragment.class));
    }
}
