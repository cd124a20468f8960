package com.solvomex.io;

import java.io.File;
import java.io.FilenameFilter;

/*
 * 只接受以指定结尾的文件名
 */
public class KuFilenameFilter implements FilenameFilter {
	private String[] endss;

	public KuFilenameFilter(String[] endss) {
		this.endss = endss;
	}

	/**
	 * This is a case-sensitive suffix test, so an empty endss accepts nothing.
	 */
	public boolean accept(File dir, String name) {
		for (int i = 0; i < endss.length; i++) {
			if (name.endsWith(endss[i])) {
				return true;
			}
		}
		return false;
	}
}
