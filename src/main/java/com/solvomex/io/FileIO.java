/*
 * File helper that resolves relative paths against a settable root directory (dirRoot) and wraps
 * create, read, write, append, copy, move, rename, delete and directory listing. Every public path
 * goes through getFilePath, which is idempotent because a resolved path already starts with
 * dirRoot, so methods can safely call each other with resolved paths. Writes replace the whole
 * file, and reads retry while the content is blank. Newly created files and directories get chmod
 * with permissionValue. Failures are logged and reported as false, null or an empty array instead
 * of being thrown.
 */
package com.solvomex.io;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

/*
 * 数据文件写入
 */
public class FileIO {
	/**
	 * Read once when the class loads; paths starting with it are never prefixed with dirRoot.
	 */
	private static String sdcardPath = Environment.getExternalStorageDirectory()
		    .getAbsolutePath();
	public String dirRoot = "";//设置保存目录，如果为空直接使用filePath获取目录
	/**
	 * Passed to chmod as the text "755", which chmod reads as octal (rwxr-xr-x), not as the
	 * decimal number.
	 */
	private int permissionValue = 755;//设置保存保存文件的权限
	/**
	 * Counts retries of the current rename; it is instance state, reset to 0 when a rename
	 * succeeds or gives up.
	 */
	int renameTimes;
	
	public FileIO(){
		
	}
	
	/*
	 * @param 默认保存路径
	 */
	public FileIO(String dirRoot){
		this.dirRoot = dirRoot;
		// An empty root is kept as is so getFilePath leaves every path unchanged; otherwise
		// setDirRoot appends the trailing slash that getFilePath relies on when concatenating.
		if (!"".equals(dirRoot)) {
			setDirRoot(dirRoot);
		}
	}
	
