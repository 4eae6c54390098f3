/*
 * Panel for an offer that lets the user either call the favorite shop or leave a phone number for
 * a call back. Tapping one of the two buttons fades the other out and slides the chosen one to the
 * middle; when the fade ends, doActionAfterButtonAnimation either places the call through
 * callToShop or focuses the phone field revealed for the call-back path. The continue button
 * stores the number and sends a call-me request for _offerId. Closing is asked of the host through
 * the ContactFragmentInteraction found in onAttach, and each permission request is retried from
 * onRequestPermissionsResult.
 */
package com.weldalor.livingviajando.Offers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.weldalor.livingviajando.R;
import com.weldalor.livingviajando.Workers.Config;
import com.weldalor.livingviajando.Workers.Network;

import org.json.JSONArray;

/**
 * Has to be attached to an activity or a parent fragment implementing ContactFragmentInteraction,
 * otherwise onAttach throws.
 */
public class OfferContactFragment extends Fragment {

    /**
     * Lets the anonymous listeners hand this fragment to onCloseButton.
     */
    private OfferContactFragment _this;
    /**
     * Sent with both the call-me request and the call statistics; empty when no arguments were
     * given.
     */
    private String _offerId;
    /**
     * Set in onAttach and cleared in onDetach, so every close request checks for null first and
     * callbacks arriving after detach do nothing.
     */
    private ContactFragmentInteraction _delegate;
    /**
     * Its height is the range within which animateButtons centres the chosen button.
     */
    private View _buttonsContainer;
    /**
     * Caption of the call-in button, faded out and hidden once that path is chosen.
     */
    private TextView _textCallInButton;

    private View _callOutButton;
    private View _callInButton;
    /**
     * Holds the phone field; invisible until the call-in button is chosen.
     */
    private View _editContainer;

    private EditText _phoneNumber;

    /**
     * The two request codes let onRequestPermissionsResult tell the call and phone-state answers
     * apart.
     */
    final private int REQUEST_CALL_PHONE = 1942;
    final private int REQUEST_READ_PHONE_STATE = 1944;

    public interface ContactFragmentInteraction {
        void onCloseButton(Fragment fragment);
    }

    /**
     * The system needs an empty public constructor to recreate the fragment; the offer id travels
     * in the arguments instead.
     */
    public OfferContactFragment() {
    }

