/*
 * Holds the driver's chat in static lists: every incoming or sent message as a PersonalMessage
 * saved to disk, a queue of just-arrived NewMessage items that is not saved, and the template
 * list. An incoming message is queued, stored, refreshes the open screens and is then shown in a
 * floating window, in the open incoming-message screen or in a newly opened one. Sent messages go
 * to Network and the history, and each delivery ack marks the oldest pending one. Screens register
 * through the setters and are refreshed by updateMessages. The lists hold no saved data until
 * loadMessages and loadTemplates run.
 */
package ru.zenrenix.www;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.consts.IBroadcast;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses.Template;
import ru.zenrenix.www.standout.StandOutWrapper;
import ru.zenrenix.www.ui.IncomingMessageAct;
import ru.zenrenix.www.ui.MessageChainsAct;
import ru.zenrenix.www.ui.PersonalMessagesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

/**
 * Driver text messages (per opponent, kept in Messages.dat) and message templates (server ones
 * plus the driver's own, kept in Templates.dat).
 */
public class DrvMessages {

	private static final String FILE_MESSAGES = "Messages.dat";
	private static final String FILE_TEMPLATES = "Templates.dat";
	/** Sender of server system messages; they get no personal thread. */
	private static final String SYSTEM_SENDER = "@";

	private static ArrayList<PersonalMessage> messages = new ArrayList<PersonalMessage>();
	/**
	 * Kept only in memory and emptied by dropNewMessages.
	 */
	private static ArrayList<NewMessage> newMessages = new ArrayList<NewMessage>();
	private static ArrayList<Template> templates = new ArrayList<Template>();

	private static IncomingMessageAct incomingMessageAct;
	private static PersonalMessagesAct personalMessagesAct;
	private static MessageChainsAct messageChainsAct;

	public static class NewMessage {
		public String sender;
		public String text;

		NewMessage(String sender, String text) {
			this.sender = sender;
			this.text = text;
		}
	}

	public static class PersonalMessage implements Serializable {
		public String opponent;
		public boolean incoming;
		public boolean delivered;
		public boolean unread;
		/** Marked for deletion on the chat screen. */
		public transient boolean del;
		public String text;
		public String time;
		public long ltime;

		/**
		 * Incoming messages start unread and outgoing ones read; the display time is filled in
		 * later by getPersonalMessages.
		 */
		PersonalMessage(String opponent, boolean incoming, String text, long ltime) {
			this.opponent = opponent;
			this.incoming = incoming;
			this.unread = incoming;
			this.text = text;
			this.ltime = ltime;
		}
	}

	public static class MessageChain {
		public String opponent;
		public String lastText;
		public String lastTimeStr;
		public long lastTime;
		public boolean hasNew;

		@Override
		public String toString() {
			return opponent;
		}
	}

	// ============ Messages ============

	public static void addIncomingMessage(String sender, String text, long time) {
		boolean system = SYSTEM_SENDER.equals(sender);
		// System messages are shown under the spec_sb string instead of the raw sender.
		NewMessage newMessage = new NewMessage(system ? Core.getString(R.string.spec_sb) : sender, text);
		newMessages.add(newMessage);
		// System messages only pop up; they are never stored in the history.
		if (!system) {
			messages.add(new PersonalMessage(sender, true, text, time));
			saveMessages();
			updateMessages();
		}

		SoundWrapper.getInstance().playEvent(SoundEvents.Message);
		// In the background a floating window is used; in the foreground the open incoming screen
		// is refreshed, or it is opened if it is not.
		if (Core.isApplicationBroughtToBackground()) {
			StandOutWrapper.showMessage(newMessage.sender, text, 0);
		} else if (incomingMessageAct != null) {
			incomingMessageAct.update();
		} else if (Core.getMainActivity() != null) {
			IncomingMessageAct.show(Core.getMainActivity());
		}
	}

