package com.dorvovo.common;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by file analysis and context generation.
 */
public class CommonUtils {

    /**
     * The lookbehind stops a match from starting inside a longer token, so the "L" of "12L" is not
     * taken as an identifier. Digits can never start a match.
     */
    private static final Pattern IDENTIFIER =
            Pattern.compile("(?<!\\p{javaJavaIdentifierPart})\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*");

    /**
     * A method is valid when the parser gave it both a begin and an end position, which getCode
     * needs to cut its lines.
     */
    public static boolean isValidMethod(MethodDeclaration md) {
        return md.getBegin().isPresent() && md.getEnd().isPresent();
    }

    /**
     * Drops the comment markers and the leading "*" of each line, and joins the remaining lines
     * with single spaces.
     */
    public static String clearComment(String comment) {
        List<String> lines = new ArrayList<>();
        for (String line : comment.replace("/**", "").replace("/*", "").replace("*/", "").split("\r?\n")) {
            line = line.trim();
            // Only the first marker is stripped, so "// see a/b" keeps its inner slash.
            if (line.startsWith("//")) {
                line = line.substring(2).trim();
            } else if (line.startsWith("*")) {
                line = line.substring(1).trim();
            }
            // Blank lines, including those left by the markers, are dropped, so an empty comment
            // gives "".
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return String.join(" ", lines);
    }

    /**
     * The Java identifiers in the text, each once, in order of first appearance.
     */
    public static List<String> splitToken(String text) {
        // The set drops repeats while keeping first-appearance order.
        Set<String> tokens = new LinkedHashSet<>();
        Matcher m = IDENTIFIER.matcher(text);
        while (m.find()) {
            tokens.add(m.group());
        }
        return new ArrayList<>(tokens);
    }

    /**
     * Gathers the classes named in superClass with all their fields and methods, whatever their
     * visibility, since a subclass sees its parent's non-public members.
     */
    public static SuperClassData getSuperData(HashMap<String, List<ClassInfo>> hmClasses, List<String> superClass) {
        SuperClassData scd = new SuperClassData();
        scd.hmClasses = new HashMap<>();
        scd.hmFields = new HashMap<>();
        scd.hmMethods = new HashMap<>();
        for (String name : superClass) {
            // Names not found in the project are skipped without error.
            if (!hmClasses.containsKey(name)) {
                continue;
            }
            scd.hmClasses.put(name, hmClasses.get(name));
            for (ClassInfo ci : hmClasses.get(name)) {
                for (FieldInfo fi : ci.fields) {
                    // Members are keyed by name alone, so overloads and same-named members of
                    // different parents share one list.
                    scd.hmFields.computeIfAbsent(fi.name, k -> new ArrayList<>()).add(fi);
                }
                for (MethodInfo mi : ci.methods) {
                    scd.hmMethods.computeIfAbsent(mi.methodName, k -> new ArrayList<>()).add(mi);
                }
            }
        }
        return scd;
    }

    public static String file2String(String path) {
        return file2String(path, StandardCharsets.UTF_8);
    }

    /**
     * The file's whole text, or "" when it cannot be read.
     */
    public static String file2String(String path, Charset encoding) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), encoding);
        } catch (IOException | InvalidPathException e) {
            return "";
        }
    }

    /**
     * False for null or blank text, so such a file is neither analysed nor cached.
     */
    public static boolean checkContent(String content) {
        return content != null && !content.trim().isEmpty();
    }
}
