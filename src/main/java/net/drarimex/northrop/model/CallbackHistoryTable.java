/*
 * Wraps a list of History rows in a field named Table, which getTable and setTable read and
 * replace whole.
 */
package net.drarimex.northrop.model;

import java.util.List;

public class CallbackHistoryTable {
    private List<History> Table;
    public List<History> getTable() {
        return Table;
    }

    public void setTable(List<History> table) {
        Table = table;
    }
}
