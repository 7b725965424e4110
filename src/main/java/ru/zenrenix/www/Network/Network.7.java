package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.News.NewsItem;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.Storage.Shift.ShiftList;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

public class Network {
	private static TMService tmService;

	// input data
	private byte[] inBuffer;
	private String charsetName;

	// parkings and their orders
	private ArrayList<ParkingItem> parkingList;
	private ArrayList<TMDriverClasses.CarListItem> parkingCrews;
	private int lastParkingReq;
	private OrderList parkingOrders;
	private Enums.MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;
	private ShiftList shiftsPlanList;

	// free orders notification
	private TMDriverClasses.NotifyFreeOrdersOptions notifyFreeOrdersOptions;
	private ParkingItem freePriorOrdersParking;
	private ParkingItem ordersWOParkParking;
	private ArrayList<ParkingOrder> newOrderList;

	private OrderListItem currentOrder;
	private byte curOrderState;
	private int curOrderShowDelay;
	private boolean ignoreNextOrderCancelDispMsg;

	private Handler orderGetedHandler;

	private void recvParksList() throws IOException {
		String parkingNames;
		ArrayList<ParkingItem> newParkingList;
		int l, prevl, sz, sz2;
		readBuffer(inBuffer, 2);
		sz = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		sz2 = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(sz * 4);
		readBuffer(inBuffer, sz * 4);
		newParkingList = new ArrayList<ParkingItem>(sz);
		for (int i=0; i<sz; ++i) {
			ParkingItem pi = new ParkingItem();
			pi.id = Utils.ByteaToInt(inBuffer, i*4);
			pi.carsCount = 0;
			pi.orders = new ParkingOrder[0];

			for (int j=0; j<parkingList.size(); ++j)
				if (parkingList.get(j).id == pi.id) {
					pi.carsCount = parkingList.get(j).carsCount;
					pi.orders = parkingList.get(j).orders;
				}

			newParkingList.add(pi);
		}
		adjustInBuffer(sz2);
		readBuffer(inBuffer, sz2);
		parkingNames = Utils.ByteaToString(inBuffer, 0, sz2, charsetName);
		for (int i=l=0; i<newParkingList.size(); ++i) {
			prevl = l;
			while (l < parkingNames.length() && parkingNames.charAt(l) != 0x04)
				++l;
			newParkingList.get(i).name = parkingNames.substring(prevl, l);
			++l;
		}
		parkingList = newParkingList;
		sendDataHandler(5);
	}

	private void recvParksStates() throws IOException {
		int i, j, sz, sz2;
		int state;
		StringBuilder newOrders = new StringBuilder();

		i = 0;
		sz = Utils.ByteaToInt(inBuffer, i); i += 4;
		ParkingItem p;
		ParkingOrder oi;
		ParkingOrder orders[];

		newOrderList = new ArrayList<ParkingOrder>(sz);

		for (int k=0; k<sz; ++k) {
			state = Utils.ByteaToInt(inBuffer, i); i+= 4;
			int carsCount = Utils.ByteaToInt(inBuffer, i); i += 4;
			sz2 = Utils.ByteaToInt(inBuffer, i); i += 4;
			orders = new ParkingOrder[sz2];
			for (j=0; j<sz2; ++j) {
				oi = new ParkingOrder();

				oi.id = Utils.ByteaToInt(inBuffer, i);
				i += 4;
				oi.canGet = inBuffer[i] == 0x01;
				i += 1;
				orders[j] = oi;
			}
			if (state == -2) {
				if (notifyFreeOrdersOptions.use &&
						notifyFreeOrdersOptions.useFreePriorOrders &&
						(notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder ||
								Core.isNotOnOrder()))
					freePriorOrdersParking.configureNewOrdersNotification(newOrders,
							orders, newOrderList);
				freePriorOrdersParking.orders = orders;
				continue;
			}
			if (state == -1) {
				if (notifyFreeOrdersOptions.use &&
						notifyFreeOrdersOptions.useFreeOrders &&
						(notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder ||
						Core.isNotOnOrder()))
					ordersWOParkParking.configureNewOrdersNotification(newOrders,
							orders, newOrderList);
				ordersWOParkParking.orders = orders;
				continue;
			}

			for (j=0; j<parkingList.size(); ++j)
				if (parkingList.get(j).id == state) {
					p = parkingList.get(j);

					if (notifyFreeOrdersOptions.use &&
							notifyFreeOrdersOptions.useFreeOrders &&
							(notifyFreeOrdersOptions.notifyFreeOrdersIfOnOrder ||
									Core.isNotOnOrder()))
						p.configureNewOrdersNotification(newOrders,
								orders, newOrderList);

					p.carsCount = carsCount;
					p.orders = orders;
					break;
				}
		}
		if (newOrders.length() > 0) {
			Bundle b = new Bundle();
			b.putString("val1",
					Core.getString(R.string.new_order) +
							newOrders.toString());
			sendDataHandler(66, b);
		}
		sendDataHandler(65);
	}

