package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.DrvMessages;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.MessageChainsAct;
import ru.zenrenix.www.ui.NewMessageAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.ui.TemplatesListAct;

/** Job 10: the dispatcher's message pops up and sits in its chain; the driver answers it and writes a new one. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private AppHost host;

    @Test
    public void receivesAndAnswersMessages() throws Exception {
        host = AppHost.start("1001", "1234");
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        assertTrue(host.dispatch.command("msg 1001 Подъезжай к вокзалу").startsWith("sent"));
        host.waitForScreen(IncomingMessageAct.class, 20000);
        assertTrue(AppHost.describe(host.top()).contains("Disp: Подъезжай к вокзалу"));
        host.top().onBackPressed();
        click(host.waitForScreen(ParkListAct.class, 20000), R.id.messagesBtn);
        clickRow(host.waitForScreen(MessageChainsAct.class, 20000), "Подъезжай к вокзалу");

        Activity chat = host.waitForScreen(PersonalMessagesAct.class, 20000);
        ((EditText) chat.findViewById(R.id.editText)).setText("Еду");
        click(chat, R.id.sendBtn);
        assertNotNull(host.dispatch.await("message Disp:Еду", 20000));
        host.waitFor("delivered", 20000, () -> DrvMessages.getPersonalMessages("Disp").get(1).delivered);

        host.top().onBackPressed();
        click(host.waitForScreen(MessageChainsAct.class, 20000), R.id.btn_new_message);
        Activity compose = host.waitForScreen(NewMessageAct.class, 20000);
        ((EditText) compose.findViewById(R.id.edit_opponent)).setText("Disp");
        click(compose, R.id.sendBtn);
        click(compose, R.id.templatesBtn);
        clickRow(host.waitForScreen(TemplatesListAct.class, 20000), "Клиент не выходит");
        host.waitForScreen(NewMessageAct.class, 20000);
        assertEquals("Клиент не выходит", ((EditText) compose.findViewById(R.id.edit_text)).getText().toString());
        click(compose, R.id.sendBtn);
        assertNotNull(host.dispatch.await("message Disp:Клиент не выходит", 20000));
        host.waitForScreen(MessageChainsAct.class, 20000);
        assertEquals(2, host.dispatch.driver(1001).messages.size());
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void clickRow(Activity activity, String text) {
        ListView list = activity.findViewById(R.id.linearLayout);
        host.waitFor("row " + text, 20000, () -> row(list, text) != null);
        row(list, text).performClick();
        host.pump();
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return out.toString();
    }
}
