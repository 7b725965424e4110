/*
 * A bottom popup menu of actions whose rows are shown, hidden and enabled from the current app
 * state each time it opens. The constructor needs an Activity context, builds every item in
 * display order (each inflates its own row) and starts hidden. The first show wraps the rows in a
 * scrolling vertical list. Every show then refreshes each row's label, enabled state and
 * visibility before sliding the panel in. Tapping a row runs that item's action and hides the
 * panel.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.PhotoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.ui.PhotoListAct;
import ru.zenrenix.www.ui.SetCrewStateAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;

public class MenuPanel extends LinearLayout {
	private Activity activity;
	/**
	 * Stays true until the first show builds the row container, so the rows are added to it only
	 * once.
	 */
	private boolean notCreatePanel=true;
	private List<CommonMenuItem> menuItems;

	public MenuPanel(Context context) {
		super(context);
		create(context);
	}

	public MenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		create(context);
	}
	
	public boolean isShow(){
		return getVisibility()==VISIBLE;
	}

	private void create(Context context) {
		// Any context that is not an Activity fails this cast with ClassCastException. The
		// activity supplies the inflater, the strings and the dialogs to all items.
		activity = (Activity) context;
		menuItems=new ArrayList<MenuPanel.CommonMenuItem>();
		// The order of this list is the order of the rows in the menu.
		Collections.addAll(menuItems, new CommonMenuItem[]{new BorderItem(this),
				new MyPriorItem(this), new InQueueItem(this), new NavigatorItem(
						this), new SetStateItem(this),
						new PhotoInspectionItem(this),
						new StartShiftItem(this), new ShiftItem(this),
						new DispCallItem(this), new ProfileItem(this),
						new OrderHistItem(this), new NewsItem(this),
						new SettingsItem(this), new ExitItem(this) });		
		hide();
	}	
	
	public void showOrHide() {
		if (isShow()) hide();
		else show();
	}
	
	/**
	 * Animation failures are logged and the panel is still hidden. hide also runs from create, so
	 * the panel starts gone.
	 */
	public void hide(){
		try {
			startAnimation(Core.getOutPopupBottomAnimation());
		} catch (Exception e) {
			Logger.error(e);
		}
		setVisibility(GONE);
	}
	
	private void show() {
		// Rows are added to the layout only on the first show; later shows reuse the same row
		// views.
		if (notCreatePanel) createMenuPanel();
		updateMenuItems();
		try {
			startAnimation(Core.getInPopupBottomAnimation());
		} catch (Exception e) {
			Logger.error(e);
		}
		setVisibility(VISIBLE);
	}

	private void createMenuPanel() {
		notCreatePanel = false;
		ScrollView scroll= new ScrollView(activity);
		scroll.setLayoutParams(new TableLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
				
		LinearLayout menu=new LinearLayout(activity);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu
				.setLayoutParams(new TableLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
	
		addView(scroll);
		scroll.addView(menu);
		
		for(CommonMenuItem menuItem:menuItems){
			menu.addView(menuItem.row);
		}
	}

	private void updateMenuItems() {
		for(CommonMenuItem menuItem:menuItems) menuItem.update();		
	}

	/**
	 * Base for one menu row. title is a string resource id shown through toString. Subclasses
	 * override isVisible, isEnable and toString to reflect app state; by default a row is shown
	 * and enabled.
	 */
	public abstract class CommonMenuItem {
		MenuPanel menuPanel;
		private final int title;
		protected Activity activity;
		private View row;
				
		CommonMenuItem(MenuPanel menuPanel, int title) {
			this.title = title;
			this.activity = menuPanel.activity;
			this.menuPanel=menuPanel;
			// Runs during construction, so activity must already be set.
			сreateViewItem();						
		}

		public boolean isVisible() {
			return true;
		}

		public boolean isEnable() {
			return true;
		}

		public abstract void onClick();
		
		public View getRow(){
			return row;		
		}

		private void сreateViewItem() {
			row=activity.getLayoutInflater().inflate(R.layout.menu_row, null);
			// The tag lets the click listener find the item that owns the row.
			row.setTag(this);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((CommonMenuItem)v.getTag()).onClick();
					menuPanel.hide();				
				}
			});			
		}	

		/**
		 * Called on every show. Hidden items use GONE so they take no space, and disabled rows
		 * stay visible but ignore taps.
		 */
		public void update() {
			((TextView)row.findViewById(R.id.text)).setText(toString());
			row.findViewById(R.id.text).setEnabled(isEnable());
			row.setEnabled(isEnable());
			row.setVisibility(isVisible()?VISIBLE:GONE);
		}

		@Override
		public String toString() {
			return activity.getString(title);
		}
	}

	/**
	 * Shown only when the server setting is on and the connection is confirmed.
	 */
	private class BorderItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return ServerSettings.isUseBorder()&&Core.connectionConfirmed;
		}

		BorderItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_border);

		}

		@Override
		public boolean isEnable() {
			// crew system states 1 and 2 block the border selection
			return Core.isTaximeterNotNull() && Core.getTaximeterData().getOrderState() == Enums.OrderState.None
					&& CrewStates.getCurrentCrewSystemState() != 1
					&& CrewStates.getCurrentCrewSystemState() != 2
					&& ShiftManager.getOnShift();
		}

		@Override
		public void onClick() {
			Core.showSelectBorederType(activity);
		}
	}

	/**
	 * Hidden when the server says not to show parks. Opens the orders list with the code -3 for an
	 * authorized driver who is not blocked.
	 */
	private class MyPriorItem extends CommonMenuItem {
		
		@Override
		public boolean isVisible() {
			return !ServerSettings.isDontShowParks();
		}

		MyPriorItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_my_prior);
		}

		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}

		@Override
		public void onClick() {
			Core.openOrdersListAct(-3, activity);
		}
	}

	/**
	 * Shown only while the queue order list is non-empty; opens the orders list with the code -4.
	 */
	private class InQueueItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return !Orders.getQueueOrderList().isEmpty();
		}

		InQueueItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_in_queue);
		}

		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}

		@Override
		public void onClick() {
			Core.openOrdersListAct(-4, activity);
		}
	}

	/**
	 * Shown when at least one navigator preference is on; starts the navigator with no target and
	 * no order state.
	 */
	private class NavigatorItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return Preferences.isUseTMNavigator() || Preferences.isUseGoogleMaps() || Preferences.isUseYandexNavigator() || Preferences.isUseCityGuide() || Preferences.isUseWaze();
		}

		NavigatorItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_navigation);
		}

		@Override
		public void onClick() {
			Core.startNavigator(activity,null,false, Enums.OrderState.None);
		}
	}

	/**
	 * Enabled only with a taximeter, an open shift, successful authorization, no driver block and
	 * no current order.
	 */
	private class SetStateItem extends CommonMenuItem {
		SetStateItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_set_shift);
		}

		@Override
		public boolean isEnable() {
			return Core.isTaximeterNotNull()
					&& ShiftManager.getOnShift()
					&& Core.getSuccessAuth()&&!Core.getDriverBlock()
					&& Core.getTaximeterData().getOrderState().isNone();
		}

		@Override
		public void onClick() {
			SetCrewStateAct.show(activity);
		}
	}

	/**
	 * Shown when the photo plan is used; its label has the storage's plan text appended.
	 */
	private class PhotoInspectionItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return PhotoStorage.getInstance().isUsePlan();
		}

		PhotoInspectionItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_photo_inspection);
		}

		@Override
		public void onClick() {
			PhotoListAct.show(activity);
		}

		@Override
		public String toString() {
			return super.toString()
					+ PhotoStorage.getInstance().getTextBeforePlan(activity);
		}
	}

	/**
	 * One row toggles the shift: its label and action follow ShiftManager.getOnShift. It is hidden
	 * when shifts begin and end automatically.
	 */
	private class StartShiftItem extends CommonMenuItem {
		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}

		StartShiftItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_start_shift);
		}

		@Override
		public boolean isVisible() {
			return !Preferences.getAutoBeginEndShift();
		}

		public void onClick() {
			if (!ShiftManager.getOnShift()) ShiftManager.startOrSelectShift();
			else ShiftManager.offShift();
		}

		@Override
		public String toString() {
			return activity.getString(ShiftManager.getOnShift() ? R.string.menu_stop_shift
					: R.string.menu_start_shift);
		}
	}

	private class ShiftItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return ServerSettings.isVisibleShift();
		}

		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}

		ShiftItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_shift);
		}

		@Override
		public void onClick() {
			ShiftManager.showShiftsAct(activity);
		}
	}

	/**
	 * Shown when a dispatcher phone is set, or when a taximeter exists that allows calling the
	 * order creator's phone.
	 */
	private class DispCallItem extends CommonMenuItem {
		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}

		@Override
		public boolean isVisible() {
			return !Core.isEmptyDispPhone()||(Core.isTaximeterNotNull()&&Core.getTaximeterData().isCanCallCreatorTaxiPhone());			
		}

		DispCallItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_disp_call);
		}

		@Override
		public void onClick() {
			Core.makeDispCall(activity);
		}
	}

	/**
	 * Needs only successful authorization; unlike most items, it ignores the driver block.
	 */
	private class ProfileItem extends CommonMenuItem {
		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth();
		}

		ProfileItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_profile);
		}

		@Override
		public void onClick() {
			Core.showProfile(activity);
		}
	}

	/**
	 * Shown when the server enables order history; tapping it sends a request for today's orders.
	 */
	private class OrderHistItem extends CommonMenuItem {
		@Override
		public boolean isVisible() {
			return ServerSettings.isUseOrdersHistory();
		}
	
		@Override
		public boolean isEnable() {
			return Core.getSuccessAuth()&&!Core.getDriverBlock();
		}
	
		OrderHistItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_orders_hist);
		}
	
		@Override
		public void onClick() {
			Orders.sendOrdersHistoryReqToday(activity);
		}
	}

	
	/**
	 * The news, settings and exit rows keep the base defaults, so they are always shown and
	 * enabled.
	 */
	private class NewsItem	 extends CommonMenuItem {
		NewsItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_news);
		}

		@Override
		public void onClick() {
			NewsListAct.show(activity);
		}
	}

	private class SettingsItem	 extends CommonMenuItem {
		SettingsItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_setting);
		}

		@Override
		public void onClick() {
			PreferencesAct.show(activity);
		}
	}
	
	private class ExitItem	 extends CommonMenuItem {
		ExitItem(MenuPanel menuPanel) {
			super(menuPanel, R.string.menu_exit);
		}

		@Override
		public void onClick() {
			// dialog 1 asks whether to exit
			activity.showDialog(1);			
		}
	}
}
