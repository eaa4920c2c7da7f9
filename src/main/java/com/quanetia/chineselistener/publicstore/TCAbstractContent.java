package com.quanetia.chineselistener.publicstore;

import com.j256.ormlite.field.DatabaseField;
import com.quanetia.shared.utils.TCStringUtils;

import java.util.List;

/**
 * Base for word entries stored through ORMLite and synced by parameter name. Subclasses must
 * define equality.
 */
public abstract class TCAbstractContent {
  public static final String FIELD_WORD_ID = "wordID";

  public static final int LANGUAGE_ENGLISH = 0;
  public static final int LANGUAGE_SPANISH = 1;
  public static final int LANGUAGE_RUSSIAN = 2;

  public static final int CHINESE_FORM_SIMPLIFIED = 10;
  public static final int CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL = 12;
  public static final int CHINESE_FORM_TRADITIONAL = 20;
  public static final int CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED = 21;

  /**
   * wordID is the ORMLite primary key, so two entries with the same ID map to one row.
   */
  @DatabaseField(id = true)
  @SynchField(mainValue = true, parameter = "wID")
  int wordID;

  @DatabaseField
  @SynchField(parameter = "CH")
  String strChineseSimplified;

  @DatabaseField
  @SynchField(parameter = "TCH")
  String strChineseTraditional;

  @DatabaseField
  @SynchField(parameter = "PY")
  String strPinyin;

  @DatabaseField
  @SynchField(parameter = "NP")
  String strNumericPinyin;

  @DatabaseField
  @SynchField(parameter = "T")
  String strTranslation;

  @DatabaseField
  @SynchField(parameter = "WT")
  String strWordType;

  @DatabaseField
  @SynchField(parameter = "sMW")
  @VersionField(minVersion = 5)
  String strMeasureWordsSimplified;

  @DatabaseField
  @SynchField(parameter = "tMW")
  @VersionField(minVersion = 5)
  String strMeasureWordsTraditional;

  /**
   * Starts empty rather than null so that appending IDs never produces the text "null".
   */
  @DatabaseField
  String linkedIDs = "";

  /** @param entries
   * @return An array of all word IDs in the given array of content. */
  public static int[] wordIDsOf(TCAbstractContent... entries) {
    // A null element in entries throws NullPointerException.
    int[] wordIDs = new int[entries.length];

    for (int i = 0; i < wordIDs.length; i++)
      wordIDs[i] = entries[i].wordID;

    return wordIDs;
  }

  /** @param entries
   * @return An array of all word IDs in the given list of content. */
  public static int[] wordIDsInList(List<TCAbstractContent> entries) {
    // A null list gives an empty array instead of failing.
    if (entries == null)
      return new int[0];

    int[] wordIDs = new int[entries.size()];

    int i = 0;
    for (TCAbstractContent word : entries)
      wordIDs[i++] = word.wordID;

    return wordIDs;
  }

  /** @return True if <code>entries</code> contains an entry with id <code>wordID</code>. */
  public static boolean listContainsContentWithWordID(int wordID, List<TCAbstractContent> entries) {
    // Linear scan. A null list throws NullPointerException.
    for (TCAbstractContent entry : entries) {
      if (entry.wordID == wordID)
        return true;
    }

    return false;
  }

  /** @return Whether or not this object is equal to <code>other</code>. */
  public abstract boolean equals(Object other);

  /** Required for ORM Lite. */
  public TCAbstractContent() {
  }

  public TCAbstractContent(int wordID, String strChineseSimplified, String strChineseTraditional, String strPinyin,
      String strNumericPinyin, String strTranslation, String strWordType, String strMeasureWordsSimplified,
      String strMeasureWordsTraditional) {
    this();

    this.wordID = wordID;
    this.strChineseSimplified = strChineseSimplified;
    this.strChineseTraditional = strChineseTraditional;
    this.strPinyin = strPinyin;
    this.strNumericPinyin = strNumericPinyin;
    this.strTranslation = strTranslation;
    this.strWordType = strWordType;
    this.strMeasureWordsSimplified = strMeasureWordsSimplified;
    this.strMeasureWordsTraditional = strMeasureWordsTraditional;
  }

  public String getChineseSimplified() {
    return strChineseSimplified;
  }

  public String getChineseTraditional() {
    return strChineseTraditional;
  }

  public String getPrimaryChinese(int chineseType) {
    // Any form other than the two simplified ones, including unknown values, yields traditional.
    if (chineseType == CHINESE_FORM_SIMPLIFIED || chineseType == CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL) {
      return strChineseSimplified;
    }
    else {
      return strChineseTraditional;
    }
  }

  /**
   * Returns the secondary chinese form. If the primary is simplified, the secondary is traditional. If the
   * primary is traditional, the secondary is simplified. Forms without a secondary return null.
   */
  public String getSecondaryChinese(int chineseType) {
    if (chineseType == CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL) {
      return strChineseTraditional;
    }
    else if (chineseType == CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED) {
      return strChineseSimplified;
    }
    else {
      return null;
    }
  }

