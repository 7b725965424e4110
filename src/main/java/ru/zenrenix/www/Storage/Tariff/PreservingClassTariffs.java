/*
 * Serializable pair of a tariff list and its version number, so the two are stored and loaded
 * together.
 */
package ru.zenrenix.www.Storage.Tariff;

import java.io.Serializable;
import java.util.ArrayList;

public class PreservingClassTariffs implements Serializable {
	public int version;
	public ArrayList<Tariff> tariffsList;

	public PreservingClassTariffs(int version, ArrayList<Tariff> tariffsList) {
		super();
		this.version = version;
		this.tariffsList = tariffsList;
	}
}
