/*
 * Holds the photo inspection state in one lazily created instance: the camera angle list, the
 * latest server data and the task list built from both. setInspData replaces the data, then
 * rebuilds the tasks in place with getTasksList. A rebuild keeps any task whose type and angle
 * still appear, together with its file and state, and deletes the files of tasks that are gone. A
 * task moves from WAITING_EXECUTION to WAITING_SEND and NEED_SEND; checkNeedSendTask uploads
 * NEED_SEND photos and marks them WAITING_CONFIRM, and resetWaitingConfirmPhoto moves those back
 * to NEED_SEND. Whenever the state changes, update refreshes the PhotoListAct that is currently
 * registered.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.ui.PhotoListAct;
import ru.zenrenix.www.utils.Utils;

/**
 * Photo inspection: the server's plan and express tasks (uni 181), the camera angle names (uni
 * 180, kept in CameraAngles.dat) and the upload of the taken photos (uni 182).
 */
public class PhotoStorage {

	private static final String FILE_NAME = "CameraAngles.dat";
	/**
	 * Kind of task; it is sent as-is with the upload, and together with the angle id it is the key
	 * addTasks uses to match an old task to an angle.
	 */
	private static final byte TYPE_PLAN = 0;
	private static final byte TYPE_EXPRESS = 1;

	/**
	 * Only setWaitingExecution resets a task, and only resetWaitingConfirmPhoto moves a task
	 * backward, from WAITING_CONFIRM to NEED_SEND.
	 */
	private static final int WAITING_EXECUTION = 0; // no photo yet
	private static final int WAITING_SEND = 1;      // photo taken
	private static final int NEED_SEND = 2;         // queued for upload
	private static final int WAITING_CONFIRM = 3;   // sent, until the server confirms it

	/**
	 * volatile is needed for the double-checked locking in getInstance, so no thread sees a
	 * reference before the constructor has finished.
	 */
	private static volatile PhotoStorage instance = null;

	/**
	 * May be null when nothing is loaded or set; getName and getVersion both handle null.
	 */
	private CameraAngleStorage cameraAngleStorage;
	/**
	 * Starts with every flag false and both lists empty, so until setInspData is called
	 * getTasksList yields no tasks, even with useForce set.
	 */
	private InspData inspData = new InspData();
	/**
	 * final and rebuilt in place, so the list returned by getTasksList stays the same object
	 * across rebuilds.
	 */
	private final ArrayList<InspTask> tasks = new ArrayList<InspTask>();
	/**
	 * When set, plan tasks are built even if the server does not ask for a plan.
	 */
	private boolean useForce = false;
	private PhotoListAct photoListAct;
	/**
	 * Ids are never reused while this instance lives, so an id that belonged to a dropped task
	 * finds nothing in getTaskByID.
	 */
	private int nextTaskId = 1;

	public static class CameraAngle implements Serializable {
		public final int id;
		public String name;

		public CameraAngle(int id) {
			this.id = id;
		}
	}

	public static class CameraAngleStorage implements Serializable {
		public final int version;
		public final ArrayList<CameraAngle> list;

		public CameraAngleStorage(int version, ArrayList<CameraAngle> list) {
			this.version = version;
			this.list = list;
		}
	}

	public static class InspData implements Serializable {
		public boolean usePlan;
		public boolean needPlan;
		public boolean needExpress;
		/** Megapixels. */
		public float maxPhotoSize;
		public int nextPlanTime;
		public int planState;
		public ArrayList<CameraAngle> planTasksList = new ArrayList<CameraAngle>();
		public ArrayList<CameraAngle> expressTasksList = new ArrayList<CameraAngle>();
	}

	public class InspTask {
		/**
		 * Taken from the outer counter when the task is created; a task reused by a rebuild keeps
		 * its id.
		 */
		private final int id = nextTaskId++;
		private final int angleId;
		private final byte type;
		private int state = WAITING_EXECUTION;
		private String path;
		private String guid;

		InspTask(int angleId, byte type) {
			this.angleId = angleId;
			this.type = type;
		}

		public int getId() {
			return id;
		}

		/**
		 * Falls back to the unknown-angle string when no list is loaded or no angle has this id;
		 * if several angles share the id, the last one wins.
		 */
		public String getName(Context context) {
			String name = context.getString(R.string.s_unknown_angle);
			if (cameraAngleStorage != null) {
				for (CameraAngle angle : cameraAngleStorage.list) {
					if (angle.id == angleId)
						name = angle.name;
				}
			}
			return name + " (" + context.getString(type == TYPE_PLAN ? R.string.s_type_plane : R.string.s_type_express) + ")";
		}

