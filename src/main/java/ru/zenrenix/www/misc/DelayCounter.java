/*
 * Measures round-trip delays. addMsg timestamps an outgoing message by order id. confirmMsg
 * matches the reply, adds the elapsed milliseconds to a running total and removes the entry. The
 * totals and the pending list are guarded by the instance lock and are reset separately.
 */
package ru.zenrenix.www.misc;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Logger;

public class DelayCounter {
	private long totalDelay = 0;
	private int totalCounter = 0;
	
	public int getTotalCount() {
		synchronized (this) {
			return totalCounter;
		}
	}
	
	public int getTotalAVG() {
		synchronized (this) {
			if (totalCounter == 0) {
				return 0;
			}
			// Integer division in milliseconds; for example 2500 ms over 3 confirmations gives
			// 833. Zero confirmations give 0 instead of dividing by zero.
			return (int) (totalDelay / totalCounter);
		}
	}
	
	private ArrayList<MessageAndTime> delayList = new ArrayList<MessageAndTime>(); 

	public void addMsg(int orderId) {
		synchronized (this) {
			try {
				if (delayList == null) {
					delayList = new ArrayList<DelayCounter.MessageAndTime>();
				}
				delayList.add(new MessageAndTime(orderId));
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	public void confirmMsg(int orderId) {
		synchronized (this) {
			try {
				if (delayList != null && delayList.size() > 0) {
					// Only the oldest pending entry with this id is confirmed and removed. An id
					// with no pending entry changes nothing.
					for (int i=0; i<delayList.size(); i++) {
						if (delayList.get(i).equals(orderId)) {
							totalDelay += delayList.get(i).delay();
							totalCounter++;
							delayList.remove(i);
							return;
						}
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}

	/**
	 * Pending messages stay in place, so they can still be confirmed into the new totals.
	 * clearList does the reverse.
	 */
	public void clearCounters() {
		synchronized (this) {
			totalCounter = 0;
			totalDelay = 0;
		}
	}

	public void clearList() {
		synchronized (this) {
			if (delayList != null && delayList.size() > 0) {
				delayList.clear();
			}
		}
	}

	public static class MessageAndTime {
		private int code;
		private long sendTime;

		public MessageAndTime(int orderId) {
			code = orderId;
			sendTime = System.currentTimeMillis();
		}

		/**
		 * Milliseconds since construction, narrowed to int.
		 */
		public int delay() {
			return (int) (System.currentTimeMillis() - sendTime);
		}

		public boolean equals(int orderId) {
			return code == orderId;
		}
	}
}
