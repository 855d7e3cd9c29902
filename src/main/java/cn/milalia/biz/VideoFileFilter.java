/*
 * Filename filter that accepts only names ending in .vi.
 */
package cn.milalia.biz;

import java.io.File;
import java.io.FilenameFilter;

/** 视频信息文件（.vi） */
class VideoFileFilter implements FilenameFilter {
	
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".vi");
	}
	
}
