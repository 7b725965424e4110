package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {

	private class SendPingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isConnectionServer()) {
				getInstance().sendPing();
                long delay = SystemClock.uptimeMillis() - lastIncomingDataTime;
                if(lastIncomingDataTime != 0 && delay > socketDisconnectTimeout) {
                    disconnect();
                    Logger.error(new TimeoutException("Disconnect: socket timeout " + delay));
                }
            }
			resetTimer();

			removeMessages(0);
			sendEmptyMessageDelayed(0, 3000);
		}
	}

    private class DelayTimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(useDelayPingStatistics && delayCounterPing.getTotalCount() > 0) {
                getInstance().sendStatistic(1);
                delayCounterPing.clearCounters();
            }

            removeMessages(0);
            sendEmptyMessageDelayed(0, 60000);
        }
    }

    private int socketDisconnectTimeout;

    private int disconectIncomingDataTime;

    private static TMService tmService;

	private DelayCounter delayCounterPing;
    private boolean useDelayPingStatistics;

    private boolean isStopConnected;

	private Socket tcp;

    private byte[] inBuffer;

    private int lastParkingReq;


    private void recvUniMessage() throws IOException {
		int size;
		readBuffer(inBuffer, 6);// читаем заголовок пакета (2b - MessageID, 4b - message size)
		int ind = 0;
		int ID = Utils.ByteaToShort(inBuffer, ind); ind += 2;
		size = Utils.ByteaToInt(inBuffer, ind);
		if(size < 0)
			throw new IOException("Invalid packet size: " + size);
		adjustInBuffer(size);
		readBuffer(inBuffer, size);
		ind = 0;
		switch(ID) {
			case 1:
				short protoVersion = Utils.ByteaToShort(inBuffer, ind);
				Bundle b = new Bundle();
				b.putInt("version", protoVersion);
				sendDataHandler(58, b);
				ServerSettings.setExtraProtoVersion(protoVersion);
				break;
			case 2:
				recvTariffShiftsVersion();
				break;
			case 4:
				recvOrderExtraInfoList1();
				break;
			case 5:
				recvExtraDriverInfo();
				break;
			case 9:// статус такси
				recvTaximeterState();
				break;
			case 11:
				// доступ к номерам телефонов
				b = new Bundle();
				b.putInt("phoneAccess", (int)inBuffer[0]);
				sendDataHandler(120, b);
				break;
			case 12:
				recvResendChangedOrder();
				break;
			case 13:
				recvExtraShiftsPlan();
				break;
			case 14:
				recvExtraBuyShift();
				break;
			case 15:
				recvExtraShiftHistory();
				break;
			case 16:
				recvExtraSellShift();
				break;
			case 19:
				recvAutoStartTaimeter();
				break;
			case 20:
				recvOrderExtraInfoList2();
				break;
			case 22:
				recvTaximeterOptions();
				break;
			case 23:
			    // получаем данные о сменах
				recvUseShifts();
				break;
			case 24:
				recvOrderExtraInfoList3();
				break;
			case 26:// ответ на вход/регистрацию/восстановление пароля
				b = new Bundle();
				b.putInt("code", (int)inBuffer[0]);
				sendDataHandler(1, b);
				break;
			case 27:
				recvExtraShiftsPlanExtraInfo();
				break;
			case 28:
				recvExtraShiftsHistoryExtraInfo();
				break;
			case 29:// реагирование на неотвеченные сообщения
				b = new Bundle();
				b.putInt("val1", (int)inBuffer[0]);
				sendDataHandler(122, b);
				break;
			case 30: // список экипажей заказа и их позиции
				recvCrewStates();
				break;
			case 31:// получение статуса экипажа
				recvCurCrewState();
				break;
			case 32:
				recvOrderExtraInfoList4();
				break;
			case 33:
				recvExtraBorderCrewState();
				break;
			case 36: {
				recvTermAccounts();
				break;
			}
			case 37: {
				recvOrderExtraInfoList5();
				break;
			}
			case 41:
				recvOrdersHistory();
				break;
			case 42:
				recvAllowCancelPriorOrder();
				break;
			case 43:
				recvPriorOrderCancelDrv();
				break;
			case 44:
				recvCantGetOrderCrewOnBreak();
				break;
			case 45:
				recvMessageTemplates();
				break;
			case 46:
				recvOrderExtraInfoList6();
				break;
			case 48:
				recvAllowOrdersHistory();
				break;
			case 50:
				recvAllCitiesInfo();// информация о городах
				break;
			case 51:// таймаут сокета
				socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, 0) * 1000;
				break;
			case 52:
				recvExtraNewsList();
				break;
			case 53:
				recvExtraNewsItem();
				break;
			case 56:
				recvBlockTime(); // получить время блокировки из пакета
				break;
			case 57:
				recvOrderFinishedByDisp();
				break;
            case 58:
                recvMinutesTemplates();
                break;
			case 59:
			    // пришло сообщение об удалении сообщения из кеша.
				// сообщение о котором идет речь содержится в первых 4 байтах
				removeCacheMessages(Utils.ByteaToInt(inBuffer, ind));
				break;
			case 60:
			    // отслеживание ограничений рук. ввода
				b = new Bundle();
				b.putBoolean("val1", inBuffer[0] != 0 ? false : true);
				sendDataHandler(121, b);
				break;
			case 61:
				recvOrderExtraInfoList7();
				break;
			case 62:
				// ответ на запрос наличия обновлений
				sendDataHandler(57);
				break;
			case 63:
				recvOrderExtraInfoList8();
				break;
			case 66: {
				recvExtraServerTime();
				break;
			}
			case 68:
			    // получение тарифов
				recvTariffs();
				break;
			case 69: {
				recvOrderExtraInfoList9();
				break;
			}
			case 70:// история заказов 2
				recvOrdersHistory2();
				break;
			case 71:
				b = new Bundle();
				b.putInt("val1", (int)inBuffer[0]);
				sendDataHandler(123, b);
				break;
			case 73: // настройка доступа к безналу
			    ServerSettings.setPaymentTypeAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind]));
				break;
			case 80: {
				/* настройки таксометра
				 * первый байт - вкл/выкл таксометр
				 * второй байт - ограничение ручной суммы 0/1
				 */
				getTaximeterData().setUseTaximeter(inBuffer[ind++] == 1);
				getTaximeterData().setHandSumLessRestrict(inBuffer[ind++] == 1);
                break;
			}
			case 81:
			    // получение данных по сменам
			    recvTariffShifts();
                break;
			case 82: // тип интерфейса (с кнопкой останова (GO))
			    if(getTaximeterData() != null)
				    getTaximeterData().setVisibilityStopingBtn(inBuffer[ind++] == 1);
			    break;
			case 83:
				recvOrderExtraInfoList10();
				break;
			case 84:// сортировка заказов
				switch(inBuffer[ind]) {
					case 0: ServerSettings.setOrdersSortType(Enums.OrdersSortType.BySourceTime); break;
					case 1: ServerSettings.setOrdersSortType(Enums.OrdersSortType.ByDistance); break;
				}
			break;
			case 85:
			    // количество заказов в очереди
				ServerSettings.setQueueOrdersCount(Utils.ByteaToInt(inBuffer, ind));
				break;
			case 86: // ответ на запрос попадания в очередь
				if(Core.ordersQueueHandler != null) {
					int code = Utils.ByteaToInt(inBuffer, ind);
					Core.ordersQueueHandler.sendEmptyMessage(code);
				}
				break;
			case 87: // ответ на изменение статуса на рынке
				recvGetMarketOrderReqSent();
				break;
			case 88:
				recvOrderExtraInfoList11();
				break;
			case 89: // тарифная сетка для определения цены на рынке
				recvMarketTariffs();
                break;
            case 90:
                recvOrderExtraInfoList12();
                break;
            case 91: // Получаем зоны города
                recvZones();
                break;
            case 92: // Получаем координаты зон
                recvZonePaths();
                break;
			case 93: // тип интерфейса (с кнопкой останова (Pausing))
                if(getTaximeterData() != null)
                    getTaximeterData().setVisibilityPausingBtn(inBuffer[ind++] == 1);
                break;

			case 94: // driver release on/off
				ServerSettings.setUseDriverRelease(inBuffer[ind++] == 1);
				break;

			case 95: // driver release park and time
				recvDriverReleaseParkAndTime();
				break;

			case 96:
			    // получаем данные для поиска тарифов на рынке
				recvMarketTariffsExtraInfo();
				break;

            case 97:
                recvOrderMarketCity();
                break;

            case 98: // состояние заказов стоянок
                recvParksStates();
                break;

			case 99: // сет настроек для оповещения о свободных заказах
				recvFreeOrdersNotifyOptions();
				break;

			case 100: // информация по экипажу
                recvCrewInfo();
                break;

            case 101: // атрибуты
                recvAttributes(size);
                break;

            case 102:
                recvOrderExtraInfoList13();
                break;

            case 104:
                recvOrderExtraInfoList14();
                break;

            case 106: // информация по рынкам
                recvMarkets();
                break;

            case 107: // отправка и получение значения тревожной кнопки
                recvDriverAlarm();
                break;

			case 108:
				recvOrderExtraInfoList15();
				break;
			case 110: //dont show parks
				recvDontShowParks();
				break;

			case 111: // настройка "кнопка быстрого получения заказа"
				recvFastGetOrderButton();
				break;

			case 112: // шаблон для свободного заказа
				recvTemplateForFreeOrder();
				break;

			case 113: // client groups access
				recvClientGroupsAccessSettings();
				break;

			case 114:
				recvOrderExtraInfoList16();
				break;

			case 115: // информация по рынкам по экипажу
				recvMarketsExtraInfo();
				break;

			case 117: // настройка "кнопка Я на месте"
				recvAtPlaceButtonSetting();
				break;

			case 118: //настройки звука по событиям таксометра
				recvTaximetrSoundPlayRules();
				break;

			case 119: //настройки звука
				recvSounds();
				break;

			case 120: // настройки звука по событиям
				recvSoundPlayRules();
				break;

			case 121:
				sendDataHandler(86);
				break;
			case 122:
				int orderId = Utils.ByteaToInt(inBuffer, ind);
				b = new Bundle();
				b.putInt("orderId", orderId);
				sendDataHandler(87, b);
				break;
			case 123: // статистика на дисплее
				recvStatisticsOptions();
				break;

			case 125:
				recvOrderFilters();
				break;

            case 126:
                recvZonePathsGroups();
                break;

            case 128: // приоритет машины
                recvPriority();
                break;

            case 129: // информация об экипаже для стоянки
                recvParkCarsExtraInfo();
                break;

            case 130: // показ приоритета и состояния других экипажей
                recvShowOtherCrewsPriorityAndState();
                break;

            case 131:
                ServerSettings.setCommentAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind]));
                break;

            case 132:
                ServerSettings.setCanConnectClientAndDriver(inBuffer[ind++] == 1);
                break;

			case 133:
				recvConfirmPayment();
				break;

            case 134:
                ServerSettings.setCanReplenishBalanceMPos(inBuffer[ind++] == 1);
                break;

			case 135:
				recvOrderExtraInfoList17();
				break;

			case 137:// доступ к полю и премиям
				ServerSettings.setUdsNameAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				ServerSettings.setPrizeAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;

			case 138:// доступ к заказчику
				ServerSettings.setCustomerAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;

			case 139:// доступ к типу заказа и время автозакрытия счёта
				recvOrderTypeAccessAndAutoCloseBillTime();
				break;

			case 141: // driver release timer/address
				recvDriverReleaseAddressAndCoords();
				break;

            case 142: // driver release settings
                recvDriverReleaseSettings();
                break;

            case 143:
                recvDistribOrdersParams(size);
                break;

			case 144: // идентификатор последней стоянки
				lastParkingReq = Utils.ByteaToInt(inBuffer, ind);
				break;

			case 145:
				recvAllowCancelOrderInQueue();
				break;

			case 146: // border on/off
				ServerSettings.setUseBorder(inBuffer[ind++] == 1);
				break;

			case 147: // charset id
				recvCharsetName();
				break;

			case 148:
				recvOrderExtraInfoList18();
				break;

			case 149: // время на "Отказаться от заказа" в секундах
				ServerSettings.setAllowOrderRefuseAfterConfirmSec(Utils.ByteaToInt(inBuffer, ind));
				break;

			case 150: // кнопки тревоги
				ServerSettings.setAccessAlarmButton(inBuffer[ind++] == 1);
				ServerSettings.setUseWaitAlarmTimer(inBuffer[ind++] == 1);
				ServerSettings.setUseLongPressAlarm(inBuffer[ind++] == 1);
				break;

			case 151: // информация по заблокированным по лимиту баланса экипажам
				recvCrewBlockedByBalanceLimit();
				break;

			case 155:
				recvOrderExtraInfoList19();
				break;

			case 156: // к-во суток для отображения ошибок в сменах
				b = new Bundle();
				b.putInt("value", Utils.ByteaToInt(inBuffer, ind));
				sendDataHandler(100, b);
				break;

			case 157:
				recvOrderExtraInfoList20();
				break;

			case 159:
				recvMarketZones();
				break;

			case 160:
				recvMarketZonesPathsGroups();
				break;

			case 161:
				recvOrderExtraInfoList21();
				break;

			case 162: // настройка регистратора
				b = new Bundle();
				b.putByte("val1", inBuffer[ind++]);
				b.putByte("val2", inBuffer[ind++]);
				sendDataHandler(103, b);
				break;
            case 163: // доступ к фильтрам и предварительным  и остальным
                recvDistribAndFilterCollection();
                break;
            case 164: // real screen color
                b = new Bundle();
                b.putInt("val1", Utils.ByteaToInt(inBuffer, ind));
                sendDataHandler(106, b);
                break;

            case 165: // настройки экипажа из смены
                recvCurrentCrewShift();
                break;
            case 166: // настройка тахографа
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(108, b);
                break;
            case 167: // настройка автоматического запуска МФ таксометра ч/з время
                recvAutoStartTaimeter1();
                break;
            case 168:
                recvOrderExtraInfoList22();
                break;
            case 169: // extra params
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                b.putBoolean("val2", inBuffer[ind++] == 1);
                sendDataHandler(110, b);
                break;
            case 171: // настройка показывания серого рынка
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(111, b);
                break;
            case 172: // dispatcher phone
                recvCreatorTaxiPhone();
                break;
            case 173: // параметры коррекции геолокации
                b = new Bundle();
                b.putDouble("val1", Utils.ByteaToFloat(inBuffer, ind));
                sendDataHandler(113, b);
                break;
            case 174:
                recvMarketCrewId();
                break;
			case 176:
				recvOrderExtraInfoList23();
				break;
            case 177: // возможность пополнения баланса онлайн
                recvCanReplenishBalanceOnline();
                break;
            case 178:
                recvOrderExtraInfoList24();
                break;
            case 179: // настройка автоостановки таж по интернету
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(114, b);
                break;
            case 180: // memory cam angles
                recvCameraAngleStorage();
                break;
            case 181: // фото задания
                recvPhotoInspTasks();
                break;
            case 183: // запрещенные приложения
                recvBannedAppList();
                break;
            case 184: // запретить доступ к Гугл маркету
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(127, b);
                break;
            case 185: // Проверить Power Control
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                sendDataHandler(128, b);
                break;
            case 186: // Настройки звука 2
                recvDriverSoundsParams();
                break;
            case 187:
                recvOrderExtraInfoList25();
                break;
            case 188: // история заказов 3
                recvOrdersHistory3();
                break;
            case 189: // валюта
                recvCurrencyName();
                break;
			case 190: // Запрет использования приложения со сменой подключения к интернету
				b = new Bundle();
				b.putBoolean("val1", inBuffer[ind++] == 1);
				sendDataHandler(132, b);
			    break;
			case 192: // смены на выбор
				recvShiftsForSelect();
				break;
			case 193: // возможность списывать/начислять бонусы на/с карты
				ServerSettings.setBonusAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				ServerSettings.setBankCardAccess(Enums.CommonAccessEnum.parseOf(inBuffer[ind++]));
				break;
            case 196: // изменения заказов по подпискам
                recvSubscribedOrdersChanges();
				break;
			case 197:
				recvOrderExtraInfoList26();
				break;
            case 198: // запрет погашения операций только на отрицательные суммы
                b = new Bundle();
                b.putBoolean("val1", inBuffer[ind++] == 1);
                b.putBoolean("val2", inBuffer[ind++] == 1);
                sendDataHandler(133, b);
                break;
            case 199: // информация по заблокированным по отсутствию координат экипажам
                recvCrewBlockedByNoCoords();
                break;
            case 200: // crew tariffs versions
                recvTariffsVersions();
                break;
            case 201: // get tariff info
                recvGetTariffInfo();
                break;
            case 202: // информация по рынкам по экипажу. версия 2
                recvMarketsExtraInfo2();
                break;
            case 203:
                recvOrderExtraInfoList27();
				break;
			case 204: // галочки в AppConfig
				b = new Bundle();
				b.putBoolean("val1", inBuffer[ind++] == 1);
				sendDataHandler(139, b);
				break;
			case 205: // блок по-времени при приеме заказа с таксофона
				recvTaxophoneOrderTimeBlock();
				break;
            case 207:
                recvShortSourceAddressBeforeAccept();
                break;
            case 208:
                recvOrderExtraInfoList28();
                break;
			case 209: // запрет просмотра деталей заказа до принятия
				recvForbidViewOrderDetailsBeforeAccept();
				break;
		}
	}

	public void start(TMService tmService) {
        Network.tmService = tmService;
		Preferences.connect();
        isStopConnected = false;
		if (Core.getSecondStart()) {
			Core.setSecondStart(false);
            ReadThread readThread = new ReadThread();
            readThread.setName("networkInThread");
            readThread.start();
            OutThread outThread = new OutThread();
            outThread.setName("networkOutThread");
            outThread.start();
			new SendPingHandler().sendEmptyMessageDelayed(0, 5000);
            new DelayTimerHandler().sendEmptyMessageDelayed(0, 60000);
            if(ordersWOParkParking != null) {
                ordersWOParkParking.id = -1;
                ordersWOParkParking.name = Core.getString(R.string.s_no_parks);
                ordersWOParkParking.orders = new ParkingOrder[0];
            }
            if(freePriorOrdersParking != null)
            {
                freePriorOrdersParking.id = -2;
                freePriorOrdersParking.name = Core.getString(R.string.s_free_prior);
                freePriorOrdersParking.orders = new ParkingOrder[0];
            }
		}
	}

    public void stop() {
        isStopConnected = true;
    }

	public void disconnect() {
        Logger.error("disconnect");
		try {
			tcp.shutdownInput();
		} catch (Exception e) {
		}
    }

	private void resetTimer() {
        if(getConnectionServerState() == Enums.NetworkStateEnum.disconected &&
                tmService.getTaximeterData().getOrderState() == Enums.OrderState.None &&
                Preferences.getIsResetDevice() && !isStopConnected) {
            disconectIncomingDataTime++;
            
            // после 10 проверок подряд без связи ресетаем устройство
            if (disconectIncomingDataTime > 10) {
                Core.resetDevice();
            }
        } else {
            disconectIncomingDataTime = 0;
        }
	}

    private void adjustInBuffer(int newsize) {
        if(inBuffer.length < newsize) {
            byte[] newBuf = new byte[newsize];
            System.arraycopy(inBuffer, 0, newBuf, 0, inBuffer.length);
            inBuffer = newBuf;
        }
    }

	private void sendPing() {
        try {
            if (useDelayPingStatistics && delayCounterPing != null)
                delayCounterPing.addMsg(1);
            writeOneByte((byte)1);
        } catch (Exception ex) {}
    }

    private ParkingItem ordersWOParkParking;
    private ParkingItem freePriorOrdersParking;
}
