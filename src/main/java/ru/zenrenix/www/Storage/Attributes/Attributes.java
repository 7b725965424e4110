/*
 * Serializable list of attributes that carries a version number, with lookup by id and an ordering
 * that groups entries by whether they have a short name.
 */
package ru.zenrenix.www.Storage.Attributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("serial")
public class Attributes extends ArrayList<Attribute> implements Serializable {

	private int version = 0;

	public Attributes() {
		version = 0;
	}

	public Attributes(int capacity) {
		super(capacity);
		version = 0;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * A linear scan returns the first entry with the id, or null when none matches.
	 */
	Attribute getById(int id) {
		for (int i = 0; i < size(); i++) {
			if (get(i).id == id) {
				return get(i);
			}
		}

		return null;
	}

	/**
	 * Entries without a short name come first, and Collections.sort is stable, so the order inside
	 * each group is kept.
	 */
	void sort() {
		Comparator<Attribute> comparator = new Comparator<Attribute>() {
			@Override
			public int compare(Attribute one, Attribute two) {
				if (one.isExistShortName() && !two.isExistShortName()) {
					return 1;
				} else if (one.isExistShortName() == two.isExistShortName()) {
					return 0;
				} else {
					return -1;
				}
			}
		};

		Collections.sort(this, comparator);
	}

}
