package ru.zenrenix.www.Network;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Builds outgoing protocol messages and parses incoming ones. Numeric message codes here must
 * match the server's.
 */
public class Network {
    private TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions;

    private String charsetName;

    private OrderListItem currentOrder;
    private City marketCity;

    private ArrayList<CrewState> crewStates;

    private MessageBox mMessageBox;

    /**
     * Static, so it is shared by all instances and stays false after the first confirmed
     * connection for the rest of the process.
     */
    private static boolean firstConnected = true;
    private boolean extraServerTimeReceived;

    private static TMService tmService;
    /**
     * Reused buffer: each recv method reads its fields from offset 0, so a value must be copied
     * out before the next read overwrites it.
     */
    private byte[] inBuffer;

    private OrderFilter[] orderFilters;

    /**
     * A null list sends nothing. Only filters with use set are counted and written, so the use
     * byte sent is always 1.
     */
    public void sendOrderFilters(ArrayList<OrderFilter> orderFilters) {
        if (orderFilters != null) {
            // Body is a 4-byte count, then per filter: type int, use byte, 4-byte length and the
            // comma-joined values. For values "a","bc" that is 5 + 4 + "a,bc".length() 4 = 13
            // bytes.
            int bodySize = 4;
            int useOrderFilterCount = 0;
            for (OrderFilter orderFilter : orderFilters) {
                if (orderFilter.use) {
                    useOrderFilterCount++;
                    bodySize += 5;
                    int valuesLength = 0;
                    for (String s : orderFilter.values) {
                        // Adds one separator before every value except the first, matching the
                        // join below.
                        valuesLength = valuesLength + ((valuesLength > 0) ? 1 : 0) + s.length();
                    }
                    bodySize += valuesLength + 4;
                }
            }
            OutMessage outMessage = new OutMessage((short) 125, bodySize);
            outMessage.writeInt(useOrderFilterCount);
            for (OrderFilter orderFilter : orderFilters) {
                if (orderFilter.use) {
                    outMessage.writeInt(orderFilter.type);
                    outMessage.writeByte((byte) (orderFilter.use ? 1 : 0));
                    StringBuilder values = new StringBuilder();
                    for (String s : orderFilter.values) {
                        values.append((values.length() > 0) ? "," : "").append(s);
                    }
                    outMessage.writeInt(values.toString().length());
                    outMessage.writeString(values.toString(), charsetName);
                }
            }
            write(outMessage);
        }
    }

    /**
     * Unlike order filters, every param is sent, and its use flag travels as a byte. A null list
     * sends nothing.
     */
    public void sendDistribOrdersParams(ArrayList<DistribOrdersParamsMisc.DistribOrdersParam> distribOrdersParams) {
        if (distribOrdersParams != null) {
            int bodySize = 4;
            for (DistribOrdersParamsMisc.DistribOrdersParam distrib : distribOrdersParams) {
                bodySize += 5;
                int valuesLength = 0;
                for (String s : distrib.values) {
                    valuesLength = valuesLength + ((valuesLength > 0) ? 1 : 0) + s.length();
                }
                bodySize += valuesLength + 4;
            }

            OutMessage outMessage = new OutMessage((short) 143, bodySize);
            outMessage.writeInt(distribOrdersParams.size());

            for (DistribOrdersParamsMisc.DistribOrdersParam distrib : distribOrdersParams) {
                outMessage.writeInt(distrib.type);
                outMessage.writeByte((byte) (distrib.use ? 1 : 0));
                StringBuilder values = new StringBuilder();
                for (String s : distrib.values) {
                    values.append((values.length() > 0) ? "," : "").append(s);
                }
                outMessage.writeInt(values.toString().length());
                outMessage.writeString(values.toString(), charsetName);
            }
            write(outMessage);
        }
    }

    public void sendUseDistribOrdersParams(boolean useDistribOrdersParams, boolean useDriverDistribOrdersParams) {
        int bodySize = 2;
        OutMessage outMessage = new OutMessage((short) 153, bodySize);
        outMessage.writeByte((byte) (useDistribOrdersParams ? 1 : 0));
        outMessage.writeByte((byte) (useDriverDistribOrdersParams ? 1 : 0));
        write(outMessage);
    }

