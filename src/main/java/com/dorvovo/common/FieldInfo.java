package com.dorvovo.common;

/**
 * One field of a class, with the name of the class that declares it.
 */
public class FieldInfo {
    public String name;
    public String visibility;
    public String type;
    /**
     * getSuperData merges members of several classes, so this names the declaring one.
     */
    public String className;
}
