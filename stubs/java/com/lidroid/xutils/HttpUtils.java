package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.task.Priority;

/**
 * Stand-in for xUtils 2's HttpUtils (not served here), with the calls the app makes. Requests
 * run through java.net.HttpURLConnection on this instance's worker threads, the waiting one of
 * highest priority first; every callback is posted to the main Looper. A status below 300 is a
 * success: send hands over the body as UTF-8 text, download the file it wrote.
 */
public class HttpUtils {
	private int connTimeout = 15 * 1000;
	private int soTimeout = 15 * 1000;
	private int poolSize = 3;
	private ThreadPoolExecutor executor;
	private long sequence = 0;

	public HttpUtils() {
	}

	public HttpUtils(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	public HttpUtils configTimeout(int timeout) {
		connTimeout = timeout;
		return this;
	}

	public HttpUtils configSoTimeout(int timeout) {
		soTimeout = timeout;
		return this;
	}

	public HttpUtils configRequestThreadPoolSize(int size) {
		poolSize = size;
		return this;
	}

	/**
	 * Returns nothing here, while xUtils 2's send and download return an HttpHandler through which
	 * the caller can cancel the request.
	 */
	public void send(HttpRequest.HttpMethod method, String url, RequestCallBack<String> callBack) {
		send(method, url, null, callBack);
	}

	public void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<String> callBack) {
		execute(new Request<String>(method, url, params, null, callBack));
	}

	/**
	 * Writes the whole response to target, making its folder; the two flags are not used.
	 */
	public void download(HttpRequest.HttpMethod method, String url, String target,
			RequestParams params, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		execute(new Request<File>(method, url, params, new File(target), callBack));
	}

	/**
	 * Each instance gets its own pool, sized by poolSize when its first request arrives, so a
	 * later configRequestThreadPoolSize has no effect on it; in xUtils 2 all instances share one
	 * static pool, which configRequestThreadPoolSize resizes.
	 */
	private synchronized void execute(Request<?> request) {
		if (executor == null) {
			executor = new ThreadPoolExecutor(poolSize, poolSize, 30, TimeUnit.SECONDS,
					new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r, "HttpUtils");
							thread.setDaemon(true);
							return thread;
						}
					});
			executor.allowCoreThreadTimeOut(true);
		}
		request.sequence = sequence++;
		executor.execute(request);
	}

	private class Request<T> implements Runnable, Comparable<Request<?>> {
		private final HttpRequest.HttpMethod method;
		private final String url;
		private final Priority priority;
		private final File target;
		private final RequestCallBack<T> callBack;
		private final Handler handler = new Handler(Looper.getMainLooper());
		long sequence;

		Request(HttpRequest.HttpMethod method, String url, RequestParams params, File target,
				RequestCallBack<T> callBack) {
			this.method = method;
			this.url = params == null ? url : params.appendTo(url);
			this.priority = params == null ? Priority.UI_LOW : params.getPriority();
			this.target = target;
			this.callBack = callBack;
		}

		public int compareTo(Request<?> other) {
			if (priority != other.priority) {
				return other.priority.compareTo(priority);
			}
			return sequence < other.sequence ? -1 : sequence > other.sequence ? 1 : 0;
		}

		public void run() {
			handler.post(new Runnable() {
				public void run() {
					callBack.onStart();
				}
			});
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(connTimeout);
				conn.setReadTimeout(soTimeout);
				conn.setRequestMethod(method.name());
				if (method == HttpRequest.HttpMethod.POST) {
					conn.setDoOutput(true);
					conn.getOutputStream().close();
				}
				int status = conn.getResponseCode();
				// The status reaches the caller only inside the message text; xUtils 2's
				// HttpException also carries it as an exception code.
				if (status >= 300) {
					fail(new HttpException(status + " " + conn.getResponseMessage()),
							conn.getResponseMessage());
					return;
				}
				if (target != null && target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				OutputStream out = target == null ? new ByteArrayOutputStream()
						: new FileOutputStream(target);
				try {
					copy(conn.getInputStream(), out, conn.getContentLength());
				} finally {
					out.close();
				}
				final Object result = target == null
						? ((ByteArrayOutputStream) out).toString("UTF-8") : target;
				handler.post(new Runnable() {
					@SuppressWarnings("unchecked")
					public void run() {
						callBack.onSuccess(new ResponseInfo<T>((T) result));
					}
				});
			} catch (Exception e) {
				fail(new HttpException(e), e.toString());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void copy(InputStream in, OutputStream out, final long total) throws Exception {
			byte[] buffer = new byte[8192];
			long current = 0;
			long lastPost = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				current += n;
				long now = System.currentTimeMillis();
				if (now - lastPost >= 200) {
					loading(total, current);
					lastPost = now;
				}
			}
			loading(total, current);
		}

		private void loading(final long total, final long current) {
			handler.post(new Runnable() {
				public void run() {
					callBack.onLoading(total, current, false);
				}
			});
		}

		private void fail(final HttpException error, final String msg) {
			handler.post(new Runnable() {
				public void run() {
					callBack.onFailure(error, msg);
				}
			});
		}
	}
}
