/*
 * Groups the plain data holders the driver app passes around. Serializable wrappers bundle lists
 * of crew states, payment infos, tariff shifts and zones, so each list can be stored or passed as
 * one object. The zone wrapper carries a version number for each of its two lists. DriverRelease
 * keeps its deadline as an absolute server time, and the list item types build the text shown for
 * each row in toString. DriverAlarmInfo copies its fields to and from an Android Bundle under
 * fixed keys, so its constructor and getBundle must use the same key names.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;

public class TMDriverClasses {
	/**
	 * Wraps a crew state list in one Serializable object; the constructor stores the given list
	 * reference, so later changes to that list show through the wrapper.
	 */
	public static class PreservingClassCrewState implements Serializable {
		public ArrayList<CrewState> crewStates;

		public PreservingClassCrewState(ArrayList<CrewState> crewState) {
			super();
			this.crewStates = crewState;
		}
	}

	public static class PreservingClassPaymentInfo implements Serializable {
		public ArrayList<PaymentInfo> list;

		public PreservingClassPaymentInfo(ArrayList<PaymentInfo> list) {
			super();
			this.list = list;
		}
	}

	public static class TariffShift implements Serializable {
		public int id;
		public String name = "";
		public byte[] exec;
	}

	public static class PreservingClassTariffShifts implements Serializable {
		public ArrayList<TariffShift> list;

		public PreservingClassTariffShifts(ArrayList<TariffShift> list) {
			super();
			this.list = list;
		}
	}

	public static class PreservingClassZones implements Serializable {
		public ArrayList<Zone> zones;
		public ArrayList<ZonePath> zonePaths;
		public int zonesVersion;
		public int zonePathsVersion;

		/**
		 * The zones version comes first and the zone-path version third (as vZonePath), each
		 * paired with its own list; swapping the arguments would store the versions against the
		 * wrong lists.
		 */
		public PreservingClassZones(int zonesVersion, ArrayList<Zone> zones, int vZonePath, ArrayList<ZonePath> zonePaths) {
			super();
			this.zonesVersion = zonesVersion;
			this.zones = zones;
			this.zonePathsVersion = vZonePath;
			this.zonePaths = zonePaths;
		}
	}

	public static class Zone implements Serializable {
		public int id = 0;
		public String name = "";
		public float inCost = 0;
		public float outCost = 0;
		public float stopCost = 0;
		public int cityId = 0;
		public ArrayList<MapPoint> coords = new ArrayList<>();
	}

	public static class ZonePath implements Serializable {
		public int fromZone;
		public int toZone;
		public int groupId;
		public float cost;
		public int id;
	}

	public static class DriverRelease implements Serializable {
		public int parkId = 0;
		public RoutePoint routePoint = new RoutePoint();
		/**
		 * Absolute server time in milliseconds at which the release is due; 0 means no time is
		 * set.
		 */
		public long time = 0;

		/**
		 * Milliseconds left divided by 1000, truncated toward zero: with 10 500 ms left the result
		 * is 10, with 999 ms it is 0, and once the time has passed it goes negative.
		 */
		public long getSecondsLeft() {
			return (time - Core.getServerCurrentTimeMillis()) / 1000;
		}

		public void setSecondsLeft(long sec) {
			// A zero or negative count clears time to 0 instead of storing a past moment; for
			// example sec = 90 gives the current server time plus 90 000 ms.
			time = (sec > 0 ? Core.getServerCurrentTimeMillis() + 1000 * sec : 0);
		}

		public void setRoutePoint(RoutePoint dstRP) {
			// A null argument is replaced with a fresh empty point, so after this setter
			// routePoint is never null and setCoords can write into it.
			if (dstRP != null)
				routePoint = dstRP;
			else
				routePoint = new RoutePoint();
		}

		/**
		 * Writes into the current routePoint object in place; because setRoutePoint keeps the
		 * caller's reference, that caller's object changes too.
		 */
		public void setCoords(double lat, double lon) {
			routePoint.lat = lat;
			routePoint.lon = lon;
		}

		/**
		 * Unlike setSecondsLeft, time here is taken as an absolute millisecond value, not a count
		 * of seconds.
		 */
		public void setParkIdAndTime(int parkId, long time) {
			this.parkId = parkId;
			this.time = time;
		}

		/**
		 * True as soon as any one part is set: a positive park id, a non-empty route point, or a
		 * deadline still in the future.
		 */
		public boolean isSetValue() {
			return ((parkId > 0) || (routePoint != null && !routePoint.isEmpty()) || getSecondsLeft() > 0);
		}

		/**
		 * Needs both a destination (positive park id or non-empty point) and time left; for
		 * example parkId = 3 with a deadline already passed gives false.
		 */
		public boolean isCanSendDriverRelease() {
			return ((parkId > 0 || (routePoint != null && !routePoint.isEmpty())) && getSecondsLeft() > 0);
		}
	}

	public static class MapPoint implements Serializable {
		public float lat = 0;
		public float lon = 0;
	}
	
	/**
	 * Defaults are id -1, enabled and checked true, and an empty description; the constructors
	 * below change only the fields they take.
	 */
	public static class ListItem implements Serializable{
		public int id = -1;
		public int icon = 0;
		public String name = "";
		public String description = "";
		public boolean enabled = true;
		public boolean checked = true;
		public boolean highlighted = false;
		public boolean longClicked = false;
		public String codeReturn = "";	
		public Object tag = null;

		public ListItem(){ }
		
		/**
		 * This constructor leaves id at -1.
		 */
		public ListItem(String name, int icon){
			this.icon = icon;
			this.name = name;
		}
		
		public ListItem(int id, String name){
			this.id = id;
			this.name = name;
		}

		public ListItem(int id, String name, boolean isEnabled){
			this(id, name);
			this.enabled = isEnabled;
		}
		
		public ListItem(boolean isLongClick, int id, String name){
			this(id, name);
			this.longClicked = isLongClick;
		}
		
		@Override
		public String toString() {
			// The description is added on a new line in brackets only when it is not empty; name
			// "A" with description "B" gives "A\n[B]".
			return this.name + (this.description.equals("")?"":"\n[" + this.description + "]");
		}
	}
	
	public static class CarListItem extends ListItem {
		public boolean online = false;
		public int priority = 0;
		public int state = 0;
		
		/**
		 * Sets id and name directly instead of calling a ListItem constructor, so the other
		 * ListItem defaults stay as they are.
		 */
		public CarListItem(int id, String name, boolean isOnline){
			this.id = id;
			this.name = name;
			this.online = isOnline;
		}
		
		/**
		 * Sets only priority and state; name stays empty, so toString starts with a space.
		 */
		public CarListItem(int priority, int state){
			this.priority = priority;
			this.state = state;
		}
		
		@Override
		public String toString() {
			// The first line is the name followed by the online label, which is added only when
			// online is true.
			String str1 = name + " " + (online ? Core.getString(R.string.s_online):"");
			String str2 = "";
			// The second line shows priority and/or state, each only if the matching server
			// setting allows it; when both appear they are joined by ";" and a newline.
			if (ServerSettings.isShowOtherCrewsPriority())
				str2 += Core.getString(R.string.s_priority) + "  " + priority;
			// Unknown state codes, for which getCrewState returns null, are left out instead of
			// being shown.
			if (ServerSettings.isShowOtherCrewsState() && CrewStates.getCrewState(state) != null){
				str2 += ((str2.equals("") ? "" : ";" + "\n") + Core.getString(R.string.s_state) + "  " + CrewStates.getCrewState(state).name);
			}
			return str1 + (str2.equals("") ? "" : "\n" + str2);
		}
	}
	
	public static class Template implements Serializable{

		private String text;
		private Enums.TemplateType templateType;
		
		public Template(String text, Enums.TemplateType templateType){
			this.text = text;
			this.templateType = templateType;
		}
	
		public boolean isCustomerTemplate(){
			// True only for the User template type.
			return this.templateType.equals(Enums.TemplateType.User); 
		}
		
		@Override
		public String toString() {
			return this.text;
		}
		
	}

	/**
	 * Not Serializable; its data crosses component boundaries as a Bundle built by getBundle and
	 * read back by the Bundle constructor.
	 */
	public static class DriverAlarmInfo {
		public String driverName = "";
		public String driverPhone = "";
		public String crewCode = "";
		public float lat = 0;
		public float lon = 0;
		
		public DriverAlarmInfo(){ }
		
		public DriverAlarmInfo(Bundle drBundle){
			// A null bundle leaves all defaults; a missing string key makes that field null,
			// because Bundle.getString returns null for absent keys.
			if (drBundle != null){
				this.driverName = drBundle.getString("driverName");
				this.crewCode = drBundle.getString("crewCode");
				this.driverPhone = drBundle.getString("driverPhone");
				// Missing coordinate keys fall back to 0.
				this.lat = drBundle.getFloat("lat", 0);
				this.lon = drBundle.getFloat("lon", 0);
			}
		}
		
	    public Bundle getBundle(){
	        Bundle bundle = new Bundle();
	        bundle.putString("driverName", this.driverName);
	        bundle.putString("driverPhone", this.driverPhone);
	        bundle.putString("crewCode", this.crewCode);
	        bundle.putFloat("lat", this.lat);
	        bundle.putFloat("lon", this.lon);
	        
	        return bundle;
	    }
		
		public String getText(Context context){
			// The format arguments are crew code, driver name and phone, in that order, so the
			// placeholders in the string resource must follow the same order.
			String result = String.format(context.getString(R.string.s_message_driver_alarm), this.crewCode, this.driverName, this.driverPhone);
			return result;
		}
	}
	
	public static class TermAccount{
		public String account;
		public String paySystem;
	}
	
	public static class NotifyFreeOrdersOptions{
        public boolean use = false;
        public boolean useFreeOrders = false;
        public boolean useFreePriorOrders = false;
        public int freeOrdersPeriod = 0;
        public int freePriorOrdersPeriod = 0;
        public boolean notifyFreeOrdersIfOnOrder = false;
        public boolean notifyFreePriorOrdersIfOnOrder = false;
        
        /**
         * Notification needs both the flag and a positive period; useFreeOrders true with
         * freeOrdersPeriod 0 gives false.
         */
        public boolean isNotifyFreeOrders(){
        	return (this.useFreeOrders && this.freeOrdersPeriod > 0); 
        }
        
        public boolean isNotifyFreePriorOrders(){
        	return (this.useFreePriorOrders && this.freePriorOrdersPeriod > 0); 
        }
	}

}
