/*
 * Keeps the application's server-supplied settings as static fields that every caller reads and
 * writes, so a value set anywhere is seen everywhere until it is set again. Most members are plain
 * getter and setter pairs over one field. Some getters derive their answer instead: from the
 * driver-state enum, from thresholds on the extra protocol version, or from a combination of
 * flags. The per-field visibility checks pass the order state, the incoming flag and sometimes a
 * group flag to the field's CommonAccessEnum value. The client-group access list is refilled in
 * place, while the banned-app list and release-minute array are stored as the references passed
 * in.
 */
package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.Enums;

/**
 * All state and methods are static, so the class works as one shared store. The field defaults
 * declared at the bottom apply until a setter runs.
 */
public class ServerSettings
{
    public static boolean isDontShowParks() { return dontShowParks; }
    public static void setDontShowParks(boolean dontShowParks) { ServerSettings.dontShowParks = dontShowParks; }

    /**
     * The getter's name differs from its field: it returns useFastGetOrderButton, the same flag
     * isForbidViewOrderDetailsBeforeAccept requires alongside two others.
     */
    public static boolean isVisibleFastGetOrderButtonInList() { return useFastGetOrderButton; }
    public static void setUseFastGetOrderButton(boolean useFastGetOrderButton) { ServerSettings.useFastGetOrderButton = useFastGetOrderButton; }

    /**
     * Stored as a byte, so values outside -128..127 cannot be held. Until the setter runs it
     * returns the field default of -1.
     */
    public static byte getFastGetOrderButtonMinute() { return fastGetOrderButtonMinute; }
    public static void setFastGetOrderButtonMinute(byte fastGetOrderButtonMinute) { ServerSettings.fastGetOrderButtonMinute = fastGetOrderButtonMinute; }

    /**
     * Starts as an empty string, not null, so callers can use it before any template has been set.
     */
    public static String getTemplateNormalOrder() { return templateNormalOrder; }
    public static void setTemplateNormalOrder(String templateNormalOrder) { ServerSettings.templateNormalOrder = templateNormalOrder; }

    public static String getTemplatePriorOrder() { return templatePriorOrder; }
    public static void setTemplatePriorOrder(String templatePriorOrder) { ServerSettings.templatePriorOrder = templatePriorOrder; }

    /**
     * None of the CommonAccessEnum setters from here down has a getter; each stored value is read
     * only through its matching isVisible... method further down.
     */
    public static void setCommentAccess(Enums.CommonAccessEnum commentAccess) { ServerSettings.commentAccess = commentAccess; }

    /**
     * This single value drives both isUseClientInside and isUseDriverAtPlace; setting All makes
     * both return true.
     */
    public static void setDriverStates(Enums.DriverStates driverStates) {
        ServerSettings.driverStates = driverStates;
    }

    public static void setDestAdrAccess(Enums.CommonAccessEnum destAdrAccess) {
        ServerSettings.destAdrAccess = destAdrAccess;
    }

    public static void setAmountAccess(Enums.CommonAccessEnum amountAccess) {
        ServerSettings.amountAccess = amountAccess;
    }

    public static void setPhoneAccess(Enums.CommonAccessEnum phoneAccess) {
        ServerSettings.phoneAccess = phoneAccess;
    }

    public static void setClientNameAccess(Enums.CommonAccessEnum clientNameAccess) {
        ServerSettings.clientNameAccess = clientNameAccess;
    }

    public static void setTariffAccess(Enums.CommonAccessEnum tariffAccess) {
        ServerSettings.tariffAccess = tariffAccess;
    }

    public static void setPaymentTypeAccess(Enums.CommonAccessEnum paymentTypeAccess) {
        ServerSettings.paymentTypeAccess = paymentTypeAccess;
    }

    public static void setUdsNameAccess(Enums.CommonAccessEnum udsNameAccess) {
        ServerSettings.udsNameAccess = udsNameAccess;
    }

    public static void setPrizeAccess(Enums.CommonAccessEnum prizeAccess) {
        ServerSettings.prizeAccess = prizeAccess;
    }

    public static void setBonusAccess(Enums.CommonAccessEnum bonusAccess) {
        ServerSettings.bonusAccess = bonusAccess;
    }

