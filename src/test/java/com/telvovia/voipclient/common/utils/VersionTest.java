/*
 * Checks Version.isVersionUpToDate, which compares dot-separated numeric parts up to the given
 * count and refuses versions that are short, empty or not numeric.
 */
package com.telvovia.voipclient.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    @Test
    public void comparesNumericPartsUpToTheCountGiven() {
        // Parts compare as numbers, so 10 beats 9 and "2.10" counts as up to date against "2.9.5".
        assertTrue(Version.isVersionUpToDate("2.10", "2.9.5", 2));
        // With a count of 2 only "2.9" is compared, so the third part is ignored.
        assertTrue(Version.isVersionUpToDate("2.9.1", "2.9.7", 2));
        assertFalse(Version.isVersionUpToDate("2.9.1", "2.9.7", 3));
        assertFalse(Version.isVersionUpToDate("1.9", "2.0", 2));
    }

    @Test
    public void refusesShortEmptyOrNonNumericVersions() {
        // "2" has fewer parts than the count of 2, so it is refused even though 2 is greater than
        // 1.
        assertFalse(Version.isVersionUpToDate("2", "1.0", 2));
        assertFalse(Version.isVersionUpToDate("", "1.0", 1));
        assertFalse(Version.isVersionUpToDate("2.x", "2.0", 2));
    }
}