  public String getPinyin() {
    return strPinyin;
  }

  public String getNumericPinyin() {
    return strNumericPinyin;
  }

  public String getTranslation() {
    return strTranslation;
  }

  /** @return The measure words for the given form; for combined forms both are concatenated, or null if empty. */
  public String getMeasureWords(int chineseType) {
    // Combined forms join the two strings with no separator, so "个" and "個" give "个個". An unknown
    // form gives null.
    switch (chineseType) {
      case CHINESE_FORM_SIMPLIFIED: {
        return strMeasureWordsSimplified;
      }

      case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL: {
        String measureStr = ((strMeasureWordsSimplified == null) ? "" : strMeasureWordsSimplified)
            + ((strMeasureWordsTraditional == null) ? "" : strMeasureWordsTraditional);

        return measureStr.length() == 0 ? null : measureStr;
      }

      case CHINESE_FORM_TRADITIONAL: {
        return strMeasureWordsTraditional;
      }

      case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED: {
        String measureStr = ((strMeasureWordsTraditional == null) ? "" : strMeasureWordsTraditional)
            + ((strMeasureWordsSimplified == null) ? "" : strMeasureWordsSimplified);

        return measureStr.length() == 0 ? null : measureStr;
      }
    }

    return null;
  }

  /** @return An array of strings of the traditional and simplified measure words. */
  public String[] getMeasureWordsArray(int chineseType) {
    // Combined forms need both strings to be non-null; if either is missing the result is empty
    // even when the other has words. Under simplified-then-traditional, "个,只" and "個,隻" give [个,
    // 只, 個, 隻]. An unknown form returns null, not an empty array.
    switch (chineseType) {
      case CHINESE_FORM_SIMPLIFIED: {
        // An empty string still splits into one empty element.
        if (strMeasureWordsSimplified == null)
          return new String[0];
        else
          return strMeasureWordsSimplified.split(",");
      }

      case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL: {
        if (strMeasureWordsTraditional != null && strMeasureWordsSimplified != null)
          return (strMeasureWordsSimplified + "," + strMeasureWordsTraditional).split(",");

        return new String[0];
      }

      case CHINESE_FORM_TRADITIONAL: {
        if (strMeasureWordsTraditional == null)
          return new String[0];
        else
          return strMeasureWordsTraditional.split(",");
      }

      case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED: {
        if (strMeasureWordsTraditional != null && strMeasureWordsSimplified != null)
          return (strMeasureWordsTraditional + "," + strMeasureWordsSimplified).split(",");

        return new String[0];
      }
    }

    return null;
  }

  public String getMeasureWordsSimplified() {
    return strMeasureWordsSimplified;
  }

  public String getMeasureWordsTraditional() {
    return strMeasureWordsTraditional;
  }

  public String getWordType() {
    return strWordType;
  }

  public int getWordID() {
    return wordID;
  }

  /** Sets the comma delimited list of word entries that this entry links to. */
  public void setLinkedIDs(String linkedIDs) {
    this.linkedIDs = linkedIDs;
  }

  /** Adds a linked ID to the list of content IDs to which this entry is linked. */
  public void addLinkedID(String linkedID) {
    // Each ID is followed by a comma, so adding "12" then "7" to "" gives "12,7,". Null and empty
    // IDs are ignored.
    if (linkedID != null && linkedID.length() != 0)
      this.linkedIDs += linkedID + ",";
  }

  public void addLinkedID(int base10Value) {
    // Appends the encoded form, and no separator is added here.
    this.linkedIDs += TCStringUtils.encodedStringFromInt(base10Value);
  }

  public String getLinkedIDs() {
    return linkedIDs;
  }

  public String toString() {
    return super.toString() + "{" + wordID + ", " + strChineseSimplified + ", " + strChineseTraditional + ", "
        + strPinyin + ", " + strNumericPinyin + ", " + strTranslation + "}";
  }

  /** @return The primary chinese type for the given chinese form. */
  public static int getPrimaryChineseType(int secondaryChineseType) {
    // Accepts any form, not only secondary ones. Both traditional forms map to traditional, and
    // everything else, including unknown values, maps to simplified.
    if (secondaryChineseType == CHINESE_FORM_TRADITIONAL
        || secondaryChineseType == CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED) {
      return CHINESE_FORM_TRADITIONAL;
    }
    else {
      return CHINESE_FORM_SIMPLIFIED;
    }
  }

  /** @return The secondary chinese type based on a primary type */
  public static int getSecondaryChineseType(int chineseType) {
    // Only the combined forms have a secondary. Single or unknown forms give -1.
    if (chineseType == CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED) {
      return CHINESE_FORM_SIMPLIFIED;
    }
    else if (chineseType == CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL) {
      return CHINESE_FORM_TRADITIONAL;
    }
    else {
      return -1;
    }
  }
}
