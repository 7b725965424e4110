/*
 * Runs the app inside one Robolectric process and acts as the system around it. launch seeds the
 * default shared preferences with the connection settings, creates and binds TMService, builds
 * MainAct and calls pump. pump turns the services and activities the app asked the shadow
 * application to start into real controllers, finishes activities marked finishing, and idles the
 * main looper, repeating until a pass changes nothing. The activity stack is a list of Entry
 * records with the top last. run and waitFor alternate real 20 ms sleeps with 20 ms of looper
 * time, so background threads and posted work advance together.
 */
package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowZoomButtonsController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.httpstub.Redirect;
import ru.zenrenix.httpstub.WebServices;
import ru.zenrenix.www.fcm.FCMIdService;
import ru.zenrenix.www.service.TMService;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.utils.Utils;

/**
 * The Android host's part under Robolectric, for the start (AppRun) and the tests: what a phone does
 * and Robolectric does not do on its own. It creates the service that Core binds (bindService with
 * flag 0), runs the services started with startService (TMService, the StandOut windows), keeps the
 * activity stack (launches started activities, honours REORDER_TO_FRONT / CLEAR_TOP / CLEAR_TASK,
 * hands results back, destroys finished ones), and lets the GpsStatus listener be added at SDK 35.
 * As a phone it hands the app its push token, has its storage mounted, gives a new Bluetooth socket per
 * connection and plays the LifePay app; its locale (ru-RU) is set in robolectric.properties.
 */
public class AppHost {

    /** At SDK 35 Robolectric throws on the GpsStatus listener; a phone of the app's era accepts it. */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        /**
         * Accepts the listener and keeps nothing, so no GPS status callbacks ever arrive.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    /** Robolectric's ZoomButtonsController builds no zoom controls; a phone's takes their enabled states. */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtons extends ShadowZoomButtonsController {
        /**
         * Both setters do nothing, so the app's enable calls have no visible effect.
         */
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    /**
     * Robolectric hands out one Bluetooth socket for every connection, and once closed it stays closed;
     * a phone makes a new socket per connection, to the device's end when the device is in reach
     * (bluetooth), else it fails to connect.
     */
    @Implements(BluetoothDevice.class)
    public static class BluetoothSockets extends ShadowBluetoothDevice {
        /**
         * The device this shadow belongs to; its address selects the entry in bluetooth.
         */
        @RealObject private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Shadow.newInstanceOf builds the socket without its real constructor. Its shadow is
            // what DeviceEnd reads from and feeds.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            DeviceEnd end = bluetooth.get(device.getAddress());
            if (end != null) {
                // Queued for the device end, which takes it once the previous connection's output
                // stops giving data.
                end.sockets.add(shadowOf(socket));
            } else {
                // Closed and given a connect exception, so the app's connect call fails with
                // "device not in reach".
                socket.close();
                shadowOf(socket).setConnectException(new IOException("device not in reach"));
            }
            return socket;
        }
    }

    /** The Bluetooth devices in reach, by address (none at launch). */
    public static final Map<String, DeviceEnd> bluetooth = new ConcurrentHashMap<>();

    /** A Bluetooth device's end of the app's connections to it, one after another, for a device stand-in. */
    public static class DeviceEnd {
        /**
         * Sockets created for this device, waiting in connection order; fromApp takes them one at
         * a time.
         */
        private final BlockingQueue<ShadowBluetoothSocket> sockets = new LinkedBlockingQueue<>();
        /**
         * The connection in use, null until fromApp takes the first one. It is volatile so that a
         * replacement made on the reading thread is seen by writers on other threads.
         */
        private volatile ShadowBluetoothSocket socket;
        /** What the app sends, over each connection in turn. */
        public final InputStream fromApp = new InputStream() {
            @Override
            public int read() throws IOException {
                // Reads from the current connection's sink. On end of data or an IOException it
                // blocks for the next socket and continues there, so the reader sees one unbroken
                // stream across reconnects and never gets -1.
                while (true) {
                    try {
                        int b = socket == null ? -1 : socket.getOutputStreamSink().read();
                        if (b >= 0) {
                            return b;
                        }
                    } catch (IOException e) {
                        // the app's end of this connection is gone
                    }
                    try {
                        // Blocks until the app creates another socket to this device; an interrupt
                        // ends the read with InterruptedIOException.
                        socket = sockets.take();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
            }
        };
        /** The device's answers, over the latest connection. */
        public final OutputStream toApp = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Writes go to the socket fromApp last took. A device script must therefore read
                // from the app on a new connection before it answers there.
                socket.getInputStreamFeeder().write(b);
            }

            @Override
            public void flush() throws IOException {
                socket.getInputStreamFeeder().flush();
            }
        };
    }

