/*
 * Command-line driver that collects the .java files under the folder given as the first argument,
 * each tagged as UTF-8, and calls ProjectUtil.generate for one fixed method of one fixed file
 * under that folder. The resulting SpanData is printed as JSON with fastjson.
 */
package com.dorvovo;

import com.alibaba.fastjson.JSON;
import com.dorvovo.common.FileEncoding;
import com.dorvovo.common.SpanData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class test {
    public static void main(String[] args) {
        // args[0] must be present; without it the array access throws.
        t0(args[0]);
    }

    private static void t0(String folder) {
        // The target path is joined onto the folder so it matches the path strings getFiles
        // produces. Class name "CommonUtils", the method name and paras "ProjectInfo" form the key
        // that keeps this method out of the same-name list, and the empty superclass list goes to
        // getSuperData.
        SpanData sd = ProjectUtil.generate(
                getFiles(folder),
                Paths.get(folder, "src/main/java/com/example/common/CommonUtils.java").toString(),
                "getHmProjectInfo",
                "public static HashMap<String, List<ClassInfo>> getHmProjectInfo(ProjectInfo pi) {\n" +
                        "        HashMap<String, List<ClassInfo>> hm = new HashMap<>();\n" +
                        "        for (ClassInfo ci : pi.classes) {\n" +
                        "            if (!hm.containsKey(ci.className)) {\n" +
                        "                hm.put(ci.className, new ArrayList<>());\n" +
                        "            }\n" +
                        "            hm.get(ci.className).add(ci);\n" +
                        "        }\n" +
                        "\n" +
                        "        return hm;\n" +
                        "    }",
                new ArrayList<>(),
                "CommonUtils", "ProjectInfo");

        System.out.println(JSON.toJSONString(sd));
    }

    private static void t1() {
    }

    private static void t2() {

    }

    /**
     * Applies the same test-directory, package-info and MavenWrapperDownloader filters as
     * ProjectUtil, assigning UTF-8 to every file; a walk failure is rethrown as an unchecked
     * exception.
     */
    private static List<FileEncoding> getFiles(String folder) {
        List<FileEncoding> files = new ArrayList<>();
        try {
            Files.walkFileTree(Paths.get(folder),
                    new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file,
                                                         BasicFileAttributes attrs) {
                            try {
                                String fp = file.toString();
                                if (fp.contains("/test/") || fp.contains("\\test\\")) {
                                    return FileVisitResult.CONTINUE;
                                }
                                if (fp.endsWith("package-info.java") || fp.contains("MavenWrapperDownloader")) {
                                    return FileVisitResult.CONTINUE;
                                }
                                if (fp.endsWith(".java")) {
                                    files.add(new FileEncoding(fp, StandardCharsets.UTF_8));
                                }
                            } catch (InvalidPathException e) {

                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return files;
    }
}
