/*
 * Wraps the Zello SDK in a single shared instance for the app's screens. On creation it binds the
 * SDK to whichever of two supported packages is installed, preferring "net.loudtalks". SDK events
 * are routed to update methods that wrap the SDK state in app classes. Those wrappers go to a
 * registered listener, or message state is shown as a toast when no listener is set. A static
 * activity, replaced on each getInstance call, supplies the context for package checks, wrappers,
 * toasts and the contact picker.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zello.sdk.AppState;
import com.zello.sdk.Contact;
import com.zello.sdk.Events;
import com.zello.sdk.MessageIn;
import com.zello.sdk.MessageOut;
import com.zello.sdk.Sdk;
import com.zello.sdk.Tab;
import com.zello.sdk.Theme;

import ru.zenrenix.www.misc.AppZelloContact;
import ru.zenrenix.www.misc.AppZelloMessage;
import ru.zenrenix.www.misc.AppZelloState;
import ru.zenrenix.www.utils.Logger;

public class Zello implements Events {

	/**
	 * volatile is needed for the double-checked locking in getInstance to publish a fully built
	 * instance.
	 */
	private volatile static Zello instance;
	private Toast toastZelloMessage = null;
	private Sdk sdk = null;
	private AppState appState = new AppState();
	private Tab activeTab = Tab.RECENTS;
	private IZelloActListener zelloActListener = null;
	/**
	 * Replaced by every getInstance call even after the instance exists, while the SDK stays bound
	 * to the first activity.
	 */
	private static Activity activity;
	/**
	 * The tabs offered in the contact picker, in this order.
	 */
	private static final Tab[] tabs = new Tab[]{Tab.RECENTS, Tab.USERS, Tab.CHANNELS};

	protected Zello(Activity act) {
		sdk = new Sdk();
		initSdk(act);
	}

	public static Zello getInstance(Activity act) {
		// Must be set before construction, because initSdk's package checks read this static
		// field.
		activity = act;
		Zello localInstance = instance;

		if (localInstance == null) {
			synchronized (Zello.class ) {
				localInstance = instance;
				if (localInstance == null) {
					// The SDK is created and initialised once; later calls with other activities
					// reuse it.
					instance = localInstance = new Zello(act);
				}
			}
		}

		return localInstance;
	}

	public void setStatusBusy(boolean isBusy){
		sdk.setStatusBusy(isBusy);
	}

	public void setZelloActListener(IZelloActListener zl) {
		zelloActListener = zl;
	}

	public interface IZelloActListener {
		void updateMessageState(AppZelloMessage zelloMessage);
		void updateSelectedContact(AppZelloContact zelloContact);
		void updateAppState(AppZelloState zelloAppState);
	}

	protected Tab getActiveTab() {
		return activeTab;
	}

	protected void setActiveTab(Tab tab) {
		activeTab = tab;
	}
    
    private AppZelloState getAppState() {
        // Refills the reused appState field. This is the only refresh, so selectContact's
        // isSignedIn reflects the last call made here.
        sdk.getAppState(appState);
        return new AppZelloState(activity, appState);
    }
	 
	 protected AppZelloMessage getMessageState() {	
		MessageIn messageIn = new MessageIn();
	    sdk.getMessageIn(messageIn);
		MessageOut messageOut = new MessageOut();
		sdk.getMessageOut(messageOut);
		return new AppZelloMessage(activity, messageIn, messageOut);
	}

	protected AppZelloContact getSelectedContact() {
		Contact contact = new Contact();
		sdk.getSelectedContact(contact);
		return new AppZelloContact(activity, contact);	
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the SDK if the object is ever garbage-collected.
		destroy();
	}

	@Override
	public void onAppStateChanged() {
		updateAppState();		
	}

	@Override
	public void onLastContactsTabChanged(Tab tab) {
		setActiveTab(tab);		
	}

	@Override
	public void onMessageStateChanged() {
		updateMessageState();
	}

	@Override
	public void onSelectedContactChanged() {
		updateSelectedContact();		
	}
	 
	public boolean onTouchTalk(MotionEvent event) {
		// Push-to-talk: press starts a message, and release or cancel ends it. Moves and other
		// actions are ignored.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			sdk.beginMessage();				
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {				
				sdk.endMessage();
			}
		}

		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * Pushes all three SDK states to the listener, or to the toast for messages.
	 */
	public void updateZelloAct() {
		updateAppState();
		updateSelectedContact();
		updateMessageState();
	}

	public void selectContact() {
		if (appState.isSignedIn()) {
			openContactList();					
		} else {
			sdk.openMainScreen();			
		}
	}
	 
	protected void updateMessageState() {
		AppZelloMessage zelloMessage = getMessageState();
		// Without a listener the message is shown as a toast. With a listener any toast is
		// cancelled and the listener gets the state instead.
		if (zelloActListener == null) {
			showZelloMessage(zelloMessage);
		} else {
			showZelloMessage(null);
			zelloActListener.updateMessageState(zelloMessage);														
		}		
	}

	protected void updateSelectedContact() {
		if (zelloActListener != null) {
			zelloActListener.updateSelectedContact(getSelectedContact());		
		}			
	}

	protected void updateAppState() {
			if (zelloActListener != null) {
				zelloActListener.updateAppState(getAppState());
			}			
	}
	 
	 protected void destroy() {	
		if (sdk != null) {
			sdk.onDestroy();
		}	 
	}

	private void initSdk(Activity act) {
		if (isExistTeleratsia() || isExistZello()){		
			// If both packages are installed, "net.loudtalks" is chosen. If neither is, onCreate
			// is never called.
			sdk.onCreate(isExistZello() ? "net.loudtalks" : "net.teleratsia", act, this);			
		}
	}

	private boolean isExistZello(){
		boolean result = false;		
		try {       	
			PackageManager pm = activity.getPackageManager();
			result = pm.getLaunchIntentForPackage("net.loudtalks") != null;			
		} catch (Exception e) {
			Logger.error(e);
		}		

		return result;
	}

	private boolean isExistTeleratsia(){
		boolean result = false;		
		try {
			PackageManager pm = activity.getPackageManager();
			result = pm.getLaunchIntentForPackage("net.teleratsia") != null;							
		} catch (Exception e) {
			Logger.error(e);
		}		

		return result;
	}
   
   /**
    * A null message cancels the toast. The toast is created lazily once and reused for every later
    * message, and exceptions are only logged.
    */
   private void showZelloMessage(AppZelloMessage zelloMessage) throws NullPointerException {	   	
		try {
			if (activity != null) {
			   if (toastZelloMessage == null) {
			   	toastZelloMessage = new Toast(activity);
			   	toastZelloMessage.setDuration(Toast.LENGTH_LONG);		     			     		  
			       toastZelloMessage.setGravity(Gravity.BOTTOM, 0, 0);
			   }
			   
			   if (zelloMessage == null) {
			       toastZelloMessage.cancel();
			   } else {	    	   	
			    LayoutInflater inflater = activity.getLayoutInflater();
			    View veiw = inflater.inflate(R.layout.zello_message_info, (ViewGroup) activity.findViewById(R.id.toast_layout_root));		
			    final ImageView iv = (ImageView) veiw.findViewById(R.id.message_image);		   
			    iv.setImageResource(zelloMessage.imageID);

			    final TextView nm = (TextView) veiw.findViewById(R.id.message_name);
			    nm.setText(zelloMessage.displayName);        
			    
			    final TextView st = (TextView) veiw.findViewById(R.id.message_status);        
			    st.setText(zelloMessage.status);
			    toastZelloMessage.setView(veiw);
			    toastZelloMessage.show();		    	
			   }   	
			} 
		} catch (Exception e) {
			Logger.error(e);
		}        
    }

    private void openContactList() {
        // The picker's theme follows the app's day/night preference.
        Theme theme = (Preferences.isDayTheme()) ? Theme.LIGHT : Theme.DARK;
        
    	sdk.selectContact(activity.getString(R.string.select_contact), tabs, getActiveTab(), theme);    	    	
    }
}
