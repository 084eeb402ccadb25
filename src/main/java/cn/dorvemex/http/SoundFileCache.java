/*
 * Keeps MP3 files in a "cache/sound/" folder under MyFactory.getApPath(). The constructor passes
 * that folder and the ".mp3" suffix to MyFactory.removeCache, then makes sure the folder exists.
 * getPath builds per-name, per-adr file paths and creates their folders, though not the files.
 */
package cn.dorvemex.http;

import android.util.Log;

import cn.dorvemex.feverenglish.MyFactory;

import java.io.File;

public class SoundFileCache {
    public static final int TYPE_SOUND = 1;
    private static final String DIR_CACHE_SOUND = "cache/sound/";
    private int mType;
    public static final String SOUND_SUFFIX = ".mp3";
    
    /**
     * Prefixes every message with "rs-"; type chars other than 'w', 'i' and 'e' log nothing.
     */
    private void myLog(char type, String str) {
        String className = "SoundFileCache";
        switch (type) {
        case 'w':   Log.w(className, "rs-" + str);  break;
        case 'i':   Log.i(className, "rs-" + str);  break;
        case 'e':   Log.e(className, "rs-" + str);  break;
        }
    }
    public SoundFileCache(int type) {
        // An unknown type only logs an error and leaves mType at 0; the cache steps below run
        // anyway.
        switch (type) {
        case TYPE_SOUND:
            mType = type;
            break;
        default:
            myLog('e', "[SoundFileCache] type param error");
            break;
        }
        MyFactory.removeCache(getDirectory(), SoundFileCache.SOUND_SUFFIX);
        assertDirectoryExist();
    }
    
    /**
     * getPath("book", 3, 7) creates the folder ".../cache/sound/book/3" and returns
     * ".../cache/sound/book/3/7.mp3".
     */
    public static String getPath(String name, int adr, int index) {
        String path = getDirectory() + name + "/" + adr;
        assertDirectoryExist(path);
        path += "/" + index +SOUND_SUFFIX;
        return path;
    }
    
    /**
     * Sets the file's modification time to now.
     */
    private void updateFileTime(String path) {
        File file = new File(path);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }
    
    private static String getDirectory() {
        return MyFactory.getApPath() + DIR_CACHE_SOUND;
    }
    
    private static void assertDirectoryExist() {
        String dir = getDirectory();
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }
    
    private static void assertDirectoryExist(String path) {
        File dirFile = new File(path);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }
}
