/*
 * Holds string-keyed maps to lists of ClassInfo, FieldInfo and MethodInfo, with no logic.
 */
package com.dorvovo.common;

import java.util.HashMap;
import java.util.List;

public class SuperClassData {
    public HashMap<String, List<ClassInfo>> hmClasses;
    public HashMap<String, List<FieldInfo>> hmFields;
    public HashMap<String, List<MethodInfo>> hmMethods;
}
