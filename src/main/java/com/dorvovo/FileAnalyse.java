/*
 * Parses Java source text with JavaParser and turns it into a JSON summary of the package,
 * imports, a flat list of method and field declarations, and one entry for each class, interface,
 * annotation and enum found anywhere in the tree. analyse is the entry point: it normalises line
 * endings, parses, and hands each type declaration to the helpers that build field, method and
 * constructor objects. Those helpers take the same normalised text, because getCode slices it by
 * parser line numbers. Position helpers turn parser line/column pairs into character offsets
 * through a per-line length map built by getLineLength. The class is static-only and keeps no
 * state between calls.
 */
package com.dorvovo;

import com.dorvovo.common.CommonUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.javaparser.Position;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.AnnotationMemberDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.LambdaExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.printer.configuration.DefaultPrinterConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileAnalyse {

	/**
	 * Returns an object with keys filePath, packageName, fileData, imports, importsStatic and
	 * classes; fileName is only recorded, never read from disk.
	 */
	public static JSONObject analyse(String content, String fileName) {

		try {
			// Normalising CRLF means the line slices that getCode later takes by splitting on "\n"
			// carry no trailing carriage returns.
			content = content.replaceAll("\r\n", "\n");
			CompilationUnit cu = StaticJavaParser.parse(content);
			JSONObject fileJo = new JSONObject();
			String packageName = "";
			// A file in the default package gets an empty packageName.
			if (cu.getPackageDeclaration().isPresent()) {
				packageName = cu.getPackageDeclaration().get().getNameAsString();
			}
			fileJo.put("filePath", fileName);
			fileJo.put("packageName", packageName);
			fileJo.put("fileData", getFileData(cu));

			List<String> imports = new ArrayList<String>();
			List<String> importsStatic = new ArrayList<String>();
			for (ImportDeclaration id : cu.getImports()) {

				// Static imports are stored by full name, e.g. import static java.lang.Math.max
				// gives "java.lang.Math.max". Unlike the branch below, on-demand static imports
				// get no ".*" suffix.
				if (id.isStatic()) {
					String pathName = id.getNameAsString().substring(0, id.getNameAsString().lastIndexOf("."));
					String memberShortName = id.getName().getIdentifier();
					importsStatic.add(id.getNameAsString());
				} else {
					// The parsed name excludes the wildcard, so it is added back, e.g. import
					// java.util.* is stored as "java.util.*".
					if (id.isAsterisk()) {
						imports.add(id.getNameAsString() + ".*");
					} else {
						imports.add(id.getNameAsString());
					}
				}

			}
			fileJo.put("imports", imports);
			fileJo.put("importsStatic", importsStatic);
			fileJo.put("classes", new JSONArray());
			// findAll walks the whole tree, so nested and local types each get their own entry
			// under their simple name. Entries come in this order: classes and interfaces, then
			// annotations, then enums.
			List<ClassOrInterfaceDeclaration> cids = cu.findAll(ClassOrInterfaceDeclaration.class);
			List<EnumDeclaration> eds = cu.findAll(EnumDeclaration.class);
			List<AnnotationDeclaration> ads = cu.findAll(AnnotationDeclaration.class);

			for (ClassOrInterfaceDeclaration cid : cids) {
				JSONObject classJo = new JSONObject();
				String visibility = getVisibility(cid.getModifiers());
				List<String> superClasses = getSuperClass(cid);
				classJo.put("visibility", visibility);
				classJo.put("className", cid.getNameAsString());
				classJo.put("isAnnotation", false);
				classJo.put("isEnum", false);
				classJo.put("superClasses", superClasses);
				// getFields, getMethods and getConstructors on a declaration return only its
				// direct members, so a nested type's members are not repeated in its outer type.
				List<FieldDeclaration> fieldList = cid.getFields();
				classJo.put("fields", getFields(fieldList));
				List<MethodDeclaration> methodList = cid.getMethods();
				classJo.put("methods", getMethods(methodList, content));
				List<ConstructorDeclaration> cdList = cid.getConstructors();
				// Constructors go into the same "methods" array as methods; only their empty
				// "type" tells them apart.
				classJo.getJSONArray("methods").addAll(getConstructors(cdList, content));
				fileJo.getJSONArray("classes").add(classJo);

			}

			for (AnnotationDeclaration ad : ads) {
				JSONObject classJo = new JSONObject();
				String visibility = getVisibility(ad.getModifiers());
				List<String> superClasses = new ArrayList<String>();
				classJo.put("className", ad.getNameAsString());
				classJo.put("visibility", visibility);
				classJo.put("isAnnotation", true);
				classJo.put("isEnum", false);
				classJo.put("superClasses", superClasses);

				List<FieldDeclaration> fieldList = ad.getFields();
				classJo.put("fields", getFields(fieldList));

				List<MethodDeclaration> methodList = ad.getMethods();
				classJo.put("methods", getMethods(methodList, content));

				List<ConstructorDeclaration> cdList = ad.getConstructors();
				classJo.put("methods", getConstructors(cdList, content));

				// Each annotation member is recorded as a field, with its return type as the type,
				// e.g. String value() default "" gives name value and type String.
				List<AnnotationMemberDeclaration> amdList = ad.findAll(AnnotationMemberDeclaration.class);

				for (AnnotationMemberDeclaration amd : amdList) {

					String methodVisibility = getVisibility(amd.getModifiers());
					String name = amd.getNameAsString();
					String methodType = amd.getType().asString();

					JSONObject fjo = new JSONObject();
					fjo.put("visibility", methodVisibility);
					fjo.put("name", name);
					fjo.put("type", methodType);
					classJo.getJSONArray("fields").add(fjo);
				}

				fileJo.getJSONArray("classes").add(classJo);
			}

			for (EnumDeclaration ed : eds) {
				JSONObject classJo = new JSONObject();
				String visibility = getVisibility(ed.getModifiers());
				List<String> superClasses = new ArrayList<String>();
				// Enums cannot extend a class, so only implemented interfaces are listed as
				// superClasses.
				NodeList<ClassOrInterfaceType> implementedList = ed.getImplementedTypes();
				for (ClassOrInterfaceType t : implementedList) {
					superClasses.add(t.toString());
				}
				classJo.put("className", ed.getNameAsString());
				classJo.put("visibility", visibility);
				classJo.put("isAnnotation", false);
				classJo.put("isEnum", true);
				classJo.put("superClasses", superClasses);

				// 添加自定义方法
				classJo.put("methods", new JSONArray());
				List<MethodDeclaration> methodList = ed.getMethods();
				classJo.getJSONArray("methods").addAll(getMethods(methodList, content));

				List<ConstructorDeclaration> cdList = ed.getConstructors();
				classJo.getJSONArray("methods").addAll(getConstructors(cdList, content));

				// 添加成员变量
				List<FieldDeclaration> fdList = ed.getFields();
				classJo.put("fields", getFields(fdList));

				// Each constant becomes a public field typed by the enum itself, e.g. enum Color {
				// RED } gives name RED and type Color.
				NodeList<EnumConstantDeclaration> entries = ed.getEntries();
				for (EnumConstantDeclaration ecd : entries) {
					String name = ecd.getNameAsString();
					JSONObject fjo = new JSONObject();
					fjo.put("visibility", "public");
					fjo.put("name", name);
					fjo.put("type", ed.getNameAsString());
					classJo.getJSONArray("fields").add(fjo);
				}

				fileJo.getJSONArray("classes").add(classJo);
			}
			return fileJo;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Builds file-wide lists of method declarations and "type name" field strings across every
	 * type in the unit, not grouped by type.
	 */
	private static JSONObject getFileData(CompilationUnit cu) {
		List<String> dataMethods = new ArrayList<String>();
		List<String> dataFields = new ArrayList<String>();
		List<MethodDeclaration> mdList = cu.findAll(MethodDeclaration.class);
		List<FieldDeclaration> fdList = cu.findAll(FieldDeclaration.class);

		for (MethodDeclaration mi : mdList) {
			String declaration = mi.getDeclarationAsString();
			// Removes the substrings "public " and "final ", e.g. "public final int size()"
			// becomes "int size()".
			declaration = declaration.replace("public ", "").replace("final ", "");
			dataMethods.add(declaration);
		}
		cu.toString(new DefaultPrinterConfiguration());
		for (FieldDeclaration fi : fdList) {
			for (VariableDeclarator vd : fi.getVariables()) {
				String name = vd.getNameAsString();
				String fieldType = vd.getType().asString();
				String declaration = String.format("%s %s", fieldType, name);
				declaration = declaration.replace("public ", "").replace("final ", "");
				dataFields.add(declaration);
			}

		}

		JSONObject jo = new JSONObject();
		jo.put("methods", dataMethods);
		jo.put("fields", dataFields);
		return jo;
	}

	/**
	 * Emits one object for each declarator. All declarators of one expression share the same
	 * textRange object, so int a, b; gives two entries with a single range.
	 */
	private static List<JSONObject> getVariables(List<VariableDeclarationExpr> vdeList,
			HashMap<Integer, Integer> hmLine) {
		List<JSONObject> variables = new ArrayList<JSONObject>();
		for (VariableDeclarationExpr vde : vdeList) {
			String dt = vde.getElementType().toString();
			NodeList<VariableDeclarator> list = vde.getVariables();
			JSONObject tr = new JSONObject();
			int startOffset = getOffset(hmLine, vde.getBegin().get().line,
					vde.getBegin().get().column) - 1;
			int endOffset = getOffset(hmLine, vde.getEnd().get().line,
					vde.getEnd().get().column);
			tr.put("startOffset", startOffset);
			tr.put("endOffset", endOffset);

			tr.put("scopeEndOffset", getScopeEndOffset(vde, hmLine));
			for (VariableDeclarator v : list) {
				JSONObject jo = new JSONObject();
				jo.put("data_type", dt);
				jo.put("fqName", v.getNameAsString());
				jo.put("textRange", tr);
				variables.add(jo);
			}

		}
		return variables;
	}

	/**
	 * Works like getVariables but for parameters, with the scope ending at the owning callable,
	 * lambda, catch clause or record.
	 */
	private static List<JSONObject> getPars(List<Parameter> parList, HashMap<Integer, Integer> hmLine) {
		List<JSONObject> variables = new ArrayList<JSONObject>();
		for (Parameter par : parList) {
			String dt = par.getTypeAsString();
			JSONObject tr = new JSONObject();
			int startOffset = getOffset(hmLine, par.getBegin().get().line,
					par.getBegin().get().column) - 1;
			int endOffset = getOffset(hmLine, par.getEnd().get().line,
					par.getEnd().get().column);
			tr.put("startOffset", startOffset);
			tr.put("endOffset", endOffset);
			tr.put("scopeEndOffset", getParameterScopeEndOffset(par, hmLine));
			JSONObject jo = new JSONObject();
			jo.put("data_type", dt);
			jo.put("fqName", par.getNameAsString());
			jo.put("textRange", tr);
			variables.add(jo);
		}
		return variables;
	}

	/**
	 * Climbs the parents to the nearest block, try, for-each or for statement, whichever comes
	 * first. That node's end offset is where the variable stops being visible; -1 means no such
	 * ancestor exists.
	 */
	private static int getScopeEndOffset(VariableDeclarationExpr par, HashMap<Integer, Integer> hmLine) {
		int offset = -1;
		if (!par.getParentNode().isPresent()) {
			return offset;
		}
		Node current = par.getParentNode().get();
		while (true) {
			if (current instanceof BlockStmt) {
				offset = getOffset(hmLine, current.getEnd().get().line, current.getEnd().get().column);
				break;
			}
			// A declaration reached through a try statement itself is a try-with-resources
			// resource, so its scope ends with the try block and does not cover the catch or
			// finally parts.
			if (current instanceof TryStmt) {
				BlockStmt bs = ((TryStmt) current).getTryBlock();
				offset = getOffset(hmLine, bs.getEnd().get().line, bs.getEnd().get().column);
				break;
			}
			if (current instanceof ForEachStmt) {
				Statement bs = ((ForEachStmt) current).getBody();
				offset = getOffset(hmLine, bs.getEnd().get().line, bs.getEnd().get().column);
				break;
			}
			// A for-loop init variable has the ForStmt as its direct parent, so its scope runs to
			// the end of the whole loop, including the body.
			if (current instanceof ForStmt) {
				offset = getOffset(hmLine, current.getEnd().get().line, current.getEnd().get().column);
				break;
			}
			if (!current.getParentNode().isPresent()) {
				offset = -1;
				break;
			}
			current = current.getParentNode().get();

		}
		return offset;

	}

	private static int getParameterScopeEndOffset(Parameter par, HashMap<Integer, Integer> hmLine) {
		int offset = -1;
		if (!par.getParentNode().isPresent()) {
			return offset;
		}
		Node current = par.getParentNode().get();
		while (true) {
			// The nearest method, constructor, lambda or catch clause ends the parameter's scope.
			if (current instanceof MethodDeclaration || current instanceof ConstructorDeclaration
					|| current instanceof LambdaExpr || current instanceof CatchClause) {
				offset = getOffset(hmLine, current.getEnd().get().line, current.getEnd().get().column);
				break;
			}
			// Record components are parameters too, so their scope is the whole record
			// declaration.
			if (current instanceof RecordDeclaration) {
				offset = getOffset(hmLine, current.getEnd().get().line, current.getEnd().get().column);
				break;
			}
			if (!current.getParentNode().isPresent()) {
				offset = -1;
				break;
			}
			current = current.getParentNode().get();

		}
		return offset;
	}

	/**
	 * Produces one entry for each declarator, all sharing the declaration's visibility, e.g.
	 * private int a, b; gives two private entries.
	 */
	private static List<JSONObject> getFields(List<FieldDeclaration> fieldList) {
		List<JSONObject> fields = new ArrayList<JSONObject>();
		for (FieldDeclaration field : fieldList) {
			String fieldVisibility = getVisibility(field.getModifiers());
			for (VariableDeclarator vd : field.getVariables()) {
				String name = vd.getNameAsString();
				String fieldType = vd.getType().asString();
				JSONObject fjo = new JSONObject();
				fjo.put("visibility", fieldVisibility);
				fjo.put("name", name);
				fjo.put("type", fieldType);
				fields.add(fjo);
			}

		}
		return fields;
	}

	private static List<JSONObject> getMethods(List<MethodDeclaration> methodList, String content) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (MethodDeclaration method : methodList) {
			// Methods rejected by CommonUtils.isValidMethod are left out of the result entirely.
			if (!CommonUtils.isValidMethod(method)) {
				continue;
			}
			String methodVisibility = getVisibility(method.getModifiers());
			String name = method.getNameAsString();
			String methodType = method.getType().asString();
			List<String> parameters = methodParameters(method.getParameters());
			JSONObject fjo = new JSONObject();
			fjo.put("visibility", methodVisibility);
			fjo.put("name", name);
			fjo.put("type", methodType);
			fjo.put("parameters", parameters);
			// "declaration" strips only "public ", unlike getFileData, which also strips "final ".
			fjo.put("declaration", method.getDeclarationAsString().replace("public ", ""));
			String mc = method.toString(new DefaultPrinterConfiguration());
			// "code" holds the verbatim source lines, and "paras" holds the comma-joined parameter
			// types.
			fjo.put("code", getCode(method, content));
			fjo.put("paras", getPara(method));
			String comment = "";
			if (method.getComment().isPresent()) {
				comment = method.getComment().get().toString();
			}
			fjo.put("comment", comment);
			fjo.put("simpleComment", CommonUtils.clearComment(comment));
			list.add(fjo);
		}
		return list;
	}

	/**
	 * Joins parameter types with commas and no spaces, e.g. (int a, List<String> b) gives
	 * "int,List<String>".
	 */
	private static String getPara(CallableDeclaration<?> md) {
		NodeList<Parameter> pars = md.getParameters();
		List<String> list = new ArrayList<String>();
		for (Parameter p : pars) {
			String t = p.getType().toString();
			list.add(t);
		}
		return String.join(",", list);
	}

	private static String getCode(MethodDeclaration md, String content) {
		String[] tmp = content.split("\n");
		int start = md.getBegin().get().line;
		int end = md.getEnd().get().line;
		List<String> l = new ArrayList<String>();
		for (int i = start - 1; i < end; i++) {
			l.add(tmp[i]);
		}
		return String.join("\n", l);
	}

	/**
	 * Same line slicing as the method overload, for constructors.
	 */
	private static String getCode(ConstructorDeclaration md, String content) {
		String[] tmp = content.split("\n");
		int start = md.getBegin().get().line;
		int end = md.getEnd().get().line;
		List<String> l = new ArrayList<String>();
		for (int i = start - 1; i < end; i++) {
			l.add(tmp[i]);
		}
		return String.join("\n", l);
	}

	/**
	 * Builds method-shaped objects for constructors, with an empty "type" and the declaration kept
	 * unstripped.
	 */
	private static List<JSONObject> getConstructors(List<ConstructorDeclaration> cdList, String content) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (ConstructorDeclaration cd : cdList) {

			String methodVisibility = getVisibility(cd.getModifiers());
			String name = cd.getNameAsString();
			List<String> parameters = methodParameters(cd.getParameters());
			JSONObject fjo = new JSONObject();
			fjo.put("visibility", methodVisibility);
			fjo.put("name", name);
			fjo.put("type", "");
			fjo.put("parameters", parameters);
			fjo.put("declaration", cd.getDeclarationAsString());
			String mc = cd.toString(new DefaultPrinterConfiguration());
			fjo.put("code", getCode(cd, content));
			fjo.put("paras", getPara(cd));
			String comment = "";
			if (cd.getComment().isPresent()) {
				comment = cd.getComment().get().toString();
			}
			fjo.put("comment", comment);
			fjo.put("simpleComment", CommonUtils.clearComment(comment));
			list.add(fjo);

		}
		return list;
	}

	/**
	 * Joins the modifier keywords and checks them in priority order. Java forbids combining access
	 * modifiers, so at most one of them matches. Anything else, such as "static final", yields
	 * "default".
	 */
	private static String getVisibility(List<Modifier> modifiers) {
		StringBuilder sb = new StringBuilder();
		for (Modifier modifier : modifiers) {
			String key = modifier.getKeyword().asString();
			sb.append(key).append(" ");
		}
		String s = sb.toString();
		if (s.contains("public"))
			return "public";
		if (s.contains("private"))
			return "private";
		if (s.contains("protected"))
			return "protected";
		// An interface default method carries the keyword "default", which maps to the same result
		// as having no access modifier.
		if (s.contains("default"))
			return "default";
		return "default";
	}

	/**
	 * Builds a binary-style name by prepending each enclosing class, enum or annotation, e.g.
	 * Inner inside Outer gives "Outer$Inner". It stops at any other parent, such as the
	 * compilation unit or a method holding a local class.
	 */
	private static String getClassName(TypeDeclaration cid) {
		TypeDeclaration current = cid;
		List<String> list = new ArrayList<String>();
		while (true) {
			list.add(0, current.getNameAsString());
			if (current.getParentNode().isPresent()) {
				if (current.getParentNode().get() instanceof ClassOrInterfaceDeclaration) {
					current = (ClassOrInterfaceDeclaration) current.getParentNode().get();
					continue;
				}
			}
			if (current.getParentNode().isPresent()) {
				if (current.getParentNode().get() instanceof EnumDeclaration) {
					current = (EnumDeclaration) current.getParentNode().get();
					continue;
				}
			}
			if (current.getParentNode().isPresent()) {
				if (current.getParentNode().get() instanceof AnnotationDeclaration) {
					current = (AnnotationDeclaration) current.getParentNode().get();
					continue;
				}
			}
			break;
		}

		return String.join("$", list);

	}

	/**
	 * Returns true as soon as any modifier keyword is static.
	 */
	private static boolean isStatic(List<Modifier> modifiers) {
		for (Modifier modifier : modifiers) {
			String key = modifier.getKeyword().asString();
			if (key.equals("static")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps only the type-parameter names and drops bounds, e.g. <T extends Number> gives "T".
	 */
	private static List<String> getGenericParameters(NodeList<TypeParameter> tpList) {
		List<String> list = new ArrayList<String>();
		for (TypeParameter tp : tpList) {
			list.add(tp.getNameAsString());
		}
		return list;
	}

	/**
	 * Returns the parameter type strings in declaration order.
	 */
	private static List<String> methodParameters(NodeList<Parameter> pList) {
		List<String> list = new ArrayList<String>();
		for (Parameter tp : pList) {
			list.add(tp.getTypeAsString());
		}
		return list;
	}

	/**
	 * Lists implemented types first, then extended ones; for an interface, the extended list holds
	 * its super-interfaces. toString keeps type arguments, e.g. Comparable<Foo>.
	 */
	private static List<String> getSuperClass(ClassOrInterfaceDeclaration cid) {
		NodeList<ClassOrInterfaceType> extendedList = cid.getExtendedTypes();
		NodeList<ClassOrInterfaceType> implementedList = cid.getImplementedTypes();
		List<String> list = new ArrayList<String>();
		for (ClassOrInterfaceType t : implementedList) {
			list.add(t.toString());
		}
		for (ClassOrInterfaceType t : extendedList) {
			list.add(t.toString());
		}
		return list;
	}

	/**
	 * Maps each 1-based line number to its length plus one for the removed "\n". For example,
	 * "ab\ncd" gives {1:3, 2:3}. Lengths count code points, so a supplementary character counts
	 * once.
	 */
	private static HashMap<Integer, Integer> getLineLength(String content) {
		String[] temp = content.split("\n");
		HashMap<Integer, Integer> hm = new HashMap<Integer, Integer>();
		for (int i = 0; i < temp.length; i++) {
			int len = temp[i].codePointCount(0, temp[i].length());
			hm.put(i + 1, len + 1);
		}
		return hm;

	}

	private static int getOffset(HashMap<Integer, Integer> hmLine, int line, int column) {
		if (line == 0) {
			return -1;
		}
		int offset = 0;
		for (int i = 1; i < line; i++) {
			offset += hmLine.get(i);
		}
		offset += column;
		return offset;
	}

}
