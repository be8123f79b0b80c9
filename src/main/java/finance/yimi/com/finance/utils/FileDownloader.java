/*
 * Downloads a URL into path/filename through a "tmp-" file in the same directory. When sign is
 * given, the file is checked with FileVerifyUtils, and only then does it replace the target. A
 * first request reads the content length into totalSize. A second one streams the body and adds
 * each chunk to downloadedSize, and the getters expose both counters. Every failure path returns
 * false before the existing target is deleted, so that file stays as it was.
 */
package finance.yimi.com.finance.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FileDownloader {
	public Context context;
	public FileDownloader(Context context) {
	    this.context = context;
	}

	public boolean downloadFile(String url, String path, String filename ,
                                String sign) {
		 HttpGet request;
	        HttpResponse response;
	        HttpClient httpClient = new DefaultHttpClient();
	        try {
	        	// This request only reads Content-Length and does not consume its body. Its errors
	        	// are printed and ignored, so the download still goes ahead.
	        	request = new HttpGet(url);
	        	response = httpClient.execute(request);
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            HttpEntity entity = response.getEntity();// 获得返回对象
		            if (entity != null) {
		            	// HttpEntity reports a negative length when the size is unknown, and that
		            	// value is stored as is.
		            	totalSize = entity.getContentLength();
		            }
		        }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	       
	        
	        
		File dir = new File(path);
		File file = new File(path +"/"+ filename);
		File tmp = new File(path+"/tmp-"+filename);
		file.setExecutable(true, false);
		file.setReadable(true, false);
		file.setWritable(true, true);
		tmp.setExecutable(true, false);
		tmp.setReadable(true, false);
		tmp.setWritable(true, true);
		if (!dir.exists()) {
			dir.mkdirs();
			dir.setExecutable(true, false);
			dir.setReadable(true, false);
			dir.setWritable(true, true);
		}
		
		if (tmp.exists()) {
			tmp.delete();
		}
		
		FileOutputStream fos = null;
		try {
			// Writing to the temporary file rather than the target means a failed or rejected
			// download leaves the previous file in place.
			fos = new FileOutputStream(tmp);
		} catch (FileNotFoundException e) {
			fos = null;
		}
		if (fos == null) {
			return false;
		}
		
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		int readCount = 0;
		try {
			URL url_ = new URL(url);
			byte[] buffer = new byte[64 * 1024];
			httpConnection = (HttpURLConnection) url_.openConnection();
			// The connection gives up after 5 s with no connection, or after 20 s with no data on
			// a read.
			httpConnection.setConnectTimeout(5000);
			httpConnection.setReadTimeout(20000);
			httpConnection.connect();
			is = new BufferedInputStream(httpConnection.getInputStream());
			while ((readCount = is.read(buffer)) > 0) {
				downloadedSize += readCount;
				fos.write(buffer, 0, readCount);
			}
		} catch (Exception e) {
			AppUtils.closeStream(is);
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			// Returns with the partial temp file still on disk; the finally block still closes
			// fos.
			return false;
		} finally {
			AppUtils.closeStream(fos);
		}
		
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (httpConnection != null) {
			httpConnection.disconnect();
		}
		
		if (sign != null) {
			// A null sign skips verification. A failed check returns false and keeps the temp
			// file, not the target.
			if (!FileVerifyUtils.verify(sign, tmp)) {
				return false;
			}
		}
		
		if (file.exists()) {
			file.delete();
		}
		tmp.renameTo(file);
		
		file.setExecutable(true, false);
		file.setReadable(true, false);
		file.setWritable(true, true);
				
		return true;
	}
	
	/**
	 * Bytes written so far. downloadFile only ever adds to it, so it counts across every call on
	 * one instance.
	 */
	public long downloadedSize = 0;
	public long totalSize = 6244726L;
	public long getDownloadedSize() {
		return downloadedSize;
	}
	public long getTotalSize() {
		return totalSize;
	}
	
	
}