    public void sendGPS(float lon, float lat, float speed, byte provider) {
        // The timestamp comes from the server-corrected clock, so positions are dropped until the
        // server time has been received.
        if (!extraServerTimeReceived) {
            return;
        }
        Date date = new Date(Core.getServerCurrentTimeMillis());
        int bodySize = 25;
        OutMessage outMessage = new OutMessage(bodySize);
        outMessage.prepareUniMsgHead((short) 127, bodySize - 16);
        outMessage.writeFloat(speed);
        outMessage.writeInt(Utils.date2UnixTime(date));
        outMessage.writeByte(provider);
        outMessage.writeByte((byte) 31);
        outMessage.writeFloat(lat);
        outMessage.writeFloat(lon);
        writeCache(outMessage);
    }

    public void sendDriverRelease(TMDriverClasses.DriverRelease driverRelease) {
        // Address and coordinates go first, then place and time, as two separate messages.
        sendDriverReleaseAddressCoordsAndTime(driverRelease);
        sendDriverReleasePlaceAndTime(driverRelease);
    }

    private void sendDriverReleaseAddressCoordsAndTime(TMDriverClasses.DriverRelease driverRelease) {
        try {
            // Length prefix, name, then lat and lon as 4-byte floats. Doubles are narrowed to
            // float.
            int bodySize = 4 + driverRelease.routePoint.name.length() + 4 + 4;
            OutMessage outMessage = new OutMessage((short) 141, bodySize);
            outMessage.writeInt(driverRelease.routePoint.name.length());
            outMessage.writeString(driverRelease.routePoint.name, charsetName);
            outMessage.writeFloat((float) driverRelease.routePoint.lat);
            outMessage.writeFloat((float) driverRelease.routePoint.lon);
            writeCache(outMessage);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendCalcCompleted(OrderBox ob) {
        try {
            // three packed sub-messages: sums, tariff id, bill extras
            int bodySize = ob.getOrderBillExtra().length() + 19 + 4 + 4 + 42;
            OutMessage outMessage = new OutMessage(bodySize);
            outMessage.prepareUniMsgHead((short) 109, 24);
            outMessage.writeInt(ob.getOrderId());
            outMessage.writeFloat(ob.getCashSum());
            outMessage.writeFloat(ob.getCashlessSum());
            outMessage.writeFloat(ob.getBonusSum());
            outMessage.writeFloat(ob.getBankCardSum());
            outMessage.writeFloat(ob.getSum());
            outMessage.prepareUniMsgHead((short) 136, 4);
            outMessage.writeInt(ob.getTariffId());

            // Payload is total sum, order id, extra length, extra string, distance and time: extra
            // length + 20 bytes.
            outMessage.prepareUniMsgHead((short) 154, ob.getOrderBillExtra().length() + 12 + 4 + 4);
            // -1 is sent in place of the total when only the operator's sum is to be used.
            outMessage.writeFloat(ob.getUseOnlyOperSum() ? -1F : ob.getTotalSum());
            outMessage.writeInt(ob.getOrderId());
            outMessage.writeInt(ob.getOrderBillExtra().length());
            outMessage.writeString(ob.getOrderBillExtra(), charsetName);
            outMessage.writeFloat((float) ob.getOrderTripDistance());
            outMessage.writeInt(((int) ob.getOrderTripTime()));

            // Cached together with the order box, so it can be resent and matched to that order
            // later.
            writeCache(outMessage, ob);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendConfirmOrderInQueue(int orderId) {
        OutMessage outMessage = new OutMessage((short) 158, 4);
        outMessage.writeInt(orderId);
        writeCache(outMessage);
    }

    private void sendMarketZonesReq() {
        OutMessage outMessage = new OutMessage((short) 159, 0);
        write(outMessage);
    }

    private void sendMarketZonesPathsGroupsReq() {
        OutMessage outMessage = new OutMessage((short) 160, 0);
        write(outMessage);
    }

    private void sendDistribAndFilterCollection() {
        OutMessage outMessage = new OutMessage((short) 163, 0);
        write(outMessage);
    }

    public void sendRequestOrderById(ArrayList<ParkingOrder> orders) {
        try {
            // A null or empty list sends nothing. Body is a 4-byte count plus 4 bytes per id, e.g.
            // 3 orders make 16 bytes.
            if ((orders != null) && (orders.size() > 0)) {
                int bodySize = 4 + orders.size() * 4;
                OutMessage outMessage = new OutMessage((short) 175, bodySize);
                outMessage.writeInt(orders.size());
                for (ParkingOrder parkingOrder : orders) {
                    outMessage.writeInt(parkingOrder.id);
                }
                writeCache(outMessage);
            }
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    public void sendCurrentCrewShiftReq() {
        writeCache(new OutMessage((short) 165, 0));
    }

    private void sendCameraAngleListReq() {
        writeCache(new OutMessage((short) 180, 0));
    }

    public void sendPhotoUploadReq(byte[] photo, String guid, int id, byte type) {
        // The length is taken in the charset's encoded bytes, and that value is used both for the
        // body size and for the length prefix.
        int guidLength = Utils.getStringLength(guid, charsetName);
        // Type byte, id, guid length, guid, photo length, photo bytes.
        int bodySize = 1 + 4 + 4 + guidLength + 4 + photo.length;
        OutMessage outMessage = new OutMessage((short) 182, bodySize);

        outMessage.writeByte(type);
        outMessage.writeInt(id);
        outMessage.writeInt(guidLength);
        outMessage.writeString(guid, charsetName);
        outMessage.writeInt(photo.length);
        outMessage.writeByte(photo);
        write(outMessage);
    }

    public void sendSubscribeOrdersReq(int parkId) {
        OutMessage outMessage = new OutMessage((short) 194, 4);
        outMessage.writeInt(parkId);
        writeCache(outMessage);
    }

    public void sendUnSubscribeOrdersReq(int parkId) {
        OutMessage outMessage = new OutMessage((short) 195, 4);
        outMessage.writeInt(parkId);
        writeCache(outMessage);
    }

    public void sendGetTariffInfoReq(int tariffId) {
        OutMessage outMessage = new OutMessage((short) 201, 4);
        outMessage.writeInt(tariffId);
        writeCache(outMessage);
    }

    private void sendDeviceId() {
        FCMManager fcmManager = FCMManager.getInstance();
        String deviceId = fcmManager.getDeviceId(tmService);
        // No message is sent when no device id is available.
        if (!Utils.isEmpty(deviceId)) {
            OutMessage outMessage = new OutMessage((short) 206, 4 + deviceId.length());
            outMessage.writeInt(deviceId.length());
            outMessage.writeString(deviceId, charsetName);
            writeCache(outMessage);
        }
    }

    /**
     * Resends every cached body. Each body is followed by a code-59 message with its cache id, so
     * the id always comes right after the body it belongs to.
     */
    private void sendCacheMessages() {
        if (!mMessageBox.isEmpty()) {
            for (int i = 0; i < mMessageBox.getSize(); i++) {
                MessageBox.CacheMessage cmsg = mMessageBox.pull(i);

                byte[] msgBuf = cmsg.body;
                OutMessage outMessage = new OutMessage(msgBuf);
                write(outMessage);
                OutMessage idOutMessage = new OutMessage((short) 59, 4);
                idOutMessage.writeInt(cmsg.id);
                write(idOutMessage);
            }
        }
    }

    /**
     * Id 0 is ignored. Order boxes stored under this message id are removed from storage before
     * the message leaves the cache.
     */
    private void removeCacheMessages(int pMsgId) {
        if (pMsgId == 0) {
            return;
        }
        if ((mMessageBox != null) && !mMessageBox.isEmpty()) {
            if (OrderStorage.getInstance().msgIdExists(pMsgId)) {
                ArrayList<OrderBox> obArray = OrderStorage.getInstance().loadOrderBoxes();
                if (obArray != null) {
                    OrderBox ob;
                    for (int i = 0; i < obArray.size(); i++) {
                        ob = obArray.get(i);
                        if (ob.getOrderMsgId() == pMsgId) {
                            OrderStorage.getInstance().removeOrder(pMsgId, ob.getOrderId(), ob.isBorder());
                        }
                    }
                }
            }
            mMessageBox.removeMsg(pMsgId);
        }
    }

    private void recvGetMarketOrderReqSent() {
        // Cleared before the handler is notified, so the handler never sees the previous order.
        currentOrder = null;
        sendDataHandler(99);
    }

    private void recvExtraDriverInfo() {
        // Both 2-byte string lengths come first, followed by the name and then the crew code.
        int offset = 0;
        short nameStrSize = Utils.ByteaToShort(inBuffer, offset);
        offset += 2;
        short callidStrSize = Utils.ByteaToShort(inBuffer, offset);
        offset += 2;

        String driverName = Utils.ByteaToString(inBuffer, offset, nameStrSize, charsetName);
        offset += nameStrSize;

        String driverCrewCode = Utils.ByteaToString(inBuffer, offset, callidStrSize, charsetName);

        Bundle b = new Bundle();
        b.putString("name", driverName);
        b.putString("code", driverCrewCode);
        sendDataHandler(3, b);
    }

    private void recvCrewStates() {
        int offset = 0;

        int version = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int count = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        // An empty list only reports the version (handler 11) and leaves crewStates as it was. A
        // non-empty list replaces it and reports handler 10.
        if (count == 0) {
            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(11, b);
        } else {
            // each crew state takes at least 10 bytes: id, system state, name length, can-set flag
            crewStates = new ArrayList<CrewState>(Math.max(0, Math.min(count, (inBuffer.length - offset) / 10)));

            CrewState cs;
            int nameLen;
            // Record layout: id int, state byte, name length int, name, can-set byte.
            for (int i = 0; i < count; ++i) {
                cs = new CrewState();

                cs.id = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                cs.systemState = inBuffer[offset];
                offset++;

                nameLen = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                cs.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
                offset += nameLen;

                cs.canSet = inBuffer[offset] != 0;
                offset++;

                crewStates.add(cs);
            }

            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(10, b);
        }
    }

    private void recvCurCrewState() {
        int stateId = Utils.ByteaToInt(inBuffer, 0);

        Bundle b = new Bundle();
        b.putInt("stateid", stateId);
        sendDataHandler(9, b);
    }

    private void recvExtraBorderCrewState() {
        int stateId = Utils.ByteaToInt(inBuffer, 0);

        Bundle b = new Bundle();
        b.putInt("stateid", stateId);
        sendDataHandler(12, b);
    }

    private void recvOrderMarketCity() {
        int offset = 0;

        // Layout: order id, city id, name length, name, point count, then the points.
        int orderId = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        marketCity = new City();

        marketCity.id = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int strLen = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        marketCity.name = Utils.ByteaToString(inBuffer, offset, strLen, charsetName);
        offset += strLen;

        int rangesCount = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        // each point takes 8 bytes: lat and lon
        marketCity.points = new java.util.ArrayList<TMDriverClasses.MapPoint>(Math.max(0, Math.min(rangesCount, (inBuffer.length - offset) / 8)));
        for (int i = 0; i < rangesCount; ++i) {
            TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
            mp.lat = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;

            mp.lon = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;

            marketCity.points.add(mp);
        }

        Bundle b = new Bundle();
        b.putInt("orderId", orderId);
        sendDataHandler(64, b);
    }

    /**
     * Fixed 13 bytes: three flags, two 4-byte periods, two flags. A flag is true only when its
     * byte is exactly 1. notifyFreeOrdersOptions must already exist.
     */
    private void recvFreeOrdersNotifyOptions() {
        int offset = 0;
        notifyFreeOrdersOptions.use = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.useFreeOrders = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.useFreePriorOrders = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.freeOrdersPeriod = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        notifyFreeOrdersOptions.freePriorOrdersPeriod = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder = inBuffer[offset++] == 1;
        notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder = inBuffer[offset] == 1;
        sendDataHandler(67);
    }

    /**
     * Reads the fields one at a time from the stream, so the read order must match the server's
     * field order exactly.
     */
    private void recvProperties() throws IOException {
        // Without taximeter data, the IOException makes the caller abort this connection.
        if (getTaximeterData() == null) {
            throw new IOException("not TMServices, need reload");
        }

        readBuffer(inBuffer, 4);
        ServerSettings.setDriverStates(Enums.DriverStates.parseOf(Utils.ByteaToInt(inBuffer, 0)));

        // skipped byte
        readOneByte();

        readBuffer(inBuffer, 4);
        int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
        // A tariff version mismatch triggers a code-68 request, but only on protocol versions
        // below 141.
        if (tariffVersion != TariffStorage.getVersion()) {
            if (ServerSettings.getExtraProtoVersion() < 141) {
                write(new OutMessage((short) 68, 0));
            }
        }

        readBuffer(inBuffer, 4);
        int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);
        // A city range version mismatch is answered with the single byte 36.
        if (cityRangeVersion != tmService.getCityRanges().getVersion()) {
            writeOneByte((byte) 36);
        }

        getTaximeterData().setAmountModify(Enums.AmountModify.parseOf(readOneByte()));
        ServerSettings.setDestAdrAccess(Enums.CommonAccessEnum.parseOf(readOneByte()));
        ServerSettings.setAmountAccess(Enums.CommonAccessEnum.parseOf(readOneByte()));


        readBuffer(inBuffer, 4);
        int tariffId = Utils.ByteaToInt(inBuffer, 0);

        // The phone length fits in one byte, so inBuffer must hold at least that many bytes.
        int phonesize = readOneByte();
        readBuffer(inBuffer, phonesize);
        Core.setDispPhone(Utils.ByteaToString(inBuffer, 0, phonesize, charsetName));

        // Written before the cached messages are resent, so it reaches the server ahead of them.
        writeOneByte((byte) 27);

        if (mMessageBox != null) {
            getInstance().sendCacheMessages();
        }

        Core.resetLastAuthErrorCode();

        Bundle b = new Bundle();
        b.putInt("tariffId", tariffId);
        sendDataHandler(4, b);

        if (!Core.connectionConfirmed) {
            Core.connectionConfirmed = true;
        }

        // Saved orders are sent only on the first connection in the process, and only when the
        // state is connected. A failed first attempt leaves the flag set for the next one.
        if (firstConnected && getConnectionServerState() == Enums.NetworkStateEnum.connected) {
            getInstance().sendSavedOrders();
            firstConnected = false;
        }
        sendDataHandler(117);
        sendDataHandler(130);
        getInstance().sendParkingOrdersReq(-3);
        // The -4 parking request needs protocol version above 99. The -3 request is always sent.
        if (ServerSettings.getExtraProtoVersion() > 99) {
            getInstance().sendParkingOrdersReq(-4);
        }
    }

    private void recvBalance() throws IOException {
        readBuffer(inBuffer, 4);

        Bundle b = new Bundle();
        b.putFloat("balance", Utils.ByteaToFloat(inBuffer, 0));
        sendDataHandler(92, b);
    }

    private void recvRushHour() throws IOException {
        readBuffer(inBuffer, 1);
        Bundle b = new Bundle();
        // Only a byte of exactly 1 turns rush hour on.
        b.putBoolean("on", inBuffer[0] == 1);
        sendDataHandler(49, b);
    }

    private void recvParkingRegister() throws IOException {
        readBuffer(inBuffer, 4);
        Bundle b = new Bundle();
        b.putInt("parking", Utils.ByteaToInt(inBuffer, 0));
        sendDataHandler(6, b);
    }

    private void recvParkPosition() throws IOException {
        readBuffer(inBuffer, 2);
        writeOneByte((byte) 22);
        Bundle b = new Bundle();
        // The position is a signed 2-byte value, widened to int.
        b.putInt("position", Utils.ByteaToShort(inBuffer, 0));
        sendDataHandler(7, b);
    }
}
