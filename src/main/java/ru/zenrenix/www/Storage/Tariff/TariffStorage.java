/*
 * Keeps a process-wide list of tariffs and a list version, stores both in a private file through
 * Java serialization, and picks the tariff used to price an order. Server lists come in through
 * setTariffs or checkTariffVersion. checkTariffVersion removes tariffs the server no longer lists
 * and asks the network layer about each tariff that is missing or has a different version.
 * setTariffs and addTariffInList always write the file, while checkTariffVersion writes it only
 * after removals. prepareTariff picks a source for the tariff id, and loadTariff resolves it,
 * showing a toast and returning null when no tariff with exec data is found.
 */
package ru.zenrenix.www.Storage.Tariff;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.TariffShifts;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.Logger;

public class TariffStorage {

	private final static String FILE_NAME_TARIFF = "Tariffs.dat";

	/**
	 * Stays -1 until load or setTariffs supplies a version.
	 */
	private static int version = -1;
	/**
	 * Public and mutable; load replaces this reference, so any caller holding the old list keeps
	 * seeing the old contents.
	 */
	public static ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
	/**
	 * A value of 0 or below means no own tariff, and getMyTariff then returns null.
	 */
	private static int myTariffId = -1;

	/**
	 * prepareTariff runs the shift calculation only when this id is positive.
	 */
	private static int sTariffShiftId = -1;
	/**
	 * getTariffShiftsId resets this to -1 first; a value set through setTariffByShift during the
	 * shift run becomes that call's result.
	 */
	private static int tariffByShift;

	public static int getVersion() {
		return version;
	}

	/**
	 * Fills the existing list object instead of swapping the reference, so the public field stays
	 * the same instance, and then writes the file.
	 */
	public static void setTariffs(ArrayList<Tariff> newTariffs, int newVer) {
		tariffs.clear();
		for (Tariff tt : newTariffs) {
			tariffs.add(tt);
		}

		version = newVer;
		save();
	}

	/**
	 * Linear search that returns the first entry with the id, or null.
	 */
	public static Tariff getTariffById(int id) {
		for (int i = 0; i < tariffs.size(); i++) {
			if (tariffs.get(i).id == id)
				return tariffs.get(i);
		}
		return null;
	}

	public static Tariff getMyTariff() {
		if (myTariffId > 0)
			return getTariffById(myTariffId);
		else
			return null;
	}

	public static void setMyTariffId(int id) {
		myTariffId = id;
	}

	public static void setMyTariffShiftId(int id) {
		sTariffShiftId = id;
	}

	public static int getMyTariffShiftId() {
		return sTariffShiftId;
	}

	public static void setTariffByShift(int t) {
		tariffByShift = t;
	}

	// Запускает расчет смены; возвращает полученный тариф или свой тариф
	public static int getTariffShiftsId() {
		// Both are reset before the run so that a result left over from an earlier call is never
		// returned.
		TariffShifts.orderForSelectTariff = null;
		tariffByShift = -1;
		TariffShifts.loadShiftAndRun(sTariffShiftId);
		// Example: the run sets 7, so 7 is returned; the run sets nothing, so myTariffId is
		// returned, which can be -1.
		return tariffByShift != -1 ? tariffByShift : myTariffId;
	}

	/**
	 * For a matching id only version, exec and name are copied into the stored object and its
	 * other fields are kept; otherwise the tariff is appended. The file is written in both cases.
	 */
	public static void addTariffInList(Tariff newTariff) {
		boolean check = false;

		for (Tariff tariff : tariffs) {
			if (tariff.id == newTariff.id) {
				tariff.version = newTariff.version;
				tariff.exec = newTariff.exec;
				tariff.name = newTariff.name;
				check = true;
				break;
			}
		}

		if (!check)
			tariffs.add(newTariff);

		save();
	}

	/**
	 * Example: the local list is {1 v2, 2 v1} and the server sends {1 v3, 3 v1}. Tariff 2 is
	 * removed, and requests go out for 1 (version differs) and 3 (missing).
	 */
	public static void checkTariffVersion(ArrayList<Tariff> newTariffs) {

		boolean isTariffListDirty = false;
		int i = 0;
		while (i < tariffs.size()) {
			boolean check = false;

			for (int j = 0; j < newTariffs.size(); j++) {
				if (newTariffs.get(j).id == tariffs.get(i).id) {
					check = true;
					break;
				}
			}

			if (!check) {
				tariffs.remove(i);
				isTariffListDirty = true;
			} else {
				// The index moves on only when nothing was removed, because a removal shifts the
				// next element into position i.
				i++;
			}
		}

		for (Tariff newTariff : newTariffs) {
			// Starts as true, so a tariff with no local copy is always requested.
			boolean needRequestTariff = true;
			for (Tariff tariff : tariffs) {
				if (tariff.id == newTariff.id) {
					if (tariff.version != newTariff.version)
						needRequestTariff = true;
					else
						needRequestTariff = false;
					break;
				}
			}

			if (needRequestTariff) {
				Network.getInstance().sendGetTariffInfoReq(newTariff.id);
			}
		}

		// Version mismatches only trigger requests, so without a removal the list is unchanged and
		// nothing is written.
		if (isTariffListDirty)
			save();
	}

