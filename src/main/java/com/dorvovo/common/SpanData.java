/*
 * Bundles the data gathered for one span: same-name method strings, span-level and file-level
 * RelevantData, an ordered list of RelevantData from other files of the project, and a FileData.
 * The constructor fills all five fields and each field has a plain getter and setter; nothing here
 * validates, sorts or combines them.
 */
package com.dorvovo.common;

import java.util.List;

public class SpanData {
	//公有和私有方法，会找到重名的方法
	private List<String> sameNameMethods;
	//span调用相关的翻译数据
	private RelevantData spanRelevant;
	//文件内相关的翻译数据
	private RelevantData fileRelevant;
	//同项目文件间相关的顺序翻译数据
	private List<RelevantData> sortedProjectData;
	//整个文件的翻译数据，用于计算文件间的相关度
	private FileData fileData;

	/**
	 * Each argument is stored by reference with no null checks, so later changes the caller makes
	 * to the passed lists show through the getters, and any field may be null.
	 */
	public SpanData(List<String> sameNameMethods, RelevantData spanRelevant, RelevantData fileRelevant, List<RelevantData> sortedProjectData, FileData fileData) {
		this.sameNameMethods = sameNameMethods;
		this.spanRelevant = spanRelevant;
		this.fileRelevant = fileRelevant;
		this.sortedProjectData = sortedProjectData;
		this.fileData = fileData;
	}

	public List<String> getSameNameMethods() {
		return sameNameMethods;
	}

	public void setSameNameMethods(List<String> sameNameMethods) {
		this.sameNameMethods = sameNameMethods;
	}

	public RelevantData getSpanRelevant() {
		return spanRelevant;
	}

	public void setSpanRelevant(RelevantData spanRelevant) {
		this.spanRelevant = spanRelevant;
	}

	public RelevantData getFileRelevant() {
		return fileRelevant;
	}

	public void setFileRelevant(RelevantData fileRelevant) {
		this.fileRelevant = fileRelevant;
	}

	/**
	 * The list comes back in whatever order the caller built it; nothing in this class sorts it.
	 */
	public List<RelevantData> getSortedProjectData() {
		return sortedProjectData;
	}

	public void setSortedProjectData(List<RelevantData> sortedProjectData) {
		this.sortedProjectData = sortedProjectData;
	}

	public FileData getFileData() {
		return fileData;
	}

	public void setFileData(FileData fileData) {
		this.fileData = fileData;
	}
}
