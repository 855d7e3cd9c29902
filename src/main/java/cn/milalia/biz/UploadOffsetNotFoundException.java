/*
 * Checked exception whose message names the upload URL that had no resume offset.
 */
package cn.milalia.biz;

/** 服务器没有该上传的续传位置 */
public class UploadOffsetNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public UploadOffsetNotFoundException(String uploadUrl) {
		super("upload offset not found: " + uploadUrl);
	}
	
}
