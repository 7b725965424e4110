/*
 * Runs floating overlay windows from a started service. Callers send intents built by the static
 * get*Intent methods, and onStartCommand hands them to show, close or onReceiveData. Subclasses
 * supply the view, layout params, flags and callbacks. Shown windows are registered in a static
 * map keyed by the concrete service class and then by window id, so isExistingId works without a
 * service instance and each subclass sees only its own windows. The service stops itself whenever
 * its class has no windows left, and each Window handles its own drag and tap from raw screen
 * coordinates.
 */
package ru.zenrenix.www.standout;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;

import ru.zenrenix.www.consts.StandOutFlags;
import ru.zenrenix.www.utils.Logger;

/**
 * Service that shows its windows over other apps. Each window class is its own service; windows
 * are driven by the intents built by the static get*Intent methods.
 */
public abstract class StandOutWindow extends Service {

	private static final String ACTION_SHOW = "SHOW";
	/**
	 * Hide is handled exactly like close: the window is removed, not kept hidden.
	 */
	private static final String ACTION_HIDE = "HIDE";
	private static final String ACTION_CLOSE = "CLOSE";
	private static final String ACTION_CLOSE_ALL = "CLOSE_ALL";
	private static final String ACTION_SEND_DATA = "SEND_DATA";

	/**
	 * Shown windows by service class and id.
	 */
	private static final HashMap<Class<?>, SparseArray<Window>> sWindows = new HashMap<>();

	private WindowManager windowManager;
	/**
	 * Start id of the latest command; stopIfEmpty passes it to stopSelf.
	 */
	private int lastStartId;

	/**
	 * Works for any service class, even one that has never run; the first query registers an empty
	 * array for that class.
	 */
	public static boolean isExistingId(Class<? extends StandOutWindow> cls, int id) {
		return windows(cls).get(id) != null;
	}

