/*
 * Builds a SpanData bundle describing the code context around one method in a Java project.
 * generate first turns each supplied source file into a parsed JSON object through FileAnalyse,
 * reusing a static path-keyed cache when the file's modification time is unchanged. It then
 * converts those objects to ClassInfo lists and indexes the public classes, fields and methods by
 * simple name. Tokens of the method text and of the whole file are looked up in that index and in
 * the superclass index, and the hits are rendered as "ClassNames:declaration" strings. A TF-IDF
 * ranking of files against the current path orders one more list of per-file public members; the
 * static cache fields are touched only by methods synchronized on the class.
 */
package com.dorvovo;

import com.dorvovo.common.ClassInfo;
import com.dorvovo.common.CommonUtils;
import com.dorvovo.common.FieldInfo;
import com.dorvovo.common.FileData;
import com.dorvovo.common.FileEncoding;
import com.dorvovo.common.MethodInfo;
import com.dorvovo.common.ProjectPublicData;
import com.dorvovo.common.RelevantData;
import com.dorvovo.common.SpanData;
import com.dorvovo.common.SuperClassData;
import com.dorvovo.tfidf.DocDiff;
import com.dorvovo.tfidf.TfIdfUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProjectUtil {
    /**
     * Cache of analysed files keyed by path string; each value also carries the "lastModified" and
     * "content" entries added after analysis, which getProjectInfo compares and getContent
     * returns.
     */
    private static Map<String, JSONObject> fileMap = new HashMap<>();
    /**
     * Paths in the order they were added to fileMap; polled from the head to evict the oldest
     * entries once the cache grows past queueCount.
     */
    private static LinkedList<String> queue = new LinkedList<>();
    /**
     * Upper bound on fileMap entries, 2000 unless changed through setCacheCount.
     */
    private static int queueCount = 2000;

    /**
     * getProjectInfo runs first so fileMap already holds the current file's content when
     * getContent reads it below, and classList feeds both the public index and the ranking step.
     * filePath must equal the path strings in files exactly, since it is compared with
     * String.equals against each parsed file's filePath. className, methodName and methodParas
     * together identify the method itself so getSameNameMethods can leave it out.
     */
    public static SpanData generate(List<FileEncoding> files,
                                    String filePath, String methodName, String methodContent,
                                    List<String> superClass, String className, String methodParas) {

        //region get project info

        List<JSONObject> infoList = getProjectInfo(files);
        List<ClassInfo> classList = getClasses(infoList);
        ProjectPublicData ppd = getPublicData(classList, filePath);

        // Superclass index from CommonUtils.getSuperData, built from the public class index and
        // the given superclass names; getRelevantData reads its hmClasses, hmMethods and hmFields
        // maps.
        SuperClassData scd =
                CommonUtils.getSuperData(ppd.hmClasses, superClass);

        // Methods and fields recorded for the current file only, taken from the same parsed
        // objects.
        FileData fileData = getCurrentFileData(infoList, filePath);
        //endregion


        //region same name methods
        List<String> sameNameMethods = getSameNameMethods(ppd, methodName, className, methodParas);
        //endregion

        //region data relevant to current span
        RelevantData spanRelevant = getRelevantData(methodContent, ppd, scd);
        //endregion

        //region data relevant to current file
        String fileContent = getContent(filePath);
        // Same token lookup as for the span, run over the full file text taken from the cache or
        // from disk.
        RelevantData fileRelevant = getRelevantData(fileContent, ppd, scd);
        //endregion


        //region data in order of relevancy to current file
        TfIdfUtil tfId = new TfIdfUtil(infoList);
        // eval is run over the whole file list before sortDoc ranks the documents against the
        // current path.
        tfId.eval();
        List<DocDiff> sortedFiles = tfId.sortDoc(filePath);

        // Turns each ranked file into the public members of its classes, keeping the ranking
        // order.
        List<RelevantData> sortedProjectData = getSortedProjectData(sortedFiles, classList);
        //endregion
        return new SpanData(sameNameMethods, spanRelevant, fileRelevant,
                sortedProjectData, fileData);
    }

    //region support functions

    /**
     * 根据给定的变量名，方法名，类名。
     * 获得项目中公共的（public）,相关的（classes，methods，fields）
     * @param s
     * @param ppd
     * @param superClassData
     * @return
     */
    private static RelevantData getRelevantData(String s, ProjectPublicData ppd,
                                                SuperClassData superClassData) {
        // Empty text gives null rather than an empty RelevantData, so SpanData can receive null
        // for either relevant-data slot.
        if (s.isEmpty()) {
            return null;
        }

        List<String> tokens = CommonUtils.splitToken(s);

        List<ClassInfo> cList = new ArrayList<>();
        List<ClassInfo> cListScd = new ArrayList<>();
        List<FieldInfo> fList = new ArrayList<>();
        List<MethodInfo> mList = new ArrayList<>();

        // Each token is matched exactly against six name-keyed maps; project classes and
        // superclasses go to separate lists because changeFormat keeps only public members of the
        // former but every member of the latter. A repeated token adds the same entries twice,
        // which does not change the output because changeFormat collects class names into a set
        // per declaration.
        for (String t : tokens) {
            if (ppd.hmClasses.containsKey(t)) {
                cList.addAll(ppd.hmClasses.get(t));
            }

            if (ppd.hmMethods.containsKey(t)) {
                mList.addAll(ppd.hmMethods.get(t));

            }

            if (ppd.hmFields.containsKey(t)) {
                fList.addAll(ppd.hmFields.get(t));
            }

            if (superClassData.hmClasses.containsKey(t)) {
                cListScd.addAll(superClassData.hmClasses.get(t));
            }

            if (superClassData.hmMethods.containsKey(t)) {
                mList.addAll(superClassData.hmMethods.get(t));

            }

            if (superClassData.hmFields.containsKey(t)) {
                fList.addAll(superClassData.hmFields.get(t));
            }
        }

        return changeFormat(cList, cListScd, mList, fList);
    }

    /**
     * Groups members by a declaration string and renders each group as "class names:declaration".
     * Method declarations come from getDeclaration with every "public " removed, fields become
     * "type name"; mList and fList members are taken as given, cList members only when public,
     * cListScd members always. Example: public fields "int size" in classes A and B give one entry
     * "A B:int size", names in HashSet order. Entry order follows HashMap iteration, not input
     * order.
     */
    private static RelevantData changeFormat(List<ClassInfo> cList,
                                             List<ClassInfo> cListScd,
                                             List<MethodInfo> mList,
                                             List<FieldInfo> fList) {
        List<String> dataMethods = new ArrayList<>();
        List<String> dataFields = new ArrayList<>();

        HashMap<String, List<MethodInfo>> hmMethods = new HashMap<>();
        HashMap<String, List<FieldInfo>> hmFields = new HashMap<>();

        for (MethodInfo mi : mList) {
            // Removing "public " lets a public and a non-public method with otherwise equal
            // declaration text share one key.
            String declaration = mi.getDeclaration().replace("public ", "");
            if (!hmMethods.containsKey(declaration)) {
                hmMethods.put(declaration, new ArrayList<>());
            }

            hmMethods.get(declaration).add(mi);
        }

        for (FieldInfo fi : fList) {
            String declaration = String.format("%s %s", fi.type, fi.name);

            if (!hmFields.containsKey(declaration)) {
                hmFields.put(declaration, new ArrayList<>());
            }

            hmFields.get(declaration).add(fi);
        }


        for (ClassInfo ci : cList) {
            for (MethodInfo mi : ci.methods) {
                if (!mi.visibility.equals("public")) {
                    continue;
                }
                String declaration = mi.getDeclaration().replace("public ", "");
                if (!hmMethods.containsKey(declaration)) {
                    hmMethods.put(declaration, new ArrayList<>());
                }

                hmMethods.get(declaration).add(mi);
            }

            for (FieldInfo fi : ci.fields) {
                if (!fi.visibility.equals("public")) {
                    continue;
                }
                String declaration = String.format("%s %s", fi.type, fi.name);

                if (!hmFields.containsKey(declaration)) {
                    hmFields.put(declaration, new ArrayList<>());
                }

                hmFields.get(declaration).add(fi);
            }
        }
        for (ClassInfo ci : cListScd) {
            for (MethodInfo mi : ci.methods) {
                String declaration = mi.getDeclaration().replace("public ", "");
                if (!hmMethods.containsKey(declaration)) {
                    hmMethods.put(declaration, new ArrayList<>());
                }

                hmMethods.get(declaration).add(mi);
            }

            for (FieldInfo fi : ci.fields) {
                String declaration = String.format("%s %s", fi.type, fi.name);

                if (!hmFields.containsKey(declaration)) {
                    hmFields.put(declaration, new ArrayList<>());
                }

                hmFields.get(declaration).add(fi);
            }
        }


        // The set keeps each class name once per declaration even when the same member was added
        // several times.
        for (Map.Entry<String, List<MethodInfo>> entry : hmMethods.entrySet()) {
            HashSet<String> hs = new HashSet<>();
            for (MethodInfo mi : entry.getValue()) {
                hs.add(mi.className);
            }
            String s = String.format("%s:%s", String.join(" ", hs), entry.getKey());

            dataMethods.add(s);
        }

        for (Map.Entry<String, List<FieldInfo>> entry : hmFields.entrySet()) {
            HashSet<String> hs = new HashSet<>();
            for (FieldInfo mi : entry.getValue()) {
                hs.add(mi.className);
            }
            String s = String.format("%s:%s", String.join(" ", hs), entry.getKey());

            dataFields.add(s);
        }

        // Only methods and fields are filled; the class lists contribute through their members.
        RelevantData rd = new RelevantData();

        rd.fields = dataFields;
        rd.methods = dataMethods;

        return rd;
    }

    /**
     * 给定方法名和当前类名，在公共方法表中找到相同名字的方法并返回结果
     */
    private static List<String> getSameNameMethods(ProjectPublicData ppd,
                                                  String methodName, String className, String methodParas) {
        // An empty methodName returns null, not an empty list.
        if (methodName.isEmpty()) {
            return null;
        }

        // Built the same way as methodKey in getClasses, e.g.
        // "CommonUtils:getHmProjectInfo:ProjectInfo", so the method itself is skipped while its
        // public overloads and same-named public methods of other classes are kept as their code
        // text.
        String key = String.format("%s:%s:%s", className, methodName, methodParas);

        List<String> methods = new ArrayList<>();

        if (ppd.hmMethods.containsKey(methodName)) {
            List<MethodInfo> ms = ppd.hmMethods.get(methodName);
            for (MethodInfo m : ms) {
                if (m.methodKey.equals(key)) {
                    continue;
                }
                methods.add(m.getCode());
            }
        }

        return methods;
    }

    /**
     * Concatenates the "methods" and "fields" string arrays of every parsed file whose filePath
     * equals the given path; with no match both lists stay empty rather than null.
     */
    private static FileData getCurrentFileData(List<JSONObject> infoList, String filePath) {
        FileData fd = new FileData();
        fd.methods = new ArrayList<>();
        fd.fields = new ArrayList<>();

        for (JSONObject jo : infoList) {
            String fp = jo.getString("filePath");
            if (!fp.equals(filePath)) {
                continue;
            }

            JSONObject objFileData = jo.getJSONObject("fileData");
            JSONArray jaMethods = objFileData.getJSONArray("methods");
            JSONArray jaFields = objFileData.getJSONArray("fields");
            for (int i = 0; i < jaMethods.size(); i++) {
                fd.methods.add(jaMethods.getString(i));
            }

            for (int i = 0; i < jaFields.size(); i++) {
                fd.fields.add(jaFields.getString(i));
            }
        }

        return fd;
    }

    /**
     * 递归读取"sourceFolder"中的所有.java文件
     * 并读取它们之中所有的公共的，有用的数据
     * @param sourceFolder
     * @return
     */
    private static synchronized List<JSONObject> getProjectInfo(String sourceFolder) {

        List<JSONObject> fileList = new ArrayList<>();

        try {
            // Walks the folder tree with the same filters and cache rules as the list-based
            // overload, reading each file through the one-argument file2String.
            Files.walkFileTree(Paths.get(sourceFolder),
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
                                    File ff = new File(fp);
                                    long lastModified = ff.lastModified();
                                    if (fileMap.containsKey(fp)) {
                                        JSONObject fileObj = fileMap.get(fp);
                                        long prelm = fileObj.getLong("lastModified");
                                        if (prelm == lastModified) {
                                            fileList.add(fileObj);
                                            return FileVisitResult.CONTINUE;
                                        }
                                    }

                                    String content = CommonUtils.file2String(fp);

                                    if (!CommonUtils.checkContent(content)) {
                                        return FileVisitResult.CONTINUE;
                                    }

                                    JSONObject fileObj = FileAnalyse.analyse(content, fp);
                                    if (fileObj == null) {
                                        return FileVisitResult.CONTINUE;
                                    }

                                    fileObj.put("lastModified", lastModified);
                                    fileObj.put("content", content);
                                    fileList.add(fileObj);

                                    fileMap.put(fp, fileObj);
                                    queue.add(fp);

                                    while (fileMap.keySet().size() > queueCount) {
                                        String k = queue.poll();
                                        fileMap.remove(k);
                                    }


                                }
                            } catch (InvalidPathException e) {

                                /**
                                 * 该异常不影响流程，直接跳过该文件
                                 */
                            }
                            return FileVisitResult.CONTINUE;
                        }
                    });

        } catch (IOException e) {
            // A walk failure is printed and whatever was collected before it is still returned.
            System.out.println(e.getMessage());
        }

        return fileList;
    }

    /**
     * Turns each listed .java file into its parsed JSON object, in list order. A cached object is
     * reused when its stored lastModified equals the file's current one; otherwise the file is
     * read with its given encoding, checked by CommonUtils.checkContent, analysed, stamped with
     * lastModified and content, and cached. Files failing the check or yielding null from analysis
     * are left out of the result and not cached.
     */
    private static synchronized List<JSONObject> getProjectInfo(List<FileEncoding> files) {

        List<JSONObject> fileList = new ArrayList<>();

        for (FileEncoding f : files) {
            String fp = f.getPath();

            // Paths with a "test" directory segment in either separator style are skipped, as are
            // package-info.java files and any path containing MavenWrapperDownloader.
            if (fp.contains("/test/") || fp.contains("\\test\\")) {
                continue;
            }
            if (fp.endsWith("package-info.java") || fp.contains("MavenWrapperDownloader")) {
                continue;
            }
            if (fp.endsWith(".java")) {
                File ff = new File(fp);
                long lastModified = ff.lastModified();
                // Exact equality of the stored and current modification time is the only test for
                // reuse.
                if (fileMap.containsKey(fp)) {
                    JSONObject fileObj = fileMap.get(fp);
                    long prelm = fileObj.getLong("lastModified");
                    if (prelm == lastModified) {
                        fileList.add(fileObj);
                        continue;
                    }
                }

                String content = CommonUtils.file2String(fp,f.getEncoding());

                if (!CommonUtils.checkContent(content)) {
                    continue;
                }

                JSONObject fileObj = FileAnalyse.analyse(content, fp);
                if (fileObj == null) {
                    continue;
                }

                // content is stored so getContent can serve the current file from memory.
                fileObj.put("lastModified", lastModified);
                fileObj.put("content", content);
                fileList.add(fileObj);

                fileMap.put(fp, fileObj);
                queue.add(fp);

                // Evicts from the oldest queued path until the cache is within queueCount; with
                // the default 2000, adding the 2001st path removes the first one queued.
                while (fileMap.keySet().size() > queueCount) {
                    String k = queue.poll();
                    fileMap.remove(k);
                }


            }
        }

        return fileList;
    }


    /**
     * 将文件对象转化为类对象列表
     * @param files
     * @return
     */
    private static List<ClassInfo> getClasses(List<JSONObject> files) {
        // Null input yields an empty list; each class object becomes one ClassInfo, and every
        // field and method records the enclosing class's simple name, which later becomes the
        // class part of the rendered strings.
        List<ClassInfo> cList = new ArrayList<>();

        if (files == null) {
            return cList;
        }

        for (JSONObject file : files) {
            String packageName = file.getString("packageName");
            String filePath = file.getString("filePath");
            JSONArray jaClass = file.getJSONArray("classes");
            for (int i = 0; i < jaClass.size(); i++) {
                JSONObject jc = jaClass.getJSONObject(i);

                ClassInfo ci = new ClassInfo();
                ci.filePath = filePath;
                ci.className = jc.getString("className");
                ci.visibility = jc.getString("visibility");
                ci.packageName = packageName;

                ci.fields = new ArrayList<>();
                ci.methods = new ArrayList<>();
                ci.superClasses = new ArrayList<>();

                JSONArray jaFields = jc.getJSONArray("fields");
                JSONArray jaMethods = jc.getJSONArray("methods");

                for (int j = 0; j < jaFields.size(); j++) {
                    JSONObject jf = jaFields.getJSONObject(j);
                    FieldInfo field = new FieldInfo();
                    field.name = jf.getString("name");
                    field.visibility = jf.getString("visibility");
                    field.type = jf.getString("type");
                    field.className = ci.className;
                    ci.fields.add(field);
                }


                for (int j = 0; j < jaMethods.size(); j++) {
                    JSONObject jm = jaMethods.getJSONObject(j);

                    MethodInfo method = new MethodInfo();
                    method.className = ci.className;
                    method.methodName = jm.getString("name");
                    method.visibility = jm.getString("visibility");
                    method.declaration = jm.getString("declaration");
                    method.code = jm.getString("code");
                    method.comment = jm.getString("comment");
                    method.simpleComment = jm.getString("simpleComment");
                    method.paraTypes = jm.getString("paras");
                    // methodKey is "class:method:paras", the format getSameNameMethods rebuilds to
                    // exclude the current method.
                    method.methodKey = String.format("%s:%s:%s", method.className, method.methodName,
                            method.paraTypes);

                    ci.methods.add(method);

                }

                cList.add(ci);
            }
        }


        return cList;
    }

    /**
     * 从类（ClassInfo）列表中根据可见性属性，过滤公有部分，建立hashmap
     * @param cList
     * @return
     */
    private static ProjectPublicData getPublicData(List<ClassInfo> cList, String filePath) {
        // Non-public classes are skipped entirely, so even their public members are not indexed.
        // Keys are simple names: classes by className, fields by field name, methods by method
        // name, so same-named items from different packages and all overloads share one list.
        ProjectPublicData pd = new ProjectPublicData();
        pd.hmClasses = new HashMap<>();
        pd.hmFields = new HashMap<>();
        pd.hmMethods = new HashMap<>();
        for (ClassInfo ci : cList) {
            if (!ci.visibility.equals("public")) {
                continue;
            }

            if (!pd.hmClasses.containsKey(ci.className)) {
                pd.hmClasses.put(ci.className, new ArrayList<>());
            }

            pd.hmClasses.get(ci.className).add(ci);

            for (FieldInfo fi : ci.fields) {
                if (fi.visibility.equals("public")) {
                    if (!pd.hmFields.containsKey(fi.name)) {
                        pd.hmFields.put(fi.name, new ArrayList<>());
                    }

                    pd.hmFields.get(fi.name).add(fi);
                }
            }

            for (MethodInfo mi : ci.methods) {
                if (mi.visibility.equals("public")) {
                    if (!pd.hmMethods.containsKey(mi.methodName)) {
                        pd.hmMethods.put(mi.methodName, new ArrayList<>());
                    }

                    pd.hmMethods.get(mi.methodName).add(mi);
                }
            }
        }

        return pd;
    }


    private static List<RelevantData> getSortedProjectData(List<DocDiff> ddList,
                                                          List<ClassInfo> cList) {
        // Indexes classes by their file path, then walks the ranked documents in order; a ranked
        // path with no parsed classes produces no entry, so the result can be shorter than ddList.
        // Each entry holds only the public methods and fields of that file's classes, since the
        // other lists passed to changeFormat are empty.
        List<RelevantData> list = new ArrayList<>();

        HashMap<String, List<ClassInfo>> hmClasses = new HashMap<>();

        for (ClassInfo ci : cList) {
            if (!hmClasses.containsKey(ci.filePath)) {
                hmClasses.put(ci.filePath, new ArrayList<>());
            }
            hmClasses.get(ci.filePath).add(ci);
        }

        for (DocDiff dd : ddList) {
            if (hmClasses.containsKey(dd.getPath())) {
                RelevantData rd =
                        changeFormat(hmClasses.get(dd.getPath()),
                                new ArrayList<>(), new ArrayList<>(),
                                new ArrayList<>());
                list.add(rd);
            }
        }


        return list;
    }

    /**
     * A new limit is applied only the next time a file is added to the cache; lowering it does not
     * evict entries at once.
     */
    public static void setCacheCount(int count) {
        queueCount = count;
    }

    public static int getCacheCount() {
        return queueCount;
    }

    /**
     * Strips root and the following separator character, e.g. root "/p" and "/p/src/A.java" give
     * "src/A.java". A path not under root is returned unchanged, and a path equal to root makes
     * substring throw, which is caught so the path comes back as is.
     */
    private static String docPath2displayPath(String docPath, String root) {
        try {
            if (!docPath.startsWith(root)) {
                return docPath;
            }

            return docPath.substring(root.length() + 1);
        } catch (Exception e) {

        }

        return docPath;
    }

    /**
     * Prefers the content stored by getProjectInfo; a path not in the cache is read from disk
     * through the one-argument file2String, without an encoding argument.
     */
    private static synchronized String getContent(String path) {
        if (fileMap.containsKey(path)) {
            return fileMap.get(path).getString("content");
        }

        return CommonUtils.file2String(path);
    }

    //endregion
}