    public static void setBankCardAccess(Enums.CommonAccessEnum bankCardAccess) {
        ServerSettings.bankCardAccess = bankCardAccess;
    }

    public static void setCustomerAccess(Enums.CommonAccessEnum customerAccess) {
        ServerSettings.customerAccess = customerAccess;
    }

    public static void setOrderTypeAccess(Enums.CommonAccessEnum orderTypeAccess) {
        ServerSettings.orderTypeAccess = orderTypeAccess;
    }

    public static void setClientSmsStatusAccess(Enums.CommonAccessEnum clientSmsStatusAccess) {
        ServerSettings.clientSmsStatusAccess = clientSmsStatusAccess;
    }

    public static void setClientCallBackStateAccess(Enums.CommonAccessEnum clientCallBackStateAccess) {
        ServerSettings.clientCallBackStateAccess = clientCallBackStateAccess;
    }

    /**
     * Returns -1 until a value is set, so a caller reading it before configuration gets a negative
     * number rather than zero.
     */
    public static int getAutoCloseBillTime() { return autoCloseBillTime; }
    public static void setAutoCloseBillTime(int autoCloseBillTime) { ServerSettings.autoCloseBillTime = autoCloseBillTime; }

    /**
     * Independent of autoCloseBillTime: this flag and the time are stored separately, and nothing
     * here checks one against the other.
     */
    public static boolean isAutoCloseBillEnabled() { return autoCloseBillEnabled; }
    public static void setAutoCloseBillEnabled(boolean autoCloseBillEnabled) { ServerSettings.autoCloseBillEnabled = autoCloseBillEnabled; }

    public static boolean isShowBill() { return showBill; }
    public static void setShowBill(boolean showBill) { ServerSettings.showBill = showBill; }

    public static boolean isUseEnableButtonAtPlaceInTime() { return useEnableButtonAtPlaceInTime; }
    public static void setUseEnableButtonAtPlaceInTime(boolean useEnableButtonAtPlaceInTime) {
        ServerSettings.useEnableButtonAtPlaceInTime = useEnableButtonAtPlaceInTime;
    }

    /**
     * Stored apart from its use flag above; with the field default of 0, reading it without a
     * prior set gives 0 whatever the flag says.
     */
    public static int getEnableButtonAtPlaceInTime() { return enableButtonAtPlaceInTime; }
    public static void setEnableButtonAtPlaceInTime(int enableButtonAtPlaceInTime) {
        ServerSettings.enableButtonAtPlaceInTime = enableButtonAtPlaceInTime;
    }

    public static boolean isUseEnableButtonAtPlaceInRadius() { return useEnableButtonAtPlaceInRadius; }
    public static void setUseEnableButtonAtPlaceInRadius(boolean useEnableButtonAtPlaceInRadius) {
        ServerSettings.useEnableButtonAtPlaceInRadius = useEnableButtonAtPlaceInRadius;
    }

    /**
     * Same arrangement as the time value: the number and its use flag are set separately and both
     * default to off or zero.
     */
    public static int getEnableButtonAtPlaceInRadius() { return enableButtonAtPlaceInRadius; }
    public static void setEnableButtonAtPlaceInRadius(int enableButtonAtPlaceInRadius) {
        ServerSettings.enableButtonAtPlaceInRadius = enableButtonAtPlaceInRadius;
    }

    public static boolean isUseStartWaitingOrderState() { return useStartWaitingOrderState; }
    public static void setUseStartWaitingOrderState(boolean useStartWaitingOrderState) {
        ServerSettings.useStartWaitingOrderState = useStartWaitingOrderState;
    }

    /**
     * This version number gates isCanRequestOrder (at least 123), isUseSubscribeOrders (at least
     * 138) and isUseShiftsForSelect (at least 146). For example, setting 140 turns on the first
     * two but not the third. The default of 0 leaves all three false.
     */
    public static int getExtraProtoVersion() { return extraProtoVersion; }
    public static void setExtraProtoVersion(int extraProtoVersion) { ServerSettings.extraProtoVersion = extraProtoVersion; }