    /**
     * The media store, asked at SDK 35 to scan a file:// Uri an intent hands to another app (the
     * camera's output): it leaves the Uri as it is, as a phone of the app's era passes it on.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Returns the path in arg as a file Uri under EXTRA_STREAM, whatever the method. The other
         * provider methods return empty results.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * One stack slot: the activity's controller, the activity that started it (null for the
     * launch), the intent it was started with, and the request code (-1 when no result is wanted).
     * finish uses parent and requestCode to hand results back.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The dispatch server stand-in the app is connected to (tests drive it through command()). */
    public DispatchServer dispatch;
    /** The dispatch stand-in's data file that login() starts it with. */
    public String data = "stubs/ru/zenrenix/dispatch/sample-data.txt";
    /** The web services' stand-in (pay gateway, push registration, geocoder, routing, update download). */
    public final WebServices web = new WebServices(0);
    /** Extras MainAct is launched with (a push's data, as a notification hands them on); none when null. */
    public Bundle extras;
    /** Intents for other apps (no component: the dialler, a navigator, settings ...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Holds the card, approval code and payment number; lifePay uses them for one answer and then
     * clears them.
     */
    private String[] lifePayPaid; // the LifePay app's next payment: unpaid unless lifePayPays
    /**
     * The activity stack, with the top last. pump, startActivity and finish keep it in step with
     * the controllers' lifecycle states.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * One controller per service class, so a second start reaches the same instance's
     * onStartCommand.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File screensDir;
    /**
     * The top activity that showTop last handled, so each screen is captured once until another
     * comes on top.
     */
    private Activity shown;
    /**
     * Counter for the PNG names: the first saved MainAct screen becomes 01-MainAct.png, and the
     * next screen is numbered 02.
     */
    private int screenNo;

    /** @param screensDir where each new screen is saved as PNG (null: none); screens are printed when set. */
    public AppHost(File screensDir) {
        this.screensDir = screensDir;
    }

    /** Starts the dispatch stand-in with its sample data on a free port and the app logged in as the driver. */
    public static AppHost start(String login, String password) throws IOException {
        return new AppHost(null).login(login, password);
    }

    /** As start(), on this host, after the given dispatcher commands (e.g. "set proto 146"). */
    public AppHost login(String login, String password, String... commands) throws IOException {
        // The commands reach the server before start, so they shape its state before the app
        // connects. The port that start returns is the one launch writes into the settings.
        dispatch = new DispatchServer(0, data);
        for (String command : commands) {
            dispatch.command(command);
        }
        return launch("127.0.0.1", dispatch.start(), login, password);
    }

