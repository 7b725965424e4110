package ru.zenrenix.www.Network;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Each recvOrderExtraInfoListN below decodes one kind of extra-info message from inBuffer,
 * starting at offset 0. The message is a 2-byte record count followed by that many records, and
 * each record starts with a 4-byte order id. meetOrderExtraInfoFor decides whether values go to
 * the matching entry of parkingOrders or to currentOrder. Records for any other order are read and
 * dropped.
 */
public class Network {

    private OrderListItem currentOrder;
    private byte[] inBuffer;
    private String charsetName;
    private OrderList parkingOrders;
    private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;

    /**
     * Record layout: order id (4 bytes), then a back-way byte where only 1 means true. That is 5
     * bytes per record, so a count of 3 needs 2 + 15 = 17 bytes.
     */
    private void recvOrderExtraInfoList6() {
        Logger.debug("recvOrderExtraInfoList6");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        // Every field is read before the target is looked up, so index stays aligned even when the
        // order is unknown or currentOrder is null.
        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            boolean backWay = inBuffer[index] == 1;
            index++;
            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null)
                    oi.backWay = backWay;
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID)
                        currentOrder.backWay = backWay;
                }
            }
        }
    }

    /**
     * Record layout: order id (4), then two strings. Each string is a 4-byte byte length followed
     * by that many bytes in charsetName. index moves by the byte length, not the character count.
     */
    private void recvOrderExtraInfoList7() {
        Logger.debug("recvOrderExtraInfoList7");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int sourcePointDescriptionLen;
            sourcePointDescriptionLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String sourcePointDescription = Utils.ByteaToString(inBuffer, index, sourcePointDescriptionLen, charsetName);
            index += sourcePointDescriptionLen;

            int destPointDescriptionLen;
            destPointDescriptionLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String destPointDescription = Utils.ByteaToString(inBuffer, index, destPointDescriptionLen, charsetName);
            index += destPointDescriptionLen;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.sourcePointDescription = sourcePointDescription;
                    oi.destPointDescription = destPointDescription;
                }
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.sourcePointDescription = sourcePointDescription;
                        currentOrder.destPointDescription = destPointDescription;
                    }
                }
            }
        }
    }

    /**
     * Record layout: order id (4) and one 4-byte float, 8 bytes per record.
     */
    private void recvOrderExtraInfoList8() {
        Logger.debug("recvOrderExtraInfoList8");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            float sourceOutOfCity;
            sourceOutOfCity = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null)
                    oi.sourceOutOfCity = sourceOutOfCity;
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID)
                        currentOrder.sourceOutOfCity = sourceOutOfCity;
                }
            }
        }
    }

    /**
     * Record layout: order id (4), a client type byte and a payment byte, 6 bytes per record.
     */
    private void recvOrderExtraInfoList9() {
        Logger.debug("recvOrderExtraInfoList9");

        int index = 0;
        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;


        for (int i = 0; i < count; i++) {

            // id заказа
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            // Тип клиента
            byte clientType = inBuffer[index];
            index++;

            // безналичный / наличный
            boolean cashless = inBuffer[index] == 0;
            index++;

            if (meetOrderExtraInfoFor ==
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.clientType = clientType;
                    oi.cashless = cashless;
                }
            } else {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.clientType = clientType;
                        currentOrder.cashless = cashless;
                    }
                }
            }
        }
    }

    /**
     * Record layout: order id (4), country byte, hourly byte and a distance float (4), 10 bytes
     * per record. The post-increment reads keep index in step.
     */
    private void recvOrderExtraInfoList10() {
        Logger.debug("recvOrderExtraInfoList10");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            boolean isCountry = inBuffer[index++] == 1;
            boolean isHourly = inBuffer[index++] == 1;
            float distFromCrew = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            // the distance from the crew is stored only for parking orders
            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        currentOrder.isCountry = isCountry;
                        currentOrder.isHourly = isHourly;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.isCountry = isCountry;
                    oi.isHourly = isHourly;
                    oi.distFromCrew = distFromCrew;
                }
            }

        }

    }

    /**
     * Record layout: order id, virtual-market byte, market id, market name, market type, taxi id,
     * taxi name. Ints are 4 bytes and strings are length-prefixed.
     */
    private void recvOrderExtraInfoList11() {

        Logger.debug("recvOrderExtraInfoList11");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            boolean virtualMarketOrder = inBuffer[index] == 1;
            index += 1;

            int creatorTaxiMarketId;
            creatorTaxiMarketId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiMarketNameLen;
            creatorTaxiMarketNameLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String creatorTaxiMarketName;
            creatorTaxiMarketName = Utils.ByteaToString(inBuffer, index, creatorTaxiMarketNameLen, charsetName);
            index += creatorTaxiMarketNameLen;

            int creatorTaxiMarketType;
            creatorTaxiMarketType = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiId;
            creatorTaxiId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int creatorTaxiNameLen;
            creatorTaxiNameLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String creatorTaxiName;
            creatorTaxiName = Utils.ByteaToString(inBuffer, index, creatorTaxiNameLen, charsetName);
            index += creatorTaxiNameLen;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        // currentOrder is rewritten only when some value differs. Parking orders
                        // below are always overwritten.
                        if (currentOrder.virtualMarketOrder != virtualMarketOrder ||
                                currentOrder.creatorTaxiMarketId != creatorTaxiMarketId ||
                                !currentOrder.creatorTaxiMarketName.equals(creatorTaxiMarketName) ||
                                currentOrder.creatorTaxiMarketType != creatorTaxiMarketType ||
                                currentOrder.creatorTaxiId != creatorTaxiId ||
                                !currentOrder.creatorTaxiName.equals(creatorTaxiName)) {

                            currentOrder.virtualMarketOrder = virtualMarketOrder;
                            currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                            currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                            currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                            currentOrder.creatorTaxiId = creatorTaxiId;
                            currentOrder.creatorTaxiName = creatorTaxiName;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.virtualMarketOrder = virtualMarketOrder;
                    oi.creatorTaxiMarketId = creatorTaxiMarketId;
                    oi.creatorTaxiMarketName = creatorTaxiMarketName;
                    oi.creatorTaxiMarketType = creatorTaxiMarketType;
                    oi.creatorTaxiId = creatorTaxiId;
                    oi.creatorTaxiName = creatorTaxiName;
                }
            }
        }

    }

    /**
     * Record layout: order id, market order id string, fixed sum float, tariff id int, tariff
     * params string.
     */
    private void recvOrderExtraInfoList12() {
        Logger.debug("recvOrderExtraInfoList12");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int marketOrderIdLen;
            marketOrderIdLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String marketOrderId = Utils.ByteaToString(inBuffer, index, marketOrderIdLen, charsetName);
            index += marketOrderIdLen;

            float marketFixedSum;
            marketFixedSum = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            int marketTariffId;
            marketTariffId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int marketTariffParamsLen;
            marketTariffParamsLen = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String marketTariffParams = Utils.ByteaToString(inBuffer, index, marketTariffParamsLen, charsetName);
            index += marketTariffParamsLen;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        // The sum is compared with !=, so a NaN sum always counts as changed.
                        if (!currentOrder.marketOrderId.equals(marketOrderId) ||
                                currentOrder.marketFixedSum != marketFixedSum ||
                                currentOrder.marketTariffId != marketTariffId ||
                                !currentOrder.marketTariffParams.equals(marketTariffParams)) {

                            currentOrder.marketOrderId = marketOrderId;
                            currentOrder.marketFixedSum = marketFixedSum;
                            currentOrder.marketTariffId = marketTariffId;
                            currentOrder.marketTariffParams = marketTariffParams;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.marketOrderId = marketOrderId;
                    oi.marketFixedSum = marketFixedSum;
                    oi.marketTariffId = marketTariffId;
                    oi.marketTariffParams = marketTariffParams;
                }
            }
        }

    }

    /**
     * Record layout: order id, client id, then client name, client number and passenger strings,
     * uds id, uds name and discount card name. After that come three counted lists: 4-byte params,
     * length-prefixed stop strings, and lat/lon float pairs.
     */
    private void recvOrderExtraInfoList13() {
        Logger.debug("recvOrderExtraInfoList13");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int clientId;
            clientId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            int len;
            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String clientName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String clientNumber = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String passenger = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            int udsId;
            udsId = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String udsName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            len = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            String discountCardName = Utils.ByteaToString(inBuffer, index, len, charsetName);
            index += len;

            int cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            // hasItems rejects a negative or oversized count before the array is allocated. On
            // failure the whole message is abandoned: remaining records are skipped, while orders
            // from earlier records keep their updates.
            if (!hasItems(index, cnt, 4))
                return;
            int[] orderParams = new int[cnt];

            for (int j = 0; j < cnt; j++) {
                orderParams[j] = Utils.ByteaToInt(inBuffer, index);
                index += 4;
            }

            cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            // 4 bytes is only the smallest possible stop, its length prefix alone. So this check
            // bounds cnt but not the string lengths read inside the loop.
            if (!hasItems(index, cnt, 4))
                return;
            String[] stops = new String[cnt];

            for (int j = 0; j < cnt; j++) {
                len = Utils.ByteaToInt(inBuffer, index);
                index += 4;
                stops[j] = Utils.ByteaToString(inBuffer, index, len, charsetName);
                index += len;
            }

            cnt = Utils.ByteaToInt(inBuffer, index);
            index += 4;
            // Each point is two floats, lat then lon, 8 bytes in all.
            if (!hasItems(index, cnt, 8))
                return;
            TMDriverClasses.MapPoint[] coords = new TMDriverClasses.MapPoint[cnt];

            for (int j = 0; j < cnt; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, index);
                index += 4;
                mp.lon = Utils.ByteaToFloat(inBuffer, index);
                index += 4;
                coords[j] = mp;
           }


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {

                        boolean orderParamsChanged;

                        // A length mismatch alone marks the list changed; otherwise the elements
                        // are compared one by one.
                        if (currentOrder.attributes.length != orderParams.length) orderParamsChanged = true;
                        else orderParamsChanged = false;

                        if (!orderParamsChanged) {
                            for (int j = 0; j < orderParams.length; j++) {
                                if (currentOrder.attributes[j] != orderParams[j]) {
                                    orderParamsChanged = true;
                                    break;
                                }
                            }
                        }


                        boolean stopsChanged;

                        if (currentOrder.stops.length != stops.length) stopsChanged = true;
                        else stopsChanged = false;

                        if (!stopsChanged) {
                            for (int j = 0; j < stops.length; j++) {
                                if (!currentOrder.stops[j].equals(stops[j])) {
                                    stopsChanged = true;
                                    break;
                                }
                            }
                        }


                        boolean coordsChanged;

                        if (currentOrder.coords.length != coords.length) coordsChanged = true;
                        else coordsChanged = false;

                        if (!coordsChanged) {
                            for (int j = 0; j < coords.length; j++) {
                                if (currentOrder.coords[j].lat != coords[j].lat ||
                                        currentOrder.coords[j].lon != coords[j].lon) {
                                    coordsChanged = true;
                                    break;
                                }
                            }
                        }


                        // Fields are replaced and the route rebuilt only when something differs,
                        // so repeated identical messages cause no route work.
                        if (currentOrder.clientId != clientId ||
                                currentOrder.clientName.equals(clientName) == false ||
                                currentOrder.clientNumber.equals(clientNumber) == false ||
                                currentOrder.passenger.equals(passenger) == false ||
                                currentOrder.udsId != udsId ||
                                currentOrder.udsName.equals(udsName) == false ||
                                currentOrder.discountCardName.equals(discountCardName) == false ||
                                orderParamsChanged ||
                                stopsChanged ||
                                coordsChanged) {

                            currentOrder.clientId = clientId;
                            currentOrder.clientName = clientName;
                            currentOrder.clientNumber = clientNumber;
                            currentOrder.passenger = passenger;
                            currentOrder.udsId = udsId;
                            currentOrder.udsName = udsName;
                            currentOrder.discountCardName = discountCardName;
                            // Fresh arrays are built for every record, so the order takes them
                            // without a copy and no two orders share one.
                            currentOrder.attributes = orderParams;
                            currentOrder.coords = coords;
                            currentOrder.stops = stops;

                            // configureRoute runs only when the order already has a source
                            // address.
                            if (currentOrder.sourceAddress != null)
                                currentOrder.configureRoute();
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.clientId = clientId;
                    oi.clientName = clientName;
                    oi.clientNumber = clientNumber;
                    oi.passenger = passenger;
                    oi.udsId = udsId;
                    oi.udsName = udsName;
                    oi.discountCardName = discountCardName;
                    oi.attributes = orderParams;
                    oi.coords = coords;
                    oi.stops = stops;

                    // Parking orders have their route rebuilt on every message, with no change
                    // check.
                    if (oi.sourceAddress != null)
                        oi.configureRoute();
                }
            }

        }

    }

    /**
     * True when count items of itemSize bytes fit between index and the end of the buffer.
     * Dividing the remaining length, rather than multiplying count by itemSize, avoids int
     * overflow. Example: length 100, index 40 and itemSize 8 allow at most 7 items (60 / 8).
     */
    private boolean hasItems(int index, int count, int itemSize) {
        return count >= 0 && index >= 0 && index <= inBuffer.length
                && count <= (inBuffer.length - index) / itemSize;
    }

    /**
     * Record layout: order id, discount sum float and discount percent float, 12 bytes per record.
     */
    private void recvOrderExtraInfoList14() {

        Logger.debug("recvOrderExtraInfoList14");

        int index = 0;

        int count = Utils.ByteaToShort(inBuffer, index);
        index += 2;

        for (int i = 0; i < count; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, index);
            index += 4;

            float marketDiscountSum;
            marketDiscountSum = Utils.ByteaToFloat(inBuffer, index);
            index += 4;

            float marketDiscountPercent;
            marketDiscountPercent = Utils.ByteaToFloat(inBuffer, index);
            index += 4;


            if (meetOrderExtraInfoFor !=
                    Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null) {
                    if (currentOrder.id == orderID) {
                        if (currentOrder.marketDiscountSum != marketDiscountSum ||
                                currentOrder.marketDiscountPercent != marketDiscountPercent) {

                            currentOrder.marketDiscountSum = marketDiscountSum;
                            currentOrder.marketDiscountPercent = marketDiscountPercent;
                        }
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);

                if (oi != null) {
                    oi.marketDiscountSum = marketDiscountSum;
                    oi.marketDiscountPercent = marketDiscountPercent;
                }
            }
        }

    }
}
