package ru.zenrenix.www.Network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;

public class Network {
	private Handler handlerDisconnectSound;    // обработчик звука при потере связи
	private Handler recvDataHandler; 				// обработчик приема данных с сервера
	private static volatile Network instance; 
 
	private static TMService tmService;
	private InputStream inputStream; 					// поток на чтение данных с сервера
	private int login, passHash, carId, port;
	private String address;
	private long lastIncomingDataTime = 0; 		// время когда пришли данные от сервера
	private DelayCounter delayCounterPing; 		// таймер задержки передачи пакета
	private boolean useDelayPingStatistics;
	private boolean longReconnectPause; 	// для переподключения делать паузу
	private Handler orderGetedHandler; 				// хендлер для получения сообщения о том что заказ получен от сервера и пора его считать дальше.
	private Handler priorOrderCancelDrvHandler; 	// сообщения перехода заказа от одного водителя другому
	private Handler orderRefuseHandler;         // хендлер уведомлений об отказе от заказа
	private Handler parkingCrewsHandler; 				// добавление/обновление/удаление бригады

	// потокобезопасное получение единственного экземпляра
	public static Network getInstance(){ 	
		// Reading the volatile field once into a local lets the common path skip the lock and the
		// second volatile read; volatile makes the published instance fully built for other
		// threads.
		Network localInstance = instance;
		if (localInstance == null){
			synchronized (Network.class){
				localInstance = instance;
				// Checked again under the lock so two threads that both saw null create only one
				// instance.
				if (localInstance == null){
					localInstance = new Network();
					instance = localInstance;
				}
			}
		}	
		return localInstance;
	}

	private Enums.NetworkStateEnum networkState; // состояние сети
	
	public Enums.NetworkStateEnum getConnectionServerState(){
		return networkState;
	}
	
	public boolean isConnectionServer(){
		return networkState == Enums.NetworkStateEnum.connected;
	}
	
	private void setConnectionServerState(Enums.NetworkStateEnum state){
		// Repeating the same state does nothing, so listeners and the disconnect sound fire only
		// on a real change.
		if (networkState != state){
			// A fresh state starts without an incoming-data time from the previous one.
			lastIncomingDataTime = 0;				
			networkState = state; // меняю состояние
			Core.networkStateUpdateHandler.sendEmptyMessage(state.getNumber()); 
			// A negative delay turns the disconnect sound off; zero plays it at once.
			if (Preferences.getDisconnectSoundDelay() >= 0) {
				if (state == Enums.NetworkStateEnum.disconected ){
					// The preference is in seconds, e.g. 5 gives 5000 ms.
					int delay = Preferences.getDisconnectSoundDelay() * 1000;
					handlerDisconnectSound.sendEmptyMessageDelayed(0, delay);	
				}			
			}
		}
		
	}

	public void setLongReconnectPause(boolean b) {
		longReconnectPause = b;
	}
	
	public void setOrderGetedHandler(Handler h){
		orderGetedHandler = h;
	}
	
	public void setPriorOrderCancelDrvHandler(Handler h) {
		priorOrderCancelDrvHandler = h;
	}	
	
	public void setOrderRefuseHandler(Handler h) {
		orderRefuseHandler = h;
	}	
	
	public void setParkingCrewsHandler(Handler h) {
		parkingCrewsHandler = h;
	}

	private void setDefautData(){
		ServerSettings.setUsePriority(false);
		PhotoStorage.getInstance().resetWaitingConfirmPhoto();
		Orders.clearRequestOrderParkId();
		Core.updateRefreshParkingHandler(); 
	}
	
	private TaximeterData getTaximeterData(){
		return (tmService != null)
				? tmService.getTaximeterData()
				: null;
	}
	
	private int readOneByte() throws IOException {
		if (inputStream == null) throw new IOException("readOneByte " + tmService.getString(R.string.log_io_n));
		int r = inputStream.read();
		// A return of -1 means the server closed the stream; it becomes an IOException so the read
		// loop ends.
		if (r == -1) throw new IOException("readOneByte " + Core.getString(R.string.log_io_r1)); 
		// Every received byte counts as server activity, not just whole packets.
		lastIncomingDataTime = SystemClock.uptimeMillis();
		return r;		 
	}	
	
