package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;

import org.robolectric.shadows.ShadowAlertDialog;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.ParkListAct;

/** The order tests' shared steps: what driver 1001 does on the screens. */
final class OrderSteps {
    static final int WAIT = 20000;

    /** The app logged in to the dispatch stand-in, given the dispatcher's settings ("set KEY VALUE") first. */
    static AppHost loggedIn(String... settings) throws Exception {
        DispatchServer dispatch = new DispatchServer(0, "stubs/ru/zenrenix/dispatch/sample-data.txt");
        for (String setting : settings) dispatch.command(setting);
        AppHost host = new AppHost(null);
        host.dispatch = dispatch;
        host.launch("127.0.0.1", dispatch.start(), "1001", "1234");
        host.waitForScreen(ParkListAct.class, WAIT);
        host.waitFor("logged in", WAIT, () -> screen(host).contains("Нет смены"));
        return host;
    }

    static String screen(AppHost host) {
        return AppHost.describe(host.top());
    }

    /** A tap on a view of the top screen. */
    static void tap(AppHost host, int id) {
        InfoSteps.tap(host, host.top().findViewById(id));
    }

    /** OK on the question the app asks. */
    static void confirm(AppHost host) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /** The dispatcher offers the order; the driver takes it, arriving in 10 minutes. */
    static void acceptOffer(AppHost host, int order) throws Exception {
        host.dispatch.command("offer 1001 " + order);
        host.waitForScreen(OrderViewAct.class, WAIT);
        tap(host, R.id.minutesButton);
        InfoSteps.tap(host, host.top().findViewById(R.id.popupPanel).findViewWithTag("min1")); // "10"
        assertNotNull(host.dispatch.await("confirm " + order + " min 10", WAIT));
        host.waitFor("the accepted order", WAIT, () -> screen(host).contains("до подачи"));
    }

    /** At the place, then the client gets in. */
    static void clientInside(AppHost host) {
        tap(host, R.id.atPlaceButton);
        host.waitFor("at place", WAIT, () -> screen(host).contains("Клиент в машине"));
        tap(host, R.id.insideButton);
    }
}
