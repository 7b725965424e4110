/*
 * Lets the driver say when and where they will next be free: a number of minutes plus either a
 * chosen park or a map point with its address. All edits go into one DriverRelease object that is
 * loaded from Core, written back by saveValue on pause and finish, and sent through Network on
 * finish. update() runs on every resume and new intent. It picks the parks layout or the map
 * layout, rewires the buttons and reloads the stored values. Geocoding and routing callbacks post
 * their UI changes through runOnUiThread.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmnavigator.TMNavigator;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.FlipList;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.ImgButton;
import ru.zenrenix.www.view.ParkButton;

public class DriverReleaseTimeAct extends CommonAct {

	/**
	 * The two screens. The name travels as the "view" intent extra and is parsed back with valueOf
	 * in update.
	 */
	public enum DriverReleaseActEnum {
		parkAct, mapAct
	}

	private Context context;

	/**
	 * Stays parkAct when the intent carries no extras.
	 */
	private DriverReleaseActEnum viewType = DriverReleaseActEnum.parkAct;

	/**
	 * Replaced from Core in loadAndSetDefautValue. Every handler writes into this object, and
	 * saveValue pushes it back to Core.
	 */
	private TMDriverClasses.DriverRelease driverRelease;

	private FlipList flipList;
	/**
	 * Tracks the minutes popup. showOrHideMinutes flips it, and the back key closes the popup
	 * before it finishes the activity.
	 */
	private boolean isMinutesVisible = false;

	/**
	 * Non-null only while the map layout is built, because setContentParksView sets it to null.
	 * The null checks therefore separate map behaviour from parks behaviour.
	 */
	private TMNavigator tmNavigator;
	private EditText addressEdit;
	private Button btnTime;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.context = this;
		// Keeps the soft keyboard hidden on open, even though the map layout has an address field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that update reads the new "view" extra when show() brings
		// this instance to the front.
		this.setIntent(intent);
		update();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the layout, listeners and shown values on every resume.
		update();
		if (this.tmNavigator != null)
			this.tmNavigator.onResume();
	}

	@Override
	protected void onPause() {
		if (this.tmNavigator != null)
			this.tmNavigator.onPause();
		// Saves before super.onPause so the typed address reaches Core whenever the screen is
		// left.
		saveValue();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc = false;
		// Back first closes an open minutes popup. Otherwise it goes through finish, which saves
		// and sends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.isMinutesVisible)
				showOrHideMinutes();
			else
				finish();
			rc = true;
		} else
			rc = super.onKeyDown(keyCode, event);

		return rc;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (this.tmNavigator != null)
			this.tmNavigator.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		saveValue();
		// Sent after saveValue, so the server receives the same object that Core now holds.
		Network.getInstance().sendDriverRelease(driverRelease);
		super.finish();
	}

	private void update() {
		if (getIntent().getExtras() != null)
			viewType = DriverReleaseActEnum.valueOf(getIntent().getExtras().getString("view"));
		// The map is shown whenever the server disables parks, even if parkAct was requested.
		if (viewType == DriverReleaseActEnum.parkAct && ServerSettings.isUseDriverReleasePark())
			setContentParksView();
		else
			setContentMapView();

		// The switch button appears only when parks are enabled. It relaunches this activity with
		// the other view type, and the new request arrives through onNewIntent.
		if (ServerSettings.isUseDriverReleasePark()) {
			ImgButton changeBtn = (ImgButton) findViewById(R.id.changeBtn);
			changeBtn.setVisibility(View.VISIBLE);
			Drawable top;
			if (viewType == DriverReleaseActEnum.parkAct) {
				changeBtn.setText(R.string.btn_map);
				top = getResources().getDrawable(R.drawable.ic_route_little);
				changeBtn.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DriverReleaseTimeAct.show(context, DriverReleaseActEnum.mapAct);
					}
				});
			} else {
				changeBtn.setText(R.string.btn_parks);
				top = getResources().getDrawable(R.drawable.ic_order);
				changeBtn.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DriverReleaseTimeAct.show(context, DriverReleaseActEnum.parkAct);
					}
				});
			}
			changeBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
		} else
			findViewById(R.id.changeBtn).setVisibility(View.GONE);

		findViewById(R.id.clearBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearDriverRelease();
			}
		});

		// The button text is the minutes value, which addTimeEdit parses back.
		btnTime = (Button) findViewById(R.id.btn_time);
		btnTime.setBackgroundColor(getResources().getColor(R.color.test_white));
		btnTime.setTextColor(getResources().getColor(R.color.black));
		btnTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideMinutes();
			}
		});

		findViewById(R.id.btn_plus_five_minute).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addTimeEdit(5);
			}
		});

		findViewById(R.id.btn_minus_five_minute).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addTimeEdit(-5);
			}
		});

		loadAndSetDefautValue();
	}

	private void clearDriverRelease() {
		// Stores a fresh empty release, then reloads it so the time, address and park selection on
		// screen are cleared too.
		Core.setDriverRelease(new TMDriverClasses.DriverRelease());
		loadAndSetDefautValue();
	}

	private void loadAndSetDefautValue() {
		driverRelease = Core.getDriverRelease();
		if (driverRelease.time > 0) {
			// Seconds left are rounded up to whole minutes. For example, 61 s gives ceil(61/60) =
			// 2, and setTimeEdit then stores 120 s back.
			int time = (int) driverRelease.getSecondsLeft();
			setTimeEdit((int) Math.ceil((double) time / 60d));
		} else
			setTimeEdit(0);

		if (addressEdit != null && driverRelease.routePoint != null)
			addressEdit.setText(driverRelease.routePoint.name);
		if (tmNavigator != null && driverRelease.routePoint != null)
			setPointInMap(new GeoPoint(driverRelease.routePoint.lat, driverRelease.routePoint.lon),
					driverRelease.routePoint.name);
		// Drops any route drawn earlier; calcTime draws a new one on request.
		if (tmNavigator != null)
			tmNavigator.clearRoutePath(); 

		// refreshParkings builds buttons only once flipList exists, which is after the parks
		// layout has been shown.
		refreshParkings();
	}

	private void saveValue() {
		// The address field exists only in the map layout, and its text becomes the release
		// point's name.
		if (addressEdit != null)
			driverRelease.routePoint.name = addressEdit.getText().toString();

		Core.setDriverRelease(driverRelease);
	}

	private void setContentMapView() {
		// The map layout is built once. While tmNavigator exists, later update calls reuse it
		// without calling setContentView.
		if (this.tmNavigator == null) {

			setContentView(R.layout.driver_release_map);
			try {
				RelativeLayout rl = ((RelativeLayout) findViewById(R.id.map));
				IOsmMapListener osmMapListener = new IOsmMapListener() {
					@Override
					public void onLongTap(GeoPoint geoPoint) {
						// A long tap clears the route, marks the point, starts the address lookup
						// and stores the coordinates. It then opens the minutes popup: clearing
						// the flag first makes showOrHideMinutes always show it.
						tmNavigator.clearRoutePath();

						setPointInMap(geoPoint, "");
						findAddressByGeoPoint(geoPoint);
						driverRelease.setCoords(geoPoint.getLatitude(), geoPoint.getLongitude());

						if (isMinutesVisible)
							isMinutesVisible = false;
						showOrHideMinutes();
					}

					@Override
					public boolean onItemSingleTapUp(int i, OverlayItem overlayItem) {
						Core.showToast(Core.getString(R.string.nav_release) + overlayItem.getTitle());
						return true;
					}

					@Override
					public boolean onItemLongPress(int i, OverlayItem overlayItem) {
						// A long press on a marker asks the navigator for a route to item 0.
						tmNavigator.createRoutingTaskTo(0);
						return true;
					}
				};
				tmNavigator = new TMNavigator(rl, this, osmMapListener);
				addressEdit = (EditText) findViewById(R.id.addressEditText);

				findViewById(R.id.findBtn).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (addressEdit != null) {
							// Stores the typed text as the point name before looking up
							// coordinates for it.
							driverRelease.routePoint.name = addressEdit.getText().toString();
							findGeoPointByAddress(addressEdit.getText().toString());
						}
					}
				});
				tmNavigator.createHelpBtn(getString(R.string.nav_release_help));

			} catch (Exception e) {
				Logger.error(e);
			}
		}

	}

	private void setContentParksView() {
		setContentView(R.layout.driver_release_park);

		try {
			tmNavigator = null;

			// Any rotation other than 0 or 180 uses the landscape row and column counts from
			// Preferences.
			if (getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_0
					&& getWindowManager().getDefaultDisplay().getOrientation() != Surface.ROTATION_180)
				flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), false,
						Preferences.getLandParkRows(), Preferences.getLandParkCols());
			else
				flipList = new FlipList(this, (TableRow) findViewById(R.id.parksList), true,
						Preferences.getPortParkRows(), Preferences.getPortParkCols());

		} catch (Exception e) {
			Logger.error(e);
		}

	}

	private void setTimeEdit(int time) {
		// Minutes are stored as seconds. A zero or negative value shows an empty button: 3 minus 5
		// stores -120 s and blanks the text.
		driverRelease.setSecondsLeft(time * 60);
		if (this.btnTime != null)
			this.btnTime.setText(time <= 0 ? "" : "" + time);
	}

	private void addTimeEdit(int addTime) {
		if (this.btnTime != null) {
			// Empty text parses as 0, so +5 from a blank button gives 5.
			int time = Utils.str2Int(this.btnTime.getText().toString(), 0);
			setTimeEdit(time + addTime);
		}
	}

	private void findGeoPointByAddress(String address) {
		// falls back to the GPS location when the map has no own position
		GeoPoint geoPoint = this.tmNavigator.getMyGeoPoint();
		if (geoPoint == null)
			geoPoint = Core.getTMService().getGPSLocationManager().getGeoPoint();

		// The lookup runs only for a non-zero latitude; zero is taken as no position.
		if (geoPoint.getLatitude() != 0)
			ApiWrapper.reverseGeoCode(context, geoPoint, address,
					new ApiWrapper.IGeoInfoListener() {
						@Override
						public void onResult(List<ApiWrapper.GeoInfo> geoInfoList) {
							// A null result is ignored, an empty list shows a warning, and
							// otherwise only the first match is used.
							if (geoInfoList != null)
								switch (geoInfoList.size()) {
								case 0:
									Core.showToast(R.string.warn_address_not_find);
									break;
								default:
									setTextInAddressEdit(geoInfoList.get(0).getAddress());
									setPointInMap(geoInfoList.get(0).getGeoPoint(),
											geoInfoList.get(0).getAddress());
									break;

								}
						}
					});
	}

	private void calcTime() {
		// Runs only on the map, with a known own position and destination coordinates.
		if (this.tmNavigator != null && this.tmNavigator.getMyGeoPoint() != null
				&& !this.driverRelease.routePoint.isEmptyCoords()) {
			ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();
			// The route is a two-point list, from the current position to the release point.
			route.add(new RoutePoint(tmNavigator.getMyGeoPoint(), ""));

			route.add(this.driverRelease.routePoint);
			this.tmNavigator.createRoutingTask(route, new ApiWrapper.IRouteReceiver() {
				@Override
				public void success(final ArrayList<IGeoPoint> route, final int time) {
					// The result is posted to the UI thread. The time is divided by 60 and rounded
					// up, so 601 becomes 11 minutes.
					if (context != null)
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tmNavigator.showRoutePath(route);
								setTimeEdit((int) Math.ceil((double) time / 60d));
							}
						});
				}

				@Override
				public void failed() {
					if (context != null)
						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Core.showToast(R.string.route_request_error);
							}
						});
				}
			});
		}
	}

	private void findAddressByGeoPoint(final GeoPoint geoPoint) {
		ApiWrapper.forwardGeoCode(context, geoPoint, new ApiWrapper.IAddressListener() {
			@Override
			public void onResult(final String address) {
				// ignore results for a point that is no longer selected
				if (geoPoint.getLatitude() == driverRelease.routePoint.lat
						&& geoPoint.getLongitude() == driverRelease.routePoint.lon) {
					// The name and marker are updated only if the selected point matches the
					// looked-up one exactly.
					setTextInAddressEdit(address);
					setPointInMap(geoPoint, address);
				}
			}
		});
	}

	private void setTextInAddressEdit(final String address) {
		// The name is set at once on the calling thread, while the text field is updated on the UI
		// thread.
		driverRelease.routePoint.name = address;
		if (this.addressEdit != null)
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					addressEdit.setText(address);

				}
			});
	}

	private void setPointInMap(final GeoPoint geoPoint, final String address) {
		// Coordinates are saved immediately; only the map drawing is posted.
		driverRelease.setCoords(geoPoint.getLatitude(), geoPoint.getLongitude());

		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tmNavigator != null) {
					
					tmNavigator.clearItems();
					tmNavigator.clearRoutePath();
					
					// A zero latitude or longitude leaves the map with no marker.
					if (geoPoint.getLatitude() != 0 && geoPoint.getLongitude() != 0) {
						final ArrayList<RoutePoint> route = new ArrayList<RoutePoint>();
						route.add(new RoutePoint(geoPoint, address));
						tmNavigator.setRoute(route);
					}
				}

			}
		});
	}

	public static void show(Context context, DriverReleaseActEnum driverReleaseActEnum) {
		Intent intent = new Intent(context, DriverReleaseTimeAct.class);
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("view", driverReleaseActEnum.toString());
		context.startActivity(intent);
	}

	private void refreshParkings() {
		if (this.flipList != null) {
			// Rebuilds the whole list on each call, with one ParkButton per parking from Core.
			flipList.startAdding();
			for (ParkingItem pi : Core.getParkingList()) {
				ParkButton pb = new ParkButton(this);
				pb.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// tapping the selected park again deselects it
						driverRelease.parkId = ((ParkingItem) v.getTag()).id == driverRelease.parkId ? 0
								: ((ParkingItem) v.getTag()).id;
						// Rebuilds the list so the selected park's colour follows the new parkId,
						// then forces the minutes popup open.
						refreshParkings();
						if (isMinutesVisible)
							isMinutesVisible = false;
						showOrHideMinutes();
					}
				});
				pb.setTag(pi);
				setButtonParking(pb, pi);
				flipList.addButton(pb);
			}
			flipList.finishAdding();
		}
	}

	private void showOrHideMinutes() {
		View minutesPopupPanel = findViewById(R.id.popupPanel);
		if (minutesPopupPanel != null) {
			if (!isMinutesVisible) {
				isMinutesVisible = true;
				// The at-place button is always hidden, and the calculate button appears only on
				// the map screen.
				minutesPopupPanel.findViewById(R.id.btn_at_place).setVisibility(View.GONE);
				Button btnCalcTime = (Button) minutesPopupPanel.findViewById(R.id.btn_calc_time);
				if (viewType == DriverReleaseActEnum.mapAct) {
					btnCalcTime.setVisibility(View.VISIBLE);
					btnCalcTime.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							calcTime();
							showOrHideMinutes();
						}
					});
				} else {
					btnCalcTime.setVisibility(View.GONE);
				}

				// There are eight buttons tagged min0 to min7. If templates exist, the first ones
				// get template values and the rest are hidden. A row is hidden when its first
				// button (index 0 or 4) has no template, so 3 templates hide min3 to min7 and the
				// second row. Without templates the layout texts stay.
				for (int i = 0; i < 8; i++) {
					Button b = (Button) minutesPopupPanel.findViewWithTag("min" + i);
					if (ServerSettings.getDriverReleaseMinutesTemplates() != null
							&& ServerSettings.getDriverReleaseMinutesTemplates().length > 0) {
						if (i < ServerSettings.getDriverReleaseMinutesTemplates().length)
							b.setText("" + ServerSettings.getDriverReleaseMinutesTemplates()[i]);
						else {
							b.setVisibility(View.INVISIBLE);
							if (i == 0)
								findViewById(R.id.minutes1Row).setVisibility(View.GONE);
							else if (i == 4)
								findViewById(R.id.minutes2Row).setVisibility(View.GONE);
						}
					}
					b.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a button sets the time from its text and closes the popup.
							setTimeEdit(Utils.str2Int((String) ((Button) v).getText(), 0));
							showOrHideMinutes();
						}
					});
				}
				try {
					minutesPopupPanel.startAnimation(Core.getInPopupBottomAnimation());
					minutesPopupPanel.clearAnimation();
				} catch (Exception e) {
					Logger.error(e);
				}
				minutesPopupPanel.setVisibility(View.VISIBLE);

			} else {
				try {
					minutesPopupPanel.startAnimation(Core.getOutPopupBottomAnimation());
					minutesPopupPanel.clearAnimation();
				} catch (Exception e) {
					Logger.error(e);
				}
				minutesPopupPanel.setVisibility(View.GONE);
				isMinutesVisible = false;
			}
		}
	}

	private void setButtonParking(ParkButton btn, ParkingItem pi) {
		btn.setParkName(pi.name);
		// The stat shows the car count and the order count, for example "4:2".
		btn.setParkStat(pi.carsCount + ":" + pi.orders.length);
		btn.getBackground().setColorFilter(Color.rgb(146, 249, 255),
				PorterDuff.Mode.MULTIPLY);
		// Only the park matching driverRelease.parkId gets the CurrentPark colour.
		btn.setParkColor(pi.id == driverRelease.parkId ? Enums.ParkColor.CurrentPark : Enums.ParkColor.NoOrders);
	}

}
