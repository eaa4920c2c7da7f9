/*
 * Converts pinyin between its tone-marked, numbered and zhuyin forms, hashes strings for the
 * server with SHA-256, and writes ints in base 36. Tone-marked input is decomposed into letters
 * plus combining tone marks before it is scanned. The zhuyin conversion parses each numbered
 * syllable into an initial and a final and looks both up in parallel tables.
 */
package com.quanetia.shared.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text rules shared by the apps: pinyin forms, the server hashes and the int encoding of the
 * store files.
 */
public class TCStringUtils {

  /** Store files write ints in this base, lower-case digits and letters. */
  public static final int ENCODING_RADIX = 36;

  /**
   * Combining macron, acute, caron and grave, in that order, so a mark's index plus one is its
   * tone.
   */
  private static final String TONE_MARKS = "\u0304\u0301\u030C\u0300";
  /**
   * Indexed by tone number 0 to 5; tones 0, 1 and 5 add no mark after the syllable.
   */
  private static final String[] ZHUYIN_TONES = { "", "", "ˊ", "ˇ", "ˋ", "" };
  /**
   * The two-letter initials come first, so "zhang" matches zh rather than z; each index is also
   * the position of the matching symbol in ZHUYIN_INITIALS.
   */
  private static final String[] INITIALS = { "zh", "ch", "sh", "b", "p", "m", "f", "d", "t", "n", "l", "g", "k",
      "h", "j", "q", "x", "r", "z", "c", "s" };
  private static final String ZHUYIN_INITIALS = "ㄓㄔㄕㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄖㄗㄘㄙ";
  /**
   * Matched whole, not by prefix; compound finals missing from this table are built by
   * finalToZhuyin from a medial and a simple final.
   */
  private static final String[][] FINALS = { { "iong", "ㄩㄥ" }, { "ong", "ㄨㄥ" }, { "ing", "ㄧㄥ" }, { "in", "ㄧㄣ" },
      { "vn", "ㄩㄣ" }, { "ang", "ㄤ" }, { "eng", "ㄥ" }, { "an", "ㄢ" }, { "en", "ㄣ" }, { "ai", "ㄞ" },
      { "ei", "ㄟ" }, { "ao", "ㄠ" }, { "ou", "ㄡ" }, { "er", "ㄦ" }, { "a", "ㄚ" }, { "o", "ㄛ" }, { "e", "ㄜ" },
      { "ê", "ㄝ" }, { "i", "ㄧ" }, { "u", "ㄨ" }, { "v", "ㄩ" } };

  /**
   * "nǐ hǎo" gives "ni3 hao3": each syllable loses its tone mark and ends with its tone number, 5
   * for the neutral tone; ü is written v. Syllables run together are split where a tone mark
   * shows a new one.
   */
  public static String getNumericFromPinyin(String pinyin) {
    if (pinyin == null)
      return null;
    StringBuilder out = new StringBuilder();
    for (String word : pinyin.trim().split("\\s+")) {
      if (out.length() > 0)
        out.append(' ');
      // NFD splits a precomposed letter such as ǎ into its base letter and a combining mark.
      String bare = Normalizer.normalize(word, Normalizer.Form.NFD);
      int tone = 5;
      boolean vowelSeen = false;
      for (int i = 0; i < bare.length(); i++) {
        char c = bare.charAt(i);
        int mark = TONE_MARKS.indexOf(c);
        if (mark >= 0) {
          tone = mark + 1;
        } else if (c == '\u0308') {
          // After NFD the diaeresis follows its u, so the u already written becomes v.
          out.setCharAt(out.length() - 1, 'v');
        } else {
          boolean vowel = "aeiouvAEIOUV".indexOf(c) >= 0;
          // A consonant that begins another syllable (before a vowel, or zh ch sh) ends the one
          // before it, once that one has shown its tone mark; so does the apostrophe.
          char next = i + 1 < bare.length() ? bare.charAt(i + 1) : ' ';
          // In "zhōngguó" the first g follows n and stays in "zhong". The second g comes before u
          // after tone 1 was seen, so 1 is written before it, giving "zhong1guo2".
          boolean ngEnd = c == 'g' && out.length() > 0 && out.charAt(out.length() - 1) == 'n';
          boolean startsSyllable = !vowel && !ngEnd && tone != 5
              && ("aeiouvAEIOUV".indexOf(next) >= 0 || ("zcsZCS".indexOf(c) >= 0 && next == 'h'));
          // "nǐhǎo" becomes "ni3hao3", with no space added between the syllables. In "Xī'ān" the
          // apostrophe ends the first syllable, giving "Xi1an1".
          if (c == '\'' || (vowelSeen && startsSyllable)) {
            out.append(tone);
            tone = 5;
            vowelSeen = false;
            if (c == '\'')
              continue;
          }
          vowelSeen |= vowel;
          out.append(c);
        }
      }
      // Checked on the original word: a word whose last character is not a letter gets no final
      // tone number.
      if (word.length() > 0 && Character.isLetter(word.charAt(word.length() - 1)))
        out.append(tone);
    }
    return out.toString();
  }