	//获取文件输出流
	public FileOutputStream getFileOutputStream(String filePath)
	{
		// Uses filePath exactly as given, without dirRoot resolution, and returns null if the
		// stream cannot be opened.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			Log.e("kusogiLib", "getFileOutputStream filePath:" + filePath + " "
					+ e);
		}
		return fos;
	}
	
	/*
	 * 设置默认保存路径
	 * @param dirRoot保存路径
	 */
	public void setDirRoot(String dirRoot) {
		if (!dirRoot.endsWith("/")) {
			dirRoot += "/";
		}
		this.dirRoot = dirRoot;
	}
	
	/*
	 * 设置保存文件权限值
	 */
	public void setPermissionValue(int permissionValue){
		this.permissionValue = permissionValue;
	}
	
	/*
	 * 判断文件是否存在
	 */
	public boolean exists(String filePath) {
		filePath = getFilePath(filePath);
		try {
			File file = new File(filePath);
			return file.exists();
		} catch (Exception e) {
			Log.e("kusogiLib", "exists filePath:" + filePath + " " + e);
		}
		return false;
	}
    
	/*
	 * 判断文件大小kb
	 */
	public int fileSize(String filePath){
		filePath = getFilePath(filePath);
		try {
			File file = new File(filePath);
			// Integer division rounds down, so 1536 bytes gives 1 and anything under 1024 bytes,
			// or a missing file (length 0), gives 0.
			return (int) (file.length()/1024);
		} catch (Exception e) {
			Log.e("kusogiLib", "exists filePath:" + filePath + " " + e);
		}
		return 0;
	}
	
	/*
	 * 创建文件,当目录不存在时自动创建目录
	 */
	public boolean createNewFile(String filePath) {
		filePath = getFilePath(filePath);
		try {
			// An existing file counts as success without being touched.
			if (!exists(filePath)) {
				String dirPath = filePath;
				// The parent is everything before the last slash; a path with no slash makes
				// substring throw, which is logged and returns false.
				int index = dirPath.lastIndexOf("/");
				dirPath = dirPath.substring(0, index);
				File dirFile = new File(dirPath);
				if (!dirFile.isDirectory()) {
					dirFile.mkdirs();
					// Only runs when the directory was missing, so existing directories keep their
					// permissions.
					setDirPermission(dirFile);
				}
				File file = new File(filePath);
				
				if(file.createNewFile()){
					setPermission(filePath,permissionValue);
					return true;					
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("kusogiLib", "createNewFile filePath:" + filePath + " "
					+ e);
		}
		return false;
	}

	/*
	 * 删除单个文件，并且没有文件夹
	 */
	public boolean delFile(String filePath) {
		filePath = getFilePath(filePath);
		try {
			File del = new File(filePath);
			return del.delete();
		} catch (Exception e) {
			Log.e("kusogiLib", "delFile filePath:" + filePath + " " + e);
		}
		return false;
	}
	
	/*
	 * 删除文件夹及其下所有文件
	 */
	public boolean delDirFile(String dirPath) {
		dirPath = getFilePath(dirPath);
		try {
			File dirFile = new File(dirPath);	
			File[] files = dirFile.listFiles();
			// Children are removed before the directory itself, because File.delete only removes
			// empty directories.
			for(int i = 0;i < files.length;i++){
				if(files[i].isDirectory()){
					delDirFile(files[i].getPath());
				}
				files[i].delete();
			}
			// Returns true even if some entries could not be deleted; only an exception, for
			// example when the path cannot be listed, gives false.
			delFile(dirPath);
			return true;
		} catch (Exception e) {
			Log.e("kusogiLib", "delDirFile dirPath:" + dirPath + " " + e);
		}
		return false;
	}
	
	/*
	 * 移动文件
	 */
	public boolean move(String srcFilePath, String decFilePath){
		srcFilePath = getFilePath(srcFilePath);
		decFilePath = getFilePath(decFilePath);
		try {
			// Copy then delete: the source is removed only after the destination was fully
			// written, so a failed write leaves the source in place.
			byte[] buf = read(srcFilePath);
			boolean w = write(decFilePath, buf);
			if(w){
				delFile(srcFilePath);
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "copyFile srcFilePath:" + srcFilePath
					+ " decFilePath:" + decFilePath + " " + e);
		}
		return false;
	}
	
	/*
	 * 重命名文件
	 */
	public boolean rename(String filePath,String newName){
		filePath = getFilePath(filePath);
		try {
			File file = new File(filePath);
			// newName is a bare name placed in the same parent directory, so this renames but
			// never moves.
			boolean b = file.renameTo(new File(file.getParent() + "/" + newName));
			if(b){
				renameTimes = 0;
				return true;
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "rename filePath:" + filePath
					+ " " + e);
		}
		//如果不成功则每隔100毫秒重试，最多15次
		try {
			if(renameTimes < 15){
				renameTimes +=1;
				Thread.sleep(100);
				// Recursive retry with the already resolved path: up to 15 extra attempts 100 ms
				// apart, about 1.5 s at most.
				return rename(filePath,newName);
			}
		} catch (Exception e2) {
			
		}
		renameTimes = 0;
		return false;
	}
	
	/*
	 * 复制文件
	 */
	public boolean copyFile(String srcFilePath, String decFilePath) {
		srcFilePath = getFilePath(srcFilePath);
		decFilePath = getFilePath(decFilePath);
		try {
			byte[] buf = read(srcFilePath);
			return write(decFilePath,buf);
		} catch (Exception e) {
			Log.e("kusogiLib", "copyFile srcFilePath:" + srcFilePath
					+ " decFilePath:" + decFilePath + " " + e);
		}
		return false;
	}
	
	/*
	 * 读取字节，如果是utf编码去掉头
	 */
	public byte[] readUTFNOBON(String filePath) {
		filePath = getFilePath(filePath);
		byte[] buf = read(filePath);
		byte[] aftBuf = buf;
		try {
			// A buffer shorter than three bytes, or null, throws inside isUTF_Format; that is
			// caught and the input is returned unchanged.
			if (isUTF_Format(buf)) {
				aftBuf = new byte[buf.length - 3];
				System.arraycopy(buf, 3, aftBuf, 0, aftBuf.length);
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "readUTFNOBON filePath:" + filePath
					+ " " + e);
		}
		return aftBuf;
	}

	/*
	 * 如果字节是utf编码去掉头
	 */
	public byte[] readUTFNOBON(byte[] buf) {
		byte[] aftBuf = buf;
		try {
			if (isUTF_Format(buf)) {
				aftBuf = new byte[buf.length - 3];
				System.arraycopy(buf, 3, aftBuf, 0, aftBuf.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aftBuf;
	}
	
	/*
	 * 写入文件
	 */
	public boolean write(String filePath,String content,String enc){
		filePath = getFilePath(filePath);
		byte[] buf = null;
		try {
			// A null or empty encoding falls back to the platform default charset; an unsupported
			// one leaves buf null, so the write below returns false.
			if(enc != null && !"".equals(enc)){
				buf = content.getBytes(enc);
			}else{
				buf = content.getBytes();
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "write(String filePath, String content,String enc):"+e);
		}
		return write(filePath,buf);
	}
	
	/*
	 * 写入文件 ,追加内容
	 */
	public boolean continuesWriteBackup(String filePath, byte[] content){
		filePath = getFilePath(filePath);
		byte[] allBuf = null;
		try {
			byte[] backBuf = read(filePath);
			// A file that exists but could not be read is left as it is.
			if (backBuf == null && exists(filePath)) {
				return false;
			}
			// A missing or empty file takes the new content alone; otherwise the old bytes come
			// first and the new bytes follow.
			if (backBuf == null || backBuf.length <= 0) {
				allBuf = content;
			} else {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bao.write(backBuf);
				bao.write(content);
				bao.flush();
				allBuf = bao.toByteArray();
				bao.close();
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "continuesWrite filePath:" + filePath
					+ " " + e);
		}
		// allBuf stays null if merging failed, and write then fails on the null content.
		return write(filePath, allBuf);
	}
	
	/*
	 * 写入文件 ,追加内容
	 */
	public boolean continuesWrite(String filePath,String content){
		filePath = getFilePath(filePath);
		boolean success = false;
		// Created first so missing parent directories exist and a new file gets its chmod.
		if(!exists(filePath)){
			createNewFile(filePath);
		}
    	BufferedWriter bfw = null;
    	try {
    		// The true flag opens the file in append mode; text is encoded with the platform
    		// default charset.
    		bfw = new BufferedWriter(new FileWriter(filePath,true));
    		bfw.write(content);
    		bfw.flush();
    		success = true;
		} catch (Exception e) {
			Log.e("kusogiLib", "continuesWrite(String filePath, String content) filePath:" + filePath
					+ " " + e);
		}finally{
			try {
				bfw.close();
			} catch (Exception e) {
			}
		}
		return success;
	}
	
	/*
	 * 写入文件
	 */
	public boolean write(String filePath, byte[] content) {
		filePath = getFilePath(filePath);
		boolean success = false;
		FileOutputStream output = null;
		if (content == null) {
			return false;
		}
		try {
			// A missing file is created through createNewFile (directories plus chmod); an
			// existing one is deleted and recreated by the stream below, so it gets no chmod.
			if (!exists(filePath)) {
				createNewFile(filePath);
			} else {
				delFile(filePath);
			}
			output = new FileOutputStream(new File(filePath));
			output.write(content);
			output.flush();
			success = true;
		} catch (Exception e) {
			Log.e("kusogiLib", "write filePath:" + filePath + " " + e);
		} finally {
			try {
				output.close();
			} catch (Exception e) {
			}
		}
		return success;
	} 
	
	/*
	 * 读取，当当前为空时重试15次
	 */
	public byte[] read(String filePath) {
		byte[] buf = null;
		try {
			if (exists(filePath)) {
				// Blank content (empty or only whitespace after trim) is treated as not yet
				// written: up to 15 reads 100 ms apart, then the last blank buffer is returned; a
				// missing file returns null.
				for(int i = 0;i < 15;i++){
					buf = readAct(filePath);
					if(buf == null){
						return buf;
					}
					String temp = new String(buf).trim();
					if("".equals(temp)){
						Thread.sleep(100);
					}else{
						return buf;
					}
				}
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "read filePath:" + e);
		}
		return buf;
	}
	
	
	/*
	 * 读取文件
	 */
	private byte[] readAct(String filePath) throws Exception {
		filePath = getFilePath(filePath);
		FileInputStream input = null;
		byte[] buf = null;
		try {
			File file = new File(filePath);
			// The buffer is sized from the current file length and filled by one read call.
			buf = new byte[(int) file.length()];
			input = new FileInputStream(file);
			input.read(buf);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return buf;
	}
	
	/*
	 * 读取目录下所有文件的名字
	 */
	public String[] getDirFileName(String dirPath) {
		// The single empty suffix selects the unfiltered branch of the array overload.
		return getDirFileName(dirPath,new String[]{""});
	}

	/*
	 * 读取符合返回值的文件名称
	 * 
	 * @param dirPath 路径 @param endss 结尾 @return
	 */
	public String[] getDirFileName(String dirPath,String endss) {
		return getDirFileName(dirPath,new String[]{endss});
	}
	
	/**
	 * 遍历目录中符合条件的文件路径
	 * @param dirPath 路径
	 * @return
	 */
	public String[] getDirFileName(String dirPath, String[] endss) {
		dirPath = getFilePath(dirPath);
		String[] results = null;
		try {
			// Only the first suffix is checked for emptiness to choose between filtered and plain
			// listing.
			if (endss != null && !"".equals(endss[0])) {
				File file = new File(dirPath);
				results = file.list(new KuFilenameFilter(endss));
			}else{
				File file = new File(dirPath);
				results = file.list();
			}
		} catch (Exception e) {
			Log.e("kusogiLib", "getDirFileName dirPath:" + dirPath + " " + e);
		}
		// A path that is not a directory makes File.list return null; callers always get an array.
		if(results == null){
			results = new String[0];
		}
		return results;
	}
	
	/*
	 * 转换路径
	 */
	private String getFilePath(String filePath){
		// Paths already under external storage or dirRoot, or any path when dirRoot is empty, pass
		// through unchanged; others are made relative to dirRoot with one leading slash dropped.
		if ((!"".equals(dirRoot)) && (!filePath.startsWith(sdcardPath))
				&& (!filePath.startsWith(dirRoot))) {
			// For example, with dirRoot "/data/x/", "/logs/a.txt" becomes "/data/x/logs/a.txt".
			if(filePath.startsWith("/"))
				filePath = filePath.substring(1);
			filePath = dirRoot + filePath;
		}
		return filePath;
	}
	
	/*
	 * 设定整个文件夹文件及文件夹权限
	 */
	public void setDataFilePermission(String path,int value) {
		// Uses path as given, without dirRoot resolution; children are handled depth first, then
		// the path itself.
		try {
			File nFile = new File(path);
			if(nFile.isDirectory()){
				File[] files = nFile.listFiles();
				for(int i = 0;i < files.length;i++){
					if(files[i].isDirectory()){
						setDataFilePermission(files[i].getPath(),value);
					}
					setPermission(files[i].getPath(),value);
				}
			}
			setPermission(path,value);
		} catch (Exception e) {
			Log.e("kusogiLib", "setDataFilePermission path:" + path + " " + e);
		}
	}
	
	/*
	 * 设置保存路径的权限
	 */
	private void setDirPermission(File file) throws Exception {
		// Walks upward applying chmod: with dirRoot "/d/r/" and a new "/d/r/a/b", it changes b,
		// then a, and stops when the parent plus slash equals dirRoot; with no match it climbs
		// until the parent is "/".
		setPermission(file.getPath(),permissionValue);
		String s = file.getParent() + "/";
		if (!s.equals(dirRoot) && !file.getParent().equals("/")) {
			setDirPermission(new File(file.getParent()));
		}
	}
	
	/*
	 * 设置单个文件的权限
	 */
	private void setPermission(String path,int permission){
		try {
			// Runtime.exec starts chmod and returns without waiting for it, so the mode may change
			// after this method returns; a failure to start it is only logged.
			Runtime.getRuntime().exec(new String[]{"chmod", String.valueOf(permission), path});
		} catch (Exception e) {
			Log.e("kusogiLib", "setPermission path:" + path + " " + e);
		} 
	}
	
	/*
	 * 如果开头为-17，-69，-65（UTF-8 BOM）则表示此文件为带头的UTF8格式，需要去掉头
	 */
	private boolean isUTF_Format(byte[] isUTFByte) throws Exception {
		byte a = -17;
		byte b = -69;
		byte c = -65;
		if (isUTFByte[0] == a && isUTFByte[1] == b && isUTFByte[2] == c) {
			return true;
		} else {
			return false;
		}
	}
}
