/*
 * Keeps zones and the inter-zone travel costs in memory, each list with its own version, and
 * mirrors both into one serialized private file. The constructor loads the file. Every setter
 * replaces one list and its version, then rewrites the whole file, so the two lists always reach
 * disk together. Lookups scan the lists linearly and return the first match.
 */
package ru.zenrenix.www.service;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TMDriverClasses.Zone;
import ru.zenrenix.www.misc.TMDriverClasses.ZonePath;
import ru.zenrenix.www.utils.Logger;

/**
 * Зоны и стоимости проезда между зонами с их версиями, хранятся в Zones.dat.
 * Версия -1 - данных нет, сервер пришлёт их при первой сверке версий.
 */
public class ZonesStorage {
	private final static String FILE_NAME_ZONES = "Zones.dat";

	private Context context;
	/**
	 * These empty lists and the -1 versions stay when the file is missing, unreadable or holds a
	 * null list.
	 */
	private ArrayList<Zone> zones = new ArrayList<>();
	private ArrayList<ZonePath> zonePaths = new ArrayList<>();
	private int zonesVersion = -1;
	private int zonePathsVersion = -1;

	public ZonesStorage(Context context) {
		this.context = context;
		load();
	}

	public ArrayList<Zone> getZones() {
		return zones;
	}

	/**
	 * Returns null when no zone has this id.
	 */
	public Zone getZoneById(int id) {
		for (Zone zone : zones)
			if (zone.id == id)
				return zone;
		return null;
	}

	/**
	 * Стоимость проезда из зоны в зону для группы путей; 0, если путь не задан.
	 */
	public float getZonePathCost(int fromZone, int toZone, int groupId) {
		// All three keys must match, and direction counts: a path from zone 1 to zone 2 gives no
		// cost for 2 to 1, which returns 0.
		for (ZonePath zp : zonePaths)
			if (zp.fromZone == fromZone && zp.toZone == toZone && zp.groupId == groupId)
				return zp.cost;
		return 0;
	}

	public int getZonesVersion() {
		return zonesVersion;
	}

	public int getZonePathsVersion() {
		return zonePathsVersion;
	}

	public void setZones(int version, ArrayList<Zone> newZones) {
		zonesVersion = version;
		// A null list is stored as empty so lookups never meet null; the version is kept as given.
		zones = newZones != null ? newZones : new ArrayList<Zone>();
		save();
	}

	public void setZonePaths(int version, ArrayList<ZonePath> newZonePaths) {
		zonePathsVersion = version;
		zonePaths = newZonePaths != null ? newZonePaths : new ArrayList<ZonePath>();
		save();
	}

	private void load() {
		try {
			// Any failure, such as no file on first start or a class mismatch, is only logged and
			// the defaults stay.
			ObjectInputStream stream = new ObjectInputStream(context.openFileInput(FILE_NAME_ZONES));
			try {
				TMDriverClasses.PreservingClassZones pz = (TMDriverClasses.PreservingClassZones) stream.readObject();
				// The file's data is taken only when both lists are present, so no version is ever
				// paired with a list that came from elsewhere.
				if (pz.zones != null && pz.zonePaths != null) {
					zonesVersion = pz.zonesVersion;
					zones = pz.zones;
					zonePathsVersion = pz.zonePathsVersion;
					zonePaths = pz.zonePaths;
				}
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private void save() {
		try {
			// MODE_PRIVATE replaces the file on each save. A failed write is only logged, so the
			// lists in memory can be newer than the file.
			ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(FILE_NAME_ZONES, Context.MODE_PRIVATE));
			try {
				stream.writeObject(new TMDriverClasses.PreservingClassZones(zonesVersion, zones, zonePathsVersion, zonePaths));
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
