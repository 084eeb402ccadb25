/*
 * Downloads one URL into a directory on a background thread. It writes to a ".tmp" file and
 * renames it to the final name once the byte count equals the length the server reported. The
 * constructor starts the work: if the final file already exists, the listener is told at once.
 * Otherwise the stop flag is cleared, other unused temp files are deleted, and a DownloadThread is
 * submitted to a cached thread pool. The thread probes the length over one connection, then
 * streams a byte range over a second one into a RandomAccessFile. The volatile flags mStop and
 * isWifiDisable are shared with the caller's thread, and a static set of paths being written keeps
 * instances from deleting each other's temp files.
 */
package cn.dorvemex.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadFileRequest {
    /**
     * Stored without the dot: getExtensionName returns text after the dot, and getTmpFilename adds
     * the dot itself.
     */
    private static final String TEMP_SUFFIX = "tmp";
    /**
     * Milliseconds; onProgress fires at most once per interval, and the final progress comes from
     * onDownloadComplete.
     */
    private static final int UPDATE_PROGRESS_TIMEOUT = 300;
    private String mFilepath;
    private String mFilename;
    private String mUrl;
    private DownloadThread mThread;
    private Object mTaskLocker = new Object();
    /**
     * Written by the download thread from getFileSize; -1 means the length could not be learned.
     */
    private int mFileSize = 0;
    /**
     * When true the read loop sleeps one second per pass without reading, so the download pauses
     * rather than fails.
     */
    private volatile boolean isWifiDisable = false;
    /**
     * Created lazily by getExecutor with double-checked locking on mLockerExecutor; volatile makes
     * the published pool visible to other threads.
     */
    private volatile ExecutorService mExecutor;
    private Object mLockerExecutor = new Object();
    private DownLoadListener mListener;
    /**
     * Set by stopTask and checked by run() before any network work and by the read loop before
     * each read and write.
     */
    private volatile boolean mStop = false;
    // the temp files that downloads of this process are writing now
    private static final Set<String> mWritingFiles = Collections.synchronizedSet(new HashSet<String>());
    Object locker = new Object();
    
    
    public DownloadFileRequest(String url, String savePath,  DownLoadListener listener) {
        // Assigned before downloadStart because an existing file completes synchronously, inside
        // the constructor, through mListener.
        mListener = listener;
        downloadStart(url, savePath);
    }
    
    /**
     * Callbacks come from the download thread, except when the file already exists; then they run
     * on the constructor's thread.
     */
    public static interface DownLoadListener {
        public void onResult(String path);
        public void onError(String error);
        public void onProgress(int curPos, int fileSize);
    }
    
    private class DownloadingItem {
        public String url;
        public int filesize;
        public int curPos = 0; 
    }
    
    private void downloadStart(String url, String savePath) {
        mUrl = url;
        mFilepath = savePath;
        mFilename = getNameByUrl(mUrl);
        // savePath must be non-empty; the slash is needed because rename() joins mFilepath and the
        // name by plain concatenation.
        if(mFilepath.charAt(mFilepath.length()-1) != '/') {
            mFilepath += "/";
        }
        File file = new File(mFilepath, mFilename);
        if (file.exists()) {
            // No network is used; 1 is passed as both size and total, and with no thread the name
            // is not changed.
            onDownloadComplete(TEMP_FILE_DOWNLOAD_OVER, TEMP_FILE_DOWNLOAD_OVER);
        } else {
            // For example "song.mp3" becomes "song.mp3.tmp", which the thread writes and rename()
            // later strips back.
            mFilename = getTmpFilename(mFilename);
            stopTask();
            // stopTask leaves mStop true, so it must be cleared before the new thread's run()
            // checks it.
            mStop = false;
            deleteUnusedTmpFile(mFilename, savePath);
            createTask();
        }
    }
    
    /**
     * Deletes every other ".tmp" file in the directory. Only the current temp file, matched
     * case-insensitively, and those that other downloads are writing are kept.
     */
    private void deleteUnusedTmpFile(String filename, String path) {
        File file = new File(path);
        File files[] = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // A name without a dot comes back whole, so a file named exactly "tmp" also counts
                // as a temp file.
                String ext = getExtensionName(files[i].getName());
                if ((ext != null) && ext.equals(TEMP_SUFFIX)) {
                    if (!files[i].getName().equalsIgnoreCase(filename)
                            && !mWritingFiles.contains(files[i].getAbsolutePath())) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
            }
        }
    }
    
    private String getExtensionName(String filename) {
        // "a.b.tmp" gives "tmp"; "name." and "name" are returned unchanged because there is no
        // text after a dot.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }
    
    private static final int TEMP_FILE_DOWNLOAD_OVER = 1;
    public void setWifiState(boolean isWifiDisable) {
        this.isWifiDisable = isWifiDisable;
    }
    
    /**
     * Holds mTaskLocker while waiting, so createTask cannot swap mThread meanwhile; the thread's
     * stopTask waits up to one second on its monitor, which run() notifies after success, then
     * calls join().
     */
    public void stopTask() {
        synchronized (mTaskLocker) {
            mStop = true;           
            if (mThread != null) {
                mThread.stopTask();
            }               
        }
        
    }

    /**
     * Polls getContentLength up to 30 times, 500 ms apart (about 15 s at most), until it is
     * positive; an unknown length (-1), zero or any exception yields -1, and the connection is
     * always disconnected.
     */
    private int getFileSize(String url) {
        int testTime = 0;
        HttpURLConnection conn = null;
        int connFileSize = -1;
        try {
            conn = getConnection(url);
            if (conn != null) {
                conn.connect();
                while ((connFileSize <= 0)&&(testTime < 30)) {
                    ++testTime;
                    try {
                        connFileSize = conn.getContentLength();
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (connFileSize == 0) {
            connFileSize = -1;
        }
        return connFileSize;
    }

    private void creatFile(String filenametmp) {
        File file = new File(mFilepath, filenametmp);
        if (file.exists()) {
            file.delete();
        }
        createNewFile(file, mFileSize);
    }

    /**
     * mThread is assigned and submitted under mTaskLocker, so stopTask sees either no thread or
     * the fully submitted one.
     */
    private boolean createTask() {
        boolean created = false;
        if (mFilename == null) {
            created = false;
            if (mListener != null) {
                mListener.onError("filename is null");
            }
            return created;
        }
        File saveFile = new File(mFilepath, mFilename);
        synchronized (mTaskLocker) {
            mThread = new DownloadThread(saveFile, formatUrl(mUrl));
            getExecutor().execute(mThread);
            created = true;
        }
        return created;
    }
    
    // Only the path is decoded and encoded again; a query is kept as it is.
    public static String formatUrl(String url) {
        int query = url.indexOf('?');
        String path = URLDecoder.decode(query < 0 ? url : url.substring(0, query));
        String encoded =  encodeGB(path);
        return query < 0 ? encoded : encoded + url.substring(query);
    }
    
    /**
     * Expects scheme and host so that splitting on "/" gives at least three parts ("http:", "",
     * "host"); those are rejoined as is and every later segment is URL-encoded as GB2312.
     */
    private static synchronized String encodeGB(String string) {
        String temp[] = string.split("/");
        temp[0] = temp[0] + "/" + temp[1] + "/" + temp[2];
        for (int i = 3; i < temp.length; i++) {
            try {
                temp[i] = URLEncoder.encode(temp[i], "GB2312");
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
            temp[0] = temp[0] + "/" + temp[i];
        }
        // URLEncoder writes spaces as "+", which a path would read literally, so they become %20.
        temp[0] = temp[0].replaceAll("\\+", "%20");
        return temp[0];
    }
    
    public void recycle() {
        stopTask();
    }
    
    /**
     * Runs as a plain Runnable on the pool; item holds the encoded URL and the size found by
     * getFileSize.
     */
    private class DownloadThread extends Thread {
        /**
         * 20 KiB read per pass.
         */
        private static final int BUFFERSIZE = 0x5000;//20*1024 
        private DownloadingItem item = null;
        private File mFileTmp;
        /**
         * Notified only after a successful download, so the outer stopTask's timed wait can end
         * early.
         */
        Object mlocker = new Object();
        public  DownloadThread(File file, String url) {
            mFileTmp = file;
            item = new DownloadingItem();
            item.url = url;
        }

        protected void stopTask() {
            try {
                synchronized (mlocker) {
                    mlocker.wait(1000);
                }
                join();
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            if (mStop) {
                return;
            }
            // Sets the outer mFileSize, which creatFile and the Range header both depend on.
            mFileSize = getFileSize(item.url);
            if (mFileSize == -1) {
                if (mListener != null) {
                    mListener.onError("get file size fail");
                }
                return;
            } else {
                // An existing temp file is reused and written again from byte curPos, which is 0
                // for a new item.
                if (!mFileTmp.exists()) {
                    creatFile(mFilename);
                    if (!mFileTmp.exists()) {
                        if (mListener != null) {
                            mListener.onError("create file fail");
                        }
                        return;
                    }
                }
            }
            item.filesize = mFileSize;

            int code = download();
            // A stopped task returns 0 from download, so stopping raises no error callback.
            if (code != 0) {
                if (mListener != null) {
                    mListener.onError("download file fail");
                }
            }else {
                synchronized (mlocker) {
                    mlocker.notifyAll();
                }
            }
        }
        /**
         * Returns 0 when every byte has arrived or the task is stopped, -1 when the temp file is
         * missing or not writable, and -2 on any other failure, a stream that ends early included.
         * Completion is signalled only when the byte count equals the file size.
         */
        private int download() {
            HttpURLConnection http = null;
            InputStream inStream = null;
            int curPos = item.curPos;
            int code = 0;
            RandomAccessFile raf = null;
            // Registered so deleteUnusedTmpFile in other instances skips this file; it is removed
            // again at the end of download.
            mWritingFiles.add(mFileTmp.getAbsolutePath());
            try {
                Log.i("TAG", "item.url:"+item.url); 
                http = getConnection(item.url);
                http.setRequestProperty("Connection", "Keep-Alive");
                Log.i("TAG", "item.filesize is: "+item.filesize); 
                // With filesize 1000 this asks for "bytes=0-999", the whole file.
                http.setRequestProperty("Range", "bytes=" + item.curPos + "-" +(item.filesize-1));
                http.connect();
                inStream = http.getInputStream();
                byte[] buffer = new byte[BUFFERSIZE];
                // Mode "rws" writes content and metadata to storage on every write.
                raf = new RandomAccessFile(mFileTmp, "rws");
                raf.seek(curPos);
                long time = System.currentTimeMillis();
                while (!mStop) {
                    if (code != 0) {
                        break;
                    }
                    if (isWifiDisable) {
                        Thread.sleep(1000);
                        continue;
                    }
                    // The 10 ms pause per chunk throttles the loop; an interrupt here falls to the
                    // outer catch and yields -2.
                    Thread.sleep(10);
                    int readLen = 0;
                    try {
                        readLen = inStream.read(buffer, 0, buffer.length);
                    } catch (SocketTimeoutException e) {
                        Log.w("SocketTimeoutException","inStream.read SocketTimeoutException!!");
                        // With the 20 s read timeout from getConnection, a timed-out read is
                        // retried rather than ending the download.
                        continue;
                    }
                    if (readLen != -1) {
                        if (!mFileTmp.exists() || !mFileTmp.canWrite()) {
                            // The file vanished or became read-only; the loop exits at its next
                            // check of code.
                            code = -1;
                            continue;
                        }
                        try {
                            if (mStop) {
                                break;
                            }
                            raf.write(buffer, 0, readLen);
                            curPos = curPos + readLen;
                            if (mListener != null) {
                                // For example, chunks at 100, 250 and 400 ms after the last report
                                // give one report, at 400 ms.
                                if (System.currentTimeMillis() - time > UPDATE_PROGRESS_TIMEOUT) {
                                    mListener.onProgress(curPos, item.filesize);
                                    time = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            if (!mFileTmp.exists() || !mFileTmp.canWrite()) {
                                code = -1;
                            } else {
                                code = -2;
                            }
                        }

                    } else {
                        // End of stream; whether the file is complete is decided after cleanup by
                        // comparing byte counts.
                        break;
                    }
                }
            } catch (Exception e) {
                code = -2;
                e.printStackTrace();
            } finally {
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (Exception e) {
                }
                if (http != null) {
                    http.disconnect();
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception e) {

                    }
                }
            }
            // With filesize 1000, curPos 1000 completes and renames; curPos 600 with code 0 and no
            // stop becomes -2.
            if (curPos == item.filesize) {
                onDownloadComplete(curPos, item.filesize);
            } else if (code == 0 && !mStop) {
                code = -2;
            }
            mWritingFiles.remove(mFileTmp.getAbsolutePath());
            return code;
        }
    }
    
    /**
     * Returns null if the URL is malformed or opening fails; connect timeout 5 s, read timeout 20
     * s.
     */
    private synchronized HttpURLConnection getConnection(String url) {
        HttpURLConnection conn = null;
        try {
            URL sURL = new URL(url);
            conn = (HttpURLConnection) sURL.openConnection();
            conn.setConnectTimeout(5 * 1000);
            int readTimeOut = 20*1000;
            conn.setReadTimeout(readTimeOut);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Referer", url);
            conn.setRequestProperty("Charset", "UTF-8");
        } catch (Exception e) {
            // ignore
        }
        return conn;
    }
    
  private String getNameByUrl(String url) {
        if (url != null) {
            return url.substring(url.lastIndexOf('/') + 1);
        } else {
            return null;
        }
    }
    
    /**
     * A trailing separator is dropped before ".tmp" is added; null or empty input is returned
     * unchanged.
     */
    private String getTmpFilename(String filename) {
        String path = filename;
        if ( (path != null) && (!path.isEmpty()) ) {
            if (path.endsWith(java.io.File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
            path += "." + TEMP_SUFFIX;
        }
        return path;
    }

    private ExecutorService getExecutor() {
        if (mExecutor == null) {
            synchronized (mLockerExecutor) {
                if (mExecutor == null) {
                    mExecutor = Executors.newCachedThreadPool();
                }
            }
        }
        return mExecutor;
    }
    
    /**
     * Creates the parent directories from the absolute path first; returns false if the file
     * already exists or any step throws.
     */
    private boolean createNewFile(File file, long fileSize) {
        boolean success = false;
        try {
            String absName = file.getAbsolutePath();
            int idx = absName.lastIndexOf(File.separatorChar);
            if (idx != -1) {
                File dir = new File(absName.substring(0, idx));
                dir.mkdirs();
            }
            success = file.createNewFile();
        } catch (Exception e) {
        }
        return success;
    }
    
    /**
     * Strips everything from the last dot: "b.mp3.tmp" becomes "b.mp3" inside mFilepath.
     */
    private String rename(String tempName) {
        File  oldFile = new File(mFilepath + tempName);
        String name = tempName.substring(0, tempName.lastIndexOf('.'));
        File  newFile = new File(mFilepath + name);
        oldFile.renameTo(newFile);
        return name;
    }
    
    /**
     * mFilename becomes the final name: the temp file that a download wrote is renamed, and a file
     * already saved (no download thread) keeps its own. The final progress is reported before
     * onResult.
     */
    private void onDownloadComplete(int size, int fileSize) {
        if (mThread != null) {
            mFilename = rename(mFilename);
        }
        if (mListener != null) {
            mListener.onProgress(size, fileSize);
            mListener.onResult(mFilepath + mFilename);
        }
    }
}
