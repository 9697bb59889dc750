/*
 * Holds two strings, _id and _access_number, whose accessors keep the leading underscore in their
 * names, as in get_id and set_access_number.
 */
package net.drarimex.northrop.model;

public class ImmediateCallback {
    private String _id;
    private String _access_number;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String get_access_number() {
        return _access_number;
    }

    public void set_access_number(String _access_number) {
        this._access_number = _access_number;
    }



}
