package com.dorvovo.common;

import java.util.List;

/**
 * Method declarations and "type name" fields declared in one file.
 */
public class FileData {
    public List<String> methods;
    /**
     * Each entry is "type name", one per variable, so "int x, y" gives two entries.
     */
    public List<String> fields;
}
