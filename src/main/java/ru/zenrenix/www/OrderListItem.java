/*
 * Holds one order as shown in the driver's order list: address, client, payment, market and route
 * fields set from outside, plus helpers that derive display text, icons and flags from them.
 * getRowInfo caches a banner string built by generateOrderInfo from a server template, rebuilds it
 * when changeType is Diff or the cache is empty, then resets changeType to None. configureRoute
 * and configurePreTime derive route and preTimeMsec, so they must run after coords, stops, the
 * addresses, isPrior and sourceTime are set. equals compares most fields one by one, so callers
 * can tell whether an incoming copy of an order changed.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.text.Spannable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import ru.zenrenix.www.Storage.Attributes.Attribute;
import ru.zenrenix.www.Storage.Attributes.Attributes;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.Tariff.Tariff;
import ru.zenrenix.www.Storage.Tariff.TariffStorage;
import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.MarketChannel;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class OrderListItem extends TMDriverClasses.ListItem implements  Serializable{
	
	/**
	 * When set to Diff, the next getRowInfo call regenerates the cached banner text and puts this
	 * back to None.
	 */
	public ChangeType changeType;
	/**
	 * counterName, counterTariff and comments have no initializer, so they are null until
	 * assigned; counterTariff is the last fallback in getTariffName.
	 */
	public String sourceAddress = "", shortSourceAddress = "", customer = "", destAddress = "", counterName, counterTariff, comments;	
	/**
	 * Filled by configurePreTime: the Date time of sourceTime for prior orders, otherwise 0.
	 */
	public long preTimeMsec;
	public float amount;
	public boolean isShowSourceTime = false;
	/**
	 * Passed to Utils.unixTime2Date and unixDateTime2Text; toString shows it only when it is above
	 * zero and isShowSourceTime is set.
	 */
	public int sourceTime = 0;
	public boolean isHourly = false, isCountry = false;
	public String clientPhone = "";
	public boolean isPersonalOrder = false;
	/**
	 * The default of -1 makes getTariffName skip the order's own tariff and fall through to the
	 * taximeter, shift and default tariffs.
	 */
	public int tariffID = -1;
	public boolean clientTariff = false;
	public boolean isPrizeOrder = false;
	public float taximeterZonesSum = 0;
	public boolean isPrior = false, isRealPrior = false;
	public float  totalAbsDisc = 0, totalRelDisc = 0, orderParamSum = 0, orderParamPercent = 0;
	public String orderParamName = "";
	public boolean clientAbsent = false;
	public byte systemState = 0;
	public int finishTime = 0;
	public boolean isBorderOrder = false, backWay = false;
	public String sourcePointDescription = "", destPointDescription = "";
	public float sourceOutOfCity = 0;	
	public byte clientType = 0;
	public int clientGroupId = 0;
	public String clientGroupName = "";	
	public Enums.OrderCreationWayEnum creationWay = Enums.OrderCreationWayEnum.None;	
	public boolean cashless = true;	
	/**
	 * Formatted through Core.getStringDist in getDistFromCrewText; the default of -1 is passed
	 * there unchanged.
	 */
	public float distFromCrew = -1;
	
	public boolean virtualMarketOrder = false;
	public String marketOrderId = "";
	/**
	 * A value above zero marks a taxi market order (isTaxiMarket); combined with
	 * creatorTaxiMarketType other than 2 it makes isOECOrder true.
	 */
	public int creatorTaxiMarketId = 0;
	public String creatorTaxiMarketName = "";
	public int creatorTaxiMarketType = 0;
	public int creatorTaxiId = 0;
	public String creatorTaxiName = "";
	public float marketFixedSum = 0;
	public int marketTariffId = 0;
	public String marketTariffParams = "";
	public City marketCity = null;
	public float marketDiscountSum = 0;
	public float marketDiscountPercent = 0;
	/**
	 * Compared with MarketChannel.mc1331 in isMarket1331, which adds the compensation note to
	 * discount lines in getOECTariffText.
	 */
	public int marketChannel = 0;
	public float marketBonusSum = 0;	
	
	public int clientId = 0, udsId = 0;
	public String clientName = "", clientNumber = "", passenger = "",  udsName = "";
	
	public String discountCardName = "";
	public boolean canUseBonus = false;
	public float bankCardSum, cashSum, cashlessSum, bonusSum, clientBonusBalance, clientBalance, clientMinBalance;
	public boolean clientUseBonus = false, clientUseMinBalance = false;
	
	/**
	 * Attribute ids resolved through AttributesStorage in getAttributes; ids the storage does not
	 * know are dropped from the result.
	 */
	public int[] attributes = new int[0];
	public String[] stops = new String[0];
	public TMDriverClasses.MapPoint[] coords = new TMDriverClasses.MapPoint[0];
	/**
	 * Replaced as a whole by configureRoute; equals compares it with ArrayList.equals, so the
	 * outcome depends on how RoutePoint defines equality.
	 */
	public ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();

	public int sourceZoneId = -1;
	public int destZoneId = -1;
	public int[] stopZones = new int[0];

	public int discountId = -1;
	public String discountName = "";

	public boolean needStartWaiting = false;

	public boolean yandexCreditCardPayment = false;

	public boolean isDistanceFromReleaseCoord = false;

	/**
	 * Starts as Confirmed; isNone, isConfirmed, isUnConfirmed and isCancelledDrv each test for one
	 * constant.
	 */
	public Enums.GPRSOrderStateEnum gprsState = Enums.GPRSOrderStateEnum.Confirmed;
	public long gprsStateTime = 0;

	// Состояние sms-информирования клиента
	public int clientSmsStatus = -1;
	// Состояние информирования заказчика с помощью перезвона
	public int callBackToClientState = -1;

	public boolean useMaxBonusSum = false;
	public float maxBonusSum = 0;
	public boolean clientUseBankCard;

	public float balanceChangeSum = 0;
	
	/**
	 * Cached banner text for getRowInfo; the empty string means it has not been generated yet, so
	 * the first call always builds it.
	 */
	private String orderInfo = "";

	public boolean useBalanceChange;

	public boolean crewCanGetOrder = true;

	public String getRowInfo() {
		if (changeType == ChangeType.Diff || orderInfo.equals("")) {
			generateOrderInfo();
			changeType = ChangeType.None;
		}

		return orderInfo;
	}

	public String getRowInfoForHist() {
		// Example: id 15 and address "Lenina 1" give "№15: Lenina 1"; with id 0 only the address
		// is returned.
		return (id > 0 ? "№" + id + ": " : "") + sourceAddress;
	}

	public String getOrderTitle(Context context) {
		return context.getString(R.string.s_order) + (id > 0 ? "№" + id : "");
	}

	// Определим наименование тарифа с учетом приоритета:
	// тариф заказа, тариф таксометра для текущего заказа, тариф смены и в конце тариф по умолчанию
	String getTariffName() {
		String tariffName;

		// OEC orders show a fixed resource string and never look up a tariff.
		if (isOECOrder()) {
			tariffName = Core
					.getString(R.string.order_oec_tariff);
		} else {
			Tariff myTariff = null;
			if (tariffID > 0) {
				myTariff = TariffStorage.getTariffById(tariffID);
			}
			// The taximeter's tariff is used only when the taximeter's current order is this very
			// order and the crew is at the place or already driving it.
			if (myTariff == null
					&& Core.getTaximeterData().getOrderData() != null
					&& Core.getTaximeterData().getOrderData().getId() == id
					&& (Core.getTaximeterData().getOrderState().isAtPlace() || Core
						.getTaximeterData().getOrderState().isInside())) {
				myTariff = TariffStorage.getTariffById(Core
						.getTaximeterData().getTariffId());
			}

			// The shift tariff is tried only when a shift tariff id above zero is set.
			if (myTariff == null
					&& TariffStorage.getMyTariffShiftId() > 0) {
				myTariff = TariffStorage
						.getTariffById(TariffStorage.getTariffShiftsId());
			}

			if (myTariff == null) {
				myTariff = TariffStorage.getMyTariff();
			}

			// With no tariff found anywhere, counterTariff is returned as it stands.
			if (myTariff == null) {
				tariffName = counterTariff;
			} else {
				tariffName = myTariff.name;
			}
		}

		return tariffName;
	}

	public String getClientPhone(Enums.OrderState state) {
		// OEC orders show the phone in every state; for others ServerSettings decides from the
		// state and clientAbsent, and a hidden phone comes back as "".
		return isOECOrder()
				|| ServerSettings.isVisiblePhone(state, true, clientAbsent) ? clientPhone : "";
	}

	String getStopString() {
		String	str = "";
		// Joins stops with "; ": {"A", "B"} gives "A; B", and no stops give "".
		for (String s : stops)
			str += (str.length() > 0 ? "; " : "") + s;
		
		return str;
	}
	
	/**
	 * Uses the taximeter's current order state, not a state passed in for this order.
	 */
	public boolean isExistClientPhone() {return ServerSettings.isVisiblePhone(Core.getTaximeterData().getOrderState(), true, clientAbsent);}
	boolean isJurPerson() {return clientType == 0;}

	public void configureRoute() {
		// With either array null the previous route is kept unchanged.
		if (coords == null || stops == null)
			return;

		ArrayList<RoutePoint> newRoute = new ArrayList<RoutePoint>();
		int s = 0;
		// The first point takes sourceAddress, the last destAddress, and middle points take stops
		// in order. Example: 4 coords and stops {"X"} give source, "X", "?", destination. With a
		// single point only the i == 0 branch runs, so it gets sourceAddress.
		for (int i = 0; i < coords.length; ++i) {
			RoutePoint rp = new RoutePoint();
			if (i == 0) {
				rp.name = sourceAddress;
			} else if (i == (coords.length - 1)) {
				rp.name = destAddress;
			} else {
				rp.name = "?";

				// s counts middle points; when there are fewer stops than middle points the name
				// stays "?".
				try {
					if (s < stops.length)
						rp.name = stops[s];
					++s;
				} catch (Exception e) {
					Logger.error(e);
				}
			}
			rp.lon = coords[i].lon;
			rp.lat = coords[i].lat;

			newRoute.add(rp);
		}

		// Assigned only after the whole list is built, so readers never see a half-filled route.
		route = newRoute;
	}

	public void configurePreTime() {
		if (isPrior)
			preTimeMsec = Utils.unixTime2Date(sourceTime).getTime();
		else
			preTimeMsec = 0;
	}

	public boolean isCanPutOrdersInQueue() {
		// Orders that are not from a market can always be queued; market orders ask MarketsStorage
		// by the creator market id.
		return !isTaxiMarket() || MarketsStorage.isCanPutOrdersInQueueByMarketId(creatorTaxiMarketId);
	}

	boolean isTaxiMarket() {
		return creatorTaxiMarketId > 0;
	}

	public boolean isCashless() {
		// Yandex card payment counts as cashless even when the cashless flag is false.
		return cashless || yandexCreditCardPayment;
	}

	public boolean isOECOrder() {
		return creatorTaxiMarketId > 0 && creatorTaxiMarketType != 2;
	}

	public enum ChangeType {
		None(0),
		Add(1), 
		Delete(2), 
		Diff(3);
		
		private int number;
		
		private ChangeType(int number) {
			this.number = number;
		}
		
		/**
		 * Maps a numeric code to its constant; an unknown code such as 7 yields None, while 3
		 * yields Diff.
		 */
		public static ChangeType value(int type) {
			for (ChangeType ct : ChangeType.values()) {
				if (ct.number == type)
					return ct;
			}	        
			
			return None;
		}
	}

	public String toString() {
		String s = "";

		// Example: a personal order with sourceTime 0 prints as "*Lenina 1", without the time
		// prefix.
		if (sourceTime > 0 && isShowSourceTime)
			s = getSourceTimeStr() + " ";

		if (isPersonalOrder)
			s += "*";

		s += sourceAddress;

		return s;
	}

	String getSourceTimeStr() {
		return Utils.unixDateTime2Text(sourceTime);
	}

	String getFinishTimeStr() {
		Locale locale = Core.getApplication().getDefaultLocale();
		// Short date and time styles in the application's default locale, not the system one.
		DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		return f.format(Utils.unixTime2Date(finishTime));
	}
	
	public boolean isNone() {return gprsState.equals(Enums.GPRSOrderStateEnum.None);}
	public boolean isConfirmed() {return gprsState.equals(Enums.GPRSOrderStateEnum.Confirmed);}
	boolean isUnConfirmed() {return gprsState.equals(Enums.GPRSOrderStateEnum.UnConfirmed);}
	public boolean isCancelledDrv() {return gprsState.equals(Enums.GPRSOrderStateEnum.CancelledDrv);}

	public String getDistFromCrewText() {
		StringBuilder builder = new StringBuilder();
		// Builds text such as "[<distance>]", with the free label added before the closing bracket
		// when the distance is counted from the release coordinate.
		builder.append("[").append(Core.getStringDist(distFromCrew));
		if(isDistanceFromReleaseCoord)
			builder.append(" " ).append(Core.getString(R.string.s_free));

		return builder.append("]").toString();
	}

	public boolean isEmptyCoords() {
		// A first point with either latitude or longitude exactly 0 is treated as having no
		// coordinates.
		return null == coords || coords.length <= 0 || coords[0].lat == 0 || coords[0].lon == 0;
	}

	String getSourceAddress(Enums.OrderState orderState) {
		// OEC orders and orders past acceptance get the full address; before acceptance the short
		// address is used only if the server setting asks for it.
		return isOECOrder() || orderState.isBeforeAccepted() == false ?
				sourceAddress :
				ServerSettings.isUseShortSourceAddressBeforeAccept() ?
						shortSourceAddress : sourceAddress;
	}

	public boolean equals(Object object) {
		OrderListItem o = (OrderListItem) object;

		// For stops and stopZones only the array lengths are compared; stop names take part only
		// through route.
		return id == o.id &&
				stringEquals(sourceAddress, o.sourceAddress) &&
				stringEquals(shortSourceAddress, o.shortSourceAddress) &&
				stringEquals(customer, o.customer) &&
				stringEquals(destAddress, o.destAddress) &&
				preTimeMsec == o.preTimeMsec &&
				stringEquals(counterName, o.counterName) &&
				stringEquals(counterTariff, o.counterTariff) &&
				stringEquals(comments, o.comments) &&
				stops.length == o.stops.length &&
				amount == o.amount &&
				isHourly == o.isHourly &&
				isCountry == o.isCountry &&
				stringEquals(clientPhone, o.clientPhone) &&
				isPersonalOrder == o.isPersonalOrder &&
				tariffID == o.tariffID &&
				clientTariff == o.clientTariff &&
				isPrizeOrder == o.isPrizeOrder &&
				taximeterZonesSum == o.taximeterZonesSum &&
				isPrior == o.isPrior &&
				totalAbsDisc == o.totalAbsDisc &&
				totalRelDisc == o.totalRelDisc &&
				stringEquals(orderParamName, o.orderParamName) &&
				orderParamSum == o.orderParamSum &&
				orderParamPercent == o.orderParamPercent &&
				clientAbsent == o.clientAbsent &&
				systemState == o.systemState &&
				sourceTime == o.sourceTime &&
				finishTime == o.finishTime &&
				isBorderOrder == o.isBorderOrder &&
				backWay == o.backWay &&
				stringEquals(sourcePointDescription, o.sourcePointDescription) &&
				stringEquals(destPointDescription, o.destPointDescription) &&
				sourceOutOfCity == o.sourceOutOfCity &&
				clientType == o.clientType &&
				cashless == o.cashless &&
				bankCardSum == o.bankCardSum &&
				cashSum == o.cashSum &&
				cashlessSum == o.cashlessSum &&
				bonusSum == o.bonusSum &&
				clientUseBonus == o.clientUseBonus &&
				clientBonusBalance == o.clientBonusBalance &&
				clientBalance == o.clientBalance &&
				clientMinBalance == o.clientMinBalance &&
				clientUseMinBalance == o.clientUseMinBalance &&
				canUseBonus == o.canUseBonus &&
				creationWay == o.creationWay &&
				clientGroupId == o.clientGroupId &&
				stringEquals(clientGroupName, o.clientGroupName) &&
				sourceZoneId == o.sourceZoneId &&
				destZoneId == o.destZoneId &&
				stopZones.length == o.stopZones.length &&
				discountId == o.discountId &&
				stringEquals(discountName, o.discountName) &&
				route.equals(o.route) &&
                yandexCreditCardPayment == o.yandexCreditCardPayment &&
                marketBonusSum == o.marketBonusSum &&
                marketChannel == o.marketChannel
				;
	}

    private boolean stringEquals(String s1, String s2) {
        // Two empty values count as equal; otherwise s1 must be non-empty and equal to s2.
        return (Utils.isEmpty(s1) && Utils.isEmpty(s2)) || (!Utils.isEmpty(s1) && s1.equals(s2));
    }

    private void generateOrderInfo() {
		String bannerTemplate;

		// choose template by type of order
		if (isPrior) {
			bannerTemplate = ServerSettings.getTemplatePriorOrder();
		} else {
			bannerTemplate = ServerSettings.getTemplateNormalOrder();
		}
		
		// Always resolved as for a new order, so the short address rule before acceptance applies
		// to the banner.
		String source = getSourceAddress(Enums.OrderState.NewOrder);
		// This plain text stays as the result when the template is empty or a replacement throws,
		// since orderInfo is overwritten only after all replacements finish.
		orderInfo = source;

		if (isShowSourceTime) {
			orderInfo += '\n' + getSourceTimeStr();
		}

		try {
			if (!bannerTemplate.equals("")) {
				String sourceZoneName = "";
				// The zone name is used only when the zone service, its storage and the zone
				// itself all exist.
				if (sourceZoneId > 0 && Core.getTMService() != null && Core.getTMService().getZonesStorage() != null
						&& Core.getTMService().getZonesStorage().getZoneById(sourceZoneId) != null) {
					sourceZoneName = Core.getTMService().getZonesStorage().getZoneById(sourceZoneId).name;
				} else if (!bannerTemplate.contains("%source%")) {
					// Without a known zone, show the source address if the template has no %source%
					sourceZoneName = source;
				}

				if (bannerTemplate.contains("%tariff_name%")) {
					// getTariffName is only called when the template uses it
					bannerTemplate = bannerTemplate.replace("%tariff_name%", getTariffName());
				}
				// Placeholders are replaced in sequence; %tariff_name% was handled above, so the
				// comparatively costly tariff lookup is skipped for templates without it.
				orderInfo = bannerTemplate
						.replace("%source%", source)
						.replace("%dest%", destAddress)
						.replace("%source_time%", isShowSourceTime ? getSourceTimeStr() : "")
						.replace("%sum%", Utils.amnt2Str(amount))
						.replace("%source_zone%", sourceZoneName);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public boolean isVisibleOECButton() {
		// The OEC button needs a market order that has either a fixed sum or a market tariff to
		// show.
		return creatorTaxiMarketId > 0 && (marketFixedSum > 0 || marketTariffId > 0);
	}

	public boolean isVisibleMinuteButton() {
		// Hidden for prior orders and whenever the server settings ask for an accept button.
		return !isPrior && !ServerSettings.isUseAcceptButton();
	}

	public boolean isTPOrderAndUseBonusOrBankCard() {
		return creationWay.isTMTaxiCaller() &&
				(clientUseBonus || clientUseBankCard);
	}

	public class StandartAttribute {
		public int littleIcoId, bigIcoId, stringId;

		StandartAttribute(int littleIcoId, int bigIcoId, int stringId) {
			this.littleIcoId = littleIcoId;
			this.bigIcoId = bigIcoId;
			this.stringId = stringId;
		}
	}

	public String getBalanceChangeSumStr() {
		// Uses the default locale, so 12.5 may print as "[12.50]" or "[12,50]".
		return String.format("[%.2f]", balanceChangeSum);
	}

	public ArrayList<StandartAttribute> getStandartAttribute(boolean incoming) {
		return getStandartAttribute(Enums.OrderState.NewOrder, incoming);
	}

	/**
	 * Each icon is added only when the order flag and its server visibility setting are both true;
	 * the prior and OEC icons depend on the flag alone. Entries come in a fixed order.
	 */
	public ArrayList<StandartAttribute> getStandartAttribute(Enums.OrderState state, boolean incoming) {
		boolean cashlessAccess = ServerSettings.isVisiblePaymentType(state, incoming),
				visibleBonus = ServerSettings.isVisibleBonus(state, incoming),
				visibleBankCard = ServerSettings.isVisibleBankCard(state, incoming),
				typeAccess = ServerSettings.isVisibleOrderType(state, incoming),
				prizeAccess = ServerSettings.isVisiblePrize(state, incoming);

		ArrayList<StandartAttribute> standartAttributeList = new ArrayList<StandartAttribute>();

		if (isCashless() && cashlessAccess)
			standartAttributeList.add(new StandartAttribute(R.drawable.cashless,
					R.drawable.cashless_big, R.string.order_comment_cashless));

		if (clientUseBonus && visibleBonus)
			standartAttributeList.add(new StandartAttribute(R.drawable.bonus,
					R.drawable.bonus_big, R.string.order_comment_bonus));

		if (isPrior)
			standartAttributeList.add(new StandartAttribute(R.drawable.prior,
					R.drawable.prior_big, R.string.order_comment_prior));

		if (isOECOrder())
			standartAttributeList.add(new StandartAttribute(R.drawable.oec,
					R.drawable.oec_big, R.string.order_comment_oec));

		if (clientUseBankCard && visibleBankCard)
			standartAttributeList.add(new StandartAttribute(R.drawable.card,
					R.drawable.card_big, R.string.order_comment_card));

		if (isCountry && typeAccess)
			standartAttributeList.add(new StandartAttribute(R.drawable.country,
					R.drawable.country_big, R.string.order_comment_country));

		if (isPrizeOrder && prizeAccess)
			standartAttributeList.add(new StandartAttribute(R.drawable.prize,
					R.drawable.prize_big, R.string.order_comment_prize));

		return standartAttributeList;
	}

	public Attributes getAttributes() {
		Attributes result = new Attributes();

		if (attributes != null && attributes.length > 0) {
			for (int id : attributes) {
				Attribute attribute = AttributesStorage.getInstance()
						.getAttributeById(id);

				if (attribute != null)
					result.add(attribute);
			}
		}

		return result;
	}

	Spannable getOECTariffText(Context context) {
		TwoTypesText ttt = new TwoTypesText(context);

		// A fixed market sum takes precedence, and the tariff parameters are then not parsed.
		if (marketFixedSum > 0) {
			ttt.addFirst(context.getString(R.string.order_str_fixed_sum));
			ttt.addSecond(Utils.convertFloatToString(marketFixedSum));
		} else {
			MarketTariff tariff = MarketsStorage.parseMarketTariffParamsValues(creatorTaxiMarketId,
					marketTariffId, marketTariffParams);

			// An unknown tariff returns only the not-found message, skipping the discount and
			// markup lines below.
			if (tariff == null || tariff.tariffParams == null) {
				ttt.addSecond(Core.getString(R.string.order_str_tarrif_not_found));
				return ttt.getSpannable();
			}
			ttt.addFirst(context.getString(R.string.order_str_tariff) + ":");
			ttt.addSecond(tariff.name + "\r\n\r\n");

			for (int i = 0; i < tariff.tariffParams.size(); i++) {
				ttt.addFirst(tariff.tariffParams.get(i).descr + ": ");

				MarketsStorage.MarketTariffParamType valueType =
						MarketsStorage.MarketTariffParamType.value(tariff.tariffParams.get(i).type);
				switch (valueType) {
				case Boolean:
					// Boolean values match "true" ignoring case; any other value shows as No.
					if (tariff.tariffParams.get(i).value.equalsIgnoreCase("true"))
						ttt.addSecond(context.getString(R.string.s_yes));
					else
						ttt.addSecond(context.getString(R.string.s_no));
					break;

				case ZonesPathsGroup:
					// Non-numeric group ids become 0 before the name lookup.
					ttt.addSecond(MarketsStorage.getZonesPathsGroupNameById(creatorTaxiMarketId,
							(Utils.str2Int(tariff.tariffParams.get(i).value, 0))));
					break;

				default:
					ttt.addSecond(tariff.tariffParams.get(i).value);
					break;
				}

				// Line breaks go between parameters but not after the last one.
				if (i < tariff.tariffParams.size() - 1)
					ttt.addFirst("\r\n");
			}
		}

		// A positive sum is a discount and a negative one a markup, shown as an absolute value:
		// -50 prints as a markup of 50.
		if (marketDiscountSum != 0) {
			String text = "";
			if (marketDiscountSum > 0) {
				text = context.getString(R.string.order_str_discount);
				if (isMarket1331()) {
					text += context.getString(R.string.to_be_compensated);
				}
				text += ": ";
				ttt.addFirst(text);
			} else
				ttt.addFirst(context.getString(R.string.order_str_markup));

			ttt.addSecond(Utils.amnt2Str(Math.abs(marketDiscountSum)));
		}

		// The percent follows the same sign rule as the sum above and gets a " %" suffix.
		if (marketDiscountPercent != 0) {
			String text = "";
			if (marketDiscountPercent > 0) {
				text = context.getString(R.string.order_str_discount);
				if (isMarket1331()) {
					text += context.getString(R.string.to_be_compensated);
				}
				text += ": ";
				ttt.addFirst(text);
			} else
				ttt.addFirst(context.getString(R.string.order_str_markup));

			ttt.addSecond(Utils.amnt2Str(Math.abs(marketDiscountPercent)) + " %");
		}

		return ttt.getSpannable();
	}

	private boolean isMarket1331() {
		return marketChannel == MarketChannel.mc1331.getNumber();
	}
}
