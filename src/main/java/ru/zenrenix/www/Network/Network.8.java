package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrdersHistoryList;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

public class Network {
	// ###############################################
	// #####          Дополнительные функции       #####
	// ###############################################

	private void recvExtraShiftsPlanExtraInfo() {
		int offset = 0;
		int shiftCount = inBuffer[offset];
		offset++;
		for (int i = 0; i < shiftCount; i++) {
			int shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			Shift shift = shiftsPlanList.getById(shiftID);
			if (shift != null) {
				shift.smenType = inBuffer[offset];
				offset++;
				shift.smenLength = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			} else {
				// skip the record of an unknown shift
				offset += 5;
			}
		}

		Bundle b = new Bundle();
		b.putSerializable("val1", shiftsPlanList);
		sendDataHandler(31, b);
	}

	private void recvExtraBuyShift() {
		int offset = 0;
		int result = inBuffer[offset++];
		int shiftId = -1;
		if (ServerSettings.isUseShiftsForSelect()) {
			shiftId = Utils.ByteaToInt(inBuffer, offset);
		}

		Bundle b = new Bundle();
		b.putInt("result", result);
		b.putInt("shiftId", shiftId);
		sendDataHandler(33, b);
	}

	private void recvExtraShiftHistory() {
		int offset = 0;
		shiftsHistPage = inBuffer[offset++];
		shiftsHistPageCount = inBuffer[offset++];
		int shiftCount = inBuffer[offset++];

		if (shiftsHistPage == 0 || shiftsHistList == null) {
			shiftsHistList = new ShiftList(shiftCount);
		}

		for (int i = 0; i < shiftCount; i++) {
			Shift shift = new Shift();

			shift.shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			int nameLen = (int) inBuffer[offset++] & 0xFF;
			shift.name = Utils.ByteaToString(inBuffer, offset, nameLen, charsetName);
			offset += nameLen;

			shift.startTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			shift.finishTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			shift.cost = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			shift.status = inBuffer[offset++];

			shiftsHistList.addOrReplace(shift);
		}

		if (shiftsHistPage < shiftsHistPageCount - 1) {
			getInstance().sendShiftHistReq(shiftsHistPage + 1);
		}
	}

	private void recvExtraShiftsHistoryExtraInfo() {
		int offset = 0;

		int shiftCount = inBuffer[offset++];
		for (int i = 0; i < shiftCount; i++) {
			int shiftID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			Shift shift = shiftsHistList.getById(shiftID);
			if (shift != null) {
				shift.smenType = inBuffer[offset];
				offset++;
				shift.smenLength = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			} else {
				// skip the record of an unknown shift
				offset += 5;
			}
		}

		if (shiftsHistPage == shiftsHistPageCount - 1 || shiftsHistPageCount == 0) {
			Bundle b = new Bundle();
			b.putSerializable("val1", shiftsHistList);
			sendDataHandler(32, b);
		}
	}

	private void recvExtraSellShift() {
		Bundle b = new Bundle();
		b.putInt("result", inBuffer[0]);
		sendDataHandler(34, b);
	}

	private void recvUseShifts() {
		Bundle b = new Bundle();
		b.putBoolean("val1", inBuffer[0] == 1);
		sendDataHandler(35, b);
	}

	private void recvAllowCancelPriorOrder() {
		Bundle b = new Bundle();
		b.putBoolean("allow", inBuffer[0] == 1);
		sendDataHandler(36, b);
	}

	private Handler priorOrderCancelDrvHandler;

	private void recvPriorOrderCancelDrv() {
		if (priorOrderCancelDrvHandler != null) {
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
		}
	}

	private boolean ignoreNextOrderAnotherDriverMsg = false;

	private void recvOrderAnotherDriver() throws IOException {
		readBuffer(inBuffer, 4);

		if (!ignoreNextOrderAnotherDriverMsg) {
			sendDataHandler(13);
		} else {
			ignoreNextOrderAnotherDriverMsg = false;
		}
	}

	private void recvAllowOrdersHistory() {
		Bundle b = new Bundle();
		b.putBoolean("allow", inBuffer[0] == 1);
		sendDataHandler(37, b);
	}

	private OrdersHistoryList ordersHistoryList;

