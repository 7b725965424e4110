/*
 * Action strings for broadcasts about update and download dialogs, update decisions and message
 * delivery; sender and receiver match only by these exact values.
 */
package ru.zenrenix.www.consts;

public interface IBroadcast {
	public static final String DIALOG_UPDATE_DISMISS = "ru.zenrenix.www.broadcast.dialogupdatedismiss";
	public static final String TMDRIVER_NEED_TO_UPDATE = "ru.zenrenix.www.broadcast.tmdriverneedtoupdate";
	public static final String TMDRIVER_DONT_UPDATE = "ru.zenrenix.www.broadcast.tmdriverdontupdate";
	public static final String DIALOG_DOWNLOAD_DISMISS = "ru.zenrenix.www.broadcast.dialogdownloaddismiss";
	public static final String DOWNLOAD_FAILED = "ru.zenrenix.www.broadcast.downloadfailed";

	public static final String MESSAGE_IS_DELIVERED = "ru.zenrenix.www.broadcast.messageisdelivered";
}