	/**
	 * Any failure, such as a missing file or an unreadable object, is only logged, and version and
	 * list keep their current values.
	 */
	public static void load() {
		try {
			ObjectInputStream streamWriter = new ObjectInputStream(Core
					.getApplication().openFileInput(FILE_NAME_TARIFF));
			try {
				PreservingClassTariffs tl = (PreservingClassTariffs) streamWriter
						.readObject();
				version = tl.version;
				tariffs = tl.tariffsList;
			} finally {
				streamWriter.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Overwrites the whole file on each call, and errors are only logged.
	 */
	public static void save() {
		try {
			ObjectOutputStream streamWriter = new ObjectOutputStream(Core
					.getApplication().openFileOutput(FILE_NAME_TARIFF,
							Context.MODE_PRIVATE));
			try {
				PreservingClassTariffs tl = new PreservingClassTariffs(version,
						tariffs);
				streamWriter.writeObject(tl);
				streamWriter.flush();
			} finally {
				streamWriter.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// Подготавливаем тариф для заказа
	public static Tariff prepareTariff(OrderData orderData) {
		// Priority: a market tariff when both the creator market id and the market tariff id are
		// positive, else the order's own tariff, else the shift result when a shift is set.
		int tariffId = -1;
		int tariffTaximarketId = -1;
		int tariffTaximarketTariffId = -1;

		if (orderData.creatorTaxiMarketId > 0 && orderData.marketTariffId > 0) {
			tariffTaximarketId = orderData.creatorTaxiMarketId;
			tariffTaximarketTariffId = orderData.marketTariffId;
		} else if (orderData.tariffId > 0) {
			tariffId = orderData.tariffId;
		} else if (sTariffShiftId > 0) {
			tariffId = TariffStorage.getTariffShiftsId();
		}

		// Covers the case where no branch applied. Example: tariffId 0 and shift id -1 give
		// myTariffId.
		if (tariffId <= 0 && tariffTaximarketId <= 0
				&& tariffTaximarketTariffId <= 0)
			tariffId = myTariffId;

		return loadTariff(tariffId, tariffTaximarketId,
				tariffTaximarketTariffId);
	}

	// Загружает тариф по id
	private static Tariff loadTariff(int tariffId, int tarifTaxiMarketId,
			int tariffTaximarketTariffId) {
		// On the market path this fresh object gets name and exec from the market tariff, and its
		// id stays -1.
		Tariff tariff = new Tariff();
		tariff.id = tariffId;

		if (tarifTaxiMarketId > 0 && tariffTaximarketTariffId > 0) {
			ArrayList<TaxiMarketTariffs> tm = MarketsStorage.getMarketTariffs();

			if (tm == null) {
				Core.showToast(R.string.warn_missing_market_tariff);
				return null;
			}

			MarketTariff m_tariff = null;

			// Only the first market with the matching id is searched; the outer break ends the
			// loop even if that market lacks the tariff.
			for (int i = 0; i < tm.size(); i++) {
				if (tm.get(i).taxiMarketId == tarifTaxiMarketId) {
					for (int j = 0; j < tm.get(i).marketTariffs.size(); j++) {
						if (tm.get(i).marketTariffs.get(j).id == tariffTaximarketTariffId) {
							m_tariff = tm.get(i).marketTariffs.get(j);
							break;
						}
					}
					break;
				}
			}

			if (m_tariff == null) {
				Core.showToast(R.string.warn_not_find_market_tariff);
				return null;
			}

			tariff.name = m_tariff.name;
			tariff.exec = m_tariff.exec;
		} else {
			// On the local path the fresh object is dropped and the stored instance itself is
			// returned, so changing it changes the list.
			tariff = TariffStorage.getTariffById(tariffId);
		}

		// A tariff without exec data cannot be used, so both paths end here with a toast and null.
		if (tariff == null || tariff.exec == null || tariff.exec.length == 0) {
			Core.showToast(R.string.warn_not_exec_tariff);
			tariff = null;
		}

		return tariff;
	}

}
