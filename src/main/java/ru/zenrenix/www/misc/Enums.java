/*
 * Groups the app's enum types. Most numbered enums store a code and offer a lookup that scans
 * values() and falls back to a fixed constant for unknown codes, so the lookup never returns null.
 * Some also give localized names through Core.getString. The fallback differs from enum to enum,
 * so check each one before relying on it.
 */
package ru.zenrenix.www.misc;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class Enums {
    public enum OrdersSortType {
        BySourceTime,
        ByDistance
    }

    public enum TemplateType {
        User,
        System
    }

    /**
     * Codes run from -1 for Button up to 2. value() maps unknown codes to User, not to Button.
     */
    public enum CollectionType {
        Button(-1),
        User(0),
        System(1),
        Default(2);

        private int number;

        CollectionType(int _number) {
            number = _number;
        }

        public int getNumber() {
            return number;
        }

        public static CollectionType value(int v) {
            for (CollectionType et : CollectionType.values()) {
                if (et.number == v) {
                    return et;
                }
            }
            return CollectionType.User;
        }

        @Override
        public String toString() {
            // value(number) resolves back to this constant, so each entry gets its own localized
            // label. The super call at the end runs only if a constant has no case.
            switch (value(number)) {
                case Button:
                    return Core.getString(R.string.btn_add);

                case User:
                    return Core.getString(R.string.s_user);

                case System:
                    return Core.getString(R.string.s_system);

                case Default:
                    return Core.getString(R.string.s_default);
            }

            return super.toString();
        }

        /**
         * Compares codes; each code belongs to exactly one constant, so this matches an identity
         * check.
         */
        public boolean isSystem() {
            return getNumber() == System.getNumber();
        }

        public boolean isDefault() {
            return getNumber() == Default.getNumber();
        }
    }

    /**
     * Negative codes mark unconfirmed or cancelled orders, and the positive codes follow the
     * order's progress. value() maps unknown codes to None.
     */
    public enum GPRSOrderStateEnum {
        UnConfirmed(-3),
        CancelledDisp(-2),
        CancelledDrv(-1),
        None(0),
        Confirmed(1),
        Accepted(2),
        AtPlace(3),
        Inside(4);

        private int number;

        GPRSOrderStateEnum(int _number) {
            number = _number;
        }

        public int getNumber() {
            return number;
        }

        public static GPRSOrderStateEnum value(int v) {
            for (GPRSOrderStateEnum et : GPRSOrderStateEnum.values()) {
                if (et.number == v) {
                    return et;
                }
            }
            return GPRSOrderStateEnum.None;
        }
    }

    public static enum ButtonColorEnum {green, yellow, blue, simple, red};

    public enum OrderViewActEnum {
        None(0),
        GetOrder(1),
        CurrentOrder(2),
        TakePreOrder(3),
        MyPreOrder(4),
        InsideOrder(5),
        InQueueOrder(6),
        RequestOrder(7),
        OrderHistory(8);

        private int number;

        OrderViewActEnum(int _number) {
            number = _number;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Unknown codes give None.
         */
        public static OrderViewActEnum value(int v) {
            for (OrderViewActEnum et : OrderViewActEnum.values()) {
                if (et.number == v) {
                    return et;
                }
            }
            return OrderViewActEnum.None;
        }

        /**
         * Park ids -2, -3 and -4 map to TakePreOrder, MyPreOrder and InQueueOrder. Every other id,
         * for example 17 or 0, gives GetOrder.
         */
        public static OrderViewActEnum getOrderViewActEnumByParkId(int parkId) {
            switch (parkId) {
                case -2:
                    return TakePreOrder;
                case -3:
                    return MyPreOrder;
                case -4:
                    return InQueueOrder;
                default:
                    return GetOrder;
            }
        }

        public boolean isGetOrder() {
            return this == GetOrder;
        }

        public boolean isCurrentOrder() {
            return this == CurrentOrder;
        }

        public boolean isMyPreOrder() {
            return this == MyPreOrder;
        }
    }

    ;

    public enum StatusPoint {
        start, finish, stop, release
    }

    public enum MPosReaderEnum {
        None(0),
        LifePay(1),
        TwoCan(2);

        private int number;

        private MPosReaderEnum(int i) {
            number = i;
        }

        /**
         * Unknown codes give None.
         */
        public static MPosReaderEnum parseOf(int v) {
            for (MPosReaderEnum rt : MPosReaderEnum.values()) {
                if (rt.number == v) {
                    return rt;
                }
            }
            return MPosReaderEnum.None;
        }


        @Override
        public String toString() {
            // TwoCan shows as "2Can", so for this constant toString and name() differ.
            switch (parseOf(number)) {
                case None:
                    return "None";

                case LifePay:
                    return "LifePay";
                case TwoCan:
                    return "2Can";
            }

            return super.toString();
        }

    }

    public enum NetworkStateEnum {
        connected(0), disconected(1);
        private int number;

        NetworkStateEnum(int state) {
            number = state;
        }

        public int getNumber() {
            return number;
        }
    }

    public enum MeetOrderExtraInfoForEnum {
        PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER
    }

    ;

    public enum AppNavigator {
        None, TMNavigator, CityGuide, YandexNavigator, GoogleMaps, Waze;

        @Override
        public String toString() {
            // Each navigator label is the shared "use app" string, a space and the app name. None
            // falls through to the "not used" string.
            switch (this) {
                case TMNavigator:
                    return Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_tm_navigate);
                case CityGuide:
                    return Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_city_guide);
                case YandexNavigator:
                    return Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_yandex_navigate);
                case GoogleMaps:
                    return Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_google_maps);
                case Waze:
                    return Core.getString(R.string.pref_route_use_app) + " " + Core.getString(R.string.pref_route_app_waze);

            }
            return Core.getString(R.string.pref_route_not_use);
        }
    }


    public static enum OrderState {
        /**
         * Codes run from -2 to 4. This enum has no lookup from an int, and getNumber is
         * package-private.
         */
        Border(-2), None(-1), NewOrder(0), Confirmed(1), Accepted(2), AtPlace(3), Inside(4);
        private int number;

        OrderState(int i) {
            number = i;
        }

        int getNumber() {
            return number;
        }

        public boolean isBorder() {
            return number == Border.number;
        }

        public boolean isNone() {
            return number == None.number;
        }

        public boolean isInside() {
            return number == Inside.number;
        }

        public boolean isAtPlace() {
            return number == AtPlace.number;
        }

        public boolean isAccepted() {
            return (number == Accepted.number);
        }

        public boolean isConfirmed() {
            return number == Confirmed.number;
        }

        public boolean isNewOrder() {
            return number == NewOrder.number;
        }

        public boolean isConfirmedOrAccepted() {
            return isConfirmed() || isAccepted();
        }

        /**
         * True for None, NewOrder and Confirmed. Border counts as neither before nor after
         * acceptance.
         */
        public boolean isBeforeAccepted() {
            return isNone() || isNewOrder() || isConfirmed();
        }
    }

    public enum AmountModify {
        Always(0), IfZero(1), Never(2);

        private int number;

        private AmountModify(int i) {
            number = i;
        }

        /**
         * Unknown codes default to Always.
         */
        public static AmountModify parseOf(int v) {
            for (AmountModify rt : AmountModify.values()) {
                if (rt.number == v) {
                    return rt;
                }
            }
            return AmountModify.Always;
        }

        public boolean isNever() {
            return this == Never;
        }

        public boolean isIfZero() {
            return this == IfZero;
        }
    }

    public enum OrderCreationWayEnum {
        Oper(1), SMS(2), Market(3), CommonAPI(4), TMTAPI(5), TMTaxiCaller(6), Driver(7), DailyOrder(8), None(-1);

        private int number;

        private OrderCreationWayEnum(int i) {
            number = i;
        }

        public int getNumber() {
            return number;
        }

        /**
         * Uses an explicit switch instead of a values() scan. Codes outside 1 to 8 give None,
         * whose own code is -1.
         */
        public static OrderCreationWayEnum parseOf(int value) {
            switch (value) {
                case 1:
                    return Oper;
                case 2:
                    return SMS;
                case 3:
                    return Market;
                case 4:
                    return CommonAPI;
                case 5:
                    return TMTAPI;
                case 6:
                    return TMTaxiCaller;
                case 7:
                    return Driver;
                case 8:
                    return DailyOrder;
            }

            return None;
        }

        public boolean isTMTaxiCaller() {
            return this == TMTaxiCaller;
        }
    }

    ;

    public enum ParkColor {NoParking, NoOrders, HasOrdersNoCars, HasOrdersAndCars, CurrentPark}

    ;

    public enum CommonAccessEnum {
        Always(0), FreeOrdersParking(1), AfterAtPlace(2), AfterInCar(3), Never(4), AfterAccepted(5), AfterClientAbsent(6);

        private int number;

        private CommonAccessEnum(int i) {
            number = i;
        }

        /**
         * Unknown codes default to Always, which grants access in every case.
         */
        public static CommonAccessEnum parseOf(int v) {
            for (CommonAccessEnum rt : CommonAccessEnum.values()) {
                if (rt.number == v) {
                    return rt;
                }
            }
            return CommonAccessEnum.Always;
        }

        /**
         * Never always gives false. FreeOrdersParking ignores the order state and needs only a
         * non-incoming order. AfterClientAbsent needs AtPlace plus the client-absent flag. For
         * example, AfterAccepted gives false for Confirmed and true for Accepted.
         */
        public boolean isHaveAccess(OrderState state, boolean isIncoming, boolean isOrderClientAbsent) {
            return this == Always ||
                    (this == AfterAtPlace && (state == OrderState.AtPlace || state == OrderState.Inside)) ||
                    (this == AfterInCar && state == OrderState.Inside) ||
                    (this == AfterAccepted && (state == OrderState.AtPlace || state == OrderState.Inside || state == OrderState.Accepted)) ||
                    (this == FreeOrdersParking && !isIncoming) ||
                    (this == AfterClientAbsent && (state == OrderState.AtPlace && isOrderClientAbsent));
        }
    }

    ;

    public enum DriverStates {
        None(0), AtPlace(1), InCar(2), All(3);

        private int number;

        private DriverStates(int i) {
            number = i;
        }

        /**
         * Unknown codes give None.
         */
        public static DriverStates parseOf(int v) {
            for (DriverStates rt : DriverStates.values()) {
                if (rt.number == v) {
                    return rt;
                }
            }
            return DriverStates.None;
        }
    }
}
