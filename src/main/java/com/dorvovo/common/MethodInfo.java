package com.dorvovo.common;

/**
 * One method or constructor of a class; methodKey is "class:name:paraTypes".
 */
public class MethodInfo {
    public String className;
    public String methodName;
    public String visibility;
    public String declaration;
    public String code;
    public String comment;
    /**
     * The comment flattened as by clearComment: markers gone, lines joined with single spaces.
     */
    public String simpleComment;
    public String paraTypes;
    public String methodKey;

    public String getDeclaration() {
        return declaration;
    }

    public String getCode() {
        return code;
    }
}
