/*
 * Downloads a URL with HTTP GET into a local file. openUrlStream returns the body stream only for
 * a 2xx status, writeToFile copies it into the file, and download ties the two together, deletes a
 * partly written file and closes the stream. Errors are printed rather than thrown.
 */
package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载器
 */
public class FileDownloader {

    /**
     * 下载文件
     *
     * @param context
     * @param fileUrl   文件url
     * @param localFile 文件保存在本地的地址
     * @return 成功返回文件本地地址，失败返回null
     */
    public File download(Context context, String fileUrl, File localFile) {
        Insta360Log.i("FileDownloader", "download file url:" + fileUrl + " local path:" + localFile.getAbsolutePath());
        InputStream fileInputStream = null;
        try {
            fileInputStream = openUrlStream(fileUrl);
            // When openUrlStream returns null, reading the null stream throws inside writeToFile,
            // which then returns false. The empty file it created is deleted and null is returned.
            if (!writeToFile(localFile, fileInputStream)) {
                if (localFile.exists()) {
                    localFile.delete();
                }
                localFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return localFile;
    }

    private InputStream openUrlStream(String url) {
        InputStream fileInputStream = null;
        try {
            String urlEncoderString = ARURLConverter.getURLEncoderString(url);
            Insta360Log.i("FileDownloader", "URLEncoder:" + urlEncoderString);
            URL tURL = new URL(urlEncoderString);
            HttpURLConnection conn = (HttpURLConnection) tURL.openConnection();
            conn.setRequestMethod("GET");
            // For a non-2xx status, the error stream is closed, the connection is dropped and null
            // is returned. On success the connection stays open and download closes the returned
            // stream.
            if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                fileInputStream = conn.getInputStream();
            } else {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream != null) {
                    errorStream.close();
                }
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

    private boolean writeToFile(File localFile, InputStream fileInputStream) {
        boolean isSuccess = false;
        OutputStream fos = null;
        try {
            fos = new FileOutputStream(localFile);
            byte buffer[] = new byte[1024 * 10];
            int fileSize = -1;
            // read returns -1 at the end of the stream. Chunks of up to 10 KiB are copied, and
            // success is reported only after the whole body has been written and flushed.
            while ((fileSize = fileInputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, fileSize);
            }
            fos.flush();
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }
}
