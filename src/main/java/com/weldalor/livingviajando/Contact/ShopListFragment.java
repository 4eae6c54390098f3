/*
 * Dialog that finds the device's last known coarse location, asks the server for nearby shops and
 * lets the user pick one to save as the favorite shop. onCreate calls setupLocationServices, which
 * either requests the permission or connects a GoogleApiClient; the permission answer, onConnected
 * and onConnectionFailed each lead to getShops, which falls back to configured default coordinates
 * when there is no location. Its callback fills _data and then warns that nothing was found,
 * selects a lone shop at once, or fills the list and reveals the view. A row tap plus the continue
 * button reach shopSelected, which saves the shop, notifies the delegate and dismisses.
 */
package com.weldalor.livingviajando.Contact;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.livingviajando.Helpers.RecyclerItemClickListener;
import com.weldalor.livingviajando.R;
import com.weldalor.livingviajando.Workers.Config;
import com.weldalor.livingviajando.Workers.Network;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks itself, so the client built in setupLocationServices
 * reports its connection result straight to this dialog.
 */
public class ShopListFragment extends DialogFragment  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener  {


    /**
     * Set only by showDialog, not through arguments, so it is null after the fragment is recreated
     * by the system; shopSelected then saves the shop without telling a host.
     */
    private ShopListFragmentInterface _delegate;
    /**
     * Read from the "title" argument in onCreate, so unlike _delegate it survives recreation of
     * the fragment.
     */
    private String _title;
    /**
     * Root view; inflated invisible and only made visible once more than one shop has been loaded
     * into the list.
     */
    private View thisView;
    private RecyclerView _listView;
    private ShopListAdapter _shopListAdapter;
    /**
     * Row last tapped in the list; it stays 0 until a tap, and the continue button that reads it
     * is hidden until then.
     */
    private int _selectedRow;
    /**
     * Raw shop array from the server; list positions, _selectedRow and the index given to
     * saveSelectedShop all refer to it.
     */
    private JSONArray _data;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to this
     * dialog's location permission request.
     */
    private final int REQUEST_ACCESS_COARSE_LOCATION = 1936;
    /**
     * Created only once the permission is held, and disconnected as soon as the shop request
     * answers.
     */
    private GoogleApiClient _googleApiClient;
    /**
     * Set when getShops falls back to the default coordinates and never reset; handed to the
     * adapter.
     */
    private boolean _usingDefaultLocation = false;


    /**
     * selectedShop is null when the row could not be read from _data.
     */
    public interface ShopListFragmentInterface {
        void onShopSelected(int selectedRow, JSONObject selectedShop);
    }

