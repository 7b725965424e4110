package ru.zenrenix.www.Network;

import java.util.Arrays;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.misc.Enums.GPRSOrderStateEnum;
import ru.zenrenix.www.misc.Enums.MeetOrderExtraInfoForEnum;
import ru.zenrenix.www.misc.Enums.OrderCreationWayEnum;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {
    private OrderListItem currentOrder;
    private byte[] inBuffer;
    private String charsetName;
    private OrderList parkingOrders;
    private MeetOrderExtraInfoForEnum meetOrderExtraInfoFor;

    private void recvOrderExtraInfoList15() {
        Logger.debug("recvOrderExtraInfoList15");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for(int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean canUseBonus = inBuffer[pos] == 1;
            pos++;
            float bankCardSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float cashSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float cashlessSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float bonusSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            boolean clientUseBonus = inBuffer[pos++] == 1;
            float clientBonusBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float clientBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            float clientMinBalance = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;
            boolean clientUseMinBalance = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.canUseBonus != canUseBonus || currentOrder.bankCardSum != bankCardSum || currentOrder.cashSum != cashSum || currentOrder.cashlessSum != cashlessSum || currentOrder.bonusSum != bonusSum || currentOrder.clientUseBonus != clientUseBonus || currentOrder.clientBonusBalance != clientBonusBalance || currentOrder.clientBalance != clientBalance || currentOrder.clientMinBalance != clientMinBalance || currentOrder.clientUseMinBalance != clientUseMinBalance) {
                        currentOrder.canUseBonus = canUseBonus;
                        currentOrder.cashSum = cashSum;
                        currentOrder.bankCardSum = bankCardSum;
                        currentOrder.cashlessSum = cashlessSum;
                        currentOrder.bonusSum = bonusSum;
                        currentOrder.clientUseBonus = clientUseBonus;
                        currentOrder.clientBonusBalance = clientBonusBalance;
                        currentOrder.clientBalance = clientBalance;
                        currentOrder.clientMinBalance = clientMinBalance;
                        currentOrder.clientUseMinBalance = clientUseMinBalance;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.canUseBonus = canUseBonus;
                    oi.cashSum = cashSum;
                    oi.bankCardSum = bankCardSum;
                    oi.cashlessSum = cashlessSum;
                    oi.bonusSum = bonusSum;
                    oi.clientUseBonus = clientUseBonus;
                    oi.clientBonusBalance = clientBonusBalance;
                    oi.clientBalance = clientBalance;
                    oi.clientMinBalance = clientMinBalance;
                    oi.clientUseMinBalance = clientUseMinBalance;
                }
            }
        }
    }

    private void recvOrderExtraInfoList16() {
        Logger.debug("recvOrderExtraInfoList16");

        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int clientGroupId  = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int strLen = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String clientGroupName = Utils.ByteaToString(inBuffer, pos, strLen, charsetName);
            pos += strLen;
            int creationWayInt = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            OrderCreationWayEnum creationWay = OrderCreationWayEnum.parseOf(creationWayInt);
            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientGroupId != clientGroupId || !currentOrder.clientGroupName.equals(clientGroupName) || currentOrder.creationWay != creationWay) {
                        currentOrder.clientGroupId = clientGroupId;
                        currentOrder.clientGroupName = clientGroupName;
                        currentOrder.creationWay = creationWay;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientGroupId = clientGroupId;
                    oi.clientGroupName = clientGroupName;
                    oi.creationWay = creationWay;
                }
            }
        }
    }

    private void recvOrderExtraInfoList17() {
        Logger.debug("recvOrderExtraInfoList17");

        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int sourceZoneId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int destZoneId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int stopZonesCount = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            if (stopZonesCount < 0 || stopZonesCount > (inBuffer.length - pos) / 4) {
                Logger.debug("recvOrderExtraInfoList17: invalid stop zones count " + stopZonesCount);
                return;
            }
            int[] stopZones = new int[stopZonesCount];
            for (int j = 0; j < stopZonesCount; j++) {
                stopZones[j] = Utils.ByteaToInt(inBuffer, pos);
                pos += 4;
            }
            int discountId = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String discountName = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.sourceZoneId != sourceZoneId || currentOrder.destZoneId != destZoneId
                            || currentOrder.discountId != discountId || !currentOrder.discountName.equals(discountName)
                            || !Arrays.equals(currentOrder.stopZones, stopZones)) {
                        currentOrder.sourceZoneId = sourceZoneId;
                        currentOrder.destZoneId = destZoneId;
                        currentOrder.stopZones = stopZones;
                        currentOrder.discountId = discountId;
                        currentOrder.discountName = discountName;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceZoneId = sourceZoneId;
                    oi.destZoneId = destZoneId;
                    oi.stopZones = stopZones;
                    oi.discountId = discountId;
                    oi.discountName = discountName;
                }
            }
        }
    }

    private void recvOrderExtraInfoList18() {
        Logger.debug("recvOrderExtraInfoList18");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean yandexCreditCardPayment = inBuffer[pos++] == 1;;
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.yandexCreditCardPayment != yandexCreditCardPayment) {
                        currentOrder.yandexCreditCardPayment = yandexCreditCardPayment;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.yandexCreditCardPayment = yandexCreditCardPayment;
                }
            }
        }
    }

    private void recvOrderExtraInfoList19() {
        Logger.debug("recvOrderExtraInfoList19");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean isDistanceFromReleaseCoord = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.isDistanceFromReleaseCoord != isDistanceFromReleaseCoord) {
                        currentOrder.isDistanceFromReleaseCoord = isDistanceFromReleaseCoord;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.isDistanceFromReleaseCoord = isDistanceFromReleaseCoord;
                }
            }
        }
    }

    private void recvOrderExtraInfoList20() {
        Logger.debug("recvOrderExtraInfoList20");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            GPRSOrderStateEnum gprsState = GPRSOrderStateEnum.value(Utils.ByteaToInt(inBuffer, pos));
            pos += 4;
            long gprsStateTime = Utils.unixTime2Date(Utils.ByteaToInt(inBuffer, pos)).getTime();
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.gprsState != gprsState || currentOrder.gprsStateTime != gprsStateTime) {
                        currentOrder.gprsState = gprsState;
                        currentOrder.gprsStateTime =  gprsStateTime;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.gprsState = gprsState;
                    oi.gprsStateTime = gprsStateTime;
                }
            }
        }
    }

    private void recvOrderExtraInfoList21() {
        Logger.debug("recvOrderExtraInfoList21");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int clientSmsStatus = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int callBackToClientState = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientSmsStatus != clientSmsStatus || currentOrder.callBackToClientState != callBackToClientState) {
                        currentOrder.clientSmsStatus = clientSmsStatus;
                        currentOrder.callBackToClientState =  callBackToClientState;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientSmsStatus = clientSmsStatus;
                    oi.callBackToClientState = callBackToClientState;
                }
            }
        }
    }

    private void recvOrderExtraInfoList22() {
        Logger.debug("recvOrderExtraInfoList22");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int sourceTime = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.sourceTime != sourceTime) {
                        currentOrder.sourceTime = sourceTime;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceTime = sourceTime;
                }
            }
        }
    }

    private void recvOrderExtraInfoList23() {
        Logger.debug("recvOrderExtraInfoList23");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean isRealPrior = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.isRealPrior != isRealPrior) {
                        currentOrder.isRealPrior = isRealPrior;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.isRealPrior = isRealPrior;
                }
            }
        }
    }

    private void recvOrderExtraInfoList24() {
        Logger.debug("recvOrderExtraInfoList24");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean useMaxBonusSum = inBuffer[pos++] == 1;
            float maxBonusSum = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.useMaxBonusSum != useMaxBonusSum || currentOrder.maxBonusSum != maxBonusSum) {
                        currentOrder.useMaxBonusSum = useMaxBonusSum;
                        currentOrder.maxBonusSum = maxBonusSum;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.useMaxBonusSum = useMaxBonusSum;
                    oi.maxBonusSum = maxBonusSum;
                }
            }
        }
    }

    private void recvOrderExtraInfoList25() {
        Logger.debug("recvOrderExtraInfoList25");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            boolean clientUseBankCard = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (currentOrder.clientUseBankCard != clientUseBankCard) {
                        currentOrder.clientUseBankCard = clientUseBankCard;
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.clientUseBankCard = clientUseBankCard;
                }
            }
        }
    }

    private void recvOrderExtraInfoList26() {
        Logger.debug("recvOrderExtraInfoList26");
        int pos = 0;
        int cnt = Utils.ByteaToShort(inBuffer, pos);
        pos += 2;

        for (int i = 0; i < cnt; i++) {
            int orderID = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            int len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String source = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String dest = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String counterName = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            float amount = Utils.ByteaToFloat(inBuffer, pos);
            pos += 4;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String clientPhone = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String comments = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            len = Utils.ByteaToInt(inBuffer, pos);
            pos += 4;
            String customer = Utils.ByteaToString(inBuffer, pos, len, charsetName);
            pos += len;

            boolean crewCanGetOrder = inBuffer[pos++] == 1;
            boolean isShowSourceTime = inBuffer[pos++] == 1;

            if (meetOrderExtraInfoFor != MeetOrderExtraInfoForEnum.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == orderID) {
                    if (!currentOrder.sourceAddress.equals(source) || !currentOrder.name.equals(source)
                            || !currentOrder.destAddress.equals(dest) || !currentOrder.counterName.equals(counterName)
                            || !currentOrder.clientPhone.equals(clientPhone) || !currentOrder.comments.equals(comments)
                            || !currentOrder.customer.equals(customer) || currentOrder.isShowSourceTime != isShowSourceTime
                            || currentOrder.crewCanGetOrder != crewCanGetOrder || currentOrder.amount != amount) {
                        currentOrder.sourceAddress = source;
                        currentOrder.name = source;
                        currentOrder.destAddress = dest;
                        currentOrder.counterName = counterName;
                        currentOrder.clientPhone = clientPhone;
                        currentOrder.comments = comments;
                        currentOrder.customer = customer;
                        currentOrder.isShowSourceTime = isShowSourceTime;
                        currentOrder.crewCanGetOrder = crewCanGetOrder;
                        currentOrder.amount = amount;

                        currentOrder.configureRoute();
                    }
                }
            } else {
                OrderListItem oi = parkingOrders.getByID(orderID);
                if (oi != null) {
                    oi.sourceAddress = source;
                    oi.name = source;
                    oi.destAddress = dest;
                    oi.counterName = counterName;
                    oi.clientPhone = clientPhone;
                    oi.comments = comments;
                    oi.customer = customer;
                    oi.isShowSourceTime = isShowSourceTime;
                    oi.crewCanGetOrder = crewCanGetOrder;
                    oi.amount = amount;

                    oi.configureRoute();
                }
            }
        }
    }
}
