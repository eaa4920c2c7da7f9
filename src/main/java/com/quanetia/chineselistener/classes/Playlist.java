/*
 * Holds one playlist row (id, name, count of missing words, size in bytes, and a completion value)
 * and can cross component boundaries as a Parcelable. writeToParcel and the private Parcel
 * constructor must read and write fields in the same order. A null name is written as an empty
 * string, so it comes back as "". getName swaps one special stored name for a display name, and
 * getSizeInMB truncates the size to two decimals.
 */
package com.quanetia.chineselistener.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanetia.chineselistener.database.PlaylistDataSource;

public class Playlist implements Parcelable {

	private long id;
	private String name;
	private int missingWords;
	private int size; // in bytes
	private int complete;

	public Playlist() { }
	
	public Playlist(long id, String name, int missingWords, int size, int complete)	{
		this.id = id;
		this.name = name;
		this.missingWords = missingWords;
		this.size = size;
		this.complete = complete;
	}

	/** used when parcelling. */
	private Playlist(Parcel p) {
		// Order must match writeToParcel exactly: long, String, then three ints.
		id = p.readLong();
		name = p.readString();
		missingWords = p.readInt();
		size = p.readInt();
		complete = p.readInt();
	}
	
	/** save all object variables. */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString((name == null) ? "" : name);
		dest.writeInt(missingWords);
		dest.writeInt(size);
		dest.writeInt(complete);
	}

	/** retrieve all object variables. */
	public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
		public Playlist createFromParcel(Parcel p) {
			return new Playlist(p);
		}

		public Playlist[] newArray(int size) {
			return new Playlist[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public long getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}
	
	public String getRealName() {
		return name;
	}
	
	public String getName() {
		// Throws if name is null; the raw stored value is available from getRealName.
		return (name.compareTo(PlaylistDataSource.WORDS_LIST_FROM_TC) == 0 ? PlaylistDataSource.NAME_OF_WORDS_LIST_FROM_TC : name);
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getMissingWords() {
		return missingWords;
	}

	public void setMissingWords(int missingWords) {
		this.missingWords = missingWords;
	}

	public int getSize() {
		return size;
	}

	public double getSizeInMB() {
		double megas = 0;
		try {
			double size = Double.parseDouble(Integer.toString(this.size));
			size /= 1048576.0;
			// Truncates, not rounds, to two decimals: 1,000,000 bytes is 0.9536 MB, which becomes
			// 95 and then 0.95.
			megas = (int) (size * 100);
			megas /= 100.0;
		} catch (NumberFormatException e) {
			megas = 0;
		}
		return megas;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	@Override
	public String toString() {
		String missingAppend = "";
		// With no missing words the result is the name followed by a single trailing space.
		if (missingWords != 0)
			missingAppend = "missing " + missingWords + " words";
		return name + " " + missingAppend;
	}
}
