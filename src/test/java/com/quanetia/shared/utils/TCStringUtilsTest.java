/*
 * Checks TCStringUtils' pinyin helpers: tone-marked pinyin to numbered syllables, numbered
 * syllables to zhuyin, and the tone of a single syllable.
 */
package com.quanetia.shared.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TCStringUtilsTest {

    @Test
    public void toneMarksBecomeNumbersPerSyllable() {
        assertEquals("ni3 hao3", TCStringUtils.getNumericFromPinyin("nǐ hǎo"));
        // An unmarked syllable gets 5, and a joined word is numbered syllable by syllable:
        // "péngyou" gives "peng2you5".
        assertEquals("peng2you5", TCStringUtils.getNumericFromPinyin("péngyou"));
        assertEquals("Zhong1guo2", TCStringUtils.getNumericFromPinyin("Zhōngguó"));
        assertEquals("xian1sheng5", TCStringUtils.getNumericFromPinyin("xiānsheng"));
        // The apostrophe is dropped and the capital kept: "Xī'ān" gives "Xi1an1".
        assertEquals("Xi1an1", TCStringUtils.getNumericFromPinyin("Xī'ān"));
        // ü is written as v: "lǜ" gives "lv4".
        assertEquals("lv4", TCStringUtils.getNumericFromPinyin("lǜ"));
    }

    @Test
    public void numbersBecomeZhuyin() {
        // Tone 1 gets no mark, and the neutral tone puts ˙ before the syllable ("ma5" gives
        // "˙ㄇㄚ"). zhi, ri and si become their initial alone, and "OK" passes through unchanged.
        // Each input doubles as its assertion's message.
        String[][] cases = { { "ni3 hao3", "ㄋㄧˇ ㄏㄠˇ" }, { "zhi1 ri4 si4", "ㄓ ㄖˋ ㄙˋ" }, { "lv4 nve4", "ㄌㄩˋ ㄋㄩㄝˋ" },
                { "xue2 jun1 yuan2 yun4", "ㄒㄩㄝˊ ㄐㄩㄣ ㄩㄢˊ ㄩㄣˋ" }, { "wo3 wu3 weng1", "ㄨㄛˇ ㄨˇ ㄨㄥ" },
                { "yi1 ye4 you3 yong4", "ㄧ ㄧㄝˋ ㄧㄡˇ ㄩㄥˋ" }, { "jiu3 gui4 lun2", "ㄐㄧㄡˇ ㄍㄨㄟˋ ㄌㄨㄣˊ" },
                { "er4 ang4 ma5", "ㄦˋ ㄤˋ ˙ㄇㄚ" }, { "xiong2 chuang2 bo1", "ㄒㄩㄥˊ ㄔㄨㄤˊ ㄅㄛ" },
                { "peng2you5", "ㄆㄥˊ˙ㄧㄡ" }, { "OK", "OK" } };
        for (String[] c : cases)
            assertEquals(c[0], c[1], TCStringUtils.getZhuyinFromNumeric(c[0]));
    }

    @Test
    public void toneOfOneSyllable() {
        assertEquals(1, TCStringUtils.getToneNumber("mā"));
        assertEquals(2, TCStringUtils.getToneNumber("má"));
        assertEquals(3, TCStringUtils.getToneNumber("hǎo"));
        assertEquals(4, TCStringUtils.getToneNumber("lǜ"));
        // A syllable with no tone mark counts as tone 5.
        assertEquals(5, TCStringUtils.getToneNumber("ma"));
    }
}