	/** Server ack: the oldest undelivered outgoing message is delivered. */
	public static void messageDelivered() {
		// Acks are matched by order alone: each call marks the first undelivered outgoing message
		// in list order. With none pending, it does nothing.
		for (PersonalMessage m : messages) {
			if (!m.incoming && !m.delivered) {
				m.delivered = true;
				saveMessages();
				updateMessages();
				Core.getApplication().sendBroadcast(new Intent(IBroadcast.MESSAGE_IS_DELIVERED));
				break;
			}
		}
	}

	public static void send(String opponent, String text) {
		// An empty opponent or empty text sends nothing and records nothing.
		if (Utils.isEmpty(opponent) || Utils.isEmpty(text)) {
			return;
		}
		Network.getInstance().sendMessage(opponent, text);
		// Recorded as undelivered until messageDelivered marks it.
		messages.add(new PersonalMessage(opponent, false, text, System.currentTimeMillis()));
		saveMessages();
		updateMessages();
	}

	public static ArrayList<NewMessage> getNewMessages() {
		return newMessages;
	}

	public static void dropNewMessages() {
		newMessages.clear();
	}

	public static ArrayList<PersonalMessage> getPersonalMessages(String opponent) {
		// Expired messages are pruned first so they are never shown. ltime is in milliseconds and
		// is divided by 1000 for time2Text.
		deleteOldMessages();
		ArrayList<PersonalMessage> result = new ArrayList<PersonalMessage>();
		for (PersonalMessage m : messages) {
			if (m.opponent.equals(opponent)) {
				m.time = Utils.time2Text(m.ltime / 1000);
				result.add(m);
			}
		}
		return result;
	}

	/** One chain per opponent, the latest first. */
	public static ArrayList<MessageChain> getMessageChains() {
		deleteOldMessages();
		ArrayList<MessageChain> chains = new ArrayList<MessageChain>();
		for (PersonalMessage m : messages) {
			MessageChain chain = null;
			for (MessageChain c : chains) {
				if (c.opponent.equals(m.opponent)) {
					chain = c;
				}
			}
			if (chain == null) {
				chain = new MessageChain();
				chain.opponent = m.opponent;
				chains.add(chain);
			}
			// Using >= lets a later message with an equal timestamp become the chain's last text.
			if (m.ltime >= chain.lastTime) {
				chain.lastTime = m.ltime;
				chain.lastText = m.text;
				chain.lastTimeStr = Utils.time2Text(m.ltime / 1000);
			}
			// A chain has new messages if any of its messages is still unread.
			chain.hasNew |= m.unread;
		}
		Collections.sort(chains, new Comparator<MessageChain>() {
			@Override
			public int compare(MessageChain lhs, MessageChain rhs) {
				// Sorts by descending time; for example, a chain at 2000 comes before one at 1000.
				return lhs.lastTime > rhs.lastTime ? -1 : lhs.lastTime < rhs.lastTime ? 1 : 0;
			}
		});
		return chains;
	}

	public static void removeUnreadedMessages(String opponent) {
		// Saves only when something changed; the screens are not refreshed here.
		boolean changed = false;
		for (PersonalMessage m : messages) {
			if (m.unread && m.opponent.equals(opponent)) {
				m.unread = false;
				changed = true;
			}
		}
		if (changed) {
			saveMessages();
		}
	}

	public static void deleteMsgs(String opponent, boolean incoming, String text, long ltime) {
		// Removes every message matching all four fields, so exact duplicates go together. Nothing
		// is saved here.
		for (int i = messages.size() - 1; i >= 0; i--) {
			PersonalMessage m = messages.get(i);
			if (m.opponent.equals(opponent) && m.incoming == incoming && m.text.equals(text) && m.ltime == ltime) {
				messages.remove(i);
			}
		}
	}

	/** Drops messages older than the auto_delete_message_time setting (hours). */
	private static void deleteOldMessages() {
		if (Preferences.isUseAutoDeleteMessageTime()) {
			// The L literal keeps the product in long. Example: 24 hours puts the border
			// 86,400,000 ms before now.
			long border = System.currentTimeMillis() - Preferences.getAutoDeleteMessageTime() * 3600000L;
			int count = messages.size();
			for (int i = count - 1; i >= 0; i--) {
				if (messages.get(i).ltime < border) {
					messages.remove(i);
				}
			}
			// The file is rewritten only when something was removed.
			if (count != messages.size()) {
				saveMessages();
			}
		}
	}

