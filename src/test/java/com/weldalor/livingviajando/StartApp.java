/*
 * Runs the app once under Robolectric as a single test. It builds MainActivity with offer id "1"
 * and answers its permission request with a denial. It then polls the main looper until the
 * picker's list has rows or about 10 s have passed, and prints the title and each row's name and
 * address.
 */
package com.weldalor.livingviajando;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app: runs MainActivity in its host, Robolectric, as a user who denies location
 * would, and prints the shop picker it shows. Run with the stub API server up (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("offerId", "1")).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Takes the most recent dialog to be the picker.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle);
        RecyclerView list = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.shop_list);
        // Stops at the first laid-out row or after 200 rounds of 50 ms; if the server is not
        // running, only the title is printed and the test still passes.
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println(title.getText());
        // Prints the child views the list has laid out, which can be fewer than the adapter's
        // items in a long list.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.shop_name);
            TextView address = (TextView) list.getChildAt(i).findViewById(R.id.shop_address);
            System.out.println("  " + name.getText() + " - " + address.getText());
        }
    }
}
