/*
 * The dispatcher sends driver 1001 a message, and the test checks the popup. It then opens the
 * chain from the park list's messages button and answers there, waiting for the server to receive
 * the answer and for the app to mark it delivered. Last, it composes a new message to Disp from a
 * template on the new-message screen and checks the message count on the server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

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
    @Test
    public void receivesAndAnswersMessages() throws Exception {
        AppHost host = Steps.start();
        // The server answers a sent message with a line that starts with "sent".
        assertTrue(host.dispatch.command("msg 1001 Подъезжай к вокзалу").startsWith("sent"));
        host.waitForScreen(IncomingMessageAct.class, 20000);
        assertTrue(AppHost.describe(host.top()).contains("Disp: Подъезжай к вокзалу"));
        host.top().onBackPressed();
        Steps.tap(host, host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.messagesBtn));
        Steps.clickRow(host, host.waitForScreen(MessageChainsAct.class, 20000), "Подъезжай к вокзалу");

        Activity chat = host.waitForScreen(PersonalMessagesAct.class, 20000);
        ((EditText) chat.findViewById(R.id.editText)).setText("Еду");
        Steps.tap(host, chat.findViewById(R.id.sendBtn));
        assertNotNull(host.dispatch.await("message Disp:Еду", 20000));
        // Index 1 is the answer, because the chain's first entry is the dispatcher's message.
        host.waitFor("delivered", 20000, () -> DrvMessages.getPersonalMessages("Disp").get(1).delivered);

        host.top().onBackPressed();
        Steps.tap(host, host.waitForScreen(MessageChainsAct.class, 20000).findViewById(R.id.btn_new_message));
        Activity compose = host.waitForScreen(NewMessageAct.class, 20000);
        ((EditText) compose.findViewById(R.id.edit_opponent)).setText("Disp");
        // This tap comes while the text is still empty; the template is chosen afterwards.
        Steps.tap(host, compose.findViewById(R.id.sendBtn));
        Steps.tap(host, compose.findViewById(R.id.templatesBtn));
        Steps.clickRow(host, host.waitForScreen(TemplatesListAct.class, 20000), "Клиент не выходит");
        // Choosing a template returns to the same compose activity, with its text field filled
        // from the template.
        host.waitForScreen(NewMessageAct.class, 20000);
        assertEquals("Клиент не выходит", ((EditText) compose.findViewById(R.id.edit_text)).getText().toString());
        Steps.tap(host, compose.findViewById(R.id.sendBtn));
        assertNotNull(host.dispatch.await("message Disp:Клиент не выходит", 20000));
        host.waitForScreen(MessageChainsAct.class, 20000);
        // The driver's record at the server must hold exactly two messages once the template
        // message has arrived.
        assertEquals(2, host.dispatch.driver(1001).messages.size());
    }
}
