/*
 * Holds a single string, _id, with accessors get_id and set_id.
 */
package net.drarimex.northrop.model;

public class RequestCallback {
    private String _id;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