	private void recvOrdersHistory() {
		int offset = 0;
		int unixTime;
		float totalAmount = 0.0f;

		unixTime = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		int ordersHistoryCount = (int) inBuffer[offset] & 0xFF;
		offset++;

		ArrayList<OrderListItem> ordersHistoryList = new ArrayList<OrderListItem>(ordersHistoryCount);

		for (int i = 0; i < ordersHistoryCount; i++) {
			OrderListItem oli = new OrderListItem();
			oli.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.systemState = inBuffer[offset];
			offset++;
			int sourceLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.sourceAddress = Utils.ByteaToString(inBuffer, offset, sourceLen, charsetName);
			offset += sourceLen;
			int destLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.destAddress = Utils.ByteaToString(inBuffer, offset, destLen, charsetName);
			offset += destLen;

			oli.sourceTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.finishTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int customerLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.customer = Utils.ByteaToString(inBuffer, offset, customerLen, charsetName);
			offset += customerLen;
			int counterNameLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.counterName = Utils.ByteaToString(inBuffer, offset, counterNameLen, charsetName);
			offset += counterNameLen;
			int clientPhoneLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.clientPhone = Utils.ByteaToString(inBuffer, offset, clientPhoneLen, charsetName);
			offset += clientPhoneLen;
			int tariffLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.counterTariff = Utils.ByteaToString(inBuffer, offset, tariffLen, charsetName);
			offset += tariffLen;
			oli.tariffID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			oli.clientTariff = (inBuffer[offset] == 1);
			offset++;

			// skipped byte
			offset++;

			int orderParamNameLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			oli.orderParamName = Utils.ByteaToString(inBuffer, offset, orderParamNameLen, charsetName);
			offset += orderParamNameLen;

			oli.amount = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			oli.isBorderOrder = inBuffer[offset] == 1;
			offset++;
			oli.isPrizeOrder = inBuffer[offset] == 1;
			offset++;

			oli.isPrior = inBuffer[offset] == 1;
			offset++;

			oli.isPersonalOrder = inBuffer[offset] == 1;
			offset++;

			int commentsLen = (int) inBuffer[offset] & 0xFF;
			offset++;
			String comment = Utils.ByteaToString(inBuffer, offset, commentsLen, charsetName);
			offset += commentsLen;
			oli.comments = comment;

			ordersHistoryList.add(oli);
			if (oli.systemState == 2) {
				totalAmount += oli.amount;
			}
		}

		this.ordersHistoryList = new OrdersHistoryList(ordersHistoryList, unixTime, totalAmount);
	}

	private void recvOrdersHistory2() {
		int offset = 0;
		int orderID;
		byte clientType;
		boolean allowCashlessPayment;

		int ordersCount = inBuffer[offset++];
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			clientType = inBuffer[offset++];
			allowCashlessPayment = inBuffer[offset++] == 0;
			ordersHistoryList.setClientTypeAndCashless(orderID, clientType, allowCashlessPayment);
		}