	// читаю после чего продолжаю чтение если не все прочитал...
	private void readBuffer(byte buffer[], int aSize) throws IOException {
		if (inputStream == null) throw new IOException("readBuffer " + tmService.getString(R.string.log_io_n));
		int bytesLess = aSize;
		int bytesRead = 0;
		// read may return fewer bytes than asked, so the rest is read in the loop below.
		bytesRead = inputStream.read(buffer, 0, aSize); 
		if (bytesRead == -1) throw new IOException("readBuffer " + tmService.getString(R.string.log_io_r1));
		lastIncomingDataTime = SystemClock.uptimeMillis();
		bytesLess -= bytesRead;
		
		// Example: aSize 10 and a first read of 4 leave 6 bytes, which are read starting at offset
		// 4. With aSize 0 the loop is skipped.
		while (bytesLess > 0) {
			int b = inputStream.read(buffer, bytesRead, bytesLess);
			if (b == -1) throw new IOException(tmService.getString(R.string.log_io_r1));
			lastIncomingDataTime = SystemClock.uptimeMillis();
			bytesRead += b;
			bytesLess = aSize - bytesRead;
		}
	}	
	
	// задание адреса подключения
	public void setConnectParams(String address, int aPort, int login, int passHash, int carId) {
		this.address = address;
		this.port = aPort;
		this.login = login;
		this.passHash = passHash;
		this.carId = carId;
	}
	
	//
	// Работа с сообщениями с сервера
	//
	
	// Обработка сообщений с сервера. Принимаем и генерируем сообщения обработчикам
	private void readThreadProc() { 
		try {          
			// The loop ends only through an IOException from a read.
			while (true) { 
				int msgAnswer = readOneByte();
				// Each packet starts with one type byte, and the branch reads the rest of the
				// packet.
				switch (msgAnswer) {				
				// выбираю что делать с пакетом
				
				case 0:
				case 5:
					// Server type codes are mapped to different handler codes, e.g. 18 becomes 28,
					// so the two numberings must not be mixed.
					sendDataHandler(44);
					break;
					
				case 1:
					// Ping replies are counted only while delay statistics are on, and otherwise
					// are dropped.
					if (useDelayPingStatistics) delayCounterPing.confirmMsg(1); //  используется ли для отображения (обновление таймеров в другой нитке)
					break;
					
				case 4:
				case 21:
				case 41:
					// игнорирую
					break;
				
				case 6:
					recvParksList(); 
					break;
				
				case 8:
					recvParkCars();
					break;
				
				case 9:
					recvParkingRegister();
					break;
				
				case 10:
					recvParkingOrders();
					break;
				
				case 11: // пришло сообщение от сервера, что заказ получен
					recvGetOrder(); 
					break; 
				
				case 12:
					sendDataHandler(20);
					break;
				
				case 13:
					recvOrderAccepted(); 
					break;
					
				case 14:
					sendDataHandler(21);
					break;
					
				case 15:
					recvMessage();
					break;
					
				case 16:
					sendDataHandler(16);
					break;
					
				case 17:
					sendDataHandler(17);
					break;
					
				case 18:
					sendDataHandler(28);
					break;
	
				case 19:
					recvOrderCancelDisp();
					break;		
					
				case 20:
					recvIncomingOrder();    
					break;
				
				case 22:
					recvParkPosition(); 
					break;
					
				case 24:
					sendDataHandler(68);
					break;
					
				case 25:
					recvBalance();
					break;
					
				case 26:
					sendDataHandler(48);
					break;
                    
				case 27:
					recvProperties();
					break;
					
				case 28:
					sendDataHandler(22);
					break;
					
				case 29:
					sendDataHandler(23);
					break;

				case 30:
					sendDataHandler(43);
					break;			
					
				case 32:
					sendDataHandler(24);
					break;
					
				case 33:
					sendDataHandler(50);
					break;
					
				case 34: // заказ пришел на другого водителя
					recvOrderAnotherDriver();
					break;
					
				case 35:  // список тарифов
					recvOrderTariffs();
					break;
					
				case 36:
					recvOldCityRanges();
					break;	

				case 39:
					recvOrderRoute();    
					break;	

				case 42:
					recvRushHour();
					break;
					
				case 43:
					recvUniMessage();    
					break;		
					
				case 44:
					sendDataHandler(19);
					break;
					
				// An unknown type byte is not skipped. It is logged and the connection is dropped.
				default: 
					Logger.error("readThreadProc unknown message: " + msgAnswer );
					disconnect();
					break;
					
				}
			}
		} 
		catch (IOException e) {  // при ошибке чтения выходим из цикла
			Logger.error(e);
			e.printStackTrace();
		}  
	} 

    private void sendDataHandler(int what){
    	sendDataHandler(what, null);
    }
	
	private void sendDataHandler(int what, Bundle b){
		// recvDataHandler must be set before the read thread runs. Message.obtain takes the
		// message from the shared pool.
		Message m = Message.obtain(recvDataHandler, what);
		if (b != null) m.setData(b);
		recvDataHandler.sendMessage(m);
	}  
	

}
