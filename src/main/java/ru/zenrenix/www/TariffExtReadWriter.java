/*
 * Lets a tariff script's virtual machine read and write named properties of the running taximeter,
 * in typed int, float and string forms. Every method matches the property name case-insensitively
 * and, for most names, also branches on whether the param string is empty: empty means a plain
 * scalar, non-empty means an index, an id, a key or a sub-command. Values come from, and go to,
 * the shared TaximeterData given to the constructor and the OrderData it returns on each call, so
 * this class keeps no state of its own. Unknown names or params give 0, 0f or "" on reads and are
 * ignored on writes.
 */
package ru.zenrenix.www;

import java.util.Calendar;

import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.interfaces.IExtReadWriterVM;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.OrderData;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TariffExtReadWriter implements IExtReadWriterVM {

    // Максимально поддерживаемая версия скрипта
    private static final int SUPPORTED_SCRIPT_VERSION = 2;

    /**
     * Source and target of every read and write; every method dereferences it straight away, so it
     * must be non-null by the time the VM calls in.
     */
    private TaximeterData taximeterData = null;

    public TariffExtReadWriter(TaximeterData taximeterData) {
        this.taximeterData = taximeterData;
    }

    /**
     * Returns an integer property: with an empty param it reads scalar order and taximeter values,
     * otherwise it treats param as an index, an id, a key or a button sub-property. Anything
     * unmatched falls through to the final return of 0, including an unknown Button param, no
     * selected button, and a caught exception in the coordinate lookups. param must be non-null,
     * since param.equals is called on it first.
     */
    public int onReadI(String propName, String param) {
        OrderData orderData = taximeterData.getOrderData();

        if (param.equals("")) {
            if (propName.equalsIgnoreCase("OrderId")) {
                return orderData.getId();
            } else if (propName.equalsIgnoreCase("InCity")) {
                // When city ranges are configured the live in-city flag decides; otherwise the
                // order's country flag is inverted. For example, with no ranges and isCountry true
                // the result is 0.
                return (taximeterData.getCityRangesExists()) ?
                        taximeterData.getInCity() ?
                                1 : 0 : !orderData.isCountry ?
                        1 : 0;
            } else if (propName.equalsIgnoreCase("BackFree")) {
                return Utils.bool2Int(orderData.backFree);
            } else if (propName.equalsIgnoreCase("IsHourly")) {
                return Utils.bool2Int(orderData.isHourly);
            } else if (propName.equalsIgnoreCase("IsCountry")) {
                return Utils.bool2Int(orderData.isCountry);
            } else if (propName.equalsIgnoreCase("IsPrize")) {
                return Utils.bool2Int(orderData.isPrize);
            } else if (propName.equalsIgnoreCase("IsBorder")) {
                return Utils.bool2Int(orderData.isBorder);
            } else if (propName.equalsIgnoreCase("IsPrior")) {
                return Utils.bool2Int(orderData.isPrior);
            } else if (propName.equalsIgnoreCase("IsPersonal")) {
                return Utils.bool2Int(orderData.isPersonal);
            } else if (propName.equalsIgnoreCase("TripTime")) {
                return taximeterData.getTripTimeSec();
            } else if (propName.equalsIgnoreCase("WaitTime")) {
                // The cast narrows the wait time to int before it reaches the script.
                return (int) taximeterData.getWaitTimeSec();
            } else if (propName.equalsIgnoreCase("HasCities")) {
                return Utils.bool2Int(taximeterData.getCityRangesExists());
            } else if (propName.equalsIgnoreCase("Now")) {
                // Builds local wall-clock seconds from server time: the zone and daylight offsets
                // in milliseconds are added before dividing by 1000. For example, a +3 hour zone
                // without DST adds 10,800,000 ms, so 1,700,000,000,000 ms becomes 1,700,010,800 s.
                int tzOffsetMs = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
                long curDateSec = (Core.getServerCurrentTimeMillis() + tzOffsetMs) / 1000;
                return (int) curDateSec;
            } else if (propName.equalsIgnoreCase("SourceTime")) {
                return orderData.sourceTime;
            } else if (propName.equalsIgnoreCase("CityId")) {
                return taximeterData.getCityId();
            } else if (propName.equalsIgnoreCase("ZoneId")) {
                return taximeterData.getZoneId();
            } else if (propName.equalsIgnoreCase("DriverGroupId")) {
                return taximeterData.getDrvInfo().drvGroupId;
            } else if (propName.equalsIgnoreCase("ClientId")) {
                return orderData.clientId;
            } else if (propName.equalsIgnoreCase("ClientGroupId")) {
                return orderData.clientGroupId;
            } else if (propName.equalsIgnoreCase("CreationWay")) {
                return orderData.creationWay.getNumber();
            } else if (propName.equalsIgnoreCase("Cashless")) {
                return Utils.bool2Int(orderData.cashless);
            } else if (propName.equalsIgnoreCase("ClientUseBonus")) {
                return Utils.bool2Int(orderData.clientUseBonus);
            } else if (propName.equalsIgnoreCase("ClientUseMinBalance")) {
                return Utils.bool2Int(orderData.clientUseMinBalance);
            } else if (propName.equalsIgnoreCase("UdsId")) {
                return orderData.udsId;
            } else if (propName.equalsIgnoreCase("ServiceCount")
                    || propName.equalsIgnoreCase("OrderParamsCount")) {
                // Both names are aliases for the number of attributes on the order; OrderServiceId
                // and OrderParamId below index into the same array.
                return orderData.attributes.length;
            } else if (propName.equalsIgnoreCase("DiscountId")) {
                return orderData.discountId;
            } else if (propName.equalsIgnoreCase("StopCount")) {
                return orderData.stops.length;
            } else if (propName.equalsIgnoreCase("SatellitesCount")) {
                return taximeterData.getSatellitesCount();
            } else if (propName.equalsIgnoreCase("IsRushHour")) {
                return Utils.bool2Int(ServerSettings.isUseRushHour());
            } else if (propName.equalsIgnoreCase("SupportedScriptVersion")) {
                return SUPPORTED_SCRIPT_VERSION;
            }
        } else {
            // Integer.parseInt is not guarded here, so a non-numeric param throws out of this
            // method rather than returning 0.
            if (propName.equalsIgnoreCase("ZoneId")) {
                int p = Integer.parseInt(param);
                // -1 selects the source zone, -2 the destination zone, and 0 up to
                // stopZones.length - 1 a stop zone; anything else gives 0. With three stop zones,
                // param "1" returns stopZones[1] and "3" returns 0.
                return (p == -1) ?
                        orderData.sourceZoneId : (p == -2) ?
                        orderData.destZoneId : (p >= 0 && p < orderData.stopZones.length) ?
                        orderData.stopZones[p] : 0;
            } else if (propName.equalsIgnoreCase("OrderServiceId")
                    || propName.equalsIgnoreCase("OrderParamId")) {
                int p = Integer.parseInt(param);
                // Out-of-range indices give 0 rather than throwing.
                return (p >= 0 && p < orderData.attributes.length) ?
                        orderData.attributes[p] : 0;
            } else if (propName.equalsIgnoreCase("ExtConst")) {
                return taximeterData.getExtConstInteger(param);
            } else if (propName.equalsIgnoreCase("Button")) {
                // Reads a flag of the button most recently selected through a Button/Select string
                // write. With no selected button, or a param other than Visible, Enabled or
                // LongClick, control reaches the final return of 0.
                if (param.equalsIgnoreCase("Visible")) {
                    if (taximeterData.getLastSelectButton() != null) {
                        return Utils.bool2Int(taximeterData.getLastSelectButton().isVisible());
                    }
                } else if (param.equalsIgnoreCase("Enabled")) {
                    if (taximeterData.getLastSelectButton() != null) {
                        return Utils.bool2Int(taximeterData.getLastSelectButton().isEnabled());
                    }
                } else if (param.equalsIgnoreCase("LongClick")) {
                    if (taximeterData.getLastSelectButton() != null) {
                        return Utils.bool2Int(taximeterData.getLastSelectButton().isLongClick());
                    }
                }
            } else if (propName.equalsIgnoreCase("CityIdByCoords")) {
                // param holds "lon,lat", each half an integer string carrying the raw bit pattern
                // of a float, which Float.intBitsToFloat reinterprets. For example, "1065353216"
                // becomes 1.0f. A missing comma returns 0, and str2Int is given 0 as its fallback
                // value.
                try {
                    int p = param.indexOf(",");
                    if (p < 0) {
                        return 0;
                    }
                    float lon = Float.intBitsToFloat(Utils.str2Int(param.substring(0, p), 0));
                    float lat = Float.intBitsToFloat(Utils.str2Int(param.substring(p + 1), 0));
                    return taximeterData.getCityByCoords(lon, lat);
                } catch (Exception e) {
                    // After logging, control continues to the final return of 0.
                    Logger.error(e);
                }
            } else if (propName.equalsIgnoreCase("ZoneIdByCoords")) {
                // Same "lon,lat" bit-pattern encoding as CityIdByCoords, resolved to a zone
                // instead of a city.
                try {
                    int p = param.indexOf(",");
                    if (p < 0) {
                        return 0;
                    }
                    float lon = Float.intBitsToFloat(Utils.str2Int(param.substring(0, p), 0));
                    float lat = Float.intBitsToFloat(Utils.str2Int(param.substring(p + 1), 0));
                    return taximeterData.getZoneByCoords(lon, lat);
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else if (propName.equalsIgnoreCase("Temp")) {
                // Temp acts as keyed scratch storage shared with the Temp writes in onWriteI,
                // onWriteF and onWriteS.
                return taximeterData.getTempInteger(param);
            }
        }
        return 0;
    }

    /**
     * Returns a float property by assigning f, which starts at 0, and returning it once at the
     * end, so every unmatched name, failed lookup or out-of-range index yields 0f. The empty-param
     * branch reads scalars, and the other branch reads by zone id, attribute id, stop index or
     * key.
     */
    public float onReadF(String propName, String param) {
        float f = 0;
        OrderData orderData = taximeterData.getOrderData();

        if (param.equals("")) {
            if (propName.equalsIgnoreCase("Sum")) {
                f = taximeterData.getSum();
            } else if (propName.equalsIgnoreCase("TotalSum")) {
                f = taximeterData.getTotalSum();
            } else if (propName.equalsIgnoreCase("DistDelta")) {
                f = taximeterData.getDistDelta();
            } else if (propName.equalsIgnoreCase("Speed")) {
                f = (float) taximeterData.getSpeed();
            } else if (propName.equalsIgnoreCase("ServicesSum")
                    || propName.equalsIgnoreCase("OrderParamSum")) {
                // Plural aggregate from the order; the singular ServiceSum with a non-empty param
                // below looks up one attribute by id instead.
                f = orderData.orderParamSum;
            } else if (propName.equalsIgnoreCase("ServicesPercent")
                    || propName.equalsIgnoreCase("OrderParamPercent")) {
                f = orderData.orderParamPercent;
            } else if (propName.equalsIgnoreCase("SourceDistCountry")) {
                f = orderData.sourceDistCountry;
            } else if (propName.equalsIgnoreCase("TaxmZonesSum")) {
                f = orderData.taxmZonesSum;
            } else if (propName.equalsIgnoreCase("TaxmTotalDiscSum")) {
                f = orderData.taxmTotalDiscSum;
            } else if (propName.equalsIgnoreCase("TaxmTotalDiscPercent")) {
                f = orderData.taxmTotalDiscPercent;
            } else if (propName.equalsIgnoreCase("TripDistance")) {
                f = (float) taximeterData.getTripDistance();
            } else if (propName.equalsIgnoreCase("OperSum")) {
                f = orderData.operSum;
            } else if (propName.equalsIgnoreCase("Lat")) {
                f = (float) taximeterData.getLat();
            } else if (propName.equalsIgnoreCase("Lon")) {
                f = (float) taximeterData.getLon();
            } else if (propName.equalsIgnoreCase("SourceLat")) {
                // The source is the first route point, so it needs only one point.
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() > 0) {
                    f = (float) taximeterData.getCoords().get(0).lat;
                }
            } else if (propName.equalsIgnoreCase("SourceLon")) {
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() > 0) {
                    f = (float) taximeterData.getCoords().get(0).lon;
                }
            } else if (propName.equalsIgnoreCase("DestLat")) {
                // The destination is the last point and needs at least two, so a route with only a
                // source point leaves 0 rather than repeating the source.
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() >= 2) {
                    f = (float) taximeterData.getCoords().get(taximeterData.getCoords().size() - 1).lat;
                }
            } else if (propName.equalsIgnoreCase("DestLon")) {
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() >= 2) {
                    f = (float) taximeterData.getCoords().get(taximeterData.getCoords().size() - 1).lon;
                }
            } else if (propName.equalsIgnoreCase("MarketDiscountSum")) {
                f = orderData.marketDiscountSum;
            } else if (propName.equalsIgnoreCase("MarketDiscountPercent")) {
                f = orderData.marketDiscountPercent;
            } else if (propName.equalsIgnoreCase("BankCardSum")) {
                f = taximeterData.getBankCardSum();
            } else if (propName.equalsIgnoreCase("CashlessSum")) {
                f = orderData.cashlessSum;
            } else if (propName.equalsIgnoreCase("BonusSum")) {
                f = orderData.bonusSum;
            } else if (propName.equalsIgnoreCase("CashSum")) {
                f = orderData.cashSum;
            } else if (propName.equalsIgnoreCase("ClientBalance")) {
                f = orderData.clientBalance;
            } else if (propName.equalsIgnoreCase("ClientBonusBalance")) {
                f = orderData.clientBonusBalance;
            } else if (propName.equalsIgnoreCase("ClientMinBalance")) {
                f = orderData.clientMinBalance;
            }

        } else {
            if (propName.equalsIgnoreCase("ZoneInCost")) {
                // param is a zone id parsed with Integer.parseInt, which throws on non-numeric
                // text. An unknown id leaves 0.
                TMDriverClasses.Zone z = taximeterData.getZoneById(Integer.parseInt(param));
                if (z != null) {
                    f = z.inCost;
                }
            } else if (propName.equalsIgnoreCase("ZoneOutCost")) {
                TMDriverClasses.Zone z = taximeterData.getZoneById(Integer.parseInt(param));
                if (z != null) {
                    f = z.outCost;
                }
            } else if (propName.equalsIgnoreCase("ZoneStopCost")) {
                TMDriverClasses.Zone z = taximeterData.getZoneById(Integer.parseInt(param));
                if (z != null) {
                    f = z.stopCost;
                }
            } else if (propName.equalsIgnoreCase("ZonePathCost")) {
                // param is "fromZone,toZone" as plain integers, not float bits. Without a comma f
                // stays 0, and exceptions are logged and also leave 0.
                try {
                    int p = param.indexOf(",");
                    if (p >= 0) {
                        int fromZone = Utils.str2Int(param.substring(0, p), 0);
                        int toZone = Utils.str2Int(param.substring(p + 1), 0);
                        f = taximeterData.getZonePathCost(fromZone, toZone);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            } else if (propName.equalsIgnoreCase("ExtConst")) {
                f = taximeterData.getExtConstFloat(param);
            } else if (propName.equalsIgnoreCase("ServiceSum")
                    || propName.equalsIgnoreCase("OrderParamSum")) {
                // Looks up one attribute by numeric id in the attribute storage. A missing id
                // keeps 0.
                Attribute os = taximeterData.getAttributesStorage().getAttributeById(Integer.parseInt(param));
                if (os != null)
                    f = os.sum;
            } else if (propName.equalsIgnoreCase("ServicePercent")
                    || propName.equalsIgnoreCase("OrderParamPercent")) {
                Attribute os = taximeterData.getAttributesStorage().getAttributeById(Integer.parseInt(param));
                if (os != null)
                    f = os.percent;
            } else if (propName.equalsIgnoreCase("StopLat")) {
                int p = Integer.parseInt(param);
                // Needs more than two route points, and p must lie in 0..size-3. Stop p is point
                // p + 1: e.g. with 5 points, stops 0, 1 and 2 are points 1 to 3; any other p leaves 0.
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() > 2 && p >= 0 && p < taximeterData.getCoords().size() - 2) {
                    f = (float) taximeterData.getCoords().get(p + 1).lat;
                }
            } else if (propName.equalsIgnoreCase("StopLon")) {
                // Same bounds and point offset as StopLat.
                int p = Integer.parseInt(param);
                if (taximeterData.getCoords() != null && taximeterData.getCoords().size() > 2 && p >= 0 && p < taximeterData.getCoords().size() - 2) {
                    f = (float) taximeterData.getCoords().get(p + 1).lon;
                }
            } else if (propName.equalsIgnoreCase("Temp")) {
                f = taximeterData.getTempFloat(param);
            }
        }
        return f;
    }

    /**
     * Returns a string property, taking each value straight from order data, driver info or the
     * taximeter. Any unmatched name or param ends at the final "". With a non-empty param it
     * resolves zone names, attribute names, stop addresses, button values and keyed constants or
     * temporaries.
     */
    public String onReadS(String propName, String param) {
        OrderData orderData = taximeterData.getOrderData();

        if (param.equals("")) {
            if (propName.equalsIgnoreCase("PrinterModel")) {
                return Preferences.getPrinterName();
            } else if (propName.equalsIgnoreCase("CityName")) {
                return taximeterData.getCityName();
            } else if (propName.equalsIgnoreCase("SumStr")) {
                return taximeterData.getSumStr();
            } else if (propName.equalsIgnoreCase("ServicesName")
                    || propName.equalsIgnoreCase("OrderParamName")) {
                return orderData.orderParamName;
            } else if (propName.equalsIgnoreCase("DiscountName")) {
                return orderData.discountName;

            } else if (propName.equalsIgnoreCase("Platform")) {
                // A fixed value, not read from any data.
                return "Android";
            } else if (propName.equalsIgnoreCase("TariffName")) {
                // Dereferences the current tariff, so it relies on getTariff returning an object.
                return taximeterData.getTariff().name;
            } else if (propName.equalsIgnoreCase("ZoneName")) {
                return taximeterData.getZoneName();
            } else if (propName.equalsIgnoreCase("DriverName")) {
                return taximeterData.getDrvInfo().drvName;
            } else if (propName.equalsIgnoreCase("DriverGroupName")) {
                return taximeterData.getDrvInfo().drvGroupName;
            } else if (propName.equalsIgnoreCase("CrewCode")) {
                return taximeterData.getDrvInfo().drvCrewCode;
            } else if (propName.equalsIgnoreCase("CarMark")) {
                return taximeterData.getDrvInfo().drvCarMark;
            } else if (propName.equalsIgnoreCase("CarModel")) {
                return taximeterData.getDrvInfo().drvCarModel;
            } else if (propName.equalsIgnoreCase("CarColor")) {
                return taximeterData.getDrvInfo().drvCarColor;
            } else if (propName.equalsIgnoreCase("CarGosnumber")) {
                return taximeterData.getDrvInfo().drvCarGosnumber;
            } else if (propName.equalsIgnoreCase("Phone")) {
                return orderData.phone;
            } else if (propName.equalsIgnoreCase("Customer")) {
                return orderData.customer;
            } else if (propName.equalsIgnoreCase("ClientName")) {
                return orderData.clientName;
            } else if (propName.equalsIgnoreCase("ClientNumber")) {
                return orderData.clientNumber;
            } else if (propName.equalsIgnoreCase("ClientGroupName")) {
                return orderData.clientGroupName;
            } else if (propName.equalsIgnoreCase("Passenger")) {
                return orderData.passenger;
            } else if (propName.equalsIgnoreCase("UdsName")) {
                return orderData.udsName;
            } else if (propName.equalsIgnoreCase("DiscCardName")) {
                return orderData.discountCardName;
            } else if (propName.equalsIgnoreCase("SourceAddress")) {
                return orderData.sourceAddress;
            } else if (propName.equalsIgnoreCase("DestAddress")) {
                return orderData.destAddress;
            }
        } else {
            if (propName.equalsIgnoreCase("ZoneName")) {
                TMDriverClasses.Zone z = taximeterData.getZoneById(Integer.parseInt(param));
                // An unknown zone id gives "". A non-numeric id throws from Integer.parseInt.
                return (z == null) ? "" : z.name;
            } else if (propName.equalsIgnoreCase("ExtConst")) {
                return taximeterData.getExtConstString(param);
            } else if (propName.equalsIgnoreCase("ServiceName")
                    || propName.equalsIgnoreCase("OrderParamName")) {
                // The name is looked up by attribute id. A missing attribute gives "".
                Attribute os = taximeterData.getAttributesStorage().getAttributeById(Integer.parseInt((param)));
                return (os == null) ? "" : os.name;
            } else if (propName.equalsIgnoreCase("StopAddress")) {
                int p = Integer.parseInt(param);
                // Stop indices run from 0 to stops.length - 1. Outside that range "" is returned.
                return (p >= 0 && p < orderData.stops.length) ?
                        orderData.stops[p] : "";
            } else if (propName.equalsIgnoreCase("Button")) {
                // Clicked does not depend on a selected button, while Text needs one and otherwise
                // falls through to "".
                if (param.equalsIgnoreCase("Clicked")) {
                    return taximeterData.getCodeLastClickButton();
                } else if (param.equalsIgnoreCase("Text")) {
                    if (taximeterData.getLastSelectButton() != null) {
                        return taximeterData.getLastSelectButton().getText();
                    }
                }
            } else if (propName.equalsIgnoreCase("Temp")) {
                return taximeterData.getTempString(param);
            }
        }
        return "";
    }

    /**
     * Writes integer properties without checking param for emptiness first. Every boolean target
     * treats only 1 as true, so 2 or -1 both become false.
     */
    public void onWriteI(String propName, String param, int val) {
        if (propName.equalsIgnoreCase("Temp")) {
            taximeterData.setTempInteger(param, val);
        } else if (propName.equalsIgnoreCase("Button")) {
            if (param.equalsIgnoreCase("Visible")) {
                taximeterData.setVisibleLastSelectButton((val == 1) ? true : false);
            } else if (param.equalsIgnoreCase("Enabled")) {
                taximeterData.setEnableLastSelectButton((val == 1) ? true : false);
            } else if (param.equalsIgnoreCase("LongClick")) {
                taximeterData.setLongClickLastSelectButton((val == 1) ? true : false);
            }
        } else if (propName.equalsIgnoreCase("Sound")) {
            if (param.equalsIgnoreCase("Play")) {
                // val is the sound id handed to the taximeter for playback.
                taximeterData.playSoundById(val);
            }
        } else if (propName.equalsIgnoreCase("ClientAbsentEnabled")) {
            taximeterData.setButtonClientAbsentEnabled((val == 1) ? true : false);
        } else if (propName.equalsIgnoreCase("UseZonesPathGroupId")) {
            taximeterData.setZonesPathGroupId(val);
        } else if (propName.equalsIgnoreCase("FreeWaitingTime")) {
            // The integer is forwarded as the free waiting time to setFreeWaingTime.
            taximeterData.setFreeWaingTime(val);
        }
    }

    /**
     * Sum and TotalSum are written only with an empty param. Temp and PrintCheck are reached only
     * with a non-empty one, so onWriteF("Temp", "", 1f) changes nothing.
     */
    public void onWriteF(String propName, String param, float val) {
        if (param.equals("")) {
            if (propName.equalsIgnoreCase("Sum")) {
                taximeterData.setSum(val);
            } else if (propName.equalsIgnoreCase("TotalSum")) {
                taximeterData.setTotalSum(val);
            }
        } else if (propName.equalsIgnoreCase("Temp")) {
            taximeterData.setTempFloat(param, val);
        } else if (propName.equalsIgnoreCase("PrintCheck")) {
            if (param.equalsIgnoreCase("Sum")) {
                // The check sum arrives here as a float, while the rest of the check data, its
                // encoding and VAT come through onWriteS.
                taximeterData.setSumForCheck(val);
            }
        }
    }

    /**
     * Writes string properties in the same split as onWriteF: SumStr, Caption and Sound need an
     * empty param, and every other name needs a non-empty one. val must be non-null for the Sound
     * branch.
     */
    public void onWriteS(String propName, String param, String val) {
        if (param.equals("")) {
            if (propName.equalsIgnoreCase("SumStr")) {
                taximeterData.setSumStr(val);
            } else if (propName.equalsIgnoreCase("Caption")) {
                taximeterData.setCaption(val);
            } else if (propName.equalsIgnoreCase("Sound")) {
                if (val.equalsIgnoreCase("Stop")) {
                    // Stopping goes to the SoundWrapper singleton directly, not through
                    // taximeterData, and only when val is "Stop" in any case.
                    SoundWrapper.getInstance().stop();
                }
            }
        } else if (propName.equalsIgnoreCase("Temp")) {
            taximeterData.setTempString(param, val);
        } else if (propName.equalsIgnoreCase("Bill")) {
            if (param.equalsIgnoreCase("Code")) {
                taximeterData.addBillCode(val);
            } else if (param.equalsIgnoreCase("Text")) {
                taximeterData.addBillText(val);
            } else if (param.equalsIgnoreCase("Value")) {
                taximeterData.addBillValue(val);
            } else if (param.equalsIgnoreCase("Sum")) {
                taximeterData.addBillSum(val);
            }
        } else if (propName.equalsIgnoreCase("MoreInfo")) {
            // param is parsed as an index with a fallback of 0, so a non-numeric param writes
            // index 0.
            taximeterData.setMoreString(Utils.str2Int(param, 0), val);
        } else if (propName.equalsIgnoreCase("PrintCheck")) {
            // Data, Encoding and Vat feed the printed check together with the PrintCheck/Sum float
            // written in onWriteF.
            if (param.equalsIgnoreCase("Data")) {
                taximeterData.addDataForCheck(val);
            } else if (param.equalsIgnoreCase("Encoding")) {
                taximeterData.setCharsetName(val);
            } else if (param.equalsIgnoreCase("Vat")) {
                taximeterData.setVATForCheck(val);
            }
        } else if (propName.equalsIgnoreCase("Button")) {
            // New and Select take val as the button code. Select decides which button later Button
            // reads and writes in this class act on.
            if (param.equalsIgnoreCase("New")) {
                taximeterData.newButton(val);
            } else if (param.equalsIgnoreCase("Select")) {
                taximeterData.setLastSelectButton(val);
            } else if (param.equalsIgnoreCase("Text")) {
                taximeterData.setTextLastSelectButton(val);
            }
        }
    }
}
