/*
 * Keeps the app's settings in the default SharedPreferences behind static getters and setters,
 * filling in a fallback wherever a key is missing or unreadable. startUp must run first: it
 * registers the change listener, converts old keys to their current form and writes resource
 * defaults. The listener signals changeHandler on every change and records whether any connection
 * or location key changed. preferencesWasClosed later acts on those records by handing new
 * connection parameters to Network and signalling the location handler.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Preferences {
    /**
     * Runs on every write, including those made during startUp, since it is registered before the
     * conversion and default steps. The two flags are only ever OR-ed to true here, so they stay
     * set across many edits until preferencesWasClosed clears them.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener onChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (changeHandler != null) changeHandler.sendEmptyMessage(0);

            connectPreferencesWasChanged = connectPreferencesWasChanged || key.equals(PREF_LOGIN) || key.equals(PREF_PASSWORD_HASH) || key.equals(PREF_ADDRESS) || key.equals(PREF_PORT) || key.equals(PREF_CAR_ID);
            locationPrefWasChanged = locationPrefWasChanged || key.equals(PREF_USE_GS);

            refresh(true);
        }
    };
    /**
     * Null until startUp runs; until then every getter returns its default and setValue does
     * nothing.
     */
    private static SharedPreferences preferences;
    private static Handler changeHandler;
    /**
     * Set when login, password hash, address, port or car id changes, and cleared only by
     * preferencesWasClosed.
     */
    private static boolean connectPreferencesWasChanged = false;

    /**
     * Set by a change to use_gs, and cleared only when preferencesWasClosed can deliver it to a
     * non-null handler.
     */
    private static boolean locationPrefWasChanged = false;
    private static Handler locationPrefWasChangedHandler = null;

    static final private String PREF_LOGIN = "login";
    static final private String PREF_PASSWORD = "password";
    static final private String PREF_PASSWORD_HASH = "passwordHash";
    static final private String PREF_PORT = "port";
    static final private String PREF_ADDRESS = "address";
    static final private String PREF_CAR_ID = "carid";
    private static final String PUSH_TOKEN = "push_token";
    static final private String DATA_DEVICE_ID = "data_device_id";
    static final private String PREF_USE_GS = "use_gs";

    /**
     * True only when all four values are empty. The address and port are read through their
     * getters, so a non-empty resource value makes this false even on a fresh install. It reads
     * the plain password key, not the hash.
     */
    public static boolean isEmptyNetworkPreference() {
        return  Utils.isEmpty(getServerAddress()) &&
                Utils.isEmpty(getServerPort()) &&
                Utils.isEmpty(Preferences.getString(PREF_LOGIN, "")) &&
                Utils.isEmpty(Preferences.getString(PREF_PASSWORD, ""));
    }

    public static void setChangeHandler(Handler h) {
        changeHandler = h;
    }

    public static void setLocationPrefWasChangedHandler (Handler h) {
        locationPrefWasChangedHandler = h;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static String getLogin() {
        return getString(PREF_LOGIN, "");
    }

    public static void setServerAddress(String pValue) {
        setValue(PREF_ADDRESS, pValue);
    }

    /**
     * A stored non-empty address wins, and the address resource is the fallback.
     */
    public static String getServerAddress() {
        if (!getString(PREF_ADDRESS, "").equals("")){
            return getString(PREF_ADDRESS, "");
        } else {
            return Core.getString(R.string.address);
        }
    }

    public static void setServerPort(String pValue) {
        setValue(PREF_PORT, pValue);
    }

    /**
     * The order is reversed from the address: the port resource wins whenever it is non-empty, and
     * the stored port is read only when the resource is empty.
     */
    public static String getServerPort() {
        if (!Core.getString(R.string.port).equals("")){
            return Core.getString(R.string.port);
        } else {
            return getString(PREF_PORT, "");
        }
    }

    public static void setLogin(String pValue) {
        setValue(PREF_LOGIN, pValue);
    }

    /**
     * Only the hash from Utils.hashString is stored, as an int under the hash key; the plain text
     * is never written here.
     */
    public static void setPassword(String pValue) {
        setPassword(Utils.hashString(pValue));
    }

    public static void setPassword(int pValue) {
        setValue(PREF_PASSWORD_HASH, pValue);
    }

    public static boolean getAutoBeginEndShift() {
        return getBoolean("autoStart", false);
    }

    static boolean getAuthBeforeStart() {
        return getBoolean("authBeforeStart", false);
    }

    /**
     * A theme value of "0", or a missing one, means day and any other value means night. The font
     * setting then picks normal or big, so there are four possible styles.
     */
    public static int getTheme() {
        if (getString("theme", "0").equals("0")) {
            return isNormFontTheme() ? R.style.Theme_Day_NormFont : R.style.Theme_Day_BigFont;
        } else { //theme == night
            return isNormFontTheme() ? R.style.Theme_Night_NormFont : R.style.Theme_Night_BigFont;
        }
    }

    /**
     * Derived from getTheme, so it follows the same "0" rule rather than reading the key again.
     */
    public static boolean isDayTheme() {
        int theme = getTheme();
        return theme == R.style.Theme_Day_NormFont || theme == R.style.Theme_Day_BigFont;
    }

    public static boolean getNoScreenTimeout() {
        return getBoolean("noScreenTimeout", false);
    }

    /**
     * The stored value is a string, and 4 is the fallback given to Utils.str2Int. Any result of
     * zero or below is raised to 1: for example, "-2" gives 1. The other three grid sizes follow
     * the same rule with their own fallbacks.
     */
    public static int getPortParkRows() {
        int result = Utils.str2Int(getString("portParkRows", "4"), 4);
        if (result <= 0) result = 1;
        return result;
    }

    public static int getPortParkCols() {
        int result = Utils.str2Int(getString("portParkCols", "2"), 2);
        if (result <= 0) result = 1;
        return result;
    }

    public static int getLandParkRows() {
        int result = Utils.str2Int(getString("landParkRows", "3"), 3);
        if (result <= 0) result = 1;
        return result;
    }

    public static int getLandParkCols() {
        int result = Utils.str2Int(getString("landParkCols", "3"), 3);
        if (result <= 0) result = 1;
        return result;
    }

    public static boolean isNormFontTheme() {
        return getString("font", "0").equals("0");
    }

    /**
     * Passes -1 as the fallback when the stored string is empty or missing.
     */
    public static int getFreeOrderShowMessagePeriod() {
        return Utils.str2Int(getString("freeOrderShowMessagePeriod", ""), -1);
    }

    public static String getMessageSound() {
        return getString("messageSound", "");
    }

    public static String getOrderSound() {
        return getString("orderSound", "");
    }

    public static String getFreeOrderSound() {
        return getString("freeOrderSound", "");
    }

    public static String getRefuseSound() {
        return getString("refuseSound", "");
    }

    public static String getIntMessageSound() {
        return getString("intMessageSound", "");
    }

    public static String getAlertSound() { return getString("soundAlert", ""); }

    public static String getDisconnectSound() {
        return getString("disconnectSound", "");
    }

    public static String getLoseLocationSound() {
        return getString("loseLocationSound", "");
    }

    public static String getNewLocationSound() {
        return getString("newLocationSound", "");
    }

    public static boolean isUseNavigator() { return !getNavigatorApp().equals(Enums.AppNavigator.None); }
    public static boolean isUseTMNavigator() { return getNavigatorApp().equals(Enums.AppNavigator.TMNavigator); }
    public static boolean isUseCityGuide() { return getNavigatorApp().equals(Enums.AppNavigator.CityGuide); }
    public static boolean isUseYandexNavigator() { return getNavigatorApp().equals(Enums.AppNavigator.YandexNavigator); }
    public static boolean isUseGoogleMaps() { return getNavigatorApp().equals(Enums.AppNavigator.GoogleMaps); }
    public static boolean isUseWaze() { return getNavigatorApp().equals(Enums.AppNavigator.Waze); }
    /**
     * Stored as a string code and parsed with fallback 1. Codes 1, 3, 4, 5 and 6 map to a
     * navigator, and any other number, including 2, yields None. The isUse helpers above all
     * compare against this result.
     */
    public static Enums.AppNavigator getNavigatorApp() {
        switch (Utils.str2Int(getString("routeApp", ""), 1)) {
            case 1: return Enums.AppNavigator.TMNavigator;
            case 3: return Enums.AppNavigator.CityGuide;
            case 4: return Enums.AppNavigator.YandexNavigator;
            case 5: return Enums.AppNavigator.GoogleMaps;
            case 6: return Enums.AppNavigator.Waze;
            default: return Enums.AppNavigator.None;
        }
    }

    static boolean getUseExportNavitel() {
        return getBoolean("useExportNavitel", false);
    }

    public static String getExportNavitelFile() {
        return getString("exportNavitelFile", Core.getString(R.string.consts_default_export_navitel_file));
    }

    static boolean getUseExportCityGuide() {
        return getBoolean("useExportCityGuide", false);
    }

    public static String getExportCityGuideFile() {
        return getString("exportCityGuideFile", Core.getString(R.string.consts_default_export_cityguid_file));
    }

    /**
     * True for any stored code other than "0", even one that getPrinterName maps to "None".
     */
    public static boolean isUsePrinter() {
        return !getString("printerNameForType", "0").equals("0");
    }
    static boolean isUseFMP350() {
        return getPrinterName().equals("FMP-350");
    }
    /**
     * Codes 1 to 4 name a printer, and anything else gives "None". Code 4 is the one isUseFMP350
     * checks for.
     */
    public static String getPrinterName() {
        switch (Utils.str2Int(getString("printerNameForType", "0"), 0)) {
            case 1: return  "P200";
            case 2: return "P25i-M";
            case 3: return "OCPP-M03";
            case 4: return "FMP-350";
            default: return "None";
        }
    }

    public static boolean getIsResetDevice() { return getBoolean("restartDevice", false); }

    public static boolean getUseZello() {
        return getBoolean("use_zello", false);
    }

    public static int getDisconnectSoundDelay() { return Utils.str2Int(getString("disconnectSoundDelay", ""), -1); }

    public static String getLang() { return getString("lang", "default"); }

    public static boolean use2CanReader() {return getBoolean("use2CanReader", false);}
    public static boolean useLifePayReader() {return getBoolean("useLifePayReader", false);}
    public static String getTouCanSecureCode() {return getString("touCanSecureCode", "");}
    /**
     * Reads the two reader flags directly, so it is true when either one is set.
     */
    public static boolean useMPosReader() {return getBoolean("useLifePayReader", false) || getBoolean("use2CanReader", false);}
    /**
     * LifePay is always added before TwoCan. The list is empty when neither flag is set.
     */
    public static ArrayList<Enums.MPosReaderEnum> getMPosReaderList() {
        ArrayList<Enums.MPosReaderEnum> list = new ArrayList<>();
        if (useLifePayReader()) {
            list.add(Enums.MPosReaderEnum.LifePay);
        }
        if (use2CanReader()) {
            list.add(Enums.MPosReaderEnum.TwoCan);
        }
        return list;
    }

    /**
     * Enabled only for a positive parsed value, so "0", a missing key or a negative number all
     * mean off.
     */
    public static boolean isUseAutoDeleteMessageTime() {
        return Utils.str2Int(getString("auto_delete_message_time", "0"), 0) > 0;
    }
    public static int getAutoDeleteMessageTime() {
        return Utils.str2Int(getString("auto_delete_message_time", "0"), 0);
    }

    /**
     * Defaults to true when the key was never written. A change to this key sets the location flag
     * in the listener.
     */
    public static boolean isUseGoogleService() {
        return Preferences.getBoolean(PREF_USE_GS, true);
    }

    /**
     * The crash-report user name takes the form address:port_login, with "!" as the login when
     * none is stored. Port, login and car id are stored as strings and parsed to int with fallback
     * 0. The password hash is read as an int, with 0 when missing.
     */
    public static void connect() {
        Core.setCrittercismUserName(getServerAddress() + ":" + getServerPort() + "_" + getString(PREF_LOGIN, "!"));

        Network.getInstance().setConnectParams(Preferences.getServerAddress(),
                Utils.str2Int(Preferences.getServerPort(), 0),
                Utils.str2Int(Preferences.getString(PREF_LOGIN, ""), 0),
                Preferences.getInt(PREF_PASSWORD_HASH, 0),
                Utils.str2Int(Preferences.getString(PREF_CAR_ID, "0"), 0));
    }

    /**
     * The order matters. The listener is registered first, so the conversion and default writes
     * also reach changeHandler. Defaults are written after conversion, so a converted routeApp is
     * not replaced by the resource default. refresh(false) shows no toast.
     */
    public static void startUp(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(onChangeListener);

        fillStaleValues();
        setDefaultPreferences(context);
        refresh(false);
    }

    /**
     * Moves old boolean settings onto the current keys and then deletes the old keys. A true
     * usePrinter becomes code "3", and a false one becomes "0". For routeApp, useCityGuide takes
     * priority over useExportShturmann, which takes priority over useTMNavigator. Deletion uses
     * commit, so each removal is written before the next check.
     */
    private static void fillStaleValues() {
        try {
            if (preferences.contains("usePrinter")) {
                setValue("printerNameForType", preferences.getBoolean("usePrinter", false) ? "3" : "0");
            }

            if (preferences.getBoolean("useCityGuide", false)) {
                setValue("routeApp", "3");
            } else if (preferences.getBoolean("useExportShturmann", false)) {
                setValue("routeApp", "2");
            } else if (preferences.getBoolean("useTMNavigator", false)) {
                setValue("routeApp", "1");
            }

            // The old card reader setting is the reader's number (cardReaderValues: 1 LifePay, 2 2Can).
            if (getInt("cardReader", 0) != 0) {
                // Any reader number that parseOf does not map to TwoCan turns on the LifePay flag.
                setValue(Enums.MPosReaderEnum.parseOf(getInt("cardReader", 0)) == Enums.MPosReaderEnum.TwoCan
                        ? "use2CanReader" : "useLifePayReader", true);
            }

            if (preferences.contains("useCityGuide")) preferences.edit().remove("useCityGuide").commit();
            if (preferences.contains("useExportShturmann")) preferences.edit().remove("useExportShturmann").commit();
            if (preferences.contains("useTMNavigator")) preferences.edit().remove("useTMNavigator").commit();
            if (preferences.contains("cardReader")) preferences.edit().remove("cardReader").commit();
            if (preferences.contains("usePrinter")) preferences.edit().remove("usePrinter").commit();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Writes only keys that are not already present, so user choices survive. List-type values are
     * turned into strings because their getters read them with getString. The values sit in one
     * try block, so a failing resource lookup skips every default after it.
     */
    private static void setDefaultPreferences(Context context) {
        try {
            setValueIfNotContains("routeApp", "" + context.getResources().getInteger(R.integer.navigator_app));
            setValueIfNotContains("autoStart", context.getResources().getBoolean(R.bool.auto_start_finish_shift));
            setValueIfNotContains("noScreenTimeout", context.getResources().getBoolean(R.bool.no_screen_timeout));
            setValueIfNotContains("freeOrderShowMessagePeriod", "" + context.getResources().getInteger(R.integer.free_order_show_message_period));
            setValueIfNotContains("portParkRows", "" + context.getResources().getInteger(R.integer.port_park_rows));
            setValueIfNotContains("portParkCols", "" + context.getResources().getInteger(R.integer.port_park_cols));
            setValueIfNotContains("landParkRows", "" + context.getResources().getInteger(R.integer.land_park_rows));
            setValueIfNotContains("landParkCols", "" + context.getResources().getInteger(R.integer.land_park_cols));
            setValueIfNotContains("mapType", "" + context.getResources().getString(R.string.tm_navigator_map_type));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static String getSavePushToken() {
        return Preferences.getString(PUSH_TOKEN, "");
    }

    public static void setSavePushToken(String pValue) {
        setValue(PUSH_TOKEN, pValue);
    }

    /**
     * Returns 0 until a value has been written. The Long branch of setValue stores it.
     */
    public static long getDataDeviceId() {
        return getLong(DATA_DEVICE_ID, 0);
    }

    public static void setDataDeviceId(long pValue) {
        setValue(DATA_DEVICE_ID, pValue);
    }

    /**
     * Presence is checked, not value, so a key stored with an empty string is left alone.
     */
    private static void setValueIfNotContains(String valueName, Object value) {
        if (!preferences.contains(valueName)) setValue(valueName, value);
    }

    /**
     * Only shows a toast when called from the listener. Calls with change false do nothing.
     */
    private static void refresh(boolean change) {
        if (change && getString("routeApp", "1").equals("3") && getNavigatorApp() != Enums.AppNavigator.CityGuide) {
            Core.showToast(R.string.pref_route_app_city_guide_hide);
        }
    }

    /**
     * The password is hashed again first, so a plain password entered on the screen gets a hash.
     * The flag is cleared and the last auth error code is set to -2 before connect() passes the
     * new parameters to Network. Only then is the current connection dropped.
     */
    public static void preferencesWasClosed() {
        reSavePassword();

        if (connectPreferencesWasChanged) {
            connectPreferencesWasChanged = false;
            Core.setLastAuthErrorCode(-2);

            connect();
            Network.getInstance().disconnect();
        }

        // When no handler is set, the flag stays true, so a later close can still deliver the
        // message.
        if (locationPrefWasChanged && locationPrefWasChangedHandler != null) {
            locationPrefWasChanged = false;
            locationPrefWasChangedHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Only fills in a missing hash from a stored plain password; the plain password key is left in
     * place.
     */
    private static void reSavePassword() {
        try {
            if (!preferences.contains(PREF_PASSWORD_HASH) && preferences.contains(PREF_PASSWORD)) {
                String savePass = preferences.getString(PREF_PASSWORD, "");
                setValue(PREF_PASSWORD_HASH, Utils.hashString(savePass));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Only String, Integer, Float, Boolean and Long values are stored, and other types or null are
     * silently ignored. Each write opens its own editor and uses apply, which writes
     * asynchronously. Nothing is written before startUp.
     */
    public static void setValue(String key, Object value) {
        try {
            if (preferences != null) {
                if (value instanceof String ) preferences.edit().putString(key, (String) value).apply();
                else if (value instanceof Integer) preferences.edit().putInt(key, (Integer) value).apply();
                else if (value instanceof Float) preferences.edit().putFloat(key, (Float) value).apply();
                else if (value instanceof Boolean) preferences.edit().putBoolean(key, (Boolean) value).apply();
                else if (value instanceof Long) preferences.edit().putLong(key, (Long) value).apply();
            }
        } catch (Exception e) {
            Logger.error(e);
            e.printStackTrace();
        }
    }

    /**
     * Checks contains first, so a missing key returns the default. A value stored under another
     * type throws ClassCastException, which is swallowed, and the default is returned. The int,
     * boolean and long readers below work the same way.
     */
    public static String getString(String key, String defValue) {
        try {
            if (preferences != null) if (preferences.contains(key)) defValue = preferences.getString(key, defValue);
        } catch (Exception ignored) {
        }
        return defValue;
    }

    public static int getInt(String key, int defValue) {
        try {
            if (preferences != null) if (preferences.contains(key)) defValue = preferences.getInt(key, defValue);
        } catch (Exception ignored) {
        }
        return defValue;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        try {
            if (preferences != null) if (preferences.contains(key)) defValue = preferences.getBoolean(key, defValue);
        } catch (Exception ignored) {
        }
        return defValue;
    }

    private static long getLong(String key, long defValue) {
        try {
            if (preferences != null) if (preferences.contains(key)) defValue = preferences.getLong(key, defValue);
        } catch (Exception ignored) {
        }
        return defValue;
    }
}
