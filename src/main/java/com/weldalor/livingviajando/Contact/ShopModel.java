/*
 * Holds one shop's fields, all as strings, filled through setters. Four of them (name, locality,
 * address and distance) also have getters, and these are what ShopListAdapter reads into a row.
 * Nothing here parses or checks a value, so numbers such as coordinates and distance stay as text.
 */
package com.weldalor.livingviajando.Contact;

/**
 * A shop as the API server sends it, shown as one row of ShopListAdapter.
 */
public class ShopModel {

    /**
     * Every field stays null until its setter runs, and a getter then returns null.
     */
    private String idbf;
    private String email;
    private String nombrea;
    private String localidad;
    private String direccion;
    private String cp;
    private String provincia;
    private String provinciaid;
    private String tlf;
    /**
     * Coordinates are stored as text; no number is parsed from them here.
     */
    private String lat;
    private String lon;
    /**
     * Kept as already-formatted text, e.g. "1.2"; the adapter only appends " km" to it.
     */
    private String distance;
    private String facebook;
    private String twitter;

    public void setIdbf(String idbf) {
        this.idbf = idbf;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNombrea() {
        return nombrea;
    }

    public void setNombrea(String nombrea) {
        this.nombrea = nombrea;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public void setProvinciaid(String provinciaid) {
        this.provinciaid = provinciaid;
    }

    public void setTlf(String tlf) {
        this.tlf = tlf;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }
}
