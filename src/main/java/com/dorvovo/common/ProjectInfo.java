/*
 * Holds a public list of ClassInfo entries, with no logic of its own.
 */
package com.dorvovo.common;

import java.util.List;

public class ProjectInfo {
    public List<ClassInfo> classes;

}