    public static boolean isUsePriority() {
        return usePriority;
    }
    public static void setUsePriority(boolean usePriority) {
        ServerSettings.usePriority = usePriority;
    }

    public static boolean isShowOtherCrewsPriority() {
        return showOtherCrewsPriority;
    }
    public static void setShowOtherCrewsPriority(boolean showOtherCrewsPriority) {
        ServerSettings.showOtherCrewsPriority = showOtherCrewsPriority;
    }

    public static boolean isShowOtherCrewsState() {
        return showOtherCrewsState;
    }
    public static void setShowOtherCrewsState(boolean showOthersCrewState) {
        ServerSettings.showOtherCrewsState = showOthersCrewState;
    }

    public static boolean isCanConnectClientAndDriver() {
        return canConnectClientAndDriver;
    }
    public static void setCanConnectClientAndDriver(boolean canConnectClientAndDriver) {
        ServerSettings.canConnectClientAndDriver = canConnectClientAndDriver;
    }

    public static boolean isCanReplenishBalanceMPos() {
        return canReplenishBalanceMPos;
    }
    public static void setCanReplenishBalanceMPos(boolean canReplenishBalanceMPos) {
        ServerSettings.canReplenishBalanceMPos = canReplenishBalanceMPos;
    }

    public static boolean isCanReplenishBalanceOnline() {
        return canReplenishBalanceOnline;
    }
    public static void setCanReplenishBalanceOnline(boolean canReplenishBalanceOnline) {
        ServerSettings.canReplenishBalanceOnline = canReplenishBalanceOnline;
    }

    public static boolean isUseDriverRelease() {
        return useDriverRelease;
    }
    public static void setUseDriverRelease(boolean useDriverRelease) {
        ServerSettings.useDriverRelease  = useDriverRelease;
    }

    public static boolean isUseDriverReleasePark() {
        return useDriverReleasePark;
    }
    public static void setUseDriverReleasePark(boolean useDriverReleasePark) {
        ServerSettings.useDriverReleasePark  = useDriverReleasePark;
    }

    /**
     * Returns the stored array itself, so changes made through the result alter the shared
     * setting. It is null until the setter has run.
     */
    public static int[] getDriverReleaseMinutesTemplates() {
        return driverReleaseMinutesTemplates;
    }
    /**
     * Keeps the caller's array reference as is, with no copy and no null check, so later writes
     * into that array by the caller show up here too.
     */
    public static void setDriverReleaseMinutesTemplates(int[] driverReleaseMinutesTemplates) {
        ServerSettings.driverReleaseMinutesTemplates = driverReleaseMinutesTemplates;
    }

    public static boolean isAllowCancelOrderInQueue() { return allowCancelOrderInQueue; }
    public static void setAllowCancelOrderInQueue(boolean allowCancelOrderInQueue) {
        ServerSettings.allowCancelOrderInQueue = allowCancelOrderInQueue;
    }

    public static boolean isAllowCancelPriorOrder() { return allowCancelPriorOrder; }
    public static void setAllowCancelPriorOrder(boolean allowCancelPriorOrder) {
        ServerSettings.allowCancelPriorOrder = allowCancelPriorOrder;
    }

    public static boolean isUseBorder() {
        return useBorder;
    }
    public static void setUseBorder(boolean useBorder) {
        ServerSettings.useBorder = useBorder;
    }

    public static boolean isAllowedSelectBorderType() {
        return allowedSelectBorderType;
    }
    public static void setAllowedSelectBorderType(boolean allowedSelectBorderType) {
        ServerSettings.allowedSelectBorderType = allowedSelectBorderType;
    }

    public static boolean isAccessAlarmButton() {
        return accessAlarmButton;
    }
    public static void setAccessAlarmButton(boolean accessAlarmButton) {
        ServerSettings.accessAlarmButton = accessAlarmButton;
    }

    public static boolean isUseWaitAlarmTimer() {
        return useWaitAlarmTimer;
    }
    public static void setUseWaitAlarmTimer(boolean useWaitAlarmTimer) {
        ServerSettings.useWaitAlarmTimer = useWaitAlarmTimer;
    }

    public static boolean isUseLongPressAlarm() {
        return useLongPressAlarm;
    }
    public static void setUseLongPressAlarm(boolean useLongPressAlarm) {
        ServerSettings.useLongPressAlarm = useLongPressAlarm;
    }

