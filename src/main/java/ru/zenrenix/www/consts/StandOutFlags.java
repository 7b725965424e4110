package ru.zenrenix.www.consts;

/**
 * Flags of a floating window (StandOutWindow.getFlags); each is its own bit.
 */
public class StandOutFlags {
	// the body of the window can be dragged to move it
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 5;
	// the window never takes key focus
	public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 12;
	// no drop-down menu is added to the window
	public static final int FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE = 1 << 17;
	// no status-bar notification is shown for the window
	public static final int FLAG_WINDOW_NOTIFICATION_DISABLE = 1 << 19;
}
