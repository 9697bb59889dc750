/*
 * Wraps a list of Language objects in a field named Table, which stays null until setTable
 * supplies one.
 */
package net.drarimex.northrop.model;

import java.util.List;

public class CallbackLanguages {
    private List<Language> Table;
    public List<Language> getTable() {
        return Table;
    }

    public void setTable(List<Language> table) {
        Table = table;
    }
}