	private void recvSubscribedOrdersChanges() {
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;

		int i, j, sz;
		boolean needRefresh;
		int parID;
		int orderID;
		OrderListItem oi;

		i = 0;
		parID = Utils.ByteaToInt(inBuffer, i); i += 4;
		lastParkingReq = parID;
		needRefresh = (inBuffer[i++] == 0x01);
		if (needRefresh)
			parkingOrders = new OrderList(lastParkingReq);
		else
			parkingOrders = Orders.getParkingOrderList(lastParkingReq);
		sz = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		int n = sz;
		for (j=0; j<sz; ++j) {
			orderID = Utils.ByteaToInt(inBuffer, i);
			i += 4;
			byte newList = inBuffer[i++];
			OrderListItem.ChangeType changeType =
					OrderListItem.ChangeType.value(newList);
			switch (changeType) {
				case Add:
					oi = new OrderListItem();
					oi.id = orderID;
					oi.changeType = changeType;
					parkingOrders.add(oi);
					break;
				case Delete:
					parkingOrders.remove(orderID);
					--n;
					break;
				case Diff:
					oi = parkingOrders.getByID(orderID);
					if (oi != null)
						oi.changeType = changeType;
					break;
				default:
					break;
			}
		}

		if (n == 0) {
			Bundle b = new Bundle();
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
		}
	}

	private void recvParkingOrders() throws IOException {
		Logger.debug("recvParkingOrders");

		String parkOrders;
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.PARKING_ORDERS;

		parkingOrders = new OrderList(lastParkingReq);
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		int fullInfoSize = strsize + count * 4;
		adjustInBuffer(fullInfoSize);
		readBuffer(inBuffer, fullInfoSize);
		int tmp = 0;
		for (int i=0; i<count; ++i) {
			OrderListItem oi = new OrderListItem();
			oi.id = Utils.ByteaToInt(inBuffer, i*4);
			parkingOrders.add(oi);
			tmp += 4;
		}
		parkOrders = Utils.ByteaToString(inBuffer, tmp, strsize, charsetName);
		int i,l;
		String str;
		for (i=l=0; i<count; ++i) {
			str = "";
			while (l < parkOrders.length() && parkOrders.charAt(l) != 0x04)
				str += parkOrders.charAt(l++);
			++l;
			OrderListItem oi = (OrderListItem) parkingOrders.getList().get(i);
			parseOrder(str, oi);
			parkingOrders.getList().set(i, oi);
		}
		if (count == 0) {
			Bundle b = new Bundle();
			b.putSerializable("orders", parkingOrders);
			sendDataHandler(8, b);
		}
	}

	private void parseOrder(String s, OrderListItem oi) {
		// parse s
		char c;
		int l = 0;
		int i = 0;
		String sourceTimeStr, tmpAddr1, tmpAddr2, chqName, tariff, comment, amount;
		char type;
		String customer, clientPhone;

		tmpAddr1 = tmpAddr2 = sourceTimeStr = "";
		chqName = tariff = comment = amount = "";
		type ='O';
		customer = "";
		clientPhone = "";
		while (l < s.length()) {
			c = s.charAt(l);
			if (c < 0x20) {
				switch (c) {
					case 0x01: i = 1; ++l; continue;
					case 0x02: i = 2; ++l; continue;
					case 0x03: i = 3; ++l; continue;
					case 0x05: i = 4; ++l; continue;
					case 0x06: i = 5; ++l; continue;
					case 0x07: i = 6; ++l; continue;
					case 0x08: i = 7; ++l; continue;
					case 0x09: i = 8; ++l; continue;
					case 0x0A: i = 9; ++l; continue;
					case 0x0B: i = 10; ++l; continue;
					case 0x0D: c = 0x0A; ++l; break;
					default: ++l; continue;
				}
			}
			switch (i) {
				case 1: tmpAddr1 += c; break;
				case 2: customer += c; break;
				case 3: tmpAddr2 += c; break;
				case 4: sourceTimeStr += c; break;
				case 5: chqName += c; break;
				case 6: tariff += c; break;
				case 7: comment += c; break;
				case 8: amount += c; break;
				case 9: type = c; break;
				case 10: clientPhone += c; break;
			}
			++l;
		}

		oi.sourceAddress = tmpAddr1;

		oi.name = tmpAddr1;

		// destination address
		oi.destAddress = tmpAddr2;
		
		// source time
		oi.preTimeMsec = 0;
		oi.sourceTime = 0;
		SimpleDateFormat formatter= new SimpleDateFormat("dd.MM.yy HH:mm");
		try {
			Date d = formatter.parse(sourceTimeStr);
			oi.preTimeMsec = d.getTime();
			oi.sourceTime = Utils.date2UnixTime(d);
			oi.isShowSourceTime = true;
		}
		catch (Exception e) {
		}
				
		// counter
		oi.counterName = chqName;

		// tariff
		oi.counterTariff = tariff;
		
		// comments
		oi.comments = comment;
		oi.customer = customer;
		
		oi.clientPhone = clientPhone;
		
		float f;
		amount = amount.replace(",", ".");
		try {
			if (!amount.equals(""))
				f = Float.parseFloat(amount);
			else
				f = 0;
		}
		catch (Exception e) {
			f = 0;
		}
		oi.amount = f;

		oi.isCountry = false;
		oi.isHourly = false;
		if (type == 'O') {
			oi.isCountry = true;
			oi.isHourly = false;
		}
		else if (type == 'H') {
			oi.isHourly = true;
			oi.isCountry = false;
		}
		else {
			oi.isCountry = false;
			oi.isHourly = false;
		}
	}

