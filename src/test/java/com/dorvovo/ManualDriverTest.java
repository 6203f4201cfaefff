/*
 * Runs the test driver on the example project with standard output captured, then parses what it
 * printed as JSON. It checks the same-name methods and the span-relevant fields.
 */
package com.dorvovo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManualDriverTest {

    @Test
    void driverPrintsTheExampleProjectsContextAsJson() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Captures stdout in UTF-8 and decodes it in UTF-8 below, so non-ASCII output stays
        // intact.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            test.main(new String[]{"example/data_with_static_analysis"});
        } finally {
            // Restoring stdout in finally keeps later tests printing normally even if the driver
            // throws.
            System.setOut(old);
        }
        JSONObject sd = JSON.parseObject(out.toString("UTF-8"));
        String same = sd.getJSONArray("sameNameMethods").toString();
        // Of the two getHmProjectInfo methods, only the ProjectInfo overload is expected among the
        // same-name methods.
        assertTrue(same.contains("getHmProjectInfo(List<ClassInfo> classes)"));
        assertFalse(same.contains("getHmProjectInfo(ProjectInfo pi)"));
        assertTrue(sd.getJSONObject("spanRelevant").getJSONArray("fields").contains("ProjectInfo:List<ClassInfo> classes"));
    }
}
