package ru.zenrenix.www.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;

/** The driver's hand on the screen: finding what to touch, Back, a long press. */
final class Touch {
    private Touch() {
    }

    /** The view on the screen whose text (its first line, spaces trimmed) is the given one. */
    static View text(Activity screen, String text) {
        View found = text(screen.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no " + text + ": " + AppHost.describe(screen));
        }
        return found;
    }

    private static View text(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().split("\n")[0].trim().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the screen's list (R.id.linearLayout) whose view textId shows the text. */
    static View row(Activity screen, int textId, String text) {
        ListView rows = screen.findViewById(R.id.linearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + ": " + AppHost.describe(screen));
    }

    /** Back on the top screen, then waits for the next one. */
    static void back(AppHost host, Class<? extends Activity> next) {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.waitForScreen(next, 20000);
    }

    /** Waits out ImgButton's guard against double taps (one click each 500 ms). */
    static void pause(AppHost host) {
        long t = SystemClock.uptimeMillis();
        host.waitFor("a new click", 20000, () -> SystemClock.uptimeMillis() - t > 500);
    }

    /**
     * Holds the finger on the button while the screen draws the long-press animation (as a phone
     * draws its frames) until it has run, then lifts it.
     */
    static void longPress(AppHost host, View button) {
        View anim = host.top().findViewById(R.id.topmostView);
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.waitFor("the long press", 20000, () -> {
            anim.draw(frame);
            return SystemClock.uptimeMillis() - t > 1500;
        });
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
