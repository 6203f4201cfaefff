/*
 * Plain holder pairing two public string lists, one for fields and one for methods.
 */
package com.dorvovo.common;

import java.util.List;

public class RelevantData {
    public List<String> fields;
    public List<String> methods;
}
