/*
 * Holds a project's classes and indexes them by name, one class per name.
 */
package com.example.common;

import java.util.HashMap;
import java.util.List;

public class ProjectInfo {
    public List<ClassInfo> classes;

    public static HashMap<String, ClassInfo> getHmProjectInfo(List<ClassInfo> classes) {
        HashMap<String, ClassInfo> hm = new HashMap<>();
        for (ClassInfo ci : classes) {
            // A later class with an existing name replaces the earlier one.
            hm.put(ci.className, ci);
        }
        return hm;
    }
}
