/*
 * Android service that owns the app's long-lived objects: taximeter data, script manager, zones,
 * city ranges and GPS manager. Bound clients reach it through sBinder. init creates each object
 * only if it does not exist yet, in dependency order, and then registers the service with Core.
 * When the system restarts the service with a redelivered intent and Core has no service yet,
 * onStartCommand runs init and, if there is no main activity, starts the network. start brings
 * MainAct to the front with a launcher intent.
 */
package ru.zenrenix.www.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Location.GPSLocationManager;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Storage.Attributes.AttributesStorage;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.Logger;

public class TMService extends Service {

	private TaximeterData taximeterData; //данные приложения
	private GPSLocationManager gpsLocationManager; //провайдер для определения координат устройства по GPS
	private ZonesStorage zonesStorage; //хранилище зон
	private CityRanges cityRanges;
	private ScriptManager scriptManager;
    /**
     * Created with the field so that onBind always has a binder to return.
     */
    private sBinder binder = new sBinder();
    
    @Override
	public void onCreate() {
    	Logger.info("TMService onCreate");
    	if (this.binder == null)
    		this.binder = new sBinder();

		super.onCreate();
	}
	
	public TaximeterData getTaximeterData(){
		return this.taximeterData;  
	}
	
	public GPSLocationManager getGPSLocationManager(){
		return this.gpsLocationManager;  
	}
	
	public ZonesStorage getZonesStorage() {
		return this.zonesStorage;
	}
	
	public AttributesStorage getAttributesStorage(){
		// taximeterData exists only after init, so this must not be called before init has run.
		return this.taximeterData.getAttributesStorage();
	}
	
	public CityRanges getCityRanges(){
		return this.cityRanges;
	}
	
	/**
	 * Lets a client bound in the same process get this service instance directly.
	 */
	public class sBinder extends Binder {
        public TMService getService() { return TMService.this; }
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info("TMService onStartCommand flags = " + flags + "; startId = " + startId);
		
		// Runs init only when the flags are exactly redelivery alone or redelivery plus retry; a
		// plain start with flags 0 only logs.
		if (flags == (Service.START_FLAG_RETRY | Service.START_FLAG_REDELIVERY) || flags == Service.START_FLAG_REDELIVERY ){
			try {
				// Core gets this service only at the end of init, so this check stops a second
				// init.
				if (Core.getTMService() == null){
					init();
					if (Core.getMainActivity() == null)
						startNetworkConnection();
				}			
			} catch (Exception e) {
				Logger.error(e);
				e.printStackTrace();
			}
		}

		// Asks the system to restart the service and redeliver the last intent if it is killed,
		// which produces the redelivery flags tested above.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		Logger.info("TMService onDestroy ");		
		super.onDestroy();
	}
	
    @Override
    public void onRebind(Intent intent) {
    	Logger.info("TMService onRebind ");		
    	super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	Logger.info("TMService onUnbind ");		
    	return super.onUnbind(intent);
    }
	
	@Override
	public IBinder onBind(Intent intent) {		
		Logger.info("TMService onBind ");		
		return binder;
	}
	
	public void init(){		
		Logger.info("TMService init ");		
		// Core data is loaded before any storage object is created.
		Core.loadData();
		
		if (this.cityRanges == null)
			this.cityRanges = new CityRanges(this);
		
		if (this.scriptManager == null)
			this.scriptManager = new ScriptManager();
		
		if (this.zonesStorage == null)
			this.zonesStorage = new ZonesStorage(this);
		
		// TaximeterData takes the script manager, zones storage and city ranges, so those are
		// created first; load runs only when the data object is first made.
		if (this.taximeterData == null){
			this.taximeterData = new TaximeterData(this, this.scriptManager, this.zonesStorage, this.cityRanges);
			this.taximeterData.load();
		}

		// The GPS manager is built from taximeterData, so it can only be created after it.
		if (this.gpsLocationManager == null && this.taximeterData != null)
			this.gpsLocationManager = new GPSLocationManager(this, this.taximeterData);
		
		// Registration comes last, so Core sees the service only once all its fields are set.
		Core.setTMService(this);
	}
	
	public void startNetworkConnection(){
		Network.getInstance().start(this);
	}
	
	public void start(){
		Intent i = new Intent();
    	i.setAction("android.intent.action.MAIN");
    	i.addCategory("android.intent.category.LAUNCHER");
    	// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context,
    	// not from an activity.
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                         
    	ComponentName cn = new ComponentName(this, MainAct.class);
    	i.setComponent(cn);
		startActivity(i);
	}
 
}
