/*
 * Writes Java files into a temporary directory and calls ProjectUtil.generate on them. It checks
 * the context that comes back and ProjectUtil's static per-file cache, which is keyed on
 * modification time and bounded by cacheCount. Each write appends to the shared files list, so the
 * order of writes decides the indexes that later subList calls see. The cache tests change
 * cacheCount, which is static, and restore it in finally.
 */
package com.dorvovo;

import com.dorvovo.common.FileEncoding;
import com.dorvovo.common.SpanData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProjectUtilTest {

    @TempDir
    Path dir;

    /**
     * Every written file is appended in write order. methods() relies on A.java being at index 0.
     */
    private final List<FileEncoding> files = new ArrayList<>();

    /**
     * Creates the parent directories, so names such as "test/Ghost.java" or "t3/C0.java" can be
     * written.
     */
    private String write(String name, String content) throws IOException {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        files.add(new FileEncoding(p.toString(), StandardCharsets.UTF_8));
        return p.toString();
    }

    @Test
    void generateBuildsTheMethodsContext() throws IOException {
        // The span uses Helper's public field and method, and level, which Cur inherits from Base.
        String span = "public int work(Helper h) { return h.count + h.calc() + level; }";
        String cur = write("Cur.java", "public class Cur extends Base {\n    " + span + "\n    private String tag;\n}\n");
        write("Other.java", "public class Other {\n    public void work(String s) {}\n}\n");
        write("Helper.java", "public class Helper {\n    public int count;\n    private int secret;\n"
                + "    public int calc() { return 1; }\n    private void hidden() {}\n}\n");
        write("Base.java", "public class Base {\n    protected int level;\n    protected void up() {}\n}\n");
        // Ghost's work(long) sits under a test directory and is expected to be left out of
        // sameNameMethods.
        write("test/Ghost.java", "public class Ghost {\n    public void work(long l) {}\n}\n");

        SpanData sd = ProjectUtil.generate(files, cur, "work", span, Collections.singletonList("Base"), "Cur", "Helper");

        // Only Other's method is expected here, not Cur's own work or Ghost's.
        assertEquals(Arrays.asList("    public void work(String s) {}"), sd.getSameNameMethods());
        List<String> fields = sd.getSpanRelevant().fields;
        assertTrue(fields.contains("Helper:int count"));
        assertTrue(fields.contains("Base:int level"));
        // The private members of Helper are expected to be left out, while Base's protected level
        // is kept.
        assertFalse(fields.contains("Helper:int secret"));
        assertTrue(sd.getSpanRelevant().methods.contains("Helper:int calc()"));
        assertFalse(sd.getSpanRelevant().methods.toString().contains("hidden"));
        assertEquals(Arrays.asList("int work(Helper h)"), sd.getFileData().methods);
        assertEquals(Arrays.asList("String tag"), sd.getFileData().fields);
        assertEquals(3, sd.getSortedProjectData().size());

        // An empty method name yields null sameNameMethods.
        assertNull(ProjectUtil.generate(files, cur, "", span, new ArrayList<>(), "Cur", "Helper").getSameNameMethods());
    }

    @Test
    void cacheIsReusedUntilTheFileChangesAndBoundedByCacheCount() throws IOException {
        String a = write("A.java", "public class A { public void a() {} }");
        File f = new File(a);
        long t = f.lastModified();
        assertEquals(Arrays.asList("void a()"), methods(a));

        write("A.java", "public class A { public void b() {} }");
        // The file is rewritten but its old timestamp is restored, so the cached "void a()" is
        // still expected.
        f.setLastModified(t);
        assertEquals(Arrays.asList("void a()"), methods(a));
        // A later timestamp makes the new content visible.
        f.setLastModified(t + 2000);
        assertEquals(Arrays.asList("void b()"), methods(a));

        int count = ProjectUtil.getCacheCount();
        try {
            // With cacheCount 0, the new content is seen even though the timestamp has not
            // changed, so nothing was kept.
            ProjectUtil.setCacheCount(0);
            write("A.java", "public class A { public void c() {} }");
            f.setLastModified(t + 4000);
            assertEquals(Arrays.asList("void c()"), methods(a));
            write("A.java", "public class A { public void d() {} }");
            f.setLastModified(t + 4000);
            assertEquals(Arrays.asList("void d()"), methods(a));
        } finally {
            ProjectUtil.setCacheCount(count);
        }
    }

    /**
     * Eight threads each own 40 files with the same class names but a method named after the
     * thread. The cache holds only 5 entries, so it is evicted constantly. Any thread that got
     * another thread's result would see the wrong method name.
     */
    @Test
    void concurrentCallsKeepTheSharedCacheWhole() throws Exception {
        int count = ProjectUtil.getCacheCount();
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        ProjectUtil.setCacheCount(5);
        try {
            for (int t = 0; t < 8; t++) {
                for (int i = 0; i < 40; i++) {
                    write("t" + t + "/C" + i + ".java", "public class C" + i + " { public void m" + t + "() {} }");
                }
                // Copies the tail because a subList view becomes invalid once the next iteration's
                // writes grow the list.
                List<FileEncoding> own = new ArrayList<>(files.subList(files.size() - 40, files.size()));
                List<String> expected = Arrays.asList("void m" + t + "()");
                Thread th = new Thread(() -> {
                    try {
                        for (int n = 0; n < 10; n++) {
                            assertEquals(expected, ProjectUtil.generate(own, own.get(0).getPath(), "", "",
                                    new ArrayList<>(), "C0", "").getFileData().methods);
                        }
                    } catch (Throwable e) {
                        errors.add(e);
                    }
                });
                // A daemon thread that hangs cannot keep the JVM alive.
                th.setDaemon(true);
                threads.add(th);
            }
            threads.forEach(Thread::start);
            for (Thread th : threads) {
                // The 20-second timeout followed by isAlive turns a hang into a failure.
                th.join(20000);
                assertFalse(th.isAlive());
            }
            // Comparing with an empty list prints any collected errors when the test fails.
            assertEquals(new ArrayList<>(), errors);
        } finally {
            ProjectUtil.setCacheCount(count);
        }
    }

    /**
     * Analyses only the first file, A.java, with an empty method name and span.
     */
    private List<String> methods(String path) {
        return ProjectUtil.generate(files.subList(0, 1), path, "", "", new ArrayList<>(), "A", "")
                .getFileData().methods;
    }
}
