/*
 * Checks that StringUtils' number parsers return 0 instead of throwing on null, empty or malformed
 * text. They log the failure under the StringUtils tag only while LogUtils.isLogEnable is set. The
 * file then covers digit grouping in includeCommasInFare and the empty, email and password checks.
 */
package com.calvaza.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void parsesSafelyAndLogsOnlyWhenEnabled() {
        assertEquals(12, StringUtils.getInt("12"));
        // The value is beyond the int range, so getLong must parse it as a long.
        assertEquals(9999999999L, StringUtils.getLong("9999999999"));
        assertEquals(1.5f, StringUtils.getFloat("1.5"), 0f);
        assertEquals(0, StringUtils.getInt(null));
        assertEquals(0, StringUtils.getInt(""));
        assertEquals(0L, StringUtils.getLong("12x"));
        assertEquals(0f, StringUtils.getFloat("abc"), 0f);
        assertEquals("", StringUtils.checkString(null));

        ShadowLog.clear();
        // The flag is static and shared, so the finally block below restores it even if an
        // assertion throws.
        LogUtils.isLogEnable = false;
        StringUtils.getInt("bad");
        assertTrue(ShadowLog.getLogsForTag("StringUtils").isEmpty());

        LogUtils.isLogEnable = true;
        try {
            StringUtils.getInt("bad");
            // The null-message errorLog call adds no entry, since the count afterwards is still 1.
            LogUtils.errorLog("StringUtils", null);
        } finally {
            LogUtils.isLogEnable = false;
        }
        assertEquals(1, ShadowLog.getLogsForTag("StringUtils").size());
        assertTrue(ShadowLog.getLogsForTag("StringUtils").get(0).msg.startsWith("Error occured while getInt"));
    }

    @Test
    public void includeCommasInFare() {
        // The last three digits form one group and the rest are grouped in pairs: 1234567 becomes
        // 12,34,567.
        assertEquals("12,34,567", StringUtils.includeCommasInFare("1234567"));
        assertEquals("1,234", StringUtils.includeCommasInFare("1234"));
        assertEquals("12,345", StringUtils.includeCommasInFare("12345"));
        assertEquals("999", StringUtils.includeCommasInFare("999"));
        // A leading minus sign or other non-digit text is returned unchanged.
        assertEquals("-5000", StringUtils.includeCommasInFare("-5000"));
        assertEquals("n/a", StringUtils.includeCommasInFare("n/a"));
    }

    @Test
    public void emptyEmailAndPasswordChecks() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));

        assertTrue(StringUtils.isEmailValid("john.doe@mail.example.com"));
        assertTrue(StringUtils.isValidEmail("JO@MAIL.ORG").matches());
        // A single-character local part, the six-letter ending museum and text with no @ are all
        // rejected.
        assertFalse(StringUtils.isEmailValid("j@mail.com"));
        assertFalse(StringUtils.isEmailValid("john@mail.museum"));
        assertFalse(StringUtils.isEmailValid("john.mail.com"));

        // isValidPassword returns a Matcher. abcdefg fails for having no digit, ABC1234 for having
        // no lowercase letter, abc12 for its length and abc1234! for its symbol.
        assertTrue(StringUtils.isValidPassword("abc1234").matches());
        assertFalse(StringUtils.isValidPassword("abcdefg").matches());
        assertFalse(StringUtils.isValidPassword("ABC1234").matches());
        assertFalse(StringUtils.isValidPassword("abc12").matches());
        assertFalse(StringUtils.isValidPassword("abc1234!").matches());

        assertTrue(StringUtils.isPasswordValid("abc1234"));
        assertFalse(StringUtils.isPasswordValid(""));
        // Six characters are too few here, and the space in abc 1234 also fails it.
        assertFalse(StringUtils.isPasswordValid("abc123"));
        assertFalse(StringUtils.isPasswordValid("abcdefg"));
        assertFalse(StringUtils.isPasswordValid("ABC1234"));
        assertFalse(StringUtils.isPasswordValid("abc 1234"));
    }
}
