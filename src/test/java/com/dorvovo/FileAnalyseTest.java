/*
 * Feeds one source text through FileAnalyse.analyse and checks the JSON it returns. The source
 * covers package and import kinds, a class with fields, a constructor and a method, an annotation
 * type and an enum. The second test expects null for text that cannot be parsed. The fields helper
 * flattens a class's fields into a single string, so that each assertion checks names, visibility,
 * types and order at once.
 */
package com.dorvovo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FileAnalyseTest {

    @Test
    void analyseListsClassesAnnotationsEnumsAndFileData() {
        // The first line ends in "\r\n" and the rest in "\n", so line splitting has to handle both
        // endings.
        String src = "package p;\r\n"
                + "import java.util.List;\n"
                + "import java.util.*;\n"
                + "import static java.lang.Math.max;\n"
                + "public class A extends Base implements Runnable {\n"
                + "    public int x, y;\n"
                + "    private String name;\n"
                + "    /**\n"
                + "     * Makes an A.\n"
                + "     * with x\n"
                + "     */\n"
                + "    public A(int x) { this.x = x; }\n"
                + "    public final int sum(int a, List<String> b) { return a + max(x, y); }\n"
                + "}\n"
                + "@interface Tag { String value(); }\n"
                + "enum Color { RED, GREEN; private int code; }\n";
        JSONObject jo = FileAnalyse.analyse(src, "A.java");

        assertEquals("p", jo.getString("packageName"));
        // The static import is expected only under importsStatic, and the wildcard import keeps
        // its ".*".
        assertEquals(Arrays.asList("java.util.List", "java.util.*"), jo.getJSONArray("imports"));
        assertEquals(Arrays.asList("java.lang.Math.max"), jo.getJSONArray("importsStatic"));
        JSONArray classes = jo.getJSONArray("classes");

        JSONObject a = classes.getJSONObject(0);
        assertEquals("public", a.getString("visibility"));
        // Implemented interfaces are expected before the extended class.
        assertEquals(Arrays.asList("Runnable", "Base"), a.getJSONArray("superClasses"));
        // The declaration "x, y" is expected to yield two separate fields that share visibility
        // and type.
        assertEquals("x:public:int y:public:int name:private:String", fields(a));
        // The method is expected at index 0 and the constructor at index 1, even though the
        // constructor comes first in the source.
        JSONObject sum = a.getJSONArray("methods").getJSONObject(0);
        // The declaration drops "public" but keeps "final".
        assertEquals("final int sum(int a, List<String> b)", sum.getString("declaration"));
        // Only the parameter types are kept, joined by commas with no spaces.
        assertEquals("int,List<String>", sum.getString("paras"));
        // The code is the whole source line, including its leading indentation.
        assertEquals("    public final int sum(int a, List<String> b) { return a + max(x, y); }", sum.getString("code"));
        JSONObject ctor = a.getJSONArray("methods").getJSONObject(1);
        // A constructor has no return type, so its type is the empty string.
        assertEquals("", ctor.getString("type"));
        assertEquals("int", ctor.getString("paras"));
        assertEquals("Makes an A. with x", ctor.getString("simpleComment"));

        JSONObject tag = classes.getJSONObject(1);
        assertEquals(true, tag.getBoolean("isAnnotation"));
        // The annotation member is reported as a field with visibility "default".
        assertEquals("value:default:String", fields(tag));
        JSONObject color = classes.getJSONObject(2);
        assertEquals(true, color.getBoolean("isEnum"));
        // The declared field is listed first, then each enum constant as a public field of the
        // enum's own type.
        assertEquals("code:private:int RED:public:Color GREEN:public:Color", fields(color));

        JSONObject fileData = jo.getJSONObject("fileData");
        assertEquals(Arrays.asList("int sum(int a, List<String> b)"), fileData.getJSONArray("methods"));
        // The constructor is left out of fileData. The fields cover both the class and the enum
        // but leave out the annotation member and the enum constants.
        assertEquals(Arrays.asList("int x", "int y", "String name", "int code"), fileData.getJSONArray("fields"));
    }

    @Test
    void analyseGivesNullForUnparsableText() {
        assertNull(FileAnalyse.analyse("class {", "B.java"));
    }

    /**
     * Builds "name:visibility:type" entries separated by single spaces, in the array's order.
     */
    private static String fields(JSONObject classJo) {
        StringBuilder sb = new StringBuilder();
        for (Object o : classJo.getJSONArray("fields")) {
            JSONObject f = (JSONObject) o;
            sb.append(' ').append(f.getString("name")).append(':').append(f.getString("visibility"))
                    .append(':').append(f.getString("type"));
        }
        return sb.toString().trim();
    }
}
