/*
 * Offers, accepts and seats order 5001, opens the release screen from the taximeter and gives a
 * GPS fix near the street. The driver types a street name and presses find. The test waits for the
 * geocoder's full address in the field, then closes the screen and checks the release line with
 * that address reached the server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.*;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.DriverReleaseTimeAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.TaximeterAct;

/** Jobs 19/24: on the release screen the driver's typed street is found by the geocoder near his position and fills the address. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseAddressTest {
    @Test
    public void addressIsFoundNearThePosition() throws Exception {
        AppHost host = start();
        host.dispatch.command("offer 1001 5001");
        host.waitForScreen(OrderViewAct.class, WAIT);
        // Accept and inside come from the server, taking the order straight to the taximeter.
        host.dispatch.command("accept 1001");
        host.dispatch.command("inside 1001");
        host.waitForScreen(TaximeterAct.class, WAIT).findViewById(R.id.btn_release).performClick();
        // pump lets the release screen open before it is waited for.
        host.pump();
        DriverReleaseTimeAct release = host.waitForScreen(DriverReleaseTimeAct.class, WAIT);
        // The fix is given after the screen opens, and 500 ms of time is run, so the position is
        // known before the search.
        host.gps(55.7600, 37.6100, 0);
        host.run(500);
        EditText address = release.findViewById(R.id.addressEditText);
        address.setText("Тверская");
        release.findViewById(R.id.findBtn).performClick();
        // The search replaces the typed name with the full address it found near the fix.
        host.waitFor("the address", WAIT, () -> address.getText().toString().equals("Тверская улица (Москва), 7"));
        // Finishing the screen is what sends the release line, so the line is awaited only after
        // pump.
        release.finish();
        host.pump();
        assertNotNull(host.dispatch.await("release address Тверская улица (Москва), 7 55.7575", WAIT));
    }
}
