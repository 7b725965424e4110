/*
 * Sets up process-wide state when the app starts. It hands itself to Core, starts crash reporting,
 * applies the saved language, listens for clock changes, registers the device with FCM, removes a
 * leftover APK and seeds connection settings from an optional file, all before Preferences.startUp
 * runs. The language is re-applied on each configuration change. The receiver field links the
 * register and unregister methods, and other code can ask whether the app has left the foreground.
 */
package ru.zenrenix.www;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.utils.ChangeTimeOrDateReceiver;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class TMDriverApplication extends Application {

    /**
     * Set only by registerChangeTimeOrDateReceiver; unregisterChangeTimeOrDateReceiver passes
     * whatever it holds.
     */
    ChangeTimeOrDateReceiver changeTimeOrDateReceiver;
    
    @Override
    public void onCreate() {

        super.onCreate();
        Logger.info("TMDriverApplication onCreate ");
        // Runs first so that the steps below, which may go through Core, already find the
        // application.
        Core.setApplication(this);

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setLocalLanguage();

        registerChangeTimeOrDateReceiver();

       	FCMManager.getInstance().registeredDeviceId(this);
        
        deleteOldApk();
        
        setDefautPreferences();
        
        //Далее идёт обязательная строка!!!
        //инициализируем значения из настроек
        Preferences.startUp(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// A new configuration from the system replaces the locale set earlier, so the saved
    	// language has to be applied again.
    	setLocalLanguage();
    }
    
    /**
     * Any failure is only logged, so the app keeps the locale it already had.
     */
    public void setLocalLanguage() {
        try {
            Configuration config = getResources().getConfiguration();
            config.locale = getLocale();
            getResources().updateConfiguration(config, null);
        } catch(Exception e) {
        	Logger.error(e);
        }
    }
    
    public void setLocalLanguage(String lang) {
        try {
            Configuration config = getResources().getConfiguration();
            config.locale = getLocale(lang);
            getResources().updateConfiguration(config, null);
        } catch(Exception e) {
        	Logger.error(e);
        }
    }
    
    private Locale getLocale() {
    	String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("lang", "default");
    	return getLocale(lang);
    }
    
    /**
     * "default" and "zz" both keep the system locale; any other code builds a language-only
     * locale, so "en" gives new Locale("en").
     */
    private Locale getLocale(String lang) {
    	Locale local = Locale.getDefault();
    	if(!"default".equals(lang) && !"zz".equals(lang)) local = new Locale(lang);
    	return local;
    }
    
    public Locale getDefaultLocale() {
    	return Locale.getDefault();
    }

    //регистрация ресивера для контроля смены даты или времени
    public void registerChangeTimeOrDateReceiver() {
        try {
            changeTimeOrDateReceiver = new ChangeTimeOrDateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
            intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Listens for date, time and time-zone changes on the application context for the life
            // of the process.
            registerReceiver(changeTimeOrDateReceiver, intentFilter);
        } catch(Exception e) {
        	Logger.error(e);
        }
    }

    public void unregisterChangeTimeOrDateReceiver() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, so a
            // repeated call is only logged.
            unregisterReceiver(changeTimeOrDateReceiver);
        } catch (IllegalArgumentException e) {
        	Logger.error(e);
        }
    }

    
    /**
     * Returns true only when TMDriver.apk existed in internal storage and was deleted; a missing
     * file gives false.
     */
    public boolean deleteOldApk() {
    	boolean ret = false;
    	try {
    		File oldApk = new File(getFilesDir(), "TMDriver.apk");
    		if(oldApk.exists()) {
    			if(oldApk.delete()) ret = true;
    		}
    	} catch(Exception e) {
    		Logger.error(e);
    	}
    	return ret;
    }
    
    
    /**Установка параметров подключения*/
    private void setDefautPreferences(){
    	try {
	        // The file is optional and lives in app-specific external storage; if it is absent,
	        // the current settings stay untouched.
	        File connection_config = new File(getExternalFilesDir(null), "tm_config.txt");
	        if (!connection_config.exists()) return;
	        StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(connection_config));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            String[] configs = text.toString().split("\n");
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TMDriverApplication.this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("address", configs[1]);
            editor.putString("port", configs[2]);
            editor.putString("login", configs[3]);
            // Only the hash of the password is stored, as an int.
            editor.putInt("passwordHash", Utils.hashString(configs[4]));
            editor.putString("carid", configs[5]);
            editor.apply();
            br.close();
    	} catch(Exception e) {
    		Logger.error(e);
    	}
    }

    public boolean isApplicationBroughtToBackground() {
    	boolean ret = false;
    	try {
	        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        
	        // When Utils.checkVersion returns 1 for the running release against "5.0.0", the first
	        // running process is taken as the top one; otherwise the top activity of the newest
	        // task is checked.
	        if(Utils.checkVersion(Build.VERSION.RELEASE, "5.0.0") == 1) {
	            List<ActivityManager.RunningAppProcessInfo> tasks = activityManager.getRunningAppProcesses();
	            if (tasks.size() > 0) {
	            	ActivityManager.RunningAppProcessInfo topActivity = tasks.get(0);
	                // Counts as background when the top process is another one, or is this one but
	                // not at foreground importance.
	                if (!topActivity.processName.equals(this.getApplicationInfo().processName)
	                		|| topActivity.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) ret = true;
	            }
	        } else {
	            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
	            if (!tasks.isEmpty()) {
	                ComponentName topActivity = tasks.get(0).topActivity;
	                if (!topActivity.getPackageName().equals(this.getPackageName())) ret = true;
	            }
	        }
    	} catch(Exception e) {
    		// On any error the method reports false, so the app is treated as still in front.
    		Logger.error(e);
    	}
        return ret;
    }
}
