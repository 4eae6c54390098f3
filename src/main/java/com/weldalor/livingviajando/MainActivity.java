/*
 * Loads the settings first, then on first creation opens the shop picker dialog with itself as the
 * callback. When a shop is chosen, an OfferContactFragment for the Intent's offer id replaces
 * whatever is in R.id.container. That panel later asks through onCloseButton to be removed.
 */
package com.weldalor.livingviajando;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.weldalor.livingviajando.Contact.ShopListFragment;
import com.weldalor.livingviajando.Offers.OfferContactFragment;
import com.weldalor.livingviajando.Workers.Config;

import org.json.JSONObject;

/**
 * Launcher: picks the shop, then shows the contact panel for the offer that the Intent names
 * (extra "offerId").
 */
public class MainActivity extends FragmentActivity implements ShopListFragment.ShopListFragmentInterface, OfferContactFragment.ContactFragmentInteraction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and before anything else can use Config or Network. The
        // application context is stored so the static Config singleton does not hold on to this
        // activity.
        Config.init(getApplicationContext());
        setContentView(R.layout.main_activity);
        // After a recreation the FragmentManager restores the fragments it already had, so the
        // picker is opened only on the first creation.
        if (savedInstanceState == null) {
            ShopListFragment.showDialog(getSupportFragmentManager(), getString(R.string.elige_tienda), this);
        }
    }

    @Override
    public void onShopSelected(int selectedRow, JSONObject selectedShop) {
        // A missing extra becomes "", so newInstance never receives null.
        String offerId = getIntent().getStringExtra("offerId");
        // commit() only schedules the transaction; the panel is added on a later pass of the main
        // looper, which is why the tests idle it afterwards.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, OfferContactFragment.newInstance(offerId == null ? "" : offerId))
                .commit();
    }

    @Override
    public void onCloseButton(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
    }
}
