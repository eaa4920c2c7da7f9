/*
 * Holds one content group's data: a type, an id, a behaviour that decides icons and interface
 * handling, a name, a summary count and a premium flag. Groups can be written to and rebuilt from
 * a Parcel, are ordered by group id, and count as equal when type and id match.
 */
package com.quanetia.chineselistener.publicstore;

import android.os.Parcel;
import android.os.Parcelable;

public class TCContentGroup implements Parcelable, Comparable {
  public static final int TYPE_PRIVATE = 1;

  public static final int TYPE_PUBLIC = 0;

  public static final int TYPE_SHARED = 2;

  public static final int TYPE_TEMPORARY = 3;

  /* Behaviour types, to determine proper icons and interface behaviour. */
  public static final int BEHAVIOUR_FOLDER = 0; // Contains other groups
  public static final int BEHAVIOUR_LIST = 1; // Contains entries
  public static final int BEHAVIOUR_DEFAULT_LIST = 2;

  public int type;
  int groupID;
  public int behaviour;
  public String name;
  int iconIndex;
  int summaryCount;
  public boolean premium;

  /**
   * Private groups made here start with icon index 0, a summary count of 0 and premium off.
   */
  public static TCContentGroup privateGroup(int groupID, int behaviour, String name) {
    return new TCContentGroup(TYPE_PRIVATE, groupID, behaviour, 0, 0, name, false);
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them; changing one without the other
   * shifts every later value.
   */
  public TCContentGroup(Parcel in) {
    type = in.readInt();
    groupID = in.readInt();
    behaviour = in.readInt();
    iconIndex = in.readInt();
    summaryCount = in.readInt();
    name = in.readString();
    // The premium flag travels as an int, 1 for true and 0 for false.
    premium = in.readInt() == 1;
  }

  /** Regular constructor. */
  public TCContentGroup(int type, int groupID, int behaviour, int iconIndex, int summaryCount, String name,
      boolean premium) {
    this.type = type;
    this.groupID = groupID;
    this.behaviour = behaviour;
    this.iconIndex = iconIndex;
    this.summaryCount = summaryCount;
    this.name = name;
    this.premium = premium;
  }

  public int getGroupID() {
    return this.groupID;
  }

  public String getName() {
    return name;
  }

  public int getSummaryCount() {
    return summaryCount;
  }

  public int getIconIndex() {
    return iconIndex;
  }

  public int getBehaviour() {
    return this.behaviour;
  }

  public boolean isPremium() {
    return this.premium;
  }

  /**
   * Groups with the same id but different types share a hash, which still agrees with equals.
   */
  public int hashCode() {
    return this.groupID;
  }

  public boolean equals(Object other) {
    if (other != null && other instanceof TCContentGroup) {
      TCContentGroup otherGroup = (TCContentGroup) other;
      // otherGroup.hashCode() is its groupID, so equality needs the same type and id; name, counts
      // and flags are ignored.
      return otherGroup.type == this.type && otherGroup.hashCode() == this.groupID;
    }

    return false;
  }

  public String toString() {
    return super.toString() + " { type: " + type + "; groupID: " + groupID + "; name: \"" + name + "\"; size: "
        + summaryCount + " }";
  }

  /********** Parcelable **********/

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeInt(groupID);
    dest.writeInt(behaviour);
    dest.writeInt(iconIndex);
    dest.writeInt(summaryCount);
    dest.writeString(name);
    dest.writeInt(premium ? 1 : 0);
  }

  public int compareTo(Object other) {
    if (!(other instanceof TCContentGroup))
      return 0;

    int otherGroupID = ((TCContentGroup) other).groupID;
    // Orders by ascending groupID alone, ignoring type: this id 5 against another id 9 gives -1.
    // Objects that are not groups compare as 0.
    return otherGroupID < groupID ? 1 : otherGroupID > groupID ? -1 : 0;
  }

  /**
   * Parcelable needs this static creator to rebuild groups, through the Parcel constructor, when
   * they are unparcelled.
   */
  public static final Parcelable.Creator<TCContentGroup> CREATOR = new Parcelable.Creator<TCContentGroup>() {
    public TCContentGroup createFromParcel(Parcel in) {
      return new TCContentGroup(in);
    }

    public TCContentGroup[] newArray(int size) {
      return new TCContentGroup[size];
    }
  };
}
