/*
 * Serializable tariff: id, name, version and the raw exec bytes.
 */
package ru.zenrenix.www.Storage.Tariff;

import java.io.Serializable;

public class Tariff implements Serializable {
	public int id;
	public String name = "";
	public byte[] exec;
	public int version;
}
