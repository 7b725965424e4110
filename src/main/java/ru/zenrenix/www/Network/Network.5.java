package ru.zenrenix.www.Network;

import android.os.Handler;
import java.util.ArrayList;
import java.util.Date;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SoundStorage;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Builds client protocol messages from app state and hands each to write or writeCache; the sizes
 * given to OutMessage must match the bytes written after them.
 */
public class Network {
	private static TMService tmService;

	private int carId;
	private int login;
	private int passHash;

	private int lastParkingReq;

	private int countMsgId;

    private DelayCounter delayCounterPing;
    private Handler clientAbsentHandler;
    private OrderListItem currentOrder;
    private boolean ignoreNextOrderAnotherDriverMsg;

    private String charsetName;

    private int lastCrewsParkId;

    private void sendSavedOrders() {
        ArrayList<OrderBox> tmOrders = OrderStorage.getInstance().loadOrderBoxes();
        if (tmOrders != null && tmOrders.size() > 0) {
            for (int i = 0; i< tmOrders.size(); i++) {
                // Boxes whose message id is already stored are skipped, so each saved order is
                // sent only once per stored id.
                if (!OrderStorage.getInstance().msgIdExists(tmOrders.get(i).getOrderMsgId())) {
                    if (tmOrders.get(i).isBorder()) {
                        // For a border trip the start message is written before the terminate
                        // message, so the closing data follows the opening one.
                        Network.getInstance().sendStartBorderOrder(tmOrders.get(i).getBorderTariffType(),
                                tmOrders.get(i).getTariffId(),
                                tmOrders.get(i).getStartTime());
                        Network.getInstance().sendTerminateBorder(tmOrders.get(i));
                    } else
                        getInstance().sendTerminateOrder(tmOrders.get(i));
                }
            }
        }
    }

    private void sendMsgId() {
        OutMessage om = new OutMessage((short) 59, 4);
        om.writeInt(countMsgId);
        write(om);
    }

    private void sendVersion() {
        // 7 bytes: three single bytes and the version packed into one int.
        OutMessage msgOut = new OutMessage(7);
        msgOut.writeByte((byte) 0);
        msgOut.writeByte((byte) 3);
        msgOut.writeByte((byte) 0);
        msgOut.writeInt(Utils.stringVersionToHex(tmService.getString(R.string.app_version)));
        write(msgOut);
    }

    private void sendProtoVersion() {
        // 3 bytes: one type byte and a short.
        OutMessage msgOut = new OutMessage(3);
        msgOut.writeByte((byte) 5);
        msgOut.writeShort(768);
        write(msgOut);
    }

    private void sendExtraProtoVersion() {
        OutMessage msgOut = new OutMessage((short) 1, 4);
        msgOut.writeInt(150);
        write(msgOut);
    }

    private void sendAuth() {
        // A zero car id is treated as unset and no car id message precedes the login.
        if (carId != 0) {
            // Отсылаем сначала CarID, если он задан
            OutMessage om = new OutMessage((short) 72, 4);
            om.writeInt(carId);
            write(om);
        }

        OutMessage msgOut = new OutMessage(9);
        // 9 bytes: a type byte, the login and the password hash.
        msgOut.writeByte((byte) 4);
        msgOut.writeInt(login);
        msgOut.writeInt(passHash);
        write(msgOut);
    }

    private void sendMarketsReq() {
        writeCache(new OutMessage((short) 106, 0));
    }

    private void sendMarketTariffsReq() {
        writeCache(new OutMessage((short) 89, 0));
    }

    private void sendZonesReq() {
        writeCache(new OutMessage((short) 91, 0));
    }

    private void sendZonePathsReq() {
        writeCache(new OutMessage((short) 92, 0));
    }

    private void sendOrderParamsReq() {
        writeCache(new OutMessage((short) 101, 0));
    }

    private void sendCrewStatesReq() {
        write(new OutMessage((short) 30, 0));
    }

    public void sendGetOrderInQueue(int orderID) {
        OutMessage msgOut = new OutMessage((short) 86, 4);
        msgOut.writeInt(orderID);
        writeCache(msgOut);
    }

    public void sendBalanceReq() {
        writeOneByteCache((byte) 25);
    }