  /**
   * "ni3 hao3" gives "ㄋㄧˇ ㄏㄠˇ". A neutral tone (5, or no number) puts ˙ before the syllable; what
   * is not pinyin is kept as it is.
   */
  public static String getZhuyinFromNumeric(String numeric) {
    if (numeric == null)
      return null;
    // A syllable is a run of letters, ü or ':' (as in lu:), followed by an optional tone digit.
    Matcher syllables = Pattern.compile("([a-zA-ZüÜ:]+)([0-5]?)").matcher(numeric);
    StringBuffer out = new StringBuffer();
    while (syllables.find()) {
      // "lü4" becomes "lv", with initial l and final v, giving "ㄌㄩˋ".
      String zhuyin = zhuyinOfSyllable(syllables.group(1).toLowerCase().replace("ü", "v").replace("u:", "v"));
      int tone = syllables.group(2).isEmpty() ? 5 : Integer.parseInt(syllables.group(2));
      if (zhuyin != null)
        zhuyin = (tone == 5 || tone == 0 ? "˙" : "") + zhuyin + ZHUYIN_TONES[tone];
      // quoteReplacement keeps $ and \ literal; an unrecognised syllable is kept with its digit.
      syllables.appendReplacement(out, Matcher.quoteReplacement(zhuyin == null ? syllables.group() : zhuyin));
    }
    return syllables.appendTail(out).toString();
  }

  private static String zhuyinOfSyllable(String s) {
    String initial = "";
    int index = -1;
    String rest = s;
    // Syllables starting with y or w get no initial; y and w are rewritten as a final: "you"
    // becomes "iou", "yu" becomes "v", "yi" stays "i", and "wo" becomes "uo".
    if (s.startsWith("y")) {
      rest = s.substring(1);
      rest = rest.startsWith("u") ? "v" + rest.substring(1) : rest.startsWith("i") ? rest : "i" + rest;
    } else if (s.startsWith("w")) {
      rest = s.substring(1);
      rest = rest.equals("u") ? rest : "u" + rest;
    } else {
      // The loop stops at the first initial that matches.
      for (int i = 0; i < INITIALS.length && index < 0; i++) {
        if (s.startsWith(INITIALS[i])) {
          index = i;
          initial = INITIALS[i];
          rest = s.substring(initial.length());
        }
      }
      // After j, q or x a written u is ü, so "xue" becomes "ve" and then ㄒㄩㄝ.
      if (initial.matches("[jqx]") && rest.startsWith("u"))
        rest = "v" + rest.substring(1);
      // Restores the vowel that the spelling drops: "liu" is l plus "iou".
      if (rest.equals("iu"))
        rest = "iou";
      else if (rest.equals("ui"))
        rest = "uei";
      else if (rest.equals("un"))
        rest = "uen";
      // The i written after zh, ch, sh, r, z, c and s is not written in zhuyin, so "shi" is the
      // initial alone.
      if (rest.equals("i") && initial.matches("zh|ch|sh|r|z|c|s"))
        rest = "";
    }
    String zhuyin = index < 0 ? "" : ZHUYIN_INITIALS.substring(index, index + 1);
    String fin = finalToZhuyin(rest);
    if (fin == null)
      return null;
    // An empty result counts as no syllable, so the caller keeps the original text.
    return (zhuyin + fin).isEmpty() ? null : zhuyin + fin;
  }

  /**
   * The table is tried first, then a medial plus a simpler final: "ian" gives ㄧ + ㄢ, "ie" gives ㄧ
   * + ㄝ and "uang" gives ㄨ + ㄤ. Two medials in a row, or a single letter missing from the table,
   * give null.
   */
  private static String finalToZhuyin(String fin) {
    if (fin.isEmpty())
      return "";
    for (String[] pair : FINALS)
      if (pair[0].equals(fin))
        return pair[1];
    // A medial i, u or ü before a simple final; e after a medial is ê.
    if (fin.length() < 2 || "iuv".indexOf(fin.charAt(0)) < 0 || "iuv".indexOf(fin.charAt(1)) >= 0)
      return null;
    String rest = fin.substring(1);
    String base = rest.equals("e") ? "ㄝ" : finalToZhuyin(rest);
    return base == null ? null : finalToZhuyin(fin.substring(0, 1)) + base;
  }

  /**
   * @return The tone of one tone-marked syllable, 1 to 4, or 5 for the neutral tone.
   */
  public static int getToneNumber(String syllable) {
    // Returns the tone of the first mark found; a syllable with no mark is neutral.
    String bare = Normalizer.normalize(syllable, Normalizer.Form.NFD);
    for (int i = 0; i < bare.length(); i++) {
      int mark = TONE_MARKS.indexOf(bare.charAt(i));
      if (mark >= 0)
        return mark + 1;
    }
    return 5;
  }

  /** @return The SHA-256 of <code>value</code> in hexadecimal. */
  public static String hashSingleStringForServer(String value) {
    try {
      StringBuilder hex = new StringBuilder();
      // The text is hashed as UTF-8, and each digest byte gives two lower-case hex digits, 64 in
      // all.
      for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected; the exception is turned
      // into an unchecked one.
      throw new IllegalStateException(e);
    }
  }

  /** @return The hash of <code>first</code> followed by a tab and <code>second</code>. */
  public static String hashTwoStringsForServer(String first, String second) {
    // The tab keeps ("ab", "c") and ("a", "bc") apart unless a value itself holds a tab.
    return hashSingleStringForServer(first + "\t" + second);
  }

  /** @return <code>value</code> in base ENCODING_RADIX, as the store files hold ints. */
  public static String encodedStringFromInt(int value) {
    // 71 gives "1z"; a negative value gets a leading '-'.
    return Integer.toString(value, ENCODING_RADIX);
  }
}
