/*
 * Keeps a static queue of download requests and runs each one as an AsyncTask that streams an HTTP
 * GET body into a local file, with a per-instance cap on how many run at once. download() pushes a
 * request onto the front of the queue and starts it at once when below the cap. Each task's
 * onPreExecute bumps the shared counter and drops queued entries with its URL. onPostExecute
 * lowers the counter and sends message 0, and the handler then starts the head of the queue if
 * there is room. The queue and counter are static and shared by every instance, while the cap and
 * the handler belong to each instance.
 */
package com.brivotra.beijingserv.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * <p>Description: 文件下载</p>
 */

public class DownloadManage {

	// 存放需要下载的文件的列表
	private static LinkedList<FileInfo> list = new LinkedList<FileInfo>();
	// 用来记录当前正在下载线程的总数
	private static int currentThreadCount = 0;
	// 最多开启线程数
	private int maxThreadCount = 5;
	// 一个下载结束后，用来开启列表中的下一个下载
	private Handler handler = new Handler() {
		// Message 0 is sent by onPostExecute after each finished download, so a freed slot pulls
		// the next queued request.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if ((currentThreadCount < maxThreadCount) && list.size() > 0) {
// 取出第一个，如果当前开启线程数没有超过最大开启线程数，则开启下一条线程
					FileInfo info = list.getFirst();
					if (info != null) {
						new DownloadTask(info).execute();
					}
				}
			}
		}

	};

	// 调用该类对外的一个函数
	public void download(String webUrl, String path) {
// 当要下载一个文件的时候把任务（包括下载地址和保存路径）保存到列表中
		FileInfo info = new FileInfo(webUrl, path);
		// The request is queued even when it starts right away; onPreExecute removes it again.
		// Above the cap it waits here until a running task finishes.
		list.addFirst(info);
		if (currentThreadCount < maxThreadCount) {
			new DownloadTask(info).execute();
		}

	}

	// 文件信息类
	private class FileInfo {
		private String webUrl;
		private String path;

		public FileInfo(String webUrl, String path) {
			super();
			this.webUrl = webUrl;
			this.path = path;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getWebUrl() {
			return webUrl;
		}

		public void setWebUrl(String webUrl) {
			this.webUrl = webUrl;
		}
	}

	private class DownloadTask extends AsyncTask<Void, Void, String> {

		private FileInfo info;

		private DownloadTask(FileInfo info) {
			this.info = info;
		}

		@Override
		protected void onPreExecute() {
			currentThreadCount++;
			for (int i = 0; i < list.size(); i++) {
				// Drops queued entries with this task's URL so the handler does not start the same
				// download a second time.
				if (list.get(i).getWebUrl().equals(this.info.getWebUrl())) {
					list.remove(i);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			currentThreadCount--;
			// Sent after the counter drops, so the handler sees the freed slot.
			handler.sendEmptyMessage(0);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The result is always null; onPostExecute does not use it.
			String result = null;
			download(this.info.webUrl, this.info.path);
			return result;
		}

// 下载单个文件到指定路径，失败时删除不完整的文件
		private void download(String webUrl, String path) {
			InputStream is = null;
			OutputStream os = null;
			File file = null;
			try {
				try {
					file = new File(path);
					// An existing file at the target is deleted before writing; if the parent
					// folder is missing, it is created instead.
					if (file.getParentFile().exists()) {
						if (file.exists()) {
							file.delete();
						}
					} else {
						file.getParentFile().mkdirs();
					}
				} catch (Exception e) {

				}
				URL url = new URL(webUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// A 3-second limit applies to connecting only; no read timeout is set, so a
				// stalled transfer can block this task.
				conn.setConnectTimeout(3000);
				conn.setRequestMethod("GET");
				// Any status other than 200 writes nothing, and the old file has already been
				// deleted.
				if (conn.getResponseCode() == 200) {
					is = conn.getInputStream();
					os = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = is.read(buffer)) != -1) {
						os.write(buffer, 0, len);
					}
				}

			} catch (Exception e) {
				// Any failure during the request or the copy removes the partly written file.
				if (file.exists()) {
					file.delete();
				}
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
