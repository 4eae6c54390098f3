/*
 * Feeds ShopModel objects to a RecyclerView as rows. onCreateViewHolder inflates a row layout and
 * wraps it in a ShopViewHolder, which looks up the three text views once. onBindViewHolder then
 * fills those cached views from the shop at the given position. The distance flag is fixed at
 * construction and applied the same way to every row.
 */
package com.weldalor.livingviajando.Contact;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldalor.livingviajando.R;

import java.util.ArrayList;

/**
 * Rows of the shop list: name, address and distance. The distance is hidden when it was measured
 * from the default coordinates rather than from the device.
 */
public class ShopListAdapter extends RecyclerView.Adapter<ShopListAdapter.ShopViewHolder> {

    private final LayoutInflater _inflater;
    /**
     * Kept as the caller's list, not a copy, so getItemCount and binds read its current contents;
     * changes to it still need a notify call on the adapter before rows are redrawn.
     */
    private final ArrayList<ShopModel> _shops;
    private final boolean _usingDefaultLocation;

    /**
     * Finds the three views once per inflated row, so rebinding a recycled row does no view
     * lookups.
     */
    static class ShopViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final TextView distance;

        ShopViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.shop_name);
            address = (TextView) v.findViewById(R.id.shop_address);
            distance = (TextView) v.findViewById(R.id.shop_distance);
        }
    }

    public ShopListAdapter(Context context, ArrayList<ShopModel> shops, boolean usingDefaultLocation) {
        _inflater = LayoutInflater.from(context);
        _shops = shops;
        _usingDefaultLocation = usingDefaultLocation;
    }

    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; passing the parent
        // still lets the row's layout params resolve against it.
        return new ShopViewHolder(_inflater.inflate(R.layout.contact_shop_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position) {
        ShopModel shop = _shops.get(position);
        holder.name.setText(shop.getNombrea());
        // String concatenation turns a null field into the text "null", e.g. direccion "Calle
        // Mayor 1" with no localidad shows "Calle Mayor 1, null".
        holder.address.setText(shop.getDireccion() + ", " + shop.getLocalidad());
        // The distance string is shown as received, e.g. "3.2" becomes "3.2 km".
        holder.distance.setText(shop.getDistance() + " km");
        // GONE rather than INVISIBLE, so a hidden distance also takes up no space in the row.
        holder.distance.setVisibility(_usingDefaultLocation ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return _shops.size();
    }
}
