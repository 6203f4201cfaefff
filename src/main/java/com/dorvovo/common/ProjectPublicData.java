/*
 * Groups three public maps from string keys to lists of ClassInfo, FieldInfo or MethodInfo
 * entries.
 */
package com.dorvovo.common;

import java.util.HashMap;
import java.util.List;

public class ProjectPublicData {
    public HashMap<String, List<ClassInfo>> hmClasses;
    public HashMap<String, List<FieldInfo>> hmFields;
    public HashMap<String, List<MethodInfo>> hmMethods;
}
