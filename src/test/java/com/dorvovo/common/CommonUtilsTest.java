/*
 * Checks CommonUtils' identifier tokenising, comment cleaning, blank-content check and
 * missing-file read.
 */
package com.dorvovo.common;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommonUtilsTest {

    @Test
    void splitTokenListsEachIdentifierOnceInOrder() {
        // "12L" yields no token: the "L" follows the digit "2", which is an identifier part, so
        // the regex lookbehind rejects it. "f" appears twice but is listed once.
        assertEquals(Arrays.asList("Foo", "f", "foo", "bar", "x1"),
                CommonUtils.splitToken("Foo f = foo.bar(f, 12L) + x1;"));
    }

    @Test
    void clearCommentDropsMarkersAndJoinsLines() {
        assertEquals("Makes an A. with x", CommonUtils.clearComment("/**\n * Makes an A.\n * with x\n */\n"));
        // Only the leading "//" is removed; a "/" inside the text stays.
        assertEquals("see a/b", CommonUtils.clearComment("// see a/b\n"));
        assertEquals("block", CommonUtils.clearComment("/* block */"));
        // Empty input gives an empty string.
        assertEquals("", CommonUtils.clearComment(""));
    }

    @Test
    void checkContentRejectsNullAndBlankText() {
        assertFalse(CommonUtils.checkContent(null));
        assertFalse(CommonUtils.checkContent(" \n\t"));
        assertTrue(CommonUtils.checkContent("class A {}"));
    }

    @Test
    void file2StringGivesEmptyTextForAMissingFile() {
        // A missing file gives empty text instead of an exception.
        assertEquals("", CommonUtils.file2String("no/such/File.java"));
    }
}
