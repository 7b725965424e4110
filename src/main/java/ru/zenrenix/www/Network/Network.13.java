package ru.zenrenix.www.Network;

import android.os.Bundle;
import java.util.ArrayList;
import ru.zenrenix.www.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.Storage.OrderFilter.FiltersCollection;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.Shift.Shift;
import ru.zenrenix.www.misc.DistribOrdersParamsMisc;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Основной класс для работы с сервером.
 */
public class Network {

    private byte[] inBuffer;
    private String charsetName;

    /**
     * Проверяет количество элементов, пришедшее в посылке, по оставшемуся размеру буфера
     */
    private int checkCount(int count, int offset, int itemSize) {
        if (count < 0 || count > (inBuffer.length - offset) / itemSize)
            throw new IllegalArgumentException("Invalid count: " + count);
        return count;
    }

    /**
     * Пришли данные по оплате
     */
    private void recvConfirmPayment() {
        int offset = 0;

        try {
            int stringSize = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            String payment = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

            Bundle b = new Bundle();
            b.putString("payment", payment);
            sendDataHandler(91, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Читаем тип доступа к заказам и таймаут автоматического закрытия счета
     */
    private void recvOrderTypeAccessAndAutoCloseBillTime() {
        int offset = 0;

        byte orderTypeAccess = inBuffer[offset++];
        int autoCloseBillTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        boolean autoCloseBillEnabled = inBuffer[offset++] == 1;

        Bundle b = new Bundle();
        b.putByte("orderTypeAccess", orderTypeAccess);
        b.putInt("autoCloseBillTime", autoCloseBillTime);
        b.putBoolean("autoCloseBillEnabled", autoCloseBillEnabled);
        sendDataHandler(93, b);
    }

    /**
     * Пришел адрес для освобождения и его координаты
     */
    private void recvDriverReleaseAddressAndCoords() {
        int offset = 0;

        try {
            int addressSize = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            RoutePoint routePoint = new RoutePoint();
            routePoint.name = Utils.ByteaToString(inBuffer, offset, addressSize, charsetName);
            offset += addressSize;

            routePoint.lat = Utils.ByteaToFloat(inBuffer, offset);
            offset += 4;
            routePoint.lon = Utils.ByteaToFloat(inBuffer, offset);

            Bundle b = new Bundle();
            b.putSerializable("routePoint", routePoint);
            sendDataHandler(94, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Настройки освобождения от заказа
     */
    private void recvDriverReleaseSettings() {

        int offset = 0;

        try {

            boolean useDriverReleasePark = inBuffer[offset++] == 1;

            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(count, offset, 4);

            int[] driverReleaseMinutesTemplates = new int[count];

            for (int i = 0; i < count; i++) {
                driverReleaseMinutesTemplates[i] = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
            }

            Bundle b = new Bundle();
            b.putBoolean("useDriverReleasePark", useDriverReleasePark);
            b.putIntArray("driverReleaseMinutesTemplates", driverReleaseMinutesTemplates);
            sendDataHandler(96, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Пришли параметры для распределения заказов
     */
    private void recvDistribOrdersParams(int readSize) {
        try {
            int offset = 0;

            int count = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(count, offset, 9);

            DistribOrdersParamsMisc.DistribOrdersParam[] distribs = new DistribOrdersParamsMisc.DistribOrdersParam[count];

            for (int i = 0; i < count; i++) {
                DistribOrdersParamsMisc.DistribOrdersParam distrib = new DistribOrdersParamsMisc.DistribOrdersParam();

                distrib.type = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                distrib.use = inBuffer[offset++] == 1;

                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String values = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                switch (DistribOrdersParamsStorage.DistribOrdersParamsEnum.value(distrib.type)) {
                    case SourceAddressRadius: {
                        String[] splitted = values.split(";");
                        for (String splittedValue : splitted) {
                            distrib.values.add(splittedValue.replaceAll(";", ""));
                        }

                        distrib.values = Utils.sortDistance(distrib.values);

                        break;
                    }
                    case SourceTimeLimit: {
                        String[] splitted = values.split(";");
                        for (String splittedValue : splitted) {
                            distrib.values.add(splittedValue.replaceAll(";", ""));
                        }

                        distrib.values = Utils.sortDistance(distrib.values);
                        break;
                    }
                    default:

                        break;
                }

                // Заносим параметр в массив
                distribs[i] = distrib;
            }

            // Признак показывать или нет настройку на распределение
            // если посылка закончилась и пришло хоть одно значение, то всегда показываем
            // нет - смотрим по последнему признаку
            boolean canTurnOffDistrib = ((offset == readSize) && (distribs.length > 0)) || (inBuffer[offset++] == 1);

            Bundle b = new Bundle();
            b.putSerializable("distribs", distribs);
            b.putBoolean("canTurnOffDistrib", canTurnOffDistrib);
            sendDataHandler(95, b);

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Пришла информация о возможности самостоятельно отменить заказ
     */
    private void recvAllowCancelOrderInQueue() {
        Bundle b = new Bundle();
        b.putBoolean("allow", inBuffer[0] == 1);
        sendDataHandler(97, b);
    }


    // приходит кодировка, в которой будет работать протокол
    private void recvCharsetName() {
        int charsetNumber = Utils.ByteaToInt(inBuffer, 0);
        charsetName = String.format("Cp%d", charsetNumber);

        Bundle b = new Bundle();
        b.putString("val1", charsetName);
        sendDataHandler(141, b);
    }

    // приходит признак блокировки экипажа по лимиту баланса
    private void recvCrewBlockedByBalanceLimit() {
        Bundle b = new Bundle();
        b.putBoolean("blocked", inBuffer[0] == 1);
        sendDataHandler(98, b);
    }

    // приходит признак блокировки экипажа из-за отсутствия координат
    private void recvCrewBlockedByNoCoords() {
        Bundle b = new Bundle();
        b.putBoolean("blocked", inBuffer[0] == 1);
        sendDataHandler(136, b);
    }

    // приходит список зон по маркетам
    // получен формат от сервера, список зон маркета
    private void recvMarketZones() {
        int offset = 0;

        boolean isOnline = inBuffer[offset++] == 1;

        // кол-во маркетов - кол-во версий
        int size = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        checkCount(size, offset, 8);

        ArrayList<MarketsStorage.MarketZones> marketZonesList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {

            MarketsStorage.MarketZones marketZones = new MarketsStorage.MarketZones();

            marketZones.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            marketZones.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            if (isOnline) {
                // количество зон маркета
                int zonesSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                checkCount(zonesSize, offset, 16);
                marketZones.zones = new ArrayList<>(zonesSize);
                // зоны маркета
                for (int j = 0; j < zonesSize; j++) {
                    TMDriverClasses.Zone zone = new TMDriverClasses.Zone();

                    zone.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int stringSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    zone.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                    offset += stringSize;
                    zone.cityId = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    // количество точек многоугольника
                    int pointsSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;

                    zone.coords.clear();
                    // точки многоугольника
                    for (int k = 0; k < pointsSize; k++) {
                        TMDriverClasses.MapPoint point = new TMDriverClasses.MapPoint();

                        point.lat = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;
                        point.lon = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;

                        zone.coords.add(point);
                    }

                    // добавили зону
                    marketZones.zones.add(zone);
                }
            }
            marketZonesList.add(marketZones);
        }

        if (!isOnline) {
            // Версии зон - получаем список зон и проверяем версии
            boolean needGetCitiesFromServer = false;
            // проверяем список маркетов, по которым пришли версии
            for (int i = 0; i < marketZonesList.size(); i++) {
                boolean markedZonesVersionsFound = false;

                if (MarketsStorage.getMarketZonesList() != null) {
                    for (int j = 0; j < MarketsStorage.getMarketZonesList().size(); j++) {
                        // если нашли такой маркет в списке сохраненных на устройстве
                        if (marketZonesList.get(i).taxiMarketId == MarketsStorage.getMarketZonesList().get(j).taxiMarketId) {
                            markedZonesVersionsFound = true;
                            needGetCitiesFromServer = (marketZonesList.get(i).version != MarketsStorage.getMarketZonesList().get(j).version);
                            break;
                        }
                    }
                }

                if (!markedZonesVersionsFound)
                    // если не нашли маркет, тогда надо получить информацию
                    needGetCitiesFromServer = true;

                if (needGetCitiesFromServer)
                    break;
            }
            // query all zones in one request
            if (needGetCitiesFromServer) getInstance().sendMarketZonesReq();
        } else {
            Bundle b = new Bundle();
            b.putSerializable("value", new MarketsStorage.MarketZonesCollection(marketZonesList));
            sendDataHandler(101, b);
        }
    }

    // приходит список путей между зонами
    // получен формат от сервера, список путей маркета
    private void recvMarketZonesPathsGroups() {
        int offset = 0;

        boolean isOnline = inBuffer[offset++] == 1;

        // кол-во маркетов - кол-во версий
        int size = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        checkCount(size, offset, 8);

        ArrayList<MarketsStorage.MarketZonesPathsGroups> marketZonesPathsGroupsList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {

            MarketsStorage.MarketZonesPathsGroups carPlaces = new MarketsStorage.MarketZonesPathsGroups();

            carPlaces.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            carPlaces.version = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;

            if (isOnline) {
                // количество групп путей маркета
                int zonesSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                checkCount(zonesSize, offset, 12);
                carPlaces.marketZonesPathsGroupList = new ArrayList<>(zonesSize);
                // группы путей маркета
                for (int j = 0; j < zonesSize; j++) {
                    MarketsStorage.MarketZonesPathsGroup zone = new MarketsStorage.MarketZonesPathsGroup();

                    zone.id = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    int stringSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    zone.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                    offset += stringSize;

                    // количество путей в группе
                    int pathsSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    checkCount(pathsSize, offset, 12);

                    zone.zonesPaths = new ArrayList<>(pathsSize);
                    // пути
                    for (int k = 0; k < pathsSize; k++) {
                        TMDriverClasses.ZonePath path = new TMDriverClasses.ZonePath();

                        path.fromZone = Utils.ByteaToInt(inBuffer, offset);
                        offset += 4;
                        path.toZone = Utils.ByteaToInt(inBuffer, offset);
                        offset += 4;
                        path.cost = Utils.ByteaToFloat(inBuffer, offset);
                        offset += 4;

                        // добавили путь
                        zone.zonesPaths.add(path);
                    }

                    // добавили группу
                    carPlaces.marketZonesPathsGroupList.add(zone);
                }
            } // isOnline
            marketZonesPathsGroupsList.add(carPlaces);
        } // for

        if (!isOnline) {
            // Версии групп путей - проверяем версии
            boolean needGetCitiesFromServer = false;
            // проверяем список маркетов, по которым пришли версии
            for (int i = 0; i < marketZonesPathsGroupsList.size(); i++) {
                boolean markedZonesVersionsFound = false;

                if (MarketsStorage.getMarketZonesPathsGroupsList() != null) {
                    for (int j = 0; j < MarketsStorage.getMarketZonesPathsGroupsList().size(); j++) {
                        // если нашли такой маркет в списке сохраненных на устройстве
                        if (marketZonesPathsGroupsList.get(i).taxiMarketId == MarketsStorage.getMarketZonesPathsGroupsList().get(j).taxiMarketId) {
                            markedZonesVersionsFound = true;
                            needGetCitiesFromServer = (marketZonesPathsGroupsList.get(i).version != MarketsStorage.getMarketZonesPathsGroupsList().get(j).version);
                            break;
                        }
                    }
                }

                if (!markedZonesVersionsFound)
                    // если не нашли маркет, тогда надо получить информацию
                    needGetCitiesFromServer = true;

                if (needGetCitiesFromServer)
                    break;
            }

            // query all zones paths groups in one request
            if (needGetCitiesFromServer) getInstance().sendMarketZonesPathsGroupsReq();
        } else {
            Bundle b = new Bundle();
            b.putSerializable("value", new MarketsStorage.MarketZonesPathsGroupsCollection(marketZonesPathsGroupsList));
            sendDataHandler(102, b);
        }
    }

    // приходят коллекции параметров распределения и фильтров заказов либо только их версии
    private void recvDistribAndFilterCollection() {
        int offset = 0;

        boolean isOnlineRequest = inBuffer[offset++] == 1;

        int distribOrdersParamsCollectionsVersion = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        int ordersFiltersCollectionsVersion = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        if (isOnlineRequest) {
            int distribOrdersParamsCollectionsCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(distribOrdersParamsCollectionsCount, offset, 12);

            ArrayList<DistribOrdersParamsMisc.DistribCollection> distribCollection = new ArrayList<>(distribOrdersParamsCollectionsCount);
            for (int i = 0; i < distribOrdersParamsCollectionsCount; i++) {
                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String collectionName = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                DistribOrdersParamsMisc.DistribCollection distribOrdersParamsCollection = new DistribOrdersParamsMisc.DistribCollection(collectionName);

                int DefaultDriverReleaseTime = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                distribOrdersParamsCollection.systemType = Enums.CollectionType.Default.getNumber();
                distribOrdersParamsCollection.getDistribOrdersParams(DistribOrdersParamsStorage.DistribOrdersParamsEnum.DefaultDriverReleaseTime.getNumber()).values.add(DefaultDriverReleaseTime + "");

                // кол-во настроек распределения в коллекции
                int distribOrdersParamsCount = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                for (int k = 0; k < distribOrdersParamsCount; k++) {
                    int distribOrdersParamsType = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    distribOrdersParamsCollection.getDistribOrdersParams(distribOrdersParamsType).use = inBuffer[offset++] == 1;

                    int valueSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    String value = Utils.ByteaToString(inBuffer, offset, valueSize, charsetName);
                    offset += valueSize;
                    String[] values = value.split(";");
                    for (String s : values) {
                        distribOrdersParamsCollection.getDistribOrdersParams(distribOrdersParamsType).values.add(s.replaceAll(";", ""));
                    }
                }

                distribCollection.add(distribOrdersParamsCollection);
            }

            // парсим коллекцию фильтров
            int ordersFiltersCollectionsCount = Utils.ByteaToInt(inBuffer, offset);
            offset += 4;
            checkCount(ordersFiltersCollectionsCount, offset, 8);

            ArrayList<FiltersCollection> orderFiltersCollections = new ArrayList<>(ordersFiltersCollectionsCount);

            for (int i = 0; i < ordersFiltersCollectionsCount; i++) {
                int stringSize = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;
                String ordersFiltersCollectionName = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
                offset += stringSize;

                FiltersCollection orderFiltersCollection = new FiltersCollection(ordersFiltersCollectionName);

                orderFiltersCollection.systemType = Enums.CollectionType.Default.getNumber();

                // кол-во настроек фильтров в коллекции
                int filtersCount = Utils.ByteaToInt(inBuffer, offset);
                offset += 4;

                for (int k = 0; k < filtersCount; k++) {
                    int filterType = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    orderFiltersCollection.getOrderFilter(filterType).use = inBuffer[offset++] == 1;
                    int valueSize = Utils.ByteaToInt(inBuffer, offset);
                    offset += 4;
                    String value = Utils.ByteaToString(inBuffer, offset, valueSize, charsetName);
                    offset += valueSize;
                    String[] values = value.split(";");
                    for (String s : values) {
                        orderFiltersCollection.getOrderFilter(filterType).values.add(s.replaceAll(";", ""));
                    }
                }

                orderFiltersCollections.add(orderFiltersCollection);
            }

            Bundle b = new Bundle();
            b.putInt("val1", distribOrdersParamsCollectionsVersion);
            b.putSerializable("val2", distribCollection);
            b.putInt("val3", ordersFiltersCollectionsVersion);
            b.putSerializable("val4", orderFiltersCollections);
            sendDataHandler(105, b);
        } else {
            // только версии
            Bundle b = new Bundle();
            b.putInt("val1", distribOrdersParamsCollectionsVersion);
            b.putInt("val2", ordersFiltersCollectionsVersion);
            sendDataHandler(104, b);
        }
    }

    // пришла смена
    private void recvCurrentCrewShift() {
        int offset = 0;

        Shift shift = new Shift();

        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        shift.name = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);
        offset += stringSize;

        shift.startTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        shift.finishTime = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;

        shift.cost = Utils.ByteaToFloat(inBuffer, offset);
        offset += 4;

        shift.type = inBuffer[offset++];
        shift.smenType = inBuffer[offset++];
        shift.smenLength = Utils.ByteaToInt(inBuffer, offset);

        Bundle b = new Bundle();
        b.putSerializable("val1", shift);
        sendDataHandler(107, b);
    }

    // признак автоматического запуска таксометра
    private void recvAutoStartTaimeter() {
        Bundle b = new Bundle();
        b.putBoolean("val1", inBuffer[0] != 0);
        sendDataHandler(119, b);
    }

    // параметры автоматического запуска таксометра
    private void recvAutoStartTaimeter1() {
        int offset = 0;
        Bundle b = new Bundle();

        b.putInt("val1", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putInt("val2", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putBoolean("val3", inBuffer[offset++] == 1);

        b.putInt("val4", Utils.ByteaToInt(inBuffer, offset));
        offset += 4;

        b.putInt("val5", Utils.ByteaToInt(inBuffer, offset));
        sendDataHandler(109, b);
    }

    // приходит телефон службы-создателя
    private void recvCreatorTaxiPhone() {
        int offset = 0;

        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String phone = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

        Bundle b = new Bundle();
        b.putString("val1", phone);
        sendDataHandler(112, b);
    }

    // приходит идентификатор экипажа на маркете
    private void recvMarketCrewId() {
        int offset = 0;
        int stringSize = Utils.ByteaToInt(inBuffer, offset);
        offset += 4;
        String marketCrewId = Utils.ByteaToString(inBuffer, offset, stringSize, charsetName);

        Bundle b = new Bundle();
        b.putString("val1", marketCrewId);
        sendDataHandler(115, b);
    }

    // пришло, разрешено ли пополнять баланс онлайн
    private void recvCanReplenishBalanceOnline() {
        Bundle b = new Bundle();
        b.putBoolean("val1", this.inBuffer[0] == 1);
        sendDataHandler(116, b);
    }

}