    /**
     * Shows the shop selection dialog.
     */
    public static void showDialog(FragmentManager fm, String title, ShopListFragmentInterface delegate) {
        ShopListFragment f = new ShopListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        f.setArguments(args);
        f._delegate = delegate;
        f.show(fm, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty title when the fragment was created without arguments.
        _title = getArguments() != null? getArguments().getString("title") : "";
        setupLocationServices();
    }

    private void setupLocationServices() {
        // Without the permission, the answer arrives in onRequestPermissionsResult, which calls
        // this method again on grant.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        } else {
            // Keeps a second call, such as the one after a granted permission, from building and
            // connecting another client.
            if (_googleApiClient==null) {
                _googleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                _googleApiClient.connect();
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ACCESS_COARSE_LOCATION:
                // An empty grantResults, as when the request is interrupted, counts as a denial
                // and leads to the default coordinates.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setupLocationServices();
                }
                else {
                    getShops(null);
                }
                break;

        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Location lastLocation = null;
        try {
            // getLastLocation can return null, for example when no fix is cached; getShops then
            // uses the default coordinates.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
            getShops(lastLocation);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is handled like a missing location.
        getShops(null);
    }

    private void getShops(@Nullable final Location lastLocation) {
        Location location = lastLocation;
        // Example: permission denied, getShops(null), so Config.default_coordinates is sent and
        // _usingDefaultLocation becomes true.
        if (location==null) {
            _usingDefaultLocation = true;
            location = Config.default_coordinates;
            // A missing default location is treated as a configuration error, so no request is
            // sent without coordinates.
            if (location==null) throw new RuntimeException ("Error en el fichero CONFIG.json: no se encuentran unas coordenadas por defecto");
        }

        Network.instance().getShops(location, new Network.ApiCallback() {
            @Override
            public void onResponse(boolean success, JSONArray result) {
                // The client was only needed for the one location read, so it is released on any
                // response, success or not.
                if (_googleApiClient!=null) _googleApiClient.disconnect();
                // Nothing is shown or saved once the dialog has been closed and detached.
                if (!isAdded()) return;
                // When success is false nothing is shown and the root view stays invisible.
                if (success) {
                    _data = result;
                    // The null check on _data comes first, so a null result never reaches
                    // result.length().
                    if ((_data == null) || (result.length() == 0)) {
                        // Shown on its own while the shop dialog itself is still invisible.
                        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(getActivity().getResources().getString(R.string.app_name))
                                .setContentText(getActivity().getResources().getString(R.string.sin_categorias_msg))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                    }
                                });
                        pDialog.setCancelable(false);
                        pDialog.setCanceledOnTouchOutside(false);
                        pDialog.show();
                    } else {
                        // A single shop is chosen without showing the list, so the view never
                        // becomes visible; saveSelectedShop then records it as not a group.
                        if (_data.length()==1) {
                            shopSelected(0);
                        }
                        else {
                            ArrayList<ShopModel> shopList = new ArrayList<ShopModel>();
                            for (int i = 0; i < _data.length(); i++) {
                                // Added even when a field is missing, so rows keep the indexes of _data.
                                ShopModel sm = new ShopModel();
                                try {
                                    JSONObject jo = _data.getJSONObject(i);
                                    sm.setIdbf(jo.getString("idbf"));
                                    sm.setEmail(jo.getString("email"));
                                    sm.setNombrea(jo.getString("nombrea"));
                                    sm.setLocalidad(jo.getString("localidad"));
                                    sm.setDireccion(jo.getString("direccion"));
                                    sm.setCp(jo.getString("cp"));
                                    sm.setProvincia(jo.getString("provincia"));
                                    sm.setProvinciaid(jo.getString("provinciaid"));
                                    sm.setTlf(jo.getString("tlf"));
                                    sm.setLat(jo.getString("lat"));
                                    sm.setLon(jo.getString("lon"));
                                    sm.setDistance(jo.getString("distance"));
                                    sm.setFacebook(jo.getString("facebook"));
                                    sm.setTwitter(jo.getString("twitter"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                shopList.add(sm);
                            }

                            // The adapter is told whether the default coordinates were used
                            // instead of the device's location.
                            _shopListAdapter = new ShopListAdapter(getActivity(), shopList, _usingDefaultLocation);
                            _listView.setAdapter(_shopListAdapter);
                            // The dialog only appears once the list has content.
                            thisView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not referenced after detach; a late network response is then
        // ignored.
        _delegate = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        thisView = inflater.inflate(R.layout.contact_shop_list_fragment, container, false);
        // Kept hidden until getShops has a list to show, so an empty or single-shop result never
        // shows an empty dialog.
        thisView.setVisibility(View.INVISIBLE);
        TextView tvTitle = (TextView) thisView.findViewById(R.id.tvTitle);
        //----- siempre sobre fondo semi-transparente porque esta fragment es un Dialog -----
        Window window = getDialog().getWindow();
        // requestFeature has to run before the dialog's content is set, which onCreateView comes
        // before.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        //----- dimensionar -----
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ViewGroup.LayoutParams params = getDialog().getWindow().getDecorView().findViewById(android.R.id.content).getLayoutParams();
        // Dialog size follows the screen: on a 1080 by 1920 display the content becomes 972 wide
        // and 1344 high.
        params.width = (int) (size.x * .9);
        params.height = (int) (size.y * .7);
        //-----
        tvTitle.setText(_title);
        //-----
        final Button continueButton = (Button) thisView.findViewById(R.id.continue_button);
        Config.instance().setRoundedCorners(continueButton, 10, R.color.nav_bar_texto);
        // Hidden until a row is tapped, so continue can only send a row the user actually chose.
        continueButton.setVisibility(View.INVISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shopSelected(_selectedRow);
            }
        });
        //----- lista de tiendas -----
        _listView = (RecyclerView) thisView.findViewById(R.id.shop_list);
        Config.instance().setRoundedCorners(_listView, 0, R.color.fondo_general, 1, R.color.contacto_datos_texto);
        _listView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each tap only replaces _selectedRow; nothing is saved until continue is pressed.
                continueButton.setVisibility(View.VISIBLE);
                _selectedRow = position;

            }
        }));
        //----- configurar layout manager y decorar la lista -----
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        _listView.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(_listView.getContext(), llm.getOrientation());
        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.list_divider);
        dividerItemDecoration.setDrawable(divider);
        _listView.addItemDecoration(dividerItemDecoration);

        return thisView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void shopSelected(int selectedRow) {
        // The shop is stored before the delegate is called, so it is already saved when the host
        // reacts.
        JSONObject selectedShop = saveSelectedShop(selectedRow);
        // Skipped if the delegate was never set, as after the system recreates the fragment.
        if (_delegate != null) _delegate.onShopSelected(selectedRow, selectedShop);
        // Dismissed in every case, including when no delegate is set.
        dismiss();
    }

    private JSONObject saveSelectedShop(int selectedRow) {
        JSONObject shopData = null;
        try {
            // A row outside _data throws JSONException here, caught below, so nothing is saved and
            // null is returned.
            shopData = _data.getJSONObject(selectedRow);
            Config.instance().saveFavoriteShop(shopData);
            // True only when the server returned more than one shop; a single result stores false.
            Config.instance().saveEsUnGrupo(_data.length()>1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return shopData;
    }
}
