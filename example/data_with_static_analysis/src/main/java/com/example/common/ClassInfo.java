/*
 * Holds the name of one class in the example project.
 */
package com.example.common;

public class ClassInfo {
    public String className;
}
