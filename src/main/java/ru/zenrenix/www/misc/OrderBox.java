/*
 * Holds the result of one order as a serializable value object: identifiers, trip distance and
 * time, start and finish times, and the split of the amount into cash, cashless, bonus and
 * bank-card sums. It also holds the tariff and the route end points. Each field is read and
 * written only through its own getter and setter, and nothing here relates the sums to each other.
 * Order id, total sum and tariff id start at -1; the other numbers start at zero.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderBox implements Serializable 
{
	private int mOrderId = -1;
	private float sum;
	private boolean orderSuccess;
	private String mOrderBillExtra;
	private boolean borderAspect;
	private int mBorderTariffType;
	private double mOrderTripDist;
	private long mOrderTripTime;
	private int mMsgId;
	private long startTime;
	private long finishTime;
	private ArrayList<PaymentInfo> cashlessPayment= new ArrayList<PaymentInfo>();
	private float totalSum = -1; // итоговая сумма поездки
	private float cashlessSum; // сумма безналичных платежей
	private float bonusSum; // сумма бонусных баллов, использованная для оплаты
	private float cashSum; // сумма наличных платежей
	private int tariffId = -1; // Id тарифа
	private boolean useOnlyOperSum; // признак оплаты только оперативной суммы
	private RoutePoint source = null; // информация об адресе отправления
	private RoutePoint destination = null; // информация об адресе назначения
	private float bankCardSum; // сумма платежей с банковских карт

	public void setOrderId(int pOrderId)
    {
		mOrderId = pOrderId;
	}
	
	public void setSum(float pOrderAmount)
    {
		sum = pOrderAmount;
	}
	
	public void setOrderSuccess(boolean pOrderSuccess)
    {
		orderSuccess = pOrderSuccess;
	}

	/**
	 * A null argument is ignored, so the previous value stays.
	 */
	public void setOrderBillExtra(String pOrderBillExtra)
    {
		if(pOrderBillExtra != null)
			mOrderBillExtra = pOrderBillExtra;
	}
	
	public int getOrderId()
    {
		return mOrderId;
	}
	
	public float getSum()
    {
		return sum;
	}

	public boolean getOrderSuccess()
    {
		return orderSuccess;
	}
	
	/**
	 * Null and empty both read as "", so callers never get null.
	 */
	public String getOrderBillExtra()
    {
		if(mOrderBillExtra != null && mOrderBillExtra.length() != 0)
			return mOrderBillExtra;
		else
			return "";
	}
	
	public void setBorderAspect(boolean pBorder)
	{
		borderAspect = pBorder;
	}
	
	public boolean isBorder()
	{
		return borderAspect;
	}
	
	public void setOrderTripDistance(double pTripDist)
	{
		mOrderTripDist = pTripDist;
	}
	
	public void setOrderTripTime(long pTripTime)
	{
		mOrderTripTime = pTripTime;
	}
	
	public double getOrderTripDistance()
	{
		return mOrderTripDist;
	}
	
	public long getOrderTripTime()
	{
		return mOrderTripTime;
	}
	
	public void setBorderTariffType(int borderTariffType)
	{
		mBorderTariffType = borderTariffType;
	}
	
	public int getBorderTariffType()
	{
		return mBorderTariffType;
	}
	
	public void setOrderMsgId(int pMsgId)
	{
		mMsgId = pMsgId;
	}

	
	public int getOrderMsgId()
	{
		return mMsgId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in this box.
	 */
	public ArrayList<PaymentInfo> getCashlessPayment() {
		return cashlessPayment;
	}

	/**
	 * Stores a shallow copy, so later changes to the caller's list are not seen here. A null
	 * argument throws NullPointerException.
	 */
	public void setCashlessPayment(ArrayList<PaymentInfo> cashlessPayment) {
		this.cashlessPayment = new ArrayList<>(cashlessPayment);
	}

	public float getCashSum() {
		return cashSum;
	}

	public void setCashSum(float cashSum) {
		this.cashSum = cashSum;
	}

	public float getCashlessSum() {
		return cashlessSum;
	}

	public void setCashlessSum(float cashlessSum) {
		this.cashlessSum = cashlessSum;
	}

	public float getBonusSum() {
		return bonusSum;
	}

	public void setBonusSum(float bonusSum) {
		this.bonusSum = bonusSum;
	}

	public float getBankCardSum() {
		return bankCardSum;
	}

	public void setBankCardSum(float bankCardSum) {
		this.bankCardSum = bankCardSum;
	}

	public float getTotalSum() {
		return totalSum;
	}

	public void setTotalSum(float totalSum) {
		this.totalSum = totalSum;
	}

	public int getTariffId() {
		return tariffId;
	}

	public void setTariffId(int tariffId) {
		this.tariffId = tariffId;
	}

	public boolean getUseOnlyOperSum() {
		return useOnlyOperSum;
	}

	public void setUseOnlyOperSum(boolean value) {
		this.useOnlyOperSum = value;
	}

	/**
	 * When no source is set, a fresh RoutePoint is returned on each call and is not stored, so
	 * changes made to it are lost.
	 */
	public RoutePoint getSource() {
		return source != null ? source : new RoutePoint();
	}

	public void setSource(RoutePoint value) {
		this.source = value;
	}

	/**
	 * Same as getSource: with no destination set, each call returns a new, unstored RoutePoint.
	 */
	public RoutePoint getDestination() {
		return destination != null ? destination : new RoutePoint();
	}

	public void setDestination(RoutePoint value) {
		this.destination = value;
	}
}