    public static OfferContactFragment newInstance(String offerId) {
        OfferContactFragment f = new OfferContactFragment();
        Bundle args = new Bundle();
        args.putString("offerId", offerId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _this = this;
        // Read from the arguments set by newInstance; empty when none were set.
        _offerId = getArguments() != null? getArguments().getString("offerId") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offer_contact_fragment, container, false);
        //----- boton cerrar -----
        ImageButton bt = (ImageButton)v.findViewById(R.id.close_button);
        Config.instance().setRoundedCorners(bt, getResources().getDimensionPixelSize(R.dimen.ofertas_boton_cerrar_height), R.color.fondo_general, 1, R.color.nav_bar_icono);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_delegate != null) {
                    _delegate.onCloseButton(_this);
                }
            }
        });
        //----- contenedor de botones -----
        _buttonsContainer = v.findViewById(R.id.buttons_container);
        //----- boton callOut -----
        _callOutButton = v.findViewById(R.id.callOutButton);
        _callOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateButtons(true);
            }
        });
        //----- boton callIn -----
        _callInButton = v.findViewById(R.id.callInButton);
        _callInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateButtons(false);
            }
        });
        _textCallInButton = (TextView) v.findViewById(R.id.text2);
        //----- contenedor de edición -----
        _editContainer = v.findViewById(R.id.edit_container);
        _editContainer.setVisibility(View.INVISIBLE);
        //----- control de edición del número de teléfono -----
        _phoneNumber = (EditText) v.findViewById(R.id.phone_number);
        Config.instance().setRoundedCorners(_phoneNumber, 10, R.color.fondo_general, 2, R.color.nav_bar_icono);
        String phoneNumber = Config.instance().getUserPhoneNumber();
        // A stored number wins; the device is only queried when none was saved.
        if (phoneNumber.isEmpty()) tryToGetPhoneNumber();
        else _phoneNumber.setText(phoneNumber);
        //----- botón "Continuar" -----
        Button continueButton = (Button) v.findViewById(R.id.continue_button);
        Config.instance().setRoundedCorners(continueButton, 10, R.color.nav_bar_texto);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a blank field counts as empty and nothing is sent.
                String pn = _phoneNumber.getText().toString().trim();
                if (!pn.isEmpty()) {
                    // Stored before the request, so the number is kept even if sending fails; the
                    // request itself is given only _offerId.
                    Config.instance().saveUserPhoneNumber(pn);
                    Network.instance().sendCallMeRequest(_offerId, new Network.ApiCallback() {
                        @Override
                        public void onResponse(boolean success, JSONArray result) {
                            // The panel may have been closed while the request was on its way.
                            if (!isAdded()) return;
                            SweetAlertDialog pd;
                            if (success) {
                                pd = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
                                        .setTitleText(getResources().getString(R.string.recibido_title))
                                        .setContentText(getResources().getString(R.string.recibido_text));
                            } else {
                                pd = new SweetAlertDialog (getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getResources().getString(R.string.error))
                                        .setContentText(getResources().getString(R.string.no_recibido));
                            }
                            // Both outcomes close the panel once the alert is dismissed.
                            pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (_delegate != null) {
                                        _delegate.onCloseButton(_this);
                                    }
                                }
                            });
                            pd.show();
                        }
                    });
                }
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked first, so it wins over a parent fragment that also implements
        // the interface.
        if (context instanceof ContactFragmentInteraction) {
            _delegate = (ContactFragmentInteraction) context;

        } else if (getParentFragment() instanceof ContactFragmentInteraction) {
            _delegate = (ContactFragmentInteraction) getParentFragment();
        } else {
            // getParentFragment() is null when the fragment is attached straight to an activity, and
            // the message then shows it as null.
            throw new RuntimeException(context.toString() + " or " + getParentFragment() + " must implement ContactFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _delegate = null;
    }

    private void tryToGetPhoneNumber () {
        // On denial onRequestPermissionsResult does nothing more, and the field stays empty for
        // the user to fill.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        } else {
            TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string when the device has no stored line
            // number.
            String pn = tMgr.getLine1Number();
            if ((pn!=null) && !pn.isEmpty()) {
                pn = pn.replace(" ","").replace("?","");
                // Keeps the last nine characters: "+34 600 111 222" becomes "+34600111222" and
                // then "600111222".
                if (pn.length()>9) pn = pn.substring(pn.length()-9);
                _phoneNumber.setText(pn);
            }
        }
    }

    private void animateButtons(final boolean callOutClicked) {
        // The clicked button stays and moves; the other one fades out.
        final View hideV = callOutClicked ? _callInButton : _callOutButton;
        View moveV = callOutClicked ? _callOutButton : _callInButton;
        Animation fadeOutHideV = getFadeAnimation(true);
        fadeOutHideV.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation restores the view when it ends, so visibility is set here to
                // keep the faded views hidden.
                hideV.setVisibility(View.INVISIBLE);
                if (!callOutClicked) {
                    _textCallInButton.setVisibility(View.INVISIBLE);
                    _editContainer.setVisibility(View.VISIBLE);
                }
                // Runs only after the 400 ms fade, so the call or keyboard starts once the buttons
                // have settled.
                doActionAfterButtonAnimation(callOutClicked);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The caption and edit container fades start alongside the button fade and share its 400
        // ms, so all finish together.
        if (!callOutClicked) {
            Animation fadeOut = getFadeAnimation(true);
            Animation fadeIn = getFadeAnimation(false);
            _textCallInButton.startAnimation(fadeOut);
            _editContainer.startAnimation(fadeIn);
        }
        hideV.startAnimation(fadeOutHideV);
        // Example: a 400 high container and 100 high buttons give 150; the lower button at y 300
        // moves up by 150 and the upper one at y 0 moves down by 150, both ending centred at 150.
        int offset = (_buttonsContainer.getHeight() - moveV.getHeight()) / 2;
        float moveY = ((moveV.getY() > 0) ? -1 : 1) * offset;
        // Only translationY changes, the layout position stays the same.
        moveV.animate().translationY(moveY);
    }

    private Animation getFadeAnimation(boolean fadeOut) {
        // Alpha runs from 1 to 0 when fading out and from 0 to 1 when fading in.
        AlphaAnimation fade = new AlphaAnimation(fadeOut ? 1 : 0, fadeOut ? 0 : 1);
        fade.setInterpolator(new AccelerateInterpolator());
        fade.setDuration(400);
        return fade;
    }

    private void doActionAfterButtonAnimation(boolean callOutClicked) {
        if (callOutClicked) {
            callToShop();
        }
        else {
            _phoneNumber.requestFocus();
            // A prefilled number is only focused; the keyboard is forced open just when the field
            // is empty.
            if (_phoneNumber.getText().toString().trim().isEmpty()) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    private void callToShop() {
        // The answer comes back in onRequestPermissionsResult: a grant calls this again, a denial
        // shows a warning.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
        } else {
            // Taken from the favorite shop data kept by Config; with an empty number nothing
            // happens and the panel stays open.
            String phoneNumber = Config.instance().getShopPhoneNumber(Config.instance().getFavoriteShopData());
            if (!phoneNumber.isEmpty()) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
                // The statistics response is ignored and does not affect closing.
                Network.instance().sendCallStatistics(_offerId, new Network.ApiCallback() {
                    @Override
                    public void onResponse(boolean success, JSONArray result) {
                    }
                });
                Handler handler = new Handler();
                // Closes one second after the call starts; if the fragment was detached by then,
                // _delegate is null and nothing happens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (_delegate != null) {
                            _delegate.onCloseButton(_this);
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CALL_PHONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    callToShop();
                }
                else {
                    // A denied call permission leaves the panel open with a warning.
                    SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getResources().getString(R.string.boton_compartir))
                            .setContentText(getResources().getString(R.string.no_permiso_compartir));
                    pDialog.show();
                }
                break;
            case REQUEST_READ_PHONE_STATE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // A denied phone-state permission needs no action, since the user can still
                    // type the number.
                    tryToGetPhoneNumber();
                }
                break;
        }
    }
}