	private void recvParkCars() throws IOException {
		int j, k;
		int sz, cnt;
		int carID;
		String str, name;
		boolean online, needCreate;

		readBuffer(inBuffer, 2);
		sz = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(sz);
		readBuffer(inBuffer, sz);

		str = Utils.ByteaToString(inBuffer, 0, sz, charsetName);

		if (parkingCrews == null) parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();
		needCreate = parkingCrews.isEmpty();
		for (j=cnt=0,carID=0; j<str.length(); ++j) {
			k = j;
			while (j < str.length() && str.charAt(j) != 0x04)
				++j;
			online = (str.charAt(j-1) == 0x01);
			name = str.substring(k, (online) ? j-1 : j);
			if (needCreate)
				parkingCrews.add(new TMDriverClasses.CarListItem(carID, name, online));
			else {
				parkingCrews.get(cnt).id = carID;
				parkingCrews.get(cnt).name = name;
				parkingCrews.get(cnt).online = online;
				++cnt;
			}
			++carID;
		}
		sendDataHandler(45);
	}

	private void recvIncomingOrder() throws IOException {
		Logger.debug("recvIncomingOrder");
		meetOrderExtraInfoFor = Enums.MeetOrderExtraInfoForEnum.INCOMING_ORDER;

		int i = 0;
		readBuffer(inBuffer, 10);
		int orderID = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		int strsize = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		curOrderState = inBuffer[i++];
		curOrderShowDelay = inBuffer[i++] & 0xff;
		adjustInBuffer(strsize);
		readBuffer(inBuffer, strsize);
		String s = Utils.ByteaToString(inBuffer, 0, strsize, charsetName);

		if (tmService.getTaximeterData().getOrderState() == Enums.OrderState.Border)
			// Не показываем заказ, если авто за бордюром
			writeCache(new OutMessage((short) 21, 0));
		else {
			boolean currentOrderReCall = currentOrder != null &&
					currentOrder.id == orderID && tmService.getTaximeterData()
					.getOrderState().isNone();
			if (currentOrderReCall) {
				String sourceAddress;
				String destAddress;
				int sourceTime;
				String counterName;
				String counterTariff;
				String comments;
				String customer;
				String clientPhone;
				sourceAddress = currentOrder.sourceAddress;
				destAddress = currentOrder.destAddress;
				sourceTime = currentOrder.sourceTime;
				counterName = currentOrder.counterName;
				counterTariff = currentOrder.counterTariff;
				comments = currentOrder.comments;
				customer = currentOrder.customer;
				clientPhone = currentOrder.clientPhone;

				parseOrder(s, currentOrder);

				if (!sourceAddress.equals(currentOrder.sourceAddress) ||
						!destAddress.equals(currentOrder.destAddress) ||
						sourceTime != currentOrder.sourceTime ||
						!counterName.equals(currentOrder.counterName) ||
						!counterTariff.equals(currentOrder.counterTariff) ||
						!comments.equals(currentOrder.comments) ||
						!customer.equals(currentOrder.customer) ||
						!clientPhone.equals(currentOrder.clientPhone))
					sendDataHandler(51);
			}
			// Не показываем заказ, если он уже предложен
			if (!currentOrderReCall) {
				if (!OrderStorage.getInstance().orderExists(orderID)) {
					currentOrder = new OrderListItem();
					currentOrder.id = orderID;

					parseOrder(s, currentOrder);

					// Подтверждаем получение заказа
					writeOneByte((byte) 20);
				}
			}
		}
	}

