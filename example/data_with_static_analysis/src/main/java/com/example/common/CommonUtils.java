/*
 * Groups a project's classes by name into a map from each name to the list of classes that carry
 * it.
 */
package com.example.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommonUtils {
    public static HashMap<String, List<ClassInfo>> getHmProjectInfo(ProjectInfo pi) {
        HashMap<String, List<ClassInfo>> hm = new HashMap<>();
        for (ClassInfo ci : pi.classes) {
            // Creates the list on the first sight of a name, so later classes with the same name
            // are appended to it.
            if (!hm.containsKey(ci.className)) {
                hm.put(ci.className, new ArrayList<>());
            }
            hm.get(ci.className).add(ci);
        }

        return hm;
    }
}
