/*
 * Wraps a list of Text entries and iterates over it; a null list becomes an empty one, so getTable
 * and iteration never see null.
 */
package net.drarimex.northrop.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Texts implements Iterable<Text> {

	private final List<Text> Table;

	public Texts(List<Text> table) {
		super();
		if (table == null) {
			Table = new ArrayList<Text>();
		} else {
			Table = table;
		}
	}

	public List<Text> getTable() {
		return Table;
	}

	@Override
	public Iterator<Text> iterator() {
		return Table.iterator();
	}
}