	private void recvOrderRoute() throws IOException {
		int i;
		int sz;
		readBuffer(inBuffer, 8);
		i = 0;
		// skip route id
		i += 4;
		sz = Utils.ByteaToInt(inBuffer, i);
		adjustInBuffer(2 * sz * 4);
		readBuffer(inBuffer, 2 * sz * 4);
	}

	private void recvOrderCancelDisp() throws IOException {
		readBuffer(inBuffer, 4);
		writeOneByte((byte) 19);
		if (!ignoreNextOrderCancelDispMsg)
			sendDataHandler(15);
		else
			ignoreNextOrderCancelDispMsg = false;
	}

	private void recvGetOrder() {
		if (orderGetedHandler != null) {
			orderGetedHandler.sendEmptyMessage(0);
			orderGetedHandler = null;
		}
	}

	private void recvOrderAccepted() throws IOException {
		readBuffer(inBuffer, 4);
		sendDataHandler(25);
		writeOneByte((byte) 13);
	}

	private void recvMessage() throws IOException {
		String message;
		int mesSize;
		Bundle b;

		readBuffer(inBuffer, 2);
		mesSize = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(mesSize);
		readBuffer(inBuffer, mesSize);
		message = Utils.ByteaToString(inBuffer, 0, mesSize, charsetName);
		b = new Bundle();
		b.putString("message", message);
		sendDataHandler(27, b);
		writeOneByte((byte) 18);
	}

	private void recvExtraNewsList() throws IOException {
		int i, j, count;
		boolean notOnlyVersion;

		// skip the first 4 bytes
		i = 4;
		notOnlyVersion = (inBuffer[i++] == 0x01);

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, i); i += 4;
			ArrayList<NewsItem> newsList = new ArrayList<NewsItem>(count);
			NewsItem nvi;
			int nameLen;
			for (j=0; j<count; ++j) {
				nvi = new NewsItem();
				nvi.id = Utils.ByteaToInt(inBuffer, i); i += 4;
				nvi.version = Utils.ByteaToInt(inBuffer, i); i += 4;
				nameLen = Utils.ByteaToInt(inBuffer, i); i += 4;
				nvi.header = Utils.ByteaToString(inBuffer, i, nameLen, charsetName);
				i += nameLen;
				newsList.add(nvi);
			}
			Bundle b = new Bundle();
			b.putParcelableArrayList("val1", newsList);
			sendDataHandler(29, b);
		}
		else
			getInstance().sendNewsListReq();
	}

	private void recvExtraNewsItem() {
		int i = 0, id, changeVersion, createDate, changeDate,
				headLen, bodyLen;
		String headStr, bodyStr;

		id = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		changeVersion = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		createDate = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		changeDate = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		headLen = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		headStr = Utils.ByteaToString(inBuffer, i, headLen, charsetName);
		i += headLen;
		bodyLen = Utils.ByteaToInt(inBuffer, i);
		i += 4;
		bodyStr = Utils.ByteaToString(inBuffer, i, bodyLen, charsetName);

		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putInt("version", changeVersion);
		b.putInt("createDate", createDate);
		b.putInt("changeDate", changeDate);
		b.putString("head", headStr);
		b.putString("body", bodyStr);
		sendDataHandler(30, b);
	}

	private void recvExtraShiftsPlan() {
		int i, sz, nameLen, shiftsPlanTime;
		Shift shift;

		i = 0;
		shiftsPlanTime = Utils.ByteaToInt(inBuffer, i); i += 4;
		sz = (int) inBuffer[i++] & 0xff;

		shiftsPlanList = new ShiftList(shiftsPlanTime, sz);
		for (int j=0; j<sz; ++j) {
			shift = new Shift();
			shift.shiftID = Utils.ByteaToInt(inBuffer, i); i += 4;
			nameLen = inBuffer[i] & 0xff; ++i;
			shift.name = Utils.ByteaToString(inBuffer, i, nameLen, charsetName);
			i += nameLen;
			shift.startTime = Utils.ByteaToInt(inBuffer, i); i += 4;
			shift.finishTime = Utils.ByteaToInt(inBuffer, i); i += 4;
			shift.cost = Utils.ByteaToFloat(inBuffer, i); i += 4;
			shift.type = inBuffer[i]; ++i;
			shift.status = -1;
			shiftsPlanList.add(shift);
		}
	}
}