		/**
		 * Any state not listed here, which means WAITING_EXECUTION, gets the wait-exec text.
		 */
		public String getStatusText(Context context) {
			switch (state) {
				case WAITING_SEND: return context.getString(R.string.s_wait_send);
				case NEED_SEND: return context.getString(R.string.s_waiting);
				case WAITING_CONFIRM: return context.getString(R.string.s_wait_confirm);
			}
			return context.getString(R.string.s_wait_exec);
		}

		public int getStatusIcon() {
			// Camera icon when there is no photo, ok icon while waiting for confirmation, send
			// icon for both WAITING_SEND and NEED_SEND.
			return state == WAITING_EXECUTION ? R.drawable.ic_photo : state == WAITING_CONFIRM ? R.drawable.ic_ok : R.drawable.ic_send;
		}

		/**
		 * Checks only that a path is set, not that the file exists or holds an image; isValid
		 * checks that.
		 */
		public boolean isUriNotNull() {
			return path != null;
		}

		/** The file holds a decodable image. */
		public boolean isValid() {
			return getBounds() != null;
		}

		public boolean isWaitingConfirm() {
			return state == WAITING_CONFIRM;
		}

		/** No photo: the file, if any, is dropped. */
		public void setWaitingExecution() {
			deleteFile();
			state = WAITING_EXECUTION;
		}

		public void setWaitingSend() {
			state = WAITING_SEND;
		}

		public void setNeedSend() {
			state = NEED_SEND;
		}

		/** A new file in the app's files dir for the camera app to write to. */
		public Uri generateNewFileUri() {
			// The old file is deleted first, so each retake leaves one file. The new guid is also
			// the one sent with the upload, so each retake goes out under a new guid.
			deleteFile();
			guid = UUID.randomUUID().toString();
			path = new File(Core.getApplication().getExternalFilesDir(null), guid + ".jpg").getPath();
			return getUri();
		}

		public Uri getUri() {
			return path != null ? Uri.fromFile(new File(path)) : null;
		}

		/**
		 * inJustDecodeBounds reads only the image header and allocates no pixels. A missing file
		 * or an unreadable image gives a size that is not positive, and then null.
		 */
		private BitmapFactory.Options getBounds() {
			if (path == null || !new File(path).exists()) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			return options.outWidth > 0 && options.outHeight > 0 ? options : null;
		}

		/**
		 * Whether the delete succeeds is not checked; the path is cleared anyway, so the task no
		 * longer points at the file.
		 */
		private void deleteFile() {
			if (path != null) {
				new File(path).delete();
			}
			path = null;
		}
	}

	/**
	 * The lock is taken only while the instance is null; after that, calls just read the volatile
	 * field.
	 */
	public static PhotoStorage getInstance() {
		if (instance == null) {
			synchronized (PhotoStorage.class) {
				if (instance == null) {
					instance = new PhotoStorage();
				}
			}
		}
		return instance;
	}

	private PhotoStorage() {
		// The saved angle list is read once, on the first getInstance call.
		cameraAngleStorage = (CameraAngleStorage) Utils.loadFileBySerializable(FILE_NAME);
	}

	/** The tasks without the ones the server has confirmed. */
	public static ArrayList<CameraAngle> removeCheckedTasks(ArrayList<CameraAngle> tasks, ArrayList<CameraAngle> confirmed) {
		// Keeps the order of tasks and matches on id only. For example, ids [1, 2, 3] with
		// confirmed [2] give [1, 3]. Tasks with a duplicate id are all kept or all removed.
		ArrayList<CameraAngle> result = new ArrayList<CameraAngle>();
		for (CameraAngle task : tasks) {
			boolean checked = false;
			for (CameraAngle c : confirmed) {
				checked |= c.id == task.id;
			}
			if (!checked)
				result.add(task);
		}
		return result;
	}

	public int getVersion() {
		// -1 while no list is loaded.
		return cameraAngleStorage != null ? cameraAngleStorage.version : -1;
	}

	public void setCameraAngleList(CameraAngleStorage storage) {
		// The list is saved before update, so the refreshed screen already shows the new names.
		cameraAngleStorage = storage;
		Utils.saveFileBySerializable(FILE_NAME, storage);
		update();
	}

	public void setInspData(InspData data) {
		inspData = data;
		// Called only to rebuild tasks from the new data; the returned list is the shared field
		// itself.
		getTasksList();
		update();
		Core.updateRefreshParkingHandler();
	}

	public boolean isUsePlan() {
		return inspData.usePlan;
	}

	public boolean isNeedPlan() {
		return inspData.needPlan;
	}

	public boolean isNeedExpress() {
		return inspData.needExpress;
	}

	public int getPlanState() {
		return inspData.planState;
	}

	public void setUseForce(boolean value) {
		useForce = value;
	}

	public boolean isUseForce() {
		return useForce;
	}

