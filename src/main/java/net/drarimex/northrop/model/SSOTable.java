/*
 * Wraps a list of SSO records in a field named Table, null until setTable runs.
 */
package net.drarimex.northrop.model;

import java.util.List;

public class SSOTable {
	private List<SSO> Table;
	public List<SSO> getTable() {
		return Table;
	}

	public void setTable(List<SSO> table) {
		Table = table;
	}
}
