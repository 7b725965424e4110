package ru.zenrenix.www.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

/** Core's message screen: a second message that comes while the first screen is still starting takes its place. */
@RunWith(RobolectricTestRunner.class)
public class MessageActTest {
    @Test
    public void secondMessageBeforeTheScreenShowsIsShown() {
        Core.setMainActivity(Robolectric.setupActivity(Activity.class));
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Core.showMessage("Первое", 0, null);
        Intent first = shadow.getNextStartedActivity();
        Core.showMessage("Второе", 0, null);
        Intent second = shadow.getNextStartedActivity();
        // The phone hands the second intent to the screen being started, before it resumes.
        MessageAct act = Robolectric.buildActivity(MessageAct.class, first).create().start().newIntent(second).resume().get();
        assertEquals("Второе", ((TextView) act.findViewById(R.id.tv_message_text)).getText().toString());
    }
}
