/*
 * Serializable market record: id, name (empty by default), type and feature flags.
 */
package ru.zenrenix.www.Storage.Market;

import java.io.Serializable;

public class Market implements Serializable {
	public int id;
	public String name = "";
	public int type;
	public boolean showCreatorTaxiName;
	public boolean canPutOrdersInQueue;
	public boolean canConnectClientAndDriver;
	public boolean useMarketCallback;
}