	public static Intent getShowIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_SHOW).putExtra("id", id);
	}

	public static Intent getHideIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_HIDE).putExtra("id", id);
	}

	public static Intent getCloseIntent(Context context, Class<? extends StandOutWindow> cls, int id) {
		return new Intent(context, cls).setAction(ACTION_CLOSE).putExtra("id", id);
	}

	public static Intent getCloseAllIntent(Context context, Class<? extends StandOutWindow> cls) {
		return new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
	}

	/**
	 * fromCls travels as a Serializable extra and is cast back in onStartCommand.
	 */
	public static Intent getSendDataIntent(Context context, Class<? extends StandOutWindow> toCls, int toId, int requestCode,
										   Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
		return new Intent(context, toCls).setAction(ACTION_SEND_DATA).putExtra("id", toId).putExtra("requestCode", requestCode)
				.putExtra("data", data).putExtra("fromCls", fromCls).putExtra("fromId", fromId);
	}

	/**
	 * Creates and registers an empty array on first access, so callers never get null.
	 */
	private static SparseArray<Window> windows(Class<?> cls) {
		SparseArray<Window> result = sWindows.get(cls);
		if (result == null) {
			result = new SparseArray<>();
			sWindows.put(cls, result);
		}
		return result;
	}

	public abstract String getAppName();

	public abstract int getAppIcon();

	/**
	 * Fills the window's frame with its content.
	 */
	public abstract void createView(int id, FrameLayout frame);

	public abstract StandOutLayoutParams getParams(int id, Window window);

	/**
	 * StandOutFlags bits of the window.
	 */
	public int getFlags(int id) {
		return 0;
	}

	public void onReceiveData(int id, int requestCode, Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
	}

	/**
	 * Called before the window is added; true cancels the show.
	 */
	public boolean onShow(int id, Window window) {
		return false;
	}

	/**
	 * Called before the window is removed; true cancels the close.
	 */
	public boolean onClose(int id, Window window) {
		return false;
	}

	/**
	 * A touch released without moving the window.
	 */
	public void onTap(int id, Window window, View view, MotionEvent event) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		// A null intent gives no action and falls straight through to the empty check.
		String action = intent != null ? intent.getAction() : null;
		// A missing id extra means window 0.
		int id = intent != null ? intent.getIntExtra("id", 0) : 0;

		if (ACTION_SHOW.equals(action)) {
			show(id);
		} else if (ACTION_HIDE.equals(action) || ACTION_CLOSE.equals(action)) {
			close(id);
		} else if (ACTION_CLOSE_ALL.equals(action)) {
			SparseArray<Window> windows = windows(getClass());
			// Walks from the end because close removes entries from this same array; windows whose
			// onClose vetoes the close stay.
			for (int i = windows.size() - 1; i >= 0; i--) {
				close(windows.keyAt(i));
			}
		} else if (ACTION_SEND_DATA.equals(action)) {
			// requestCode and fromId default to 0 when absent; the class extra is cast unchecked.
			onReceiveData(id, intent.getIntExtra("requestCode", 0), intent.getBundleExtra("data"),
					(Class<? extends StandOutWindow>) intent.getSerializableExtra("fromCls"), intent.getIntExtra("fromId", 0));
		}
		// Runs after every command, so a show that failed or was vetoed, or data sent to a service
		// with no windows, stops the service again.
		stopIfEmpty();
		return START_NOT_STICKY;
	}

	private void show(int id) {
		// A second show of an existing id is ignored, and the window keeps its position.
		if (getWindow(id) != null) return;

		Window window = new Window(id);
		// The view and params are ready before onShow, so the callback sees a complete window; a
		// veto discards it without registering it.
		createView(id, window);
		window.originalParams = getParams(id, window);
		if ((getFlags(id) & StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE) != 0) {
			// FLAG_NOT_FOCUSABLE leaves key input with whatever is underneath.
			window.originalParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}

		if (onShow(id, window)) return;

		try {
			windowManager.addView(window, window.originalParams);
			// Registered only after addView succeeds, so a failed add leaves no entry and the
			// command's empty check stops the service.
			windows(getClass()).put(id, window);
		} catch (Exception e) {
			// e.g. no permission to draw over other apps
			Logger.error(e);
		}
	}

	public Window getWindow(int id) {
		return windows(getClass()).get(id);
	}

	public void close(int id) {
		Window window = getWindow(id);
		// An unknown id or an onClose veto leaves the window shown.
		if (window == null || onClose(id, window)) return;

		// Unregistered before removeView, so the map forgets the window even if removal throws.
		windows(getClass()).remove(id);
		try {
			windowManager.removeView(window);
		} catch (Exception e) {
			Logger.error(e);
		}
		stopIfEmpty();
	}

	private void stopIfEmpty() {
		// With the last start id, so intents still queued keep the service alive.
		if (windows(getClass()).size() == 0) stopSelf(lastStartId);
	}

	/**
	 * Window layout params: an overlay centred on the screen, x and y are offsets from the centre.
	 */
	public static class StandOutLayoutParams extends WindowManager.LayoutParams {

		public StandOutLayoutParams(int id, int w, int h) {
			this(id, w, h, 0, 0);
		}

		/**
		 * x = Integer.MIN_VALUE means no position, the window is centred.
		 */
		@SuppressWarnings("deprecation")
		public StandOutLayoutParams(int id, int w, int h, int x, int y) {
			// TYPE_APPLICATION_OVERLAY is the overlay type required from Android 8.0, and older
			// versions use TYPE_PHONE. FLAG_NOT_TOUCH_MODAL lets touches outside the window reach
			// what lies below.
			super(w, h, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? TYPE_APPLICATION_OVERLAY : TYPE_PHONE,
					FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
			// With CENTER gravity the offsets shift from the centre; for example, x = 100 places
			// the window 100 px right of centre.
			gravity = Gravity.CENTER;
			// The sentinel maps x to 0, the centre; y is taken as given.
			this.x = x == Integer.MIN_VALUE ? 0 : x;
			this.y = y;
		}
	}

	/**
	 * A shown window: the frame its view is created in. A window with FLAG_BODY_MOVE_ENABLE is
	 * dragged by its body.
	 */
	public class Window extends FrameLayout {

		public StandOutLayoutParams originalParams;

		private final int id;
		/**
		 * Raw screen coordinates of the last point used for moving; reset on each touch down.
		 */
		private float lastX, lastY;
		/**
		 * Set once a drag passes the touch slop, and it suppresses the tap on release.
		 */
		private boolean moved;

		public Window(int id) {
			super(StandOutWindow.this);
			this.id = id;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getRawX();
					lastY = event.getRawY();
					moved = false;
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int) (event.getRawX() - lastX);
					int dy = (int) (event.getRawY() - lastY);
					// Dragging starts only when |dx| + |dy| exceeds the touch slop. With a slop of
					// 24, a move of dx 10 and dy 15 (sum 25) starts it, and afterwards every move
					// is followed. The last point is not updated before that, so small moves add
					// up from the touch-down point.
					if ((getFlags(id) & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0
							&& (moved || Math.abs(dx) + Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
						moved = true;
						lastX = event.getRawX();
						lastY = event.getRawY();
						// The stored params are moved and passed back, so later updates keep the
						// new position.
						originalParams.x += dx;
						originalParams.y += dy;
						windowManager.updateViewLayout(this, originalParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!moved) onTap(id, this, this, event);
					break;
			}
			// Children still get the event, but returning true makes the window take every gesture
			// and so receive its move and up events.
			super.dispatchTouchEvent(event);
			return true;
		}
	}
}