	/** Refreshes the registered message screens. */
	public static void updateMessages() {
		if (personalMessagesAct != null) {
			personalMessagesAct.update();
		}
		if (messageChainsAct != null) {
			messageChainsAct.update();
		}
	}

	public static void saveMessages() {
		Utils.saveFileBySerializable(FILE_MESSAGES, messages);
	}

	@SuppressWarnings("unchecked")
	public static void loadMessages() {
		ArrayList<PersonalMessage> loaded = (ArrayList<PersonalMessage>) Utils.loadFileBySerializable(FILE_MESSAGES);
		if (loaded != null) {
			// A null result keeps the current list.
			messages = loaded;
		}
		deleteOldMessages();
	}

	// ============ Screens ============

	public static void showMessageChains() {
		try {
			Intent intent = new Intent(Core.getMainActivity(), MessageChainsAct.class);
			// REORDER_TO_FRONT brings an existing chains screen forward instead of starting
			// another.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Core.getMainActivity().startActivity(intent);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static void showPersonalMessages(String opponent) {
		try {
			PersonalMessagesAct.show(Core.getMainActivity(), opponent);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static void setIncomingMessageAct(IncomingMessageAct act) {
		incomingMessageAct = act;
	}

	public static void setPersonalMessagesActivity(PersonalMessagesAct act) {
		personalMessagesAct = act;
	}

	public static void setMessageChainsActivity(MessageChainsAct act) {
		messageChainsAct = act;
	}

	// ============ Templates ============

	public static int getVersionTemplates() {
		return Preferences.getInt("msgTemplatesVersion", -1);
	}

	/** Replaces the server templates; the driver's own stay after them. */
	public static void setTemplates(ArrayList<String> list, int version) {
		// Drops every server template, walking backwards so removals do not shift the indexes
		// still to be visited.
		for (int i = templates.size() - 1; i >= 0; i--) {
			if (!templates.get(i).isCustomerTemplate()) {
				templates.remove(i);
			}
		}
		// Server templates are inserted at the front in list order, so the driver's own templates
		// follow them.
		for (int i = 0; i < list.size(); i++) {
			templates.add(i, new Template(list.get(i), Enums.TemplateType.System));
		}
		Preferences.setValue("msgTemplatesVersion", version);
		saveTemplates();
	}

	public static ArrayList<Template> getAllTemplates() {
		return templates;
	}

	public static void delCustomerTemplate(String text) {
		addEditOrDelCustomerTemplate(text, "");
	}

	/** Empty oldText adds newText; empty newText deletes oldText; otherwise oldText is replaced. */
	public static void addEditOrDelCustomerTemplate(String oldText, String newText) {
		int index = -1;
		// If several templates match, the last one wins.
		for (int i = 0; i < templates.size(); i++) {
			if (templates.get(i).isCustomerTemplate() && templates.get(i).toString().equals(oldText)) {
				index = i;
			}
		}
		if (index >= 0) {
			templates.remove(index);
		}
		if (!Utils.isEmpty(newText)) {
			// An edit keeps its position; for example, replacing the template at 5 puts the new
			// text at 5. An add goes to the end.
			templates.add(index >= 0 ? index : templates.size(), new Template(newText, Enums.TemplateType.User));
		}
		saveTemplates();
	}

	private static void saveTemplates() {
		Utils.saveFileBySerializable(FILE_TEMPLATES, templates);
	}

	@SuppressWarnings("unchecked")
	public static void loadTemplates() {
		ArrayList<Template> loaded = (ArrayList<Template>) Utils.loadFileBySerializable(FILE_TEMPLATES);
		if (loaded != null) {
			templates = loaded;
		}
	}
}