		Bundle b = new Bundle();
		b.putSerializable("val1", ordersHistoryList);
		sendDataHandler(38, b);
	}

	private void recvOrdersHistory3() {
		int offset = 0;
		int orderID;
		float balanceChangeSum, sumCash, sumCashless, sumBonus, sumBankCard;

		int ordersCount = inBuffer[offset++];
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			balanceChangeSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumCash = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumCashless = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumBonus = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			sumBankCard = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			ordersHistoryList.setBalanceChangeAndPaymentSum(orderID, balanceChangeSum, sumCash, sumCashless,
					sumBonus, sumBankCard);
		}
	}

	private void recvOldCityRanges() throws IOException {
		int offset = 0;
		int pointsCount;
		int fullInfoSize;

		readBuffer(inBuffer, 8);

		offset += 4;
		pointsCount = Utils.ByteaToInt(inBuffer, offset);
		if (pointsCount < 0 || pointsCount > Integer.MAX_VALUE / (4 * 2)) {
			throw new IOException("Invalid city ranges points count: " + pointsCount);
		}

		fullInfoSize = pointsCount * 4 * 2;
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);
	}

	private ArrayList<City> citiesList;

	private void recvAllCitiesInfo() {
		int offset = 0;
		int version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		int citiesCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		citiesList = new ArrayList<City>();
		for (int i = 0; i < citiesCount; i++) {
			City city = new City();
			city.id = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int cityNameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			city.name = Utils.ByteaToString(inBuffer, offset, cityNameLen, charsetName);
			offset += cityNameLen;
			int cityRangesCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			for (int j = 0; j < cityRangesCount; j++) {
				TMDriverClasses.MapPoint m = new TMDriverClasses.MapPoint();
				m.lat = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				m.lon = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				city.points.add(m);
			}
			if (cityRangesCount > 2) {
				citiesList.add(city);
			}
		}
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(39, b);

	}

	private void recvOrderTariffs() throws IOException {
		int fullInfoSize;

		readBuffer(inBuffer, 8);

		int tariffCount = Utils.ByteaToInt(inBuffer, 0);
		if (tariffCount < 0 || tariffCount > Integer.MAX_VALUE / (15 + 32)) {
			throw new IOException("Invalid tariff count: " + tariffCount);
		}

		fullInfoSize = tariffCount * (15 + 32);
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);

		for (int i = 0; i < tariffCount; i++) {
			readBuffer(inBuffer, 4);
			fullInfoSize = Utils.ByteaToInt(inBuffer, 0);
			if (fullInfoSize < 0) {
				throw new IOException("Invalid tariff info size: " + fullInfoSize);
			}
			adjustInBuffer(fullInfoSize);
			readBuffer(inBuffer, fullInfoSize);
		}

	}

	private ShiftList shiftsPlanList, shiftsHistList;
	private int shiftsHistPage;
	private int shiftsHistPageCount;

	private OrderList parkingOrders;
	private OrderListItem currentOrder;
	private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;

	private void recvOrderExtraInfoList1() {
		Logger.debug("recvOrderExtraInfoList1");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean personalOrder = false;
			if (inBuffer[offset++] == 1) {
				personalOrder = true;
			}

			int orderTariffID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// skipped byte
			offset++;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.isPersonalOrder = personalOrder;
					oi.tariffID = orderTariffID;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.isPersonalOrder = personalOrder;
						currentOrder.tariffID = orderTariffID;
					}
				}
			}

		}

	}

	private void recvOrderExtraInfoList2() {
		Logger.debug("recvOrderExtraInfoList2");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean clientTariff = false;
			if (inBuffer[offset++] == 1) {
				clientTariff = true;
			}
			boolean isPrizeOrder = inBuffer[offset++] == 1;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.clientTariff = clientTariff;
					oi.isPrizeOrder = isPrizeOrder;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.clientTariff = clientTariff;
						currentOrder.isPrizeOrder = isPrizeOrder;
					}
				}
			}
		}
	}

	private void recvOrderExtraInfoList3() {
		Logger.debug("recvOrderExtraInfoList3");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.taximeterZonesSum = taximeterZonesSum;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.taximeterZonesSum = taximeterZonesSum;
					}
				}
			}
		}
	}

	private void recvOrderExtraInfoList4() {
		Logger.debug("recvOrderExtraInfoList4");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			boolean isPrior = inBuffer[offset++] == 1;

			float totalAbsDisc = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			float totalRelDisc = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.isPrior = isPrior;
					oi.totalAbsDisc = totalAbsDisc;
					oi.totalRelDisc = totalRelDisc;
					oi.configurePreTime();
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.isPrior = isPrior;
						currentOrder.totalAbsDisc = totalAbsDisc;
						currentOrder.totalRelDisc = totalRelDisc;
						currentOrder.configurePreTime();
					}
				}
			}
		}

		Bundle b = new Bundle();

		switch (meetOrderExtraInfoFor) {

		case INCOMING_ORDER:
			if (currentOrder != null && Orders.getCurrentOrder() != null
					&& currentOrder.id == Orders.getCurrentOrder().id
					&& tmService.getTaximeterData().getOrderState() != Enums.OrderState.Confirmed
					&& tmService.getTaximeterData().getOrderState() != Enums.OrderState.None
					|| tmService.getTaximeterData().getOrderState() == Enums.OrderState.Border
					|| Orders.getCurrentOrder() != null
					&& OrderStorage.getInstance().orderExists(Orders.getCurrentOrder().id)) {
				b.putByte("status", (byte) -1);
			} else {
				b.putByte("status", curOrderState);
			}

			b.putInt("timeout", curOrderShowDelay);
			sendDataHandler(14, b);
			break;
		case CHANGED_ORDER:
			sendDataHandler(51);
			break;

		case PARKING_ORDERS:
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
			break;
		}
	}

	private void recvOrderExtraInfoList5() {
		Logger.debug("recvOrderExtraInfoList5");

		int offset = 0;
		int count = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;

		for (int i = 0; i < count; i++) {
			int orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			int orderParamNameLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			String orderParamNameStr = Utils.ByteaToString(inBuffer, offset, orderParamNameLen, charsetName);
			offset += orderParamNameLen;

			float orderParamSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			float orderParamPercent = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			if (meetOrderExtraInfoFor == Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
				OrderListItem oi = parkingOrders.getByID(orderID);
				if (oi != null) {
					oi.orderParamName = orderParamNameStr;
					oi.orderParamSum = orderParamSum;
					oi.orderParamPercent = orderParamPercent;
				}
			} else {
				if (currentOrder != null) {
					if (currentOrder.id == orderID) {
						currentOrder.orderParamName = orderParamNameStr;
						currentOrder.orderParamSum = orderParamSum;
						currentOrder.orderParamPercent = orderParamPercent;
					}
				}
			}
		}
	}

	private byte curOrderState;
	private int curOrderShowDelay;

	private static TMService tmService;
	private byte[] inBuffer;
	private String charsetName;


}
