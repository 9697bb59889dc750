/*
 * Wraps ServiceTime entries in a field named Table typed as ArrayList, so setTable accepts no
 * other List implementation.
 */
package net.drarimex.northrop.model;

import java.util.ArrayList;

public class CallbackServiceTimes {
    private ArrayList<ServiceTime> Table;

    public ArrayList<ServiceTime> getTable() {
        return Table;
    }

    public void setTable(ArrayList<ServiceTime> table) {
        Table = table;
    }
}