    /**
     * Starts at 0 and is returned unchanged; no range check is applied on set.
     */
    public static int getQueueOrdersCount() {
        return queueOrdersCount;
    }
    public static void setQueueOrdersCount(int queueOrdersCount) {
        ServerSettings.queueOrdersCount = queueOrdersCount;
    }

    public static int getAllowOrderRefuseAfterConfirmSec() {
        return allowOrderRefuseAfterConfirmSec;
    }
    public static void setAllowOrderRefuseAfterConfirmSec(int allowOrderRefuseAfterConfirmSec) {
        ServerSettings.allowOrderRefuseAfterConfirmSec = allowOrderRefuseAfterConfirmSec;
    }

    public static int getRejectOrderInQueueTimeSec() {
        return rejectOrderInQueueTimeSec;
    }
    public static void setRejectOrderInQueueTimeSec(int rejectOrderInQueueTimeSec) {
        ServerSettings.rejectOrderInQueueTimeSec = rejectOrderInQueueTimeSec;
    }

    public static boolean isIdentifyDestOnCoords() { return identifyDestOnCoords; }
    public static void setIdentifyDestOnCoords(boolean identifyDestOnCoords) { ServerSettings.identifyDestOnCoords = identifyDestOnCoords; }

    public static boolean isIdentifyAddressOnCoordsForBorder() { return identifyAddressOnCoordsForBorder; }
    public static void setIdentifyAddressOnCoordsForBorder(boolean identifyAddressOnCoordsForBorder) {
        ServerSettings.identifyAddressOnCoordsForBorder = identifyAddressOnCoordsForBorder;
    }

    public static boolean isReplaceNotPaidByCallDisp() { return replaceNotPaidByCallDisp; }
    public static void setReplaceNotPaidByCallDisp(boolean replaceNotPaidByCallDisp) { ServerSettings.replaceNotPaidByCallDisp = replaceNotPaidByCallDisp; }

    public static boolean isUseOrdersHistory() { return useOrdersHistory; }
    public static void setUseOrdersHistory(boolean useOrdersHistory) { ServerSettings.useOrdersHistory = useOrdersHistory; }

    public static boolean isUseAutoRegByCoords() { return useAutoRegByCoords; }
    public static void setUseAutoRegByCoords(boolean useAutoRegByCoords) { ServerSettings.useAutoRegByCoords = useAutoRegByCoords; }

    public static boolean isUseAcceptButton() { return useAcceptButton; }
    public static void setUseAcceptButton(boolean useAcceptButton) { ServerSettings.useAcceptButton = useAcceptButton; }

    /**
     * True for InCar or All. With the default All, both this and isUseDriverAtPlace return true
     * until another state is set.
     */
    public static boolean isUseClientInside() {
        return (driverStates == Enums.DriverStates.InCar || driverStates == Enums.DriverStates.All);
    }

    /**
     * True for AtPlace or All, so a setting of InCar makes this false while isUseClientInside
     * stays true.
     */
    public static boolean isUseDriverAtPlace() {
        return (driverStates == Enums.DriverStates.AtPlace || driverStates == Enums.DriverStates.All);
    }

    /**
     * Scans the list in order and returns the first entry whose clientGroupId equals groupId, so
     * if two entries share an id the later one is never returned. It returns null when nothing
     * matches or the list is null, and callers must handle that.
     */
    public static ClientGroupsAccess getClientNameAccessForGroupId(int groupId) {
        if (clientGroupsAccess != null)
            for (ClientGroupsAccess cga : clientGroupsAccess)
                if (groupId == cga.clientGroupId)
                    return cga;
        return null;
    }

    /**
     * A null argument leaves the current entries untouched, so null cannot be used to clear the
     * setting. Otherwise the list is created if missing or emptied, then refilled.
     */
    public static void setClientGroupsAccess(ArrayList<ClientGroupsAccess> newClientGroupsAccess) {
        if (newClientGroupsAccess != null) {
            if (clientGroupsAccess == null)
                clientGroupsAccess = new ArrayList<>();
            else
                clientGroupsAccess.clear();
            // Copies the entries one by one into the owned list, so later adds or removes on the
            // caller's list do not change this setting; the entry objects themselves are shared.
            for (ClientGroupsAccess cga : newClientGroupsAccess)
                clientGroupsAccess.add(cga);
        }
    }

