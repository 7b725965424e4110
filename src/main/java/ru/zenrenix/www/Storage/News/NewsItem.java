/*
 * Parcelable news record, so it can travel in an Intent or Bundle. The fields are written and read
 * in one fixed order.
 */
package ru.zenrenix.www.Storage.News;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Новость водителю. Новая новость не прочитана (isNew), пока её не откроют.
 */
public class NewsItem implements Parcelable {
	public int id;
	public int version;
	public long changeTimeSec;
	public String header = "";
	public String body = "";
	public boolean isNew = true;

	public NewsItem() {
	}

	/**
	 * The read order must match writeToParcel exactly, or every field after a mismatch is read
	 * wrong; the boolean travels as the int 1 or 0.
	 */
	private NewsItem(Parcel in) {
		id = in.readInt();
		version = in.readInt();
		changeTimeSec = in.readLong();
		header = in.readString();
		body = in.readString();
		isNew = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(version);
		dest.writeLong(changeTimeSec);
		dest.writeString(header);
		dest.writeString(body);
		dest.writeInt(isNew ? 1 : 0);
	}

	/**
	 * Android requires this static CREATOR field to rebuild NewsItem objects from a Parcel.
	 */
	public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
		@Override
		public NewsItem createFromParcel(Parcel in) {
			return new NewsItem(in);
		}

		@Override
		public NewsItem[] newArray(int size) {
			return new NewsItem[size];
		}
	};
}