	/** Rebuilds the task list in place from the current tasks; tasks already there keep their state. */
	public ArrayList<InspTask> getTasksList() {
		// Snapshot of the current tasks, used to find the ones to reuse and then the ones to drop.
		ArrayList<InspTask> old = new ArrayList<InspTask>(tasks);
		tasks.clear();
		// Plan tasks come first, then express tasks, so the list has that order.
		if (inspData.needPlan || useForce) {
			addTasks(old, inspData.planTasksList, TYPE_PLAN);
		}
		if (inspData.needExpress) {
			addTasks(old, inspData.expressTasksList, TYPE_EXPRESS);
		}
		// contains compares by identity because InspTask does not override equals, so only tasks
		// that were not reused lose their files.
		for (InspTask task : old) {
			if (!tasks.contains(task))
				task.deleteFile();
		}
		return tasks;
	}

	/**
	 * Example: old holds a plan task for angle 5 with a photo, and the new plan list is [5, 7].
	 * Task 5 is kept with its file and state, and a fresh task is made for 7. If two old tasks
	 * match, the last one wins; an angle listed twice adds the same task twice.
	 */
	private void addTasks(ArrayList<InspTask> old, ArrayList<CameraAngle> angles, byte type) {
		for (CameraAngle angle : angles) {
			InspTask task = null;
			for (InspTask t : old) {
				if (t.type == type && t.angleId == angle.id)
					task = t;
			}
			tasks.add(task != null ? task : new InspTask(angle.id, type));
		}
	}

	/**
	 * Linear search; null when the task was dropped by a rebuild.
	 */
	public InspTask getTaskByID(int id) {
		for (InspTask task : tasks) {
			if (task.id == id)
				return task;
		}
		return null;
	}

	public void setPhotoListAct(PhotoListAct act) {
		photoListAct = act;
	}

	/**
	 * Does nothing while no screen is registered.
	 */
	public void update() {
		if (photoListAct != null) {
			photoListAct.update();
		}
	}

	/** Uploads the queued photos, scaled down to the server's maximum, when logged in. */
	public void checkNeedSendTask(Context context) {
		// Without a server connection or a login, nothing is sent and tasks stay NEED_SEND for the
		// next call.
		if (!Network.getInstance().isConnectionServer() || !Core.getSuccessAuth()) {
			return;
		}
		for (InspTask task : tasks) {
			if (task.state == NEED_SEND) {
				BitmapFactory.Options bounds = task.getBounds();
				byte[] photo = null;
				if (bounds != null) {
					// The square root turns the area ratio into a per-side ratio. Example:
					// 4000×3000 is 12 MP; with maxPhotoSize 3 the scale is sqrt(4) = 2. Math.max
					// keeps the scale at 1 or more, so a smaller photo, or a maxPhotoSize of 0 or
					// less, gives 1.
					double megapixels = bounds.outWidth * (double) bounds.outHeight / 1000000;
					double scale = inspData.maxPhotoSize > 0 ? Math.sqrt(megapixels / inspData.maxPhotoSize) : 1;
					photo = Utils.loadScaledJpegFile(task.path, Math.max(scale, 1));
				}
				// A missing, unreadable or empty photo resets the task, which deletes its file, so
				// the driver has to take the photo again.
				if (photo == null || photo.length == 0) {
					task.setWaitingExecution();
					Core.showToast(R.string.s_photo_corrupted);
				} else {
					Network.getInstance().sendPhotoUploadReq(photo, task.guid, task.angleId, task.type);
					// Set right after the request call; this class does not handle the server's
					// confirmation.
					task.state = WAITING_CONFIRM;
				}
			}
		}
		// The screen is refreshed once, after all tasks are handled.
		update();
	}

	/** On a new connection (read thread) the unconfirmed photos are queued again. */
	public void resetWaitingConfirmPhoto() {
		// Loops over a copy taken at this point, not over the shared list.
		for (InspTask task : new ArrayList<InspTask>(tasks)) {
			if (task.state == WAITING_CONFIRM)
				task.state = NEED_SEND;
		}
	}

	/**
	 * Shows the express label whenever express is needed, even if a plan is needed too.
	 */
	public String getInspState(Context context) {
		return context.getString(R.string.s_start_photo) + " ("
				+ context.getString(isNeedExpress() ? R.string.s_type_express : R.string.s_type_plane) + ")";
	}

	/** Menu text: when the next plan inspection is due. */
	public String getTextBeforePlan(Context context) {
		// Empty when plans are not used, a plan is already due or no time is known; the leading
		// newline puts the text on its own line in the menu.
		return isUsePlan() && !isNeedPlan() && inspData.nextPlanTime > 0
				? "\n" + context.getString(R.string.s_next_plan) + " " + Utils.unixDateTime2Text(inspData.nextPlanTime) : "";
	}
}
