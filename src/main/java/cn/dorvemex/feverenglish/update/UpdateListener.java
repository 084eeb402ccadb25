/*
 * Groups two callback interfaces: one for the update check (start, result, cancel, error) and one
 * for the download (start, finish with the APK's full path, error).
 */
package cn.dorvemex.feverenglish.update;

public class UpdateListener {
	
	public interface OnCheckListener{
		/**
		 * 检测服务器更新事件开始
		 */
		public void onStart();
		/**
		 * hasUpdate 是否有更新
		 */
		public void onEnd(boolean hasUpdate);
		/**
		 * 取消更新
		 */
		public void onCancel();
		/**
		 * 检测更新出错 errorMsg 用户错误描述
		 */
		public void onError(String errorMsg);
	}
	
	public interface OnDownloadListener{
		/**
		 * 下载开始
		 */
		public void onStart();
		/**
		 * 下载结束 filePath apk包完整路径
		 */
		public void onEnd(String filePath);
		/**
		 * 下载出错
		 * errorMsg 用户错误描述
		 */
		public void onError(String errorMsg);
	}
}
