/*
 * Deletes a file, or a directory and everything under it, depth-first so that each directory is
 * emptied before its own delete.
 */
package file.util;

import java.io.File;

public class FileDelete {
	/**
	 * 递归删除文件和文件夹
	 * @param file 要删除的根目录
	 */
	public static void RecursionDeleteFile(File file){
	   if(file.isFile()){
	       file.delete();
	       return;
	  }
	  if(file.isDirectory()){
	      File[] childFile = file.listFiles();
	      // A null listing, as listFiles gives on an I/O error, is treated like an empty
	      // directory.
	      if(childFile == null || childFile.length == 0){
	          file.delete();
	          return;
	      }
	      for(File f : childFile){
	         RecursionDeleteFile(f);
	      }
	       file.delete();
	  }
	}
}