    /** Points the app's connection settings at the dispatch server and launches MainAct as the launcher would. */
    public AppHost launch(String address, int port, String login, String password) {
        try {
            // Started before MainAct is built, so the web services are up for its first requests.
            // An IOException becomes an unchecked failure of the launch.
            Redirect.install(web.start());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The password goes in only as Utils.hashString under passwordHash, the key whose non-zero
        // value the connection screen shows as entered. commit writes synchronously before MainAct
        // reads the values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("address", address).putString("port", String.valueOf(port))
                .putString("login", login).putInt("passwordHash", Utils.hashString(password)).commit();
        // The map is static, so devices from an earlier launch in the same process are forgotten
        // here.
        bluetooth.clear();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage (the map keeps its tiles there), with the app's download folder
        new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH).mkdirs();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Intent service = new Intent(app, TMService.class);
        // TMService is created but not started, and its binder is registered for bindService so
        // Core's bind gets this instance. It is also put in services, so a later startService
        // reaches it instead of building a second one.
        ServiceController<TMService> tm = Robolectric.buildService(TMService.class, service).create();
        services.put(TMService.class, tm);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, TMService.class), tm.get().onBind(service));
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainAct.class);
        if (extras != null) {
            main.putExtras(extras);
        }
        // setup runs create, start, postCreate, resume and visible. The launch entry has no parent
        // and request code -1, so finishing it hands back no result.
        stack.add(new Entry(Robolectric.buildActivity(MainAct.class, main).setup(), null, main, -1));
        pump();
        // The token is delivered only after the first pump has settled the launch.
        pushToken();
        return this;
    }

    /** The push service hands the app its token once the app is up: it calls the app's token service (INSTANCE_ID_EVENT). */
    private void pushToken() {
        // The token service is created, told of the token and destroyed at once; it is not kept in
        // services.
        ServiceController<FCMIdService> ids = Robolectric.buildService(FCMIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create();
        ids.get().onTokenRefresh();
        ids.destroy();
    }

    /** Runs the main looper (its clock moves with real time) and the host's work for the given time. */
    public void run(long millis) {
        // Each step sleeps 20 ms and advances the looper by 20 ms, so run(1000) makes at most 50
        // steps, fewer when pump takes time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs until the condition holds; fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before each step, so one that already holds returns at once
        // without running anything. The error lists the top screen's texts to show where the app
        // stopped.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + describe(top()));
            }
            step();
        }
    }

    /** Waits until an activity of the class is on top and returns it. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForScreen(Class<T> cls, long timeoutMillis) {
        waitFor(cls.getSimpleName(), timeoutMillis, () -> cls.isInstance(top()));
        // top() is read again after the wait; the cast holds because the condition has just
        // checked its class and nothing has run since.
        return (T) top();
    }

    /** The phone's GPS (on) gets a fix: lat/lon in degrees, speed in m/s, 5 m accuracy. */
    public void gps(double lat, double lon, float speed) {
        // Each call enables the GPS provider and delivers one fix, stamped with the current
        // wall-clock time, to the registered listeners.
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
    }

    /** A push arrives as the push service delivers it: its data to the service the app registers for MESSAGING_EVENT. */
    public void push(Bundle data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService finds the app's manifest service for MESSAGING_EVENT, so the caller names
        // no class. The intent then goes through startService like any other, and pump handles
        // whatever it triggers.
        startService(intent.setClassName(app, app.getPackageManager().resolveService(intent, 0).serviceInfo.name).putExtras(data));
        pump();
    }

    public Activity top() {
        // null once the last activity has finished.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void step() {
        try {
            // An interrupt is re-flagged on the thread instead of thrown, so run and waitFor keep
            // stepping.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs the main-looper tasks that fall due within the next 20 ms, matching the real sleep
        // just taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        pump();
    }

    /** Does what the system would do with the intents the app sent and the activities it finished. */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        // Loops until a whole pass starts no service, launches no activity and finishes none,
        // since each of these can make the app queue more intents.
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            ShadowActivity.IntentForResult started;
            while ((started = shadowApp.getNextStartedActivityForResult()) != null) {
                // Each start is recorded in both queues; taking the matching plain entry keeps the
                // two queues in step.
                shadowApp.getNextStartedActivity();
                startActivity(started.intent, started.requestCode);
                changed = true;
            }
            // Only one finishing activity is handled per pass before the loop restarts, because
            // finish changes the stack and may resume another activity.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            // Runs the main-looper tasks due now, which may queue new intents for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs once per pump, after the stack has settled.
        showTop();
    }

    private void startService(Intent intent) {
        Class<?> cls = classOf(intent);
        // The controller is built and created on first use, then kept. Every start, including the
        // first, gets startCommand with flags 0 and start id 1.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void startActivity(Intent intent, int requestCode) {
        // No component means an implicit intent for another app: it is recorded in outside and not
        // launched, and only the lifepay scheme gets an answer.
        if (intent.getComponent() == null) {
            System.out.println("OUTSIDE " + intent);
            outside.add(intent);
            if ("lifepay".equals(intent.getScheme())) {
                lifePay(intent.getData());
            }
            return;
        }
        Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
        // Read before any stack change, so parent is the activity that was on top when the start
        // was made.
        Activity parent = top();
        int flags = intent.getFlags();
        // CLEAR_TASK destroys every activity, top first, before the search below, so none can be
        // reused.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller.pause().stop().destroy();
            }
        }
        int found = -1;
        // Searches from the top for the nearest activity of the same class.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().getClass() == cls) {
                found = i;
                break;
            }
        }
        // An existing activity is reused when REORDER_TO_FRONT or CLEAR_TOP is set, or when
        // MainAct itself is on top. For example, a start of MainAct with no flags while MainAct is
        // on top reuses it, but the same start while another screen is on top builds a second
        // MainAct.
        boolean reuse = found >= 0 && ((flags & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0
                || (found == stack.size() - 1 && cls == MainAct.class));
        // The old top is paused and stopped, unless it is the very activity being reused in place,
        // which gets its own pause below.
        if (parent != null && !(reuse && found == stack.size() - 1)) {
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        if (reuse) {
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // Entries above the found one are destroyed. They are already stopped, the former
                // top just above.
                while (stack.size() - 1 > found) {
                    stack.remove(stack.size() - 1).controller.destroy();
                }
            }
            // Moved to the end of the list, so the others keep their order below it.
            Entry entry = stack.remove(found);
            stack.add(entry);
            if (entry.controller.get() == parent) {
                // The reused top activity was not stopped above, so it only pauses, takes the
                // intent and resumes.
                entry.controller.pause().newIntent(intent).resume(); // a phone pauses the top activity for a new intent
            } else {
                // A reused activity from lower down was stopped, so it takes the new intent, then
                // restarts and resumes.
                entry.controller.newIntent(intent).restart().resume();
            }
        } else {
            // A plain startActivity arrives with request code -1, so that activity hands back no
            // result when it finishes.
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), parent, intent, requestCode));
        }
    }

    /** The LifePay app pays the next payment it is asked for with the card (pan), approval code and payment number. */
    public void lifePayPays(String pan, String approval, String number) {
        // Applies to one payment only, because lifePay clears it after answering.
        lifePayPaid = new String[]{pan, approval, number};
    }

    /** The LifePay app's answer to lifepay://?...: it starts MainAct with the request's fields, and the card's when paid. */
    private void lifePay(Uri request) {
        // The answer repeats every query parameter of the request. When no payment was prepared it
        // carries nothing more, which is the unpaid answer.
        Uri.Builder answer = request.buildUpon();
        if (lifePayPaid != null) {
            // Appends the card fields and created, the current time in whole seconds; for example,
            // 1700000000123 ms gives 1700000000.
            answer.appendQueryParameter("pan", lifePayPaid[0]).appendQueryParameter("approval", lifePayPaid[1])
                    .appendQueryParameter("number", lifePayPaid[2]).appendQueryParameter("created", String.valueOf(System.currentTimeMillis() / 1000));
            lifePayPaid = null;
        }
        // REORDER_TO_FRONT brings the existing MainAct to the top with this intent, and request
        // code -1 asks for no result.
        startActivity(new Intent(app, MainAct.class).setData(answer.build())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), -1);
    }

    private void finish(int index) {
        Entry entry = stack.remove(index);
        Activity activity = entry.controller.get();
        // After the removal the list is one shorter, so an index equal to the new size means the
        // removed entry was on top.
        boolean wasTop = index == stack.size();
        entry.controller.pause().stop().destroy();
        // A result goes back only when the activity was started for one (request code 0 or more)
        // and its parent is not finishing. The result is whatever the activity set before it
        // finished.
        if (entry.parent != null && entry.requestCode >= 0 && !entry.parent.isFinishing()) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf(entry.parent).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        // Only when the top activity finished do the new top restart and resume; a finished
        // activity from lower down leaves the top as it is.
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.restart().resume();
        }
    }

    private Class<?> classOf(Intent intent) {
        try {
            // Loads the class named in the explicit component; an unknown class name is rethrown
            // unchecked and stops the pump.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void showTop() {
        Activity top = top();
        // Saves nothing without a directory, with an empty stack, or when the top has not changed
        // since the last picture.
        if (screensDir == null || top == null || top == shown) {
            return;
        }
        shown = top;
        System.out.println("SCREEN " + describe(top));
        try {
            View decor = top.getWindow().getDecorView();
            // At least 1 by 1 pixel, since a decor view not yet laid out measures 0 and
            // createBitmap rejects zero sizes.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            screensDir.mkdirs();
            File png = new File(screensDir, String.format("%02d-%s.png", ++screenNo, top.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // Any failure to draw or write is printed, and the run continues.
            System.out.println("no picture: " + e);
        }
    }

    /** The activity's class and the texts of its visible views. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "(none)";
        }
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A hidden or gone view skips its whole subtree, so no texts inside it are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts appear as well; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        }
        // Depth-first in child order, so texts appear in the order of the view hierarchy.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
