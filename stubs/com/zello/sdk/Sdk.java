// Stand-in for the Zello push-to-talk SDK (com.zello.sdk.Sdk), which is not served. The Zello app is another
// program, so its state (signed in, contacts, selection, messages) is kept here and changes go to Events.
package com.zello.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Sdk {
    // One Zello app per device, so the state is shared by all Sdk objects.
    private static final ArrayList<Contact> contacts = new ArrayList<Contact>();
    private static final MessageIn messageIn = new MessageIn();
    private static final MessageOut messageOut = new MessageOut();
    private static Events events;
    private static boolean available, signedIn, busy;
    private static Contact selected;

    public void onCreate(String packageName, Activity activity, Events events) {
        Sdk.events = events;
        available = true;
        signedIn = true;
        notifyEvents(0, null);
        notifyEvents(1, null);
    }

    public void onDestroy() {
        events = null;
        available = false;
        signedIn = false;
    }

    public void setStatusBusy(boolean isBusy) {
        busy = isBusy;
    }

    public void getAppState(AppState state) {
        state.available = available;
        state.signedIn = signedIn;
        state.busy = busy;
    }

    public void getMessageIn(MessageIn message) {
        message.active = messageIn.active;
        message.from = messageIn.from;
    }

    public void getMessageOut(MessageOut message) {
        message.active = messageOut.active;
        message.connecting = messageOut.connecting;
        message.to = messageOut.to;
    }

    public void getSelectedContact(Contact contact) {
        contact.copyFrom(selected);
    }

    /** Starts talking to the selected contact; needs a sign-in and a contact that is not offline. */
    public void beginMessage() {
        if (signedIn && selected != null && selected.status != ContactStatus.OFFLINE && !messageOut.active) {
            messageOut.active = true;
            messageOut.to = selected;
            notifyEvents(2, null);
        }
    }

    public void endMessage() {
        if (messageOut.active) {
            messageOut.active = false;
            notifyEvents(2, null);
        }
    }

    /** The Zello app's main screen, where the user signs in. */
    public void openMainScreen() {
        if (available && !signedIn) {
            signedIn = true;
            notifyEvents(0, null);
        }
    }

    /** The contact picker: the user's pick is the next contact of the list after the selected one. */
    public void selectContact(String title, Tab[] tabs, Tab activeTab, Theme theme) {
        if (signedIn && !contacts.isEmpty()) {
            selected = contacts.get((contacts.indexOf(selected) + 1) % contacts.size());
            notifyEvents(3, activeTab);
            notifyEvents(1, null);
        }
    }

    /** The Zello app's side: a contact of the user's list. */
    public static void addContact(Contact contact) {
        contacts.add(contact);
    }

    /** The Zello app's side: an incoming message from a contact starts, or ends with null. */
    public static void receiveMessage(Contact from) {
        messageIn.active = from != null;
        messageIn.from = from;
        notifyEvents(2, null);
    }

    // Events come on the main thread, after the call that caused them.
    private static void notifyEvents(final int what, final Tab tab) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Events e = events;
                if (e == null) return;
                switch (what) {
                    case 0: e.onAppStateChanged(); break;
                    case 1: e.onSelectedContactChanged(); break;
                    case 2: e.onMessageStateChanged(); break;
                    default: e.onLastContactsTabChanged(tab);
                }
            }
        });
    }
}
