/*
 * Wraps a list of Login records in a field named Table, null until setTable runs.
 */
package net.drarimex.northrop.model;

import java.util.List;

public class LoginTable {
	private List<Login> Table;
    public List<Login> getTable() {
		return Table;
	}

	public void setTable(List<Login> table) {
		Table = table;
	}
}