    /**
     * Derived from extraProtoVersion only; there is no separate field for this capability.
     */
    public static boolean isCanRequestOrder() { return extraProtoVersion >= 123; }

    /**
     * Also feeds isVisibleShift, which turns on at version 146 even if useShift was never set.
     */
    public static boolean isUseShiftsForSelect() { return extraProtoVersion >= 146; }

    /**
     * Unlike setClientGroupsAccess, the setter stores the caller's list directly and accepts null.
     * The getter can then return null, and edits to the passed list change this setting.
     */
    public static ArrayList<String> getBannedAppList() { return bannedAppList; }
    public static void setBannedAppList(ArrayList<String> bannedAppList) { ServerSettings.bannedAppList = bannedAppList; }

    public static boolean isLongPressRegisterOnPark() { return longPressRegisterOnPark; }
    public static void setLongPressRegisterOnPark(boolean longPressRegisterOnPark) {
        ServerSettings.longPressRegisterOnPark = longPressRegisterOnPark;
    }

    public static boolean isUseRushHour() { return useRushHour; }
    public static void setUseRushHour(boolean useRushHour) {
        ServerSettings.useRushHour = useRushHour;
    }

    /**
     * Non-group checks such as this one always pass false as the group flag to isHaveAccess. With
     * the default bonusAccess of Always, the answer follows whatever Always yields for the given
     * state and direction.
     */
    public static boolean isVisibleBonus(Enums.OrderState orderState, boolean isIncomingOrder) {
        return bonusAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    public static boolean isVisibleBankCard(Enums.OrderState orderState, boolean isIncomingOrder) {
        return bankCardAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    /**
     * Package-private, unlike the bonus, bank card, prize and destination checks, so only code in
     * this package can ask it.
     */
    static boolean isVisibleOrderType(Enums.OrderState orderState, boolean isIncomingOrder) {
        return orderTypeAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    public static boolean isVisiblePrize(Enums.OrderState orderState, boolean isIncomingOrder) {
        return prizeAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    static boolean isVisiblePaymentType(Enums.OrderState orderState, boolean isIncomingOrder) {
        return paymentTypeAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    /**
     * One of four checks (phone, SMS status, client name, callback state) that pass the caller's
     * group flag through instead of false.
     */
    static boolean isVisiblePhone(Enums.OrderState orderState, boolean isIncomingOrder, boolean isGroupOrder) {
        return phoneAccess.isHaveAccess(orderState, isIncomingOrder, isGroupOrder);
    }
    static boolean isVisibleClientSmsStatus(Enums.OrderState orderState, boolean isIncomingOrder, boolean isGroupOrder) {
        return clientSmsStatusAccess.isHaveAccess(orderState, isIncomingOrder, isGroupOrder);
    }
    static boolean isVisibleComment(Enums.OrderState orderState, boolean isIncomingOrder) {
        return commentAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    public static boolean isVisibleDestAdr(Enums.OrderState orderState, boolean isIncomingOrder) {
        return destAdrAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    static boolean isVisibleAmount(Enums.OrderState orderState, boolean isIncomingOrder) {
        return amountAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    /**
     * The group flag lets the same clientNameAccess value give a different answer for group
     * orders. getClientNameAccessForGroupId is a separate lookup and is not consulted here.
     */
    static boolean isVisibleClientName(Enums.OrderState orderState, boolean isIncomingOrder, boolean isGroupOrder) {
        return clientNameAccess.isHaveAccess(orderState, isIncomingOrder, isGroupOrder);
    }
    static boolean isVisibleTariff(Enums.OrderState orderState, boolean isIncomingOrder) {
        return tariffAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    static boolean isVisibleUdsName(Enums.OrderState orderState, boolean isIncomingOrder) {
        return udsNameAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    static boolean isVisibleCustomer(Enums.OrderState orderState, boolean isIncomingOrder) {
        return customerAccess.isHaveAccess(orderState, isIncomingOrder, false);
    }
    static boolean isVisibleClientCallBackState(Enums.OrderState orderState, boolean isIncomingOrder, boolean isGroupOrder) {
        return clientCallBackStateAccess.isHaveAccess(orderState, isIncomingOrder, isGroupOrder);
    }


    /**
     * True only for ByDistance. With the default BySourceTime, or any other sort type, it returns
     * false.
     */
    public static boolean isSortedByDistance() {
        return (ordersSortType == Enums.OrdersSortType.ByDistance);
    }
    public static void setOrdersSortType(Enums.OrdersSortType ordersSortType) {
        ServerSettings.ordersSortType = ordersSortType;
    }

    /**
     * Reads the version through its getter rather than the field; the result is the same.
     */
    static boolean isUseSubscribeOrders() {
        return (getExtraProtoVersion() >= 138);
    }

    public static boolean isUseAGPS() { return useAGPS; }
    public static void setUseAGPS(boolean useAGPS) {
        ServerSettings.useAGPS = useAGPS;
    }

    public static boolean isUseAGPSInTaximeter() { return useAGPSInTaximeter; }
    public static void setUseAGPSInTaximeter(boolean useAGPSInTaximeter) { ServerSettings.useAGPSInTaximeter = useAGPSInTaximeter; }

    /**
     * A single flag read as is; no unit conversion happens in this class.
     */
    public static boolean isUseMilesAndFeet() { return useMilesAndFeet; }
    public static void setUseMilesAndFeet(boolean useMilesAndFeet) { ServerSettings.useMilesAndFeet = useMilesAndFeet; }

    /**
     * The setter's parameter name differs from the field, so the plain assignment needs no class
     * qualifier.
     */
    public static int getTaxophoneOrderTimeBlock() { return taxophoneOrderTimeBlock; }
    public static void setTaxophoneOrderTimeBlock(int timeBlock) { taxophoneOrderTimeBlock = timeBlock; }

    /**
     * Returned as a plain name; turning it into a Charset is left to callers, so an unsupported
     * name only fails where it is used.
     */
    public static String getCharsetName() { return charsetName; }
    public static void setCharsetName(String charsetName) { ServerSettings.charsetName = charsetName; }

    /**
     * True if useShift is set or the protocol version is at least 146. For example, useShift false
     * with version 150 gives true.
     */
    public static boolean isVisibleShift() { return useShift || isUseShiftsForSelect(); }
    public static void setUseShift(boolean useShift) { ServerSettings.useShift = useShift; }

    public static boolean isUseShortSourceAddressBeforeAccept() { return useShortSourceAddressBeforeAccept; }
    public static void setUseShortSourceAddressBeforeAccept(boolean useShortSourceAddressBeforeAccept) {
        ServerSettings.useShortSourceAddressBeforeAccept = useShortSourceAddressBeforeAccept;
    }

    /**
     * True only when all three flags are set. For example, forbidViewOrderDetailsBeforeAccept true
     * with useAcceptButton false gives false, so setting the forbid flag alone has no effect.
     */
    public static boolean isForbidViewOrderDetailsBeforeAccept() { return (useAcceptButton && useFastGetOrderButton && forbidViewOrderDetailsBeforeAccept); }
    public static void setForbidViewOrderDetailsBeforeAccept(boolean forbidViewOrderDetailsBeforeAccept) {
        ServerSettings.forbidViewOrderDetailsBeforeAccept = forbidViewOrderDetailsBeforeAccept;
    }

    /**
     * Field defaults below are what every getter returns before the matching setter is called.
     */
    private static boolean dontShowParks = false;
    private static boolean useFastGetOrderButton = false;
    private static byte fastGetOrderButtonMinute = -1;
    private static String templateNormalOrder = "";
    private static String templatePriorOrder = "";

    /**
     * Neither of these has an initializer, so both start false by Java's default for boolean
     * fields.
     */
    private static boolean allowCancelOrderInQueue;
    private static boolean allowCancelPriorOrder;

    /**
     * Comment, bonus, bank card, customer and order type start as Always. Every other access field
     * starts as Never until the server sets it.
     */
    private static Enums.CommonAccessEnum commentAccess = Enums.CommonAccessEnum.Always;
    private static Enums.DriverStates driverStates = Enums.DriverStates.All;
    private static Enums.CommonAccessEnum destAdrAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum amountAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum phoneAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum clientNameAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum tariffAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum paymentTypeAccess = Enums.CommonAccessEnum.Never;

    private static Enums.CommonAccessEnum udsNameAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum prizeAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum bonusAccess = Enums.CommonAccessEnum.Always;
    private static Enums.CommonAccessEnum bankCardAccess = Enums.CommonAccessEnum.Always;
    private static Enums.CommonAccessEnum customerAccess = Enums.CommonAccessEnum.Always;
    private static Enums.CommonAccessEnum orderTypeAccess = Enums.CommonAccessEnum.Always;
    private static Enums.CommonAccessEnum clientSmsStatusAccess = Enums.CommonAccessEnum.Never;
    private static Enums.CommonAccessEnum clientCallBackStateAccess = Enums.CommonAccessEnum.Never;

    private static int autoCloseBillTime = -1;
    private static boolean autoCloseBillEnabled = false;
    private static boolean showBill = true;
    private static boolean useEnableButtonAtPlaceInTime = false;
    private static int enableButtonAtPlaceInTime = 0;
    private static boolean useEnableButtonAtPlaceInRadius = false;
    private static int enableButtonAtPlaceInRadius = 0;
    private static boolean useStartWaitingOrderState = false;

    /**
     * Zero keeps every version-gated capability off until a real version is set.
     */
    private static int extraProtoVersion = 0;
    private static boolean usePriority = false;
    private static boolean showOtherCrewsPriority = false;
    private static boolean showOtherCrewsState = false;
    private static boolean canConnectClientAndDriver = false;
    private static boolean canReplenishBalanceMPos = false;
    private static boolean canReplenishBalanceOnline = false;

    private static boolean useDriverRelease = false;
    private static boolean useDriverReleasePark = false;
    /**
     * Starts null, so getDriverReleaseMinutesTemplates must be null-checked before any setter has
     * run.
     */
    private static int[] driverReleaseMinutesTemplates = null;

    /**
     * These four flags start true, unlike most boolean settings here, which start false.
     */
    private static boolean useBorder = true;
    private static boolean allowedSelectBorderType = true;
    private static boolean accessAlarmButton = true;
    private static boolean useWaitAlarmTimer = true;
    private static boolean useLongPressAlarm = false;

    private static int queueOrdersCount = 0;
    private static int allowOrderRefuseAfterConfirmSec = 0;
    private static int rejectOrderInQueueTimeSec = 0;
    private static boolean identifyDestOnCoords = false;
    private static boolean identifyAddressOnCoordsForBorder = false;
    private static boolean replaceNotPaidByCallDisp = false;
    private static boolean useOrdersHistory = false;
    private static boolean useAutoRegByCoords = false;
    private static boolean useAcceptButton = false;
    /**
     * Starts as an empty list rather than null. setClientGroupsAccess only clears and refills it,
     * so it stays non-null here.
     */
    private static ArrayList<ClientGroupsAccess> clientGroupsAccess = new ArrayList<>();
    /**
     * Starts empty, but setBannedAppList can replace it with any list, including null.
     */
    private static ArrayList<String> bannedAppList = new ArrayList<>();

    private static boolean longPressRegisterOnPark = true;
    private static boolean useRushHour  = false;

    private static Enums.OrdersSortType ordersSortType = Enums.OrdersSortType.BySourceTime;

    private static boolean useAGPS = false;
    private static boolean useAGPSInTaximeter = false;

    private static boolean useMilesAndFeet = false;

    private static int taxophoneOrderTimeBlock = 0;

    /**
     * Java's name for the Windows-1251 code page, used until a server value replaces it.
     */
    private static String charsetName = "Cp1251";

    private static boolean useShift = false;

    private static boolean useShortSourceAddressBeforeAccept = false;

    /**
     * Read only through isForbidViewOrderDetailsBeforeAccept, which also requires useAcceptButton
     * and useFastGetOrderButton.
     */
    private static boolean forbidViewOrderDetailsBeforeAccept = false;
}
