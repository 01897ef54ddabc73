/*
 * Sends one local file plus optional text fields to a URL as a single multipart/form-data POST,
 * and reports start, progress and result through one listener. Callers take the shared instance,
 * set the listener, then call uploadFile; the whole request runs on the calling thread, and every
 * callback fires on that thread. The body is built in three pieces: the text and file headers, the
 * file bytes, and the closing boundary. Their total size is computed before connecting so the body
 * can be streamed with a fixed length.
 */
package com.example.qfzs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/*
 * 文件上传工具类：以multipart/form-data方式把文字参数和一个文件POST到服务器
 * uploadFile在调用者的线程里执行，调用者需放在子线程中调用
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;
	/**
	 * Generated once when the class loads, so every upload in the process uses the same boundary;
	 * a UUID string is 36 characters.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	private static final String CHARSET = "UTF-8"; // 编码
	private int connectTimeout = 10 * 1000; // 连接超时
	private int readTimeOut = 30 * 1000; // 读取超时

	/*
	 * 上传失败时onUploadDone的返回码，成功完成请求时返回的是服务器的HTTP状态码
	 */
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2; // 文件不存在或无法读取
	/**
	 * HTTP status codes have three digits, so 2 and 3 cannot be confused with a real server status
	 * in onUploadDone.
	 */
	public static final int UPLOAD_SERVER_ERROR_CODE = 3; // 网络或服务器读写出错

	/**
	 * Only one listener is held; because the instance is shared, setting a listener replaces the
	 * one any other caller set.
	 */
	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	/*
	 * 单例模式获取上传工具类
	 */
	public static synchronized UploadUtil getInstance() {
		if (null == uploadUtil) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	/*
	 * 上传文件
	 * filePath 本地文件路径，fileKey 文件的表单字段名，RequestURL 上传地址，param 文字参数（值为null的跳过）
	 */
	public void uploadFile(String filePath, String fileKey, String RequestURL, Map<String, String> param) {
		if (filePath == null) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		// A path naming a missing or unreadable file is reported by toUploadFile, when opening the
		// stream fails.
		toUploadFile(new File(filePath), fileKey, RequestURL, param);
	}

	private void toUploadFile(File file, String fileKey, String RequestURL, Map<String, String> param) {
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在或无法读取：" + file.getPath());
			return;
		}
		HttpURLConnection conn = null;
		try {
			// 文字参数和文件头部分
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					// StringBuilder would append a null value as the text "null", so such entries
					// are left out of the request entirely.
					if (entry.getValue() == null) {
						continue;
					}
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
					sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
					sb.append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
					head.write(sb.toString().getBytes(CHARSET));
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END);
			sb.append(LINE_END);
			// The file part's header ends with the blank line, so the raw file bytes written later
			// follow it directly; its content type is always application/octet-stream.
			head.write(sb.toString().getBytes(CHARSET));
			// 结束部分
			byte[] end = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);

			long fileSize = file.length();
			// Worked example: a 300-byte head, a 10,000-byte file and the 44-byte end (2 + 2 + 36
			// + 2 + 2) give 10,344. The bytes later written must add up to exactly this, or the
			// connection raises an IOException.
			long contentLength = head.size() + fileSize + end.length;

			URL url = new URL(RequestURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(readTimeOut);
			conn.setConnectTimeout(connectTimeout);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
			conn.setFixedLengthStreamingMode((int) contentLength); // 边写边发，上传进度才真实

			onInitUpload((int) fileSize);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(head.toByteArray());
			// 写入文件内容并报告进度
			byte[] bytes = new byte[4096];
			int len;
			int curLen = 0;
			// With the 4096-byte buffer, a 10,000-byte file reports progress as 4096, 8192 and
			// 10000, so the last report equals the size given to initUpload.
			while ((len = fis.read(bytes)) != -1) {
				dos.write(bytes, 0, len);
				curLen += len;
				onUploadProcess(curLen);
			}
			dos.write(end);
			dos.flush();
			dos.close();

			// 获取响应码和响应内容
			int res = conn.getResponseCode();
			// For status 400 and above the body is in the error stream, which can be null when the
			// server sent none; result then stays empty.
			InputStream input = res >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String result = "";
			if (input != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				while ((len = input.read(bytes)) != -1) {
					body.write(bytes, 0, len);
				}
				input.close();
				result = new String(body.toByteArray(), CHARSET);
			}
			// Any completed exchange, including a 4xx or 5xx status, is reported with its real
			// status; only an IOException maps to UPLOAD_SERVER_ERROR_CODE.
			sendMessage(res, result);
		} catch (IOException e) {
			e.printStackTrace();
			sendMessage(UPLOAD_SERVER_ERROR_CODE, e.getMessage());
		} finally {
			try {
				// The file stream is closed on every path once it has opened, and a failure to
				// close is ignored so it cannot replace the reported result.
				fis.close();
			} catch (IOException e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/*
	 * 回调上传结果
	 */
	private void sendMessage(int responseCode, String responseMessage) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, responseMessage);
		}
	}

	private void onInitUpload(int fileSize) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.initUpload(fileSize);
		}
	}

	private void onUploadProcess(int uploadSize) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadProcess(uploadSize);
		}
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/*
	 * 上传状态监听
	 */
	public interface OnUploadProcessListener {
		/*
		 * 上传结束：成功完成请求时为服务器的HTTP状态码和返回内容，失败时为UPLOAD_FILE_NOT_EXISTS_CODE或UPLOAD_SERVER_ERROR_CODE
		 */
		void onUploadDone(int responseCode, String message);

		/*
		 * 上传中，已上传的文件字节数
		 */
		void onUploadProcess(int uploadSize);

		/*
		 * 开始上传前，文件大小
		 */
		void initUpload(int fileSize);
	}
}
