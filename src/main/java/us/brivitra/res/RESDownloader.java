/*
 * Fetches game resources, preferring a copy bundled under the game/ asset folder and otherwise
 * reading serverUrl plus the file name over the network. onStart streams one file to disk on the
 * calling thread and reports progress and one result code to RESManager. checkHasFile reads a
 * whole text file on its own thread and hands it to a listener. The two static helpers open assets
 * and read local files.
 */
package us.brivitra.res;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import us.brivitra.MainActivity;
import us.brivitra.net.MyCB;

public class RESDownloader {
	/**
	 * Sends one result code to onDownloadFinish: 0 when written, 1 when the length is not
	 * positive, 2 when there is no stream, 3 on any exception. Progress is reported after each
	 * chunk of up to 1024 bytes.
	 */
	public void onStart(final RESManager manager, String serverUrl ,String outPath,String name) {
	    InputStream input = null;
	    int contentLen = 0;
	    try {
	    	String assetsPath = "game/" + name;
	        // 检查有没有小包的资源包
			AssetManager assetManager = manager.act.getAssets();
			String assetsFileList[] = assetManager.list("game");
			// The asset is opened only if the game/ folder lists exactly this name.
			if(assetsFileList != null)
			{
				for (String assetFile : assetsFileList)
				{
					if (assetFile.equals(name)) //预加载
					{
						input = getAssetsFile(manager.act, assetsPath);
						break;
					}
				}
			}
            if(input == null) {
            	String downPath = serverUrl + name;
                URL url = new URL(downPath);
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.connect();
                input = connection.getInputStream();
                if (input == null) {
                    manager.onDownloadFinish(2);
                    return;
                }
                // getContentLength is -1 when the server sends no length, which ends the download
                // with code 1.
                contentLen = connection.getContentLength();
            }else {
            	// For an asset, the total comes from available(); a result of 0 also ends with
            	// code 1.
            	contentLen = input.available();
            }

            if (contentLen <= 0) {
                manager.onDownloadFinish(1);
                return;
            }

            //存储资源到本地
            File file = new File(outPath);
            if (!file.exists())
			{
				file.mkdirs();
			}

            // The file is written as outPath/name; FileOutputStream replaces any file already
            // there.
            String outStr = outPath + "/" + name;
			OutputStream out = new FileOutputStream(outStr);
	        byte buf[] = new byte[1024];
	        int count = 0;
	        int downLen = 0;
	        while((count = input.read(buf)) != -1) {
	        	out.write(buf, 0, count);
	            downLen += count;
	            manager.onDownloadProgress(downLen, contentLen);
	        }

            input.close();
            out.close();

	        manager.onDownloadFinish(0);
	    }catch (Exception e) {
	    	e.printStackTrace();
	        // 下载异常
	        manager.onDownloadFinish(3);
	    }
	}

	// 检查服务器是否有查询的文件
	public static void checkHasFile(final MainActivity act, final String serverUrl, final String name, final MyCB.CheckFileListener listener) {
		// The listener is called on this worker thread. It gets 0 and the content, or 1 and ""
		// when there is no asset, the response is not 200, or an exception occurs.
		new Thread() {
			public void run() {
				InputStream is = null;
				HttpURLConnection con = null;
				try {
					// 查询本地assets中是否有该文件， 有则读取，没有就下载
					is = RESDownloader.getAssetsFile(act, "game/" + name);
					if (is == null) {

						String downPath = serverUrl + name;
						con = (HttpURLConnection) new URL(downPath).openConnection();
						if (con == null) {
							listener.onResult(1, "");
							return;
						}
						con.setRequestMethod("GET");
						con.setConnectTimeout(30000);
						con.setReadTimeout(30000);
						con.connect();
						// 状态码正常时才读取内容
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
							is = con.getInputStream();
						}
					}

					if (is != null) {
						InputStreamReader inputStreamReader = new InputStreamReader(is);
						BufferedReader bufReader = new BufferedReader(inputStreamReader);
						String line = "";
						String content = "";
						while ((line = bufReader.readLine()) != null) {
							// Lines are joined without their line breaks, so "a\nb" arrives as
							// "ab".
							content += line;
						}

						bufReader.close();
						listener.onResult(0, content);
					} else {
						listener.onResult(1, "");
					}

				} catch (Exception e) {
					e.printStackTrace();
					listener.onResult(1, "");
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Returns null, after printing the trace, when the asset cannot be opened. Callers close the
	 * stream.
	 */
	public static InputStream getAssetsFile(MainActivity act, String name) {

		InputStream res = null;
		try {
			res = act.getAssets().open(name);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Returns the file's lines joined without breaks. Gives "" for a missing file, and the part
	 * read so far if a read fails.
	 */
	public static String getFileContext(String filePath) {
		String line = "";
		String content = "";

		File file = new File(filePath);
		try {

			if (file.exists()) {
				FileReader reader = new FileReader(file);
				try (BufferedReader bufferedReader = new BufferedReader(reader)) {
					while ((line = bufferedReader.readLine()) != null) {
						content += line;
					}
					return content;
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}
}
