package com.dorvovo.common;

import java.util.List;

/**
 * One class, interface, enum or annotation of an analysed file, with its fields and methods.
 */
public class ClassInfo {
    public String filePath;
    public String className;
    public String visibility;
    public String packageName;
    /**
     * getSuperData iterates fields and methods, so neither may be null there.
     */
    public List<FieldInfo> fields;
    public List<MethodInfo> methods;
    public List<String> superClasses;
}
