/*
 * Keeps the driver app's taxi-market data in static lists and saves each list to its own private
 * file. Markets and market tariffs are written as hand-built XML, passed through Utils.XorString,
 * and read back with a DOM parser. Zones and zone-path groups are stored with Java object
 * serialization, wrapped in collection objects. The tariff, zone and path-group lists stay null
 * until a getter calls their loader, while the market list starts empty and is reloaded whenever
 * it is empty. Setters replace the in-memory contents and then save, and
 * parseMarketTariffParamsValues overlays server-sent values on a copy of a cached tariff.
 */
package ru.zenrenix.www.Storage.Market;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class MarketsStorage {

	/**
	 * Created up front, unlike the three lists below, so getMarketById decides whether to load by
	 * emptiness rather than by null.
	 */
	private static ArrayList<Market> marketsList = new ArrayList<Market>();
	/**
	 * Null until getMarketTariffs, getMarketTariff or loadMarketTariffs runs; after loading it is
	 * non-null even when the file is missing.
	 */
	private static ArrayList<TaxiMarketTariffs> fullMarketTariffsList;
	private static ArrayList<MarketZones> marketZonesList;
	private static ArrayList<MarketZonesPathsGroups> marketZonesPathsGroupsList;

	/**
	 * -1 means no market version is stored; setMarkets writes -1 when it is given a null list.
	 */
	public static int getMarketVersion() {
		return Preferences.getInt("market_version", -1);
	}

	public static void setMarketVersion(int version) {
		Preferences.setValue("market_version", version);
	}

	/**
	 * A null list empties the cache and resets the version to -1. A ver of -1 with a non-null list
	 * keeps the stored version. The file is rewritten in both cases, so a null list leaves an
	 * empty Markets element on disk.
	 */
	public static void setMarkets(ArrayList<Market> list, int ver) {
		marketsList.clear();
		if (list != null) {
			marketsList.addAll(list);
			if (ver != -1)
				setMarketVersion(ver);
		} else {
			setMarketVersion(-1);
		}
		save();
	}

	/**
	 * Copies only the useMarketCallback flag onto markets already cached, matched by id; ids not
	 * in the cache are skipped. The file is saved only when the input list is non-empty.
	 */
	public static void setMarketCallbacks(ArrayList<Market> markets) {

		Market m;

		for (Market market : markets) {
			m = getMarketById(market.id);
			if (m != null) {
				m.useMarketCallback = market.useMarketCallback;
			}
		}
		if (markets.size() > 0)
			save();
	}

	public static boolean isCanPutOrdersInQueueByMarketId(int marketId) {
		Market m = getMarketById(marketId);
		return (m != null && m.canPutOrdersInQueue);
	}

	/**
	 * Linear search by id. An empty cache triggers load() on every call, so a device with no
	 * stored markets rereads the file on each lookup.
	 */
	public static Market getMarketById(int marketId) {
		Market result = null;

		if (marketsList == null || marketsList.size() == 0) {
			load();
		}

		for (int i = 0; i < marketsList.size(); i++) {
			if (marketsList.get(i).id == marketId) {
				result = marketsList.get(i);
				break;
			}
		}

		return result;
	}

	/**
	 * A known market decides by its own flag; an unknown id falls back to the server-wide setting.
	 * For example, id 5 with no cached market returns
	 * ServerSettings.isCanConnectClientAndDriver().
	 */
	public static boolean isCanConnectClientAndDriver(int marketId) {
		Market m = getMarketById(marketId);
		return (m != null && m.canConnectClientAndDriver) || (m == null && ServerSettings.isCanConnectClientAndDriver());
	}

	/**
	 * True when the market is unknown or has useMarketCallback off, so only a known market with
	 * callbacks enabled returns false.
	 */
	public static boolean isUseCall(int marketId) {
		Market m = getMarketById(marketId);
		return (m == null) || (!m.useMarketCallback);
	}

	// tariffs

	public static void setFullMarketTariffsList(ArrayList<TaxiMarketTariffs> newFullMarketTariffsList) {

		// Goes through the getter so that fullMarketTariffsList is loaded and non-null before the
		// add loop uses the field directly.
		getMarketTariffs().clear();
		for (TaxiMarketTariffs tmt : newFullMarketTariffsList) {
			fullMarketTariffsList.add(tmt);
		}

		saveMarketTariffs();
	}

	public static ArrayList<TaxiMarketTariffs> getMarketTariffs() {
		if (fullMarketTariffsList == null) {
			loadMarketTariffs();
		}
		return fullMarketTariffsList;
	}

	/**
	 * Returns the first tariff with tariffId inside the first market entry whose taxiMarketId
	 * matches. The search keeps going through later entries with the same market id, and returns
	 * null if none match.
	 */
	public static MarketTariff getMarketTariff(int taxiMarketId, int tariffId) {
		if (fullMarketTariffsList == null) {
			loadMarketTariffs();
		}

		for (TaxiMarketTariffs market : fullMarketTariffsList) {
			if (market.taxiMarketId != taxiMarketId) {
				continue;
			}
			for (MarketTariff tariff : market.marketTariffs) {
				if (tariff.id == tariffId) {
					return tariff;
				}
			}
		}

		return null;
	}

	// MarketZones

	public static ArrayList<MarketZones> getMarketZonesList() {
		if (marketZonesList == null) {
			loadMarketZones();
		}
		return marketZonesList;
	}

	/**
	 * Returns the zones of the first entry for the market, or null when the market has no entry.
	 */
	public static ArrayList<TMDriverClasses.Zone> getZonesByMarketId(int marketId) {

		for (MarketZones marketZones : getMarketZonesList()) {
			if (marketZones.taxiMarketId == marketId) {
				return marketZones.zones;
			}
		}

		return null;
	}

	public static void setMarketZonesList(ArrayList<MarketZones> list) {
		// The getter loads the list if needed, so the field is non-null when the loop adds to it
		// directly.
		getMarketZonesList().clear();
		for (MarketZones item : list) {
			marketZonesList.add(item);
		}
		saveMarketZones();
	}

	// MarketZonesPathsGroups

	public static ArrayList<TMDriverClasses.ZonePath> getZonesPathsById(int marketId, int groupId) {
		MarketZonesPathsGroup zonesPathsGroup = getMarketZonesPathsGroupById(marketId, groupId);
		return zonesPathsGroup != null ? zonesPathsGroup.zonesPaths : null;
	}

	public static void setMarketZonesPathsGroupsList(ArrayList<MarketZonesPathsGroups> list) {
		// Same pattern as setMarketZonesList: the getter guarantees a non-null list before items
		// are appended and the file is rewritten.
		getMarketZonesPathsGroupsList().clear();
		for (MarketZonesPathsGroups item : list) {
			marketZonesPathsGroupsList.add(item);
		}
		saveMarketZonesPathsGroups();
	}

	/**
	 * Falls back to the numeric id as text, so a missing group 7 is shown as "7".
	 */
	public static String getZonesPathsGroupNameById(int marketId, int groupId) {
		MarketZonesPathsGroup zonesPathsGroup = getMarketZonesPathsGroupById(marketId, groupId);
		return zonesPathsGroup != null ? zonesPathsGroup.name : String.valueOf(groupId);
	}

	/**
	 * Chains the per-market lookup with the group lookup, passing null through when either step
	 * finds nothing.
	 */
	private static MarketZonesPathsGroup getMarketZonesPathsGroupById(int marketId, int groupId) {
		MarketZonesPathsGroups zonesPathsGroups = getMarketZonesPathsGroups(marketId);
		return zonesPathsGroups != null ? zonesPathsGroups.getMarketZonesPathsGroup(groupId) : null;
	}

	private static MarketZonesPathsGroups getMarketZonesPathsGroups(int marketId) {
		MarketZonesPathsGroups result = null;

		for (MarketZonesPathsGroups pathsGroups : getMarketZonesPathsGroupsList()) {
			if (pathsGroups.taxiMarketId == marketId) {
				result = pathsGroups;
				break;
			}
		}

		return result;
	}

	public static ArrayList<MarketZonesPathsGroups> getMarketZonesPathsGroupsList() {
		if (marketZonesPathsGroupsList == null) {
			loadMarketZonesPathsGroups();
		}
		return marketZonesPathsGroupsList;
	}

	/**
	 * Finds the cached tariff definition for the market and tariff ids and builds a new
	 * MarketTariff whose params start at their default values. It then overwrites values from an
	 * XML string of Param elements, each holding Code and Value. It returns null when the market
	 * or tariff is not cached. The cached definition itself is never modified.
	 */
	public static MarketTariff parseMarketTariffParamsValues(int taxiMarketId, int marketTariffId, String marketTariffParams) {

		TaxiMarketTariffs taxiMarketTariffs = null;

		if (getMarketTariffs() != null) {
			// Only the first entry with the matching taxiMarketId is searched for the tariff.
			for (int i = 0; i < fullMarketTariffsList.size(); i++) {
				if (fullMarketTariffsList.get(i).taxiMarketId == taxiMarketId) {
					taxiMarketTariffs = fullMarketTariffsList.get(i);
					break;
				}
			}

			if (taxiMarketTariffs == null) {
				Logger.info("parseMarketTariffParamsValues Taxi market taxiMarketId=" + String.valueOf(taxiMarketId) + " not found");
				return null;
			}

			MarketTariff marketTariff = null;
			for (int i = 0; i < taxiMarketTariffs.marketTariffs.size(); i++) {
				if (taxiMarketTariffs.marketTariffs.get(i).id == marketTariffId) {
					marketTariff = taxiMarketTariffs.marketTariffs.get(i);
					break;
				}
			}

			if (marketTariff == null) {
				Logger.info("parseMarketTariffParamsValues Market tariff marketTariffId=" + String.valueOf(marketTariffId) + " for taxi market taxiMarketId=" + String.valueOf(taxiMarketId) + " not found");
				return null;
			}

			// Params are rebuilt as new objects so that setting values does not touch the cache;
			// exec is an array reference, so both tariffs share the same bytes.
			MarketTariff newTariff = new MarketTariff();
			newTariff.id = marketTariff.id;
			newTariff.name = marketTariff.name;
			newTariff.exec = marketTariff.exec;
			newTariff.tariffParams.clear();
			for (int i = 0; i < marketTariff.tariffParams.size(); i++) {
				MarketTariffParam param = new MarketTariffParam();
				param.сode = marketTariff.tariffParams.get(i).сode;
				param.descr = marketTariff.tariffParams.get(i).descr;
				param.type = marketTariff.tariffParams.get(i).type;
				param.defaultValue = marketTariff.tariffParams.get(i).defaultValue;
				// Each value starts at the default, so params missing from the XML keep their
				// defaults.
				param.value = param.defaultValue;
				newTariff.tariffParams.add(param);
			}

			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// the params come from the server, so DOCTYPE declarations and external entities are refused
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					dbf.setExpandEntityReferences(false);
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream is = new ByteArrayInputStream(marketTariffParams.getBytes());

				// The root element is not checked by name; every Param element anywhere below it
				// is read.
				Document doc = db.parse(is);
				NodeList list = doc.getDocumentElement().getElementsByTagName("Param");

				for (int j = 0; j < list.getLength(); j++) {
					Node elem = list.item(j);
					if (elem.getNodeType() == Node.ELEMENT_NODE) {
						NodeList xmlTaglist = ((Element) elem).getElementsByTagName("Code");
						// Code is the first text child of the first Code element, while Value uses
						// getTextContent, so an empty Value element gives "" rather than failing.
						String code = xmlTaglist.item(0).getChildNodes().item(0).getNodeValue();
						xmlTaglist = ((Element) elem).getElementsByTagName("Value");
						String value = xmlTaglist.item(0).getTextContent();
						for (int i = 0; i < newTariff.tariffParams.size(); i++) {
							// Codes match case-insensitively and only the first matching param is
							// updated, because of the break below. XML codes with no matching
							// param are ignored.
							if (newTariff.tariffParams.get(i).сode.equalsIgnoreCase(code)) {
								MarketTariffParamType type = MarketTariffParamType.value(newTariff.tariffParams.get(i).type);

								switch (type) {
								case Currency:
								case Float:
								case Integer:
								case ZonesPathsGroup:
									// Numeric and path-group values are stored as the raw string,
									// with no conversion.
									try {
										newTariff.tariffParams.get(i).value = value;
									} catch (NumberFormatException e) {
										Logger.error("parse " + type);
									}
									break;
								case Boolean:
									// Only "true" or "false" in any letter case are accepted,
									// stored in lower case. For example "TRUE" becomes "true",
									// while "yes" leaves the default in place.
									if (value.equalsIgnoreCase("true"))
										newTariff.tariffParams.get(i).value = "true";
									else if (value.equalsIgnoreCase("false"))
										newTariff.tariffParams.get(i).value = "false";
									break;
								case String:
								// String, and any type number that maps to Unknown, take the raw
								// value.
								default:
									newTariff.tariffParams.get(i).value = value;
									break;
								}

								break;
							}
						}
					}
				}
				return newTariff;
			} catch (Exception e) {
				Logger.error(e);
			}
			return newTariff;
		} else {
			Logger.info("parseMarketTariffParamsValues: fullMarketTariffsList = null");
			return null;
		}
	}

	/**
	 * Rebuilds marketsList from Markets.dat. The content is read as text and passed through
	 * Utils.XorString before parsing, mirroring save().
	 */
	public static void load() {

		if (marketsList == null) {
			marketsList = new ArrayList<Market>();
		}

		try {
			InputStream fis = null;
			try {
				fis = Core.getApplication().openFileInput("Markets.dat");
			} catch (FileNotFoundException e) {
				Logger.error(e.toString());
			}

			if (fis != null) {

				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					String content = Utils.convertStreamToString(fis);
					content = Utils.XorString(content, "");
					InputStream is = new ByteArrayInputStream(content.getBytes());

					Document doc = db.parse(is);
					is.close();

					if (doc != null) {
						NodeList list = doc.getElementsByTagName("Markets");

						// The cache is cleared only when a Markets element exists, so a file
						// without one keeps the current entries.
						if (list.getLength() > 0) {
							marketsList.clear();

							list = ((Element) list.item(0)).getElementsByTagName("Market");

							for (int i = 0; i < list.getLength(); i++) {
								Element elem = (Element) list.item(i);

								Market m = new Market();
								// A missing or non-numeric id or type throws to the outer catch,
								// leaving the markets added before it in the list.
								m.id = Integer.parseInt(elem.getAttribute("id"));
								m.name = elem.getAttribute("name");
								m.type = Integer.parseInt(elem.getAttribute("type"));
								m.showCreatorTaxiName = Boolean.parseBoolean(elem.getAttribute("showCreatorTaxiName"));
								m.canPutOrdersInQueue = Boolean.parseBoolean(elem.getAttribute("canPutOrdersInQueue"));
								m.canConnectClientAndDriver = Boolean.parseBoolean(elem.getAttribute("canConnectClientAndDriver"));
								// Older files may lack this attribute; the flag then keeps the
								// value a new Market has.
								if (elem.hasAttribute("useMarketCallback_1")) {
									m.useMarketCallback = Boolean.parseBoolean(elem.getAttribute("useMarketCallback_1"));
								}
								marketsList.add(m);
							}
						}
					}
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			Logger.error(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes every cached market as one self-closing Market element inside Markets, under a
	 * TMDriverAndroid root. It uses the same attribute names that load() reads, so the two must
	 * change together.
	 */
	public static void save() {

		OutputStreamWriter streamWriter = null;
		try {
			StringBuilder writer = new StringBuilder();
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			writer.append("<TMDriverAndroid>");

			writer.append("<Markets>");

			for (int i = 0; i < marketsList.size(); i++) {
				Market m = marketsList.get(i);

				// Only the name is escaped with textToXml; the other attributes are numbers or
				// booleans.
				writer.append("<Market id=\"" + m.id + "\" " + "name=\"" + Utils.textToXml(m.name) + "\" " + "type=\"" + m.type + "\" "
						+ "showCreatorTaxiName=\"" + String.valueOf(m.showCreatorTaxiName) + "\" " + "canPutOrdersInQueue=\""
						+ String.valueOf(m.canPutOrdersInQueue) + "\" " + "canConnectClientAndDriver=\"" + m.canConnectClientAndDriver + "\" " + "useMarketCallback_1=\""
						+ m.useMarketCallback + "\"/>");
			}
			writer.append("</Markets>");
			writer.append("</TMDriverAndroid>");

			// Mode 0 is Android's private mode, which replaces the file's previous content.
			streamWriter = new OutputStreamWriter(Core.getApplication().openFileOutput("Markets.dat", 0));
			streamWriter.write(Utils.XorString(writer.toString(), ""));
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			try {
				if (streamWriter != null)
					streamWriter.close();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Rebuilds fullMarketTariffsList from MarketTariffs.dat. The list is created first, so after
	 * this call it is non-null even if the file is missing or unreadable, and the getters will not
	 * call the loader again.
	 */
	public static void loadMarketTariffs() {

		if (fullMarketTariffsList == null) {
			fullMarketTariffsList = new ArrayList<TaxiMarketTariffs>();
		}

		try {
			InputStream fis = null;
			try {
				fis = Core.getApplication().openFileInput("MarketTariffs.dat");
			} catch (FileNotFoundException e) {
			}

			if (fis != null) {

				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					String content = Utils.convertStreamToString(fis);
					content = Utils.XorString(content, "");
					InputStream is = new ByteArrayInputStream(content.getBytes());

					Document doc = db.parse(is);

					if (doc != null) {
						if (fullMarketTariffsList != null) {
							fullMarketTariffsList.clear();
						} else {
							fullMarketTariffsList = new ArrayList<TaxiMarketTariffs>();
						}
						NodeList list = doc.getElementsByTagName("TaxiMarket");
						for (int i = 0; i < list.getLength(); i++) {
							Node elem = list.item(i);
							if (elem.getNodeType() == Node.ELEMENT_NODE) {
								TaxiMarketTariffs tmt = new TaxiMarketTariffs();
								// Missing or non-numeric ids and versions become 0 through
								// str2Int.
								tmt.taxiMarketId = Utils.str2Int(Utils.readElementByTag(elem, "TaxiMarketId"), 0);
								tmt.marketTariffsVersion = Utils.str2Int(Utils.readElementByTag(elem, "MarketTariffVersion"), 0);

								NodeList listMarketTariff = ((Element) elem).getElementsByTagName("MarketTariffs");
								// Assumes each TaxiMarket has a MarketTariffs element; if it does
								// not, the exception leaves the tariffs read so far in the list.
								listMarketTariff = ((Element) listMarketTariff.item(0)).getElementsByTagName("MarketTariff");
								for (int j = 0; j < listMarketTariff.getLength(); j++) {
									// Reuses elem for the tariff node; the outer loop fetches
									// list.item(i) again on each pass, so this does not affect the
									// next TaxiMarket.
									elem = listMarketTariff.item(j);
									MarketTariff mt = new MarketTariff();
									mt.id = Utils.str2Int(Utils.readElementByTag(elem, "TariffId"), 0);
									mt.name = Utils.readElementByTag(elem, "Name");
									try {
										String s = Utils.readElementByTag(elem, "Exec");

										// Exec holds two characters per byte, each pair combined
										// by Utils.hexChars2Byte. For example, 6 characters give 3
										// bytes, and with 7 characters the last one is dropped. If
										// the read fails, exec keeps the value a new MarketTariff
										// has.
										int len = s.length() / 2;
										mt.exec = new byte[len];
										for (int m = 0; m < len; m++)
											mt.exec[m] = Utils.hexChars2Byte(s.charAt(m * 2), s.charAt(m * 2 + 1));
									} catch (Exception e) {
										Logger.error(e);
									}

									NodeList listParam = ((Element) elem).getElementsByTagName("Params");
									listParam = ((Element) listParam.item(0)).getElementsByTagName("Param");
									for (int k = 0; k < listParam.getLength(); k++) {
										MarketTariffParam mtp = new MarketTariffParam();
										mtp.сode = Utils.readElementByTag(listParam.item(k), "Code");
										mtp.descr = Utils.readElementByTag(listParam.item(k), "Descr");
										String typeStr = Utils.readElementByTag(listParam.item(k), "Type");
										// The type is stored by name, for example "integer" maps
										// to Integer and is kept as 3; unknown names become
										// Unknown (0).
										mtp.type = MarketTariffParamType.value(typeStr).getNumber();
										mtp.defaultValue = Utils.readElementByTag(listParam.item(k), "DefaultValue");
										mt.tariffParams.add(mtp);
									}

									listParam = ((Element) elem).getElementsByTagName("Cities");
									listParam = ((Element) listParam.item(0)).getElementsByTagName("City");

									for (int k = 0; k < listParam.getLength(); k++) {
										City city = new City();
										city.id = Utils.str2Int(Utils.readElementByTag(listParam.item(k), "Id"), 0);
										city.name = Utils.readElementByTag(listParam.item(k), "Name");
										NodeList listRanges = ((Element) listParam.item(k)).getElementsByTagName("Ranges");
										// Each city's Ranges holds Point elements whose lat and
										// lon attributes are parsed as floats.
										listRanges = ((Element) listRanges.item(0)).getElementsByTagName("Point");
										for (int m = 0; m < listRanges.getLength(); m++) {
											Element elemRanges = (Element) listRanges.item(m);
											TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
											mp.lat = Float.valueOf(elemRanges.getAttribute("lat"));
											mp.lon = Float.valueOf(elemRanges.getAttribute("lon"));
											city.points.add(mp);
										}
										mt.cities.add(city);
									}

									tmt.marketTariffs.add(mt);
								}
								fullMarketTariffsList.add(tmt);
							}
						}
					}
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes the tariff cache in the exact element layout that loadMarketTariffs reads. It relies
	 * on fullMarketTariffsList being non-null, which setFullMarketTariffsList ensures through its
	 * getter.
	 */
	public static void saveMarketTariffs() {

		OutputStreamWriter streamWriter = null;

		try {
			StringBuilder writer = new StringBuilder();
			writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			writer.append("<TMDriverAndroid>");

			for (int i = 0; i < fullMarketTariffsList.size(); i++) {
				TaxiMarketTariffs tmt = fullMarketTariffsList.get(i);
				writer.append("<TaxiMarket>");
				writer.append("<TaxiMarketId>" + tmt.taxiMarketId + "</TaxiMarketId>");
				writer.append("<MarketTariffVersion>" + tmt.marketTariffsVersion + "</MarketTariffVersion>");

				writer.append("<MarketTariffs>");
				for (int j = 0; j < tmt.marketTariffs.size(); j++) {
					MarketTariff mt = tmt.marketTariffs.get(j);
					writer.append("<MarketTariff>");
					writer.append("<TariffId>" + mt.id + "</TariffId>");
					writer.append("<Name>" + Utils.textToXml(mt.name) + "</Name>");
					// exec is written with Utils.exec2String, and the loader decodes it two
					// characters at a time.
					writer.append("<Exec>" + Utils.exec2String(mt.exec) + "</Exec>");

					writer.append("<Params>");
					for (int k = 0; k < mt.tariffParams.size(); k++) {
						MarketTariffParam mtp = mt.tariffParams.get(k);

						writer.append("<Param>");
						writer.append("<Code>" + Utils.textToXml(mtp.сode) + "</Code>");
						writer.append("<Descr>" + Utils.textToXml(mtp.descr) + "</Descr>");
						// The type number is written as the enum constant name, which
						// value(String) maps back when loading.
						writer.append("<Type>" + MarketTariffParamType.value(mtp.type) + "</Type>");
						writer.append("<DefaultValue>" + Utils.textToXml(mtp.defaultValue) + "</DefaultValue>");
						writer.append("</Param>");
					}
					writer.append("</Params>");

					writer.append("<Cities>");
					for (int k = 0; k < mt.cities.size(); k++) {
						City city = mt.cities.get(k);

						writer.append("<City>");
						writer.append("<Id>" + city.id + "</Id>");
						writer.append("<Name>" + Utils.textToXml(city.name) + "</Name>");
						writer.append("<Ranges>");
						for (int m = 0; m < city.points.size(); m++) {
							writer.append("<Point lat=\"" + city.points.get(m).lat + "\" lon=\"" + city.points.get(m).lon + "\"/>");
						}
						writer.append("</Ranges>");

						writer.append("</City>");

					}
					writer.append("</Cities>");

					writer.append("</MarketTariff>");
				}
				writer.append("</MarketTariffs>");

				writer.append("</TaxiMarket>");
			}

			writer.append("</TMDriverAndroid>");

			streamWriter = new OutputStreamWriter(Core.getApplication().openFileOutput("MarketTariffs.dat", 0));
			streamWriter.write(Utils.XorString(writer.toString(), ""));
		} catch (Exception e) {
			Logger.error(e);
		} finally {
			try {
				if (streamWriter != null)
					streamWriter.close();
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Uses Java serialization. On success the field is replaced by the deserialized list; on any
	 * failure, including a missing file, the empty list created above is kept.
	 */
	public static void loadMarketZones() {
		if (marketZonesList == null) {
			marketZonesList = new ArrayList<MarketZones>();
		}
		try {
			ObjectInputStream stream = new ObjectInputStream(Core.getApplication().openFileInput("MarketZones.dat"));
			try {
				MarketZonesCollection collection = (MarketZonesCollection) stream.readObject();
				marketZonesList = collection.list;
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Writes the current list wrapped in MarketZonesCollection; the loader casts the object it
	 * reads back to that class, so both sides must use the same wrapper.
	 */
	public static void saveMarketZones() {
		try {
			ObjectOutputStream stream = new ObjectOutputStream(Core.getApplication().openFileOutput("MarketZones.dat", 0));
			try {
				MarketZonesCollection object = new MarketZonesCollection(marketZonesList);
				stream.writeObject(object);
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Same scheme as loadMarketZones: an empty list on failure, the deserialized list on success.
	 */
	public static void loadMarketZonesPathsGroups() {
		if (marketZonesPathsGroupsList == null) {
			marketZonesPathsGroupsList = new ArrayList<MarketZonesPathsGroups>();
		}
		try {
			ObjectInputStream stream = new ObjectInputStream(Core.getApplication().openFileInput("MarketZonesPathsGroups.dat"));
			try {
				MarketZonesPathsGroupsCollection collection = (MarketZonesPathsGroupsCollection) stream.readObject();
				marketZonesPathsGroupsList = collection.list;
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Wraps the list in MarketZonesPathsGroupsCollection, the type the loader casts to.
	 */
	public static void saveMarketZonesPathsGroups() {
		try {
			ObjectOutputStream stream = new ObjectOutputStream(Core.getApplication().openFileOutput("MarketZonesPathsGroups.dat", 0));
			try {
				MarketZonesPathsGroupsCollection object = new MarketZonesPathsGroupsCollection(marketZonesPathsGroupsList);
				stream.writeObject(object);
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * One market's zone list with its version, stored through MarketZonesCollection.
	 */
	public static class MarketZones implements Serializable {
		public int taxiMarketId;
		public int version;
		public ArrayList<TMDriverClasses.Zone> zones;
	}

	/**
	 * Serializable wrapper so that a whole list is written as a single object.
	 */
	public static class MarketZonesCollection implements Serializable {
		public ArrayList<MarketZones> list;

		public MarketZonesCollection(ArrayList<MarketZones> list) {
			this.list = list;
		}
	}

	/**
	 * All zone-path groups of one market; getMarketZonesPathsGroup searches them by group id.
	 */
	public static class MarketZonesPathsGroups implements Serializable {
		public int version;
		public int taxiMarketId;
		public ArrayList<MarketZonesPathsGroup> marketZonesPathsGroupList;

		/**
		 * Linear search returning the first group with the id, or null.
		 */
		public MarketZonesPathsGroup getMarketZonesPathsGroup(int groupId) {

			for (MarketZonesPathsGroup group : marketZonesPathsGroupList) {
				if (group.id == groupId) {
					return group;
				}
			}

			return null;
		}
	}

	public static class MarketZonesPathsGroupsCollection implements Serializable {
		public ArrayList<MarketZonesPathsGroups> list;

		public MarketZonesPathsGroupsCollection(ArrayList<MarketZonesPathsGroups> list) {
			this.list = list;
		}
	}

	/**
	 * A named group of zone paths; its name is what getZonesPathsGroupNameById shows.
	 */
	public static class MarketZonesPathsGroup implements Serializable {
		public int id;
		public String name;
		public ArrayList<TMDriverClasses.ZonePath> zonesPaths;
	}

	/**
	 * Numbers are what MarketTariffParam.type stores, and names are what the tariff file stores.
	 */
	public static enum MarketTariffParamType {
		Unknown(0), Currency(1), Boolean(2), Integer(3), Float(4), String(5), ZonesPathsGroup(6);

		private int number;

		MarketTariffParamType(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		/**
		 * Maps a stored number back to its constant; numbers outside 0 to 6 give Unknown.
		 */
		public static MarketTariffParamType value(int type) {
			for (MarketTariffParamType mtpt : values()) {
				if (mtpt.number == type) {
					return mtpt;
				}
			}
			return Unknown;
		}

		/**
		 * Compares against the constant name ignoring case, for example "float" gives Float; null
		 * or an unmatched name gives Unknown.
		 */
		public static MarketTariffParamType value(String type) {
			for (MarketTariffParamType mtpt : values()) {
				if (mtpt.toString().equalsIgnoreCase(type)) {
					return mtpt;
				}
			}
			return Unknown;
		}
	}
}