    public void sendParkingRegister(int parkingID) {
        // 5 bytes: a type byte and a four byte id, as in the other parking requests.
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 9);
        msgOut.writeInt(parkingID);
        // The stored position is cleared to -1 before the request is written.
        Core.getInstance().myParkingPosition = -1;
        writeCache(msgOut);
    }

    public void sendParkInfoReq(int parkingID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 8);
        msgOut.writeInt(parkingID);
        // Only the latest requested parking id is kept; a second request overwrites it.
        lastCrewsParkId = parkingID;
        writeCache(msgOut);
    }

    public void sendParkingOrdersReq(int parkingID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 10);
        msgOut.writeInt(parkingID);
        // The parking id is remembered only for servers at extra protocol version 99 or below.
        if (ServerSettings.getExtraProtoVersion() <= 99) {
            lastParkingReq = parkingID;
        }
        write(msgOut);
    }

    public void sendSetCrewState(int stateID) {
        OutMessage msgOut = new OutMessage((short) 31, 4);
        msgOut.writeInt(stateID);
        writeCache(msgOut);
    }

    public void sendGetOrder(OrderListItem order, byte distance) {
        // 6 bytes: type byte, order id and one distance byte.
        OutMessage msgOut = new OutMessage(6);
        msgOut.writeByte((byte) 11);
        msgOut.writeInt(order.id);
        msgOut.writeByte(distance);
        writeCache(msgOut);
        // The order is remembered only after its request has been written; a later call replaces
        // it.
        currentOrder = order;
    }

    public void sendGetPreOrder(int orderID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 24);
        msgOut.writeInt(orderID);
        writeCache(msgOut);

        // The flag is set for the next message about the order going to another driver.
        ignoreNextOrderAnotherDriverMsg = true;
    }

    public void sendConfirmIncomingOrder(OrderListItem order, byte distance) {
        OutMessage msgOut = new OutMessage(6);
        // Unlike sendGetOrder, the distance byte comes before the order id here.
        msgOut.writeByte((byte) 21);
        msgOut.writeByte(distance);
        msgOut.writeInt(order.id);
        writeCache(msgOut);
        currentOrder = order;
    }

    public void sendAtPlace() {
        writeOneByteCache((byte) 28);
    }

    public void sendCancelOrder(int reasonID) {
        OutMessage msgOut = new OutMessage(5);
        msgOut.writeByte((byte) 12);
        msgOut.writeInt(reasonID);
        writeCache(msgOut);
    }

    public void sendClientAbsent(Handler respHandler) {
        writeOneByteCache((byte) 32);
        // Only one handler is kept; a second call replaces the earlier one.
        clientAbsentHandler = respHandler;
    }

    public void sendInside() {
        writeOneByteCache((byte) 29);
    }

    public void sendTaximeterState(TaximeterState taximeterState) {
        OutMessage msgOut = new OutMessage((short) 9, 1);
        // The taximeter state goes out as a single byte, 1 when started and 0 otherwise.
        msgOut.writeByte(taximeterState.isStarted() ? (byte) 1 : (byte) 0);
        writeCache(msgOut);
    }

    public void sendTerminateOrder(OrderBox box) {
        // With coordinate address identification on, the address message is written before the
        // order message.
        if (ServerSettings.isIdentifyDestOnCoords())
            sendOrderAddress(box);

        OutMessage om = new OutMessage(0);

        // From extra protocol version 91 each payment goes out as its own message before this one;
        // older servers get one cashless block placed at the front of om instead.
        if (ServerSettings.getExtraProtoVersion() >= 91) {
            ArrayList<PaymentInfo> piList = box.getCashlessPayment();
            for (PaymentInfo p: piList) {
                sendPaymentInfo(box.getOrderId(), p);
            }
        } else
            sendCashlessPayment(om, box.getOrderId(), box.getCashlessPayment());


        // The length is a capacity estimate added to om before the head blocks are written; with
        // an empty bill extra it is 31+11+15+10+15+0+55 = 137 bytes. When the older cashless block
        // was already appended above, this grows the buffer further.
        int len = 31 + 11 + 15 + 10 + 15 + box.getOrderBillExtra().length() + 55;
        om.adjustOutBuffer(len);

        om.prepareUniMsgHead((short) 109, 24);
        om.writeInt(box.getOrderId());
        om.writeFloat(box.getCashSum());
        om.writeFloat(box.getCashlessSum());
        om.writeFloat(box.getBonusSum());
        om.writeFloat(box.getBankCardSum());
        om.writeFloat(box.getSum());

        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(box.getTariffId());

        om.prepareUniMsgHead((short) 103, 8);
        om.writeInt(0);
        om.writeInt(Utils.date2UnixTime(new Date(box.getFinishTime())));

        om.writeByte((byte) 14);
        // -1 is sent in place of the total when only the operator's sum is to count.
        om.writeFloat(box.getUseOnlyOperSum()
                        ? -1
                        : box.getTotalSum());

        om.writeByte((byte)(box.getOrderSuccess() ? 1 : 0));
        om.writeInt(box.getOrderId());
        om.prepareUniMsgHead((short) 65, 8 + box.getOrderBillExtra().length());
        om.writeInt(box.getOrderId());
        om.writeInt(box.getOrderBillExtra().length());
        om.writeString(box.getOrderBillExtra(), charsetName);

        om.prepareUniMsgHead((short) 6, 48);
        om.writeInt(box.getOrderId());
        om.writeFloat((float) box.getOrderTripDistance());
        for (int i = 0; i < 80 / 4; i++)
            om.writeByte((byte) 0); // reserve

        om.writeInt((int) box.getOrderTripTime());

        for (int i = 0; i < 64 / 4; i++)
            om.writeByte((byte) 0); // reserve

        writeCache(om, box);
    }

    public void sendStartBorderOrder(int typeOfBorder, int tariffId, long startTime) {
        OutMessage om = new OutMessage(36);
        om.prepareUniMsgHead((short) 103, 8);
        Date dd = new Date();
        dd.setTime(startTime);      // время запуска текущего межгорода
        om.writeInt(Utils.date2UnixTime(dd));
        om.writeInt(0); // время закрытия и остановки поднимем в конце
        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(tariffId);

        om.writeByte((byte) 41);
        om.writeByte((byte) 0);
        om.writeInt(typeOfBorder);
        // The sum is 0 at the start; the final total is sent by sendTerminateBorder.
        om.writeFloat(0); // sum
        writeCache(om);
    }

    public void sendTerminateBorder(OrderBox box) {
        // The address is sent first only when the setting asks for coordinates on border trips.
        if (ServerSettings.isIdentifyAddressOnCoordsForBorder()) sendOrderAddress(box);
        OutMessage om = new OutMessage(0);

        if (ServerSettings.getExtraProtoVersion() >= 91) {
            ArrayList<PaymentInfo> piList = box.getCashlessPayment();
            for (PaymentInfo p: piList)
                sendPaymentInfo(-1, p);
        } else
            sendCashlessPayment(om, -1, box.getCashlessPayment());

        // This is 8 bytes more than the plain order estimate; with an empty bill extra it gives
        // 145.
        int len = 31 + 11 + 8 + 15 + 10 + 15 + box.getOrderBillExtra().length() + 55;
        om.adjustOutBuffer(len);

        om.prepareUniMsgHead((short) 109, 24);
        om.writeInt(box.getOrderId());
        om.writeFloat(box.getCashSum());
        om.writeFloat(box.getCashlessSum());
        om.writeFloat(box.getBonusSum());
        om.writeFloat(box.getBankCardSum());
        om.writeFloat(box.getSum());
        om.prepareUniMsgHead((short) 136, 4);
        om.writeInt(box.getTariffId());
        om.prepareUniMsgHead((short) 17, 1);
        om.writeByte((byte) (box.getOrderSuccess() ? 1 : 0));

        om.prepareUniMsgHead((short) 103, 8);
        Date d1 = new Date(box.getStartTime());
        om.writeInt(Utils.date2UnixTime(d1));       // время запуска межгорода
        Date d2 = new Date(box.getFinishTime());
        om.writeInt(Utils.date2UnixTime(d2));

        // The second byte is 1 when closing a border trip and 0 when starting it in
        // sendStartBorderOrder.
        om.writeByte((byte) 41);
        om.writeByte((byte) 1);

        om.writeInt(box.getBorderTariffType());
        om.writeFloat(box.getTotalSum());

        om.prepareUniMsgHead((short) 65, 8 + box.getOrderBillExtra().length());
        om.writeInt(-1); // вместо orderId ставим -1
        om.writeInt(box.getOrderBillExtra().length());
        om.writeString(box.getOrderBillExtra(), charsetName);

        om.prepareUniMsgHead((short) 6, 48);
        om.writeInt(-1);
        om.writeFloat((float) box.getOrderTripDistance());
        for (int i = 0; i < 80 / 4; i++)
            om.writeByte((byte) 0); // reserve

        om.writeInt((int) box.getOrderTripTime());

        for (int i = 0; i < 64 / 4; i++)
            om.writeByte((byte) 0); // reserve

        writeCache(om, box);
    }

    private void sendOrderAddress(OrderBox box) {
        RoutePoint rp1 = box.getSource();
        RoutePoint rp2 = box.getDestination();

        // Each point takes 12 fixed bytes (name length, lat, lon) plus its name. Names of 5 and 7
        // characters give 24 + 12 = 36.
        int sz = 4 + 4 + 4 + 4 + rp2.name.length() + 4 + 4;
        sz += rp1.name.length();

        OutMessage om = new OutMessage((short) 170, sz);
        om.writeInt(rp1.name.length());
        om.writeString(rp1.name, charsetName);
        om.writeFloat((float) rp1.lat);
        om.writeFloat((float) rp1.lon);
        om.writeInt(rp2.name.length());
        om.writeString(rp2.name, charsetName);
        om.writeFloat((float) rp2.lat);
        om.writeFloat((float) rp2.lon);
        writeCache(om);
    }

    public void sendMessage(String recipient, String text) {
        String recipientAndMessage = recipient + ":" + text;
        // The 3 extra bytes hold the type byte and the short length of "recipient:text".
        OutMessage msgOut = new OutMessage(3 + Utils.getStringLength(recipientAndMessage, charsetName));
        msgOut.writeByte((byte) 15);
        msgOut.writeShort((short) Utils.getStringLength(recipientAndMessage, charsetName));
        msgOut.writeString(recipientAndMessage, charsetName);
        writeCache(msgOut);
    }

    private void sendNewsListReq() {
        write(new OutMessage((short) 52, 0));
    }

    public void sendNewsItemReq(int id) {
        OutMessage msgOut = new OutMessage((short) 53, 4);
        msgOut.writeInt(id);
        writeCache(msgOut);
    }

    public void sendShiftPlanReq(int day) {
        OutMessage msgOut = new OutMessage((short) 13, 4);
        msgOut.writeInt(day);
        writeCache(msgOut);
    }

    public void sendBuyShift(int shiftID) {
        OutMessage msgOut = new OutMessage((short) 14, 4);
        msgOut.writeInt(shiftID);
        writeCache(msgOut);
    }

    public void sendShiftHistReq(int tail) {
        OutMessage msgOut = new OutMessage((short) 15, 1);
        // The tail count is cut to one byte.
        msgOut.writeByte((byte) tail);
        writeCache(msgOut);
    }

    public void sendSellShift(int shiftID) {
        OutMessage msgOut = new OutMessage((short) 16, 4);
        msgOut.writeInt(shiftID);
        writeCache(msgOut);
    }

    public void sendPriorOrderCancelDrv(int priorID) {
        OutMessage msgOut = new OutMessage((short) 43, 4);
        msgOut.writeInt(priorID);
        writeCache(msgOut);
    }

    public void startOrSelectShift() {
        // Servers that use shifts for selection get a shift list request; others get a plain
        // online signal.
        if (ServerSettings.isUseShiftsForSelect()) {
            sendShiftForSelect();
        } else
            sendOnLine();
    }

    public void sendStartShift(int shiftID) {
		OutMessage msgOut = new OutMessage((short) 191, 4);
		msgOut.writeInt(shiftID);
		writeCache(msgOut);
    }

    private void sendShiftForSelect() {
        writeCache(new OutMessage((short) 192, 0));
    }

    private void sendOnLine() {
        writeOneByte((byte) 16);
    }

    public void sendOffLine() {
		writeOneByte((byte) 17);
    }

    public void sendOrdersHistoryReq(int startOrderTime) {
        OutMessage msgOut = new OutMessage((short) 41, 4);
        msgOut.writeInt(startOrderTime);
        writeCache(msgOut);
    }

    private void sendMsgTemplateReq() {
        write(new OutMessage((short) 45, 0));
    }

    public void sendServerTimeReq() {
        write(new OutMessage((short) 66, 0));
    }

    public void sendAlarm() {
        writeOneByteCache((byte) 26);
    }

    private void sendDriverReleasePlaceAndTime(TMDriverClasses.DriverRelease rel) {
        OutMessage om;
        try {
            om = new OutMessage((short) 95, 8);
            om.writeInt(rel.parkId);
            Date dd = new Date(rel.time);
            om.writeInt(Utils.date2UnixTime(dd));

            writeCache(om);

        } catch (Exception e) {
            // Any failure while building the message drops the connection after logging.
            Logger.error(e);
            disconnect();
        }
    }

    public void sendConnectClientAndDriver(int orderId) {
        OutMessage msgOut = new OutMessage((short) 116, 4);
        msgOut.writeInt(orderId);
        write(msgOut);
    }

    private void sendCashlessPayment(OutMessage om, int orderId, ArrayList<PaymentInfo> piList) {
        // With a null or empty list nothing is appended to om and the order message carries no
        // payment block.
        if (piList!= null && !piList.isEmpty()) {
            try {
                if (orderId == -1)
                    orderId = 0;            // distantOrder
                int n = piList.size();
                // Each entry has 16 fixed bytes (amount, two string lengths and the date) on top
                // of an 8 byte header. Two entries with 4 char pans and 6 char payments give 8 +
                // 32 + 20 = 60.
                int len = 8 + 16 * piList.size();
                for (int i = 0; i < n; i++) {
                    len += piList.get(i).pan.length() + piList.get(i).payment.length();
                }

                om.adjustOutBuffer(7 + len);
                om.prepareUniMsgHead((short) 105, len);
                om.writeInt(orderId);
                om.writeInt(n);
                for (int i = 0; i < n; i++) {
                    om.writeFloat(piList.get(i).amount);
                    om.writeInt(piList.get(i).pan.length());
                    om.writeString(piList.get(i).pan, charsetName);
                    om.writeInt(piList.get(i).payment.length());
                    om.writeString(piList.get(i).payment, charsetName);

                    Date dd = new Date();
                    // getTimezoneOffset gives minutes west of UTC, so in a UTC+3 zone it is -180
                    // and the stored time is moved forward by 10800 seconds.
                    om.writeInt(piList.get(i).date - dd.getTimezoneOffset() * 60);
                }

            } catch (Exception e) {
                Logger.error(e);
                disconnect();
            }
        }
    }

    // Одна команда на один платёжный документ
    public void sendPaymentInfo(int orderId, PaymentInfo pi) {
        if (pi != null) {
            try {
                // An order id of -1 is sent as 0, the value used for a distant order.
                if (orderId == -1)
                    orderId = 0;            // distantOrder
                // The xml field stays empty, so only its zero length goes on the wire.
                String xml = "";
                int len = 4 + 1 + 4 * 8 + pi.pan.length() + pi.payment.length() +
                        pi.phone.length() + xml.length();

                OutMessage msgOut = new OutMessage((short) 133, len);

                msgOut.writeInt(orderId);
                msgOut.writeByte(pi.kind);
                msgOut.writeFloat(pi.amount);
                msgOut.writeInt(pi.pan.length());
                msgOut.writeString(pi.pan, charsetName);
                msgOut.writeInt(pi.payment.length());
                msgOut.writeString(pi.payment, charsetName);
                Date dd = new Date();
                msgOut.writeInt(pi.date - dd.getTimezoneOffset() * 60);
                msgOut.writeInt(pi.phone.length());
                msgOut.writeString(pi.phone, charsetName);
                msgOut.writeInt(pi.currency);
                msgOut.writeInt(xml.length());
                msgOut.writeString(xml, charsetName);
                msgOut.writeInt(pi.paySystemType);

                write(msgOut);
            } catch (Exception e) {
                Logger.error(e);
                disconnect();
            }
        }
    }

    public void sendReqSounds(ArrayList<SoundStorage.Sound> unknownSounds) {
        try {
			// Four bytes for the count plus four per sound id; three unknown sounds give 16.
			int len = 4 + unknownSounds.size() * 4;
			OutMessage msgOut = new OutMessage((short) 119, len);
			msgOut.writeInt(unknownSounds.size());
			for (int i = 0; i < unknownSounds.size(); i++) {
                msgOut.writeInt(unknownSounds.get(i).id);
            }

			write(msgOut);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private void sendSoundPlayRuleListReq() {
        write(new OutMessage((short) 120, 0));
    }

    private void sendStatistic(int code) {
        OutMessage om;
        // Only code 1 builds a message; any other code sends nothing.
        switch (code) {
            case 1:
                om = new OutMessage((short) 124, 3 * 4);
                om.writeInt(1);
                // The message holds three ints: the code, the average ping delay and the ping
                // count.
                om.writeInt(delayCounterPing.getTotalAVG());
                om.writeInt(delayCounterPing.getTotalCount());
                write(om);
                break;
            default:
                break;
        }
    }

}
