package ru.zenrenix.www.misc;

import android.content.Context;

import ru.zenrenix.www.R;

public class OrderData 
{
	public String phone;
	public int id;
	public float operSum;
	public float minHandSum;
	public float orderParamSum;
	public float orderParamPercent;
	public float sourceDistCountry;
	public float taxmZonesSum;
	public String orderParamName="";
	public String sourceAddress;
	public String destAddress;
	public long  startTime;
	public int clientId;
	public int clientGroupId=0;//группа клиента
	public String clientGroupName="";//название группы клиента
	public String  customer, passenger;
	public String clientName="", clientNumber="";
	public City marketCity;
	public int tariffId;
	public int marketTariffId;
	public Enums.OrderCreationWayEnum creationWay=Enums.OrderCreationWayEnum.None; 
	public int[] attributes;
	public boolean isHourly, isPersonal, isPrior, isCountry, isBorder, backFree, handSum, cashless,blockAmount,isPrize;

	public String[] stops;
	public int sourceTime;


	public String discountCardName;
	public float taxmTotalDiscPercent;
	public float taxmTotalDiscSum;
	public float marketDiscountSum;
	public float marketDiscountPercent;


	public int udsId;
	public String udsName;

	public int creatorTaxiMarketId;
	public int creatorTaxiMarketType=0;

	//точные адреса
	public RoutePoint factSourceAddress;
	public RoutePoint factDestAddress;
	public boolean canUseBonus=false; // приехало ли разрешение на использование бонусов
	public float cashSum=0; // суммы по типам оплаты
	public float cashlessSum=0;
	public float bonusSum=0;

	public boolean clientUseBonus=false;
	public float clientBonusBalance=0;
	public float clientBalance=0;
	public float clientMinBalance=0;
	public boolean clientUseMinBalance=false;

	public int sourceZoneId=-1;
	public int destZoneId=-1;
	/**
	 * An empty array rather than null, so callers can iterate without a check.
	 */
	public int[] stopZones=new int[0];

	public int discountId=-1;
	public String discountName="";
	public boolean yandexCreditCardPayment=false;
	
	public boolean useMaxBonusSum=false; //признак использования максимальной для заказа суммы бонусных баллов.
	
	public boolean tpOrderAndUseBonusOrBankCard=false;// признак использования бонусов и / или возможно безнал (банковские карты)
	public float maxBonusSum=0;//максимально возможное количество бонусных баллов
	
	public int marketChannel=0;//канал построения заказа
	public float marketBonusSum=0;//сумма бонусов с рынка
	
	public int getId()
	{
		return id;
	}	
	
	
	//получение номера счета по заказу
	public String getBillNumber(Context context)
	{
		// The id is appended only when positive; otherwise only the prefix is returned.
		return context.getString(R.string.bill_sharp) + (id>0 ? id : "");
	}		
	

	//Сумма наличных больше нуля
	public boolean isCashSumNotNull()
	{
		// True only for a strictly positive sum; zero and negative values both give false.
		return  cashSum > 0 ;
	}
	
	//может использовать бонусные баллы
	public boolean isCanUseBonus()
	{
		// A market order qualifies through a positive market bonus sum; any order qualifies when
		// canUseBonus is set.
		return (isMarketOrder() && marketBonusSum>0) || canUseBonus; 
	}
	
	//заказ пришел с рынка
	public boolean isMarketOrder()
	{
		// Needs both a positive creator id and a non-zero creator type.
		return creatorTaxiMarketId > 0 && creatorTaxiMarketType != 0;
	}
	
	/**
	 * Признак заказа, построенного через канал 1331.
	 */
	public boolean isMarket1331() {
		return marketChannel == MarketChannel.mc1331.getNumber();
	}
}
