/*
 * Lazily created, process-wide holder of the attribute list. It is loaded from Attributes.dat on
 * creation and written back whenever a new list is set, and its getters return 0 or null while no
 * list is held.
 */
package ru.zenrenix.www.Storage.Attributes;

import ru.zenrenix.www.utils.Utils;

public class AttributesStorage {

	private static volatile AttributesStorage instance = null;
	private Attributes attributes;

	public static AttributesStorage getInstance() {
		if (instance == null) {
			synchronized (AttributesStorage.class) {
				if (instance == null) {
					instance = new AttributesStorage();
				}
			}
		}

		return instance;
	}

	private AttributesStorage() {
		load();
	}

	public int getVersion() {
		return attributes != null ? attributes.getVersion() : 0;
	}

	public Attribute getAttributeById(int id) {
		return attributes != null ? attributes.getById(id) : null;
	}

	/**
	 * Sorting before saving keeps the stored file in the same order as memory; the argument must
	 * not be null, since sort is called on it.
	 */
	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
		this.attributes.sort();
		save();
	}

	private void save() {
		Utils.saveFileBySerializable("Attributes.dat", attributes);
	}

	private void load() {
		attributes = (Attributes) Utils.loadFileBySerializable("Attributes.dat");
	}

}
