/*
 * Wraps a list of HomeTab entries in a field named Table, which setTable replaces whole.
 */
package net.drarimex.northrop.model;

import java.util.List;

public class MenuTable {
	private List<HomeTab> Table;
	public List<HomeTab> getTable() {
		return Table;
	}

	public void setTable(List<HomeTab> table) {
		Table = table;
	}
}
