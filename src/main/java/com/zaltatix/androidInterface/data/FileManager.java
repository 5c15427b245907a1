/*
 * Keeps the app's folder on external storage and scans it for media works. Construction makes sure
 * the folder, an empty setting.xml and a .nomedia marker exist, then asks the media scanner to
 * index setting.xml. searchWorksInternal rebuilds the inherited cacheWorks list from the folder's
 * top-level files: panoramic mp4, jpg and jpeg files, every .insp file, and .insv videos.
 * Five-part .insv names are first grouped into "_00_"/"_10_" lens pairs before they become works.
 * The list is then sorted by the requested order, and the callback, if set, is told the search
 * finished.
 */
package com.zaltatix.androidInterface.data;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zaltatix.androidInterface.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileManager extends AbstractManager {
    
    /**
     * The folder path ends with a separator, so file names are appended to it directly.
     */
    private static final String KEY_APP_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "Insta360VR" + File.separator;
    
    FileManager() {
        // Runs during construction, so UnityPlayer.currentActivity must already be set or the
        // broadcast at the end throws.
        initFile();
    }
    
    private void initFile() {
        File settingFile = new File(KEY_APP_PATH + "setting.xml");
        if (!settingFile.getParentFile().exists()) {
            settingFile.getParentFile().mkdirs();
        }
        
        // Creation errors are only printed; construction continues and the media scan is still
        // sent.
        if (!settingFile.exists()) {
            try {
                settingFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File nomediaFile = new File(KEY_APP_PATH + ".nomedia");
        if (!(nomediaFile.exists() && nomediaFile.isFile())) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(settingFile);
        scanIntent.setData(contentUri);
        UnityPlayer.currentActivity.sendBroadcast(scanIntent);
    }
    
    @Override
    void searchWorksInternal(int order) {
        // Cleared first so each search starts empty; a missing or unlistable folder still ends in
        // an empty list that is sorted and reported.
        cacheWorks.clear();
        File file = new File(KEY_APP_PATH);
        if (file.exists()) {
            File[] workFiles = file.listFiles();
            if (workFiles != null) {
                // Pairs each "_00_" video with its "_10_" counterpart, keyed by the "_00_" path
                HashMap<String, Boolean[]> lensPairs = new HashMap<>();
                for (File f : workFiles) {
                    if (f.isDirectory()) continue;
                    String name = f.getName().toLowerCase();
                    String path = f.getAbsolutePath();
                    if (name.endsWith(".mp4") || name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                        if (Utils.isFilePano(path)) {
                            cacheWorks.add(Work.WorkFactory.createWork(path, null));
                        }
                    } else if (name.endsWith(".insp")) {
                        cacheWorks.add(Work.WorkFactory.createWork(path, null));
                    } else if (name.endsWith(".insv")) {
                        // video
                        String[] fileSplit = path.split("_");
                        // The split runs on the absolute path, so underscores anywhere in it
                        // count. For example, ".../VID_a_b_00_c.insv" gives five parts with "00"
                        // at index 3, and any other count makes a single-file work.
                        if (fileSplit.length != 5) {
                            cacheWorks.add(Work.WorkFactory.createWork(path, null));
                        } else {
                            switch (fileSplit[3]) {
                                case "00": {
                                    if (lensPairs.get(path) == null) {
                                        lensPairs.put(path, new Boolean[]{true, false});
                                    } else {
                                        Boolean[] lensesFound = lensPairs.get(path);
                                        lensesFound[0] = true;
                                        lensPairs.put(path, lensesFound);
                                    }
                                }
                                break;
                                case "10": {
                                    // Rebuilds the path of the "_00_" partner, so
                                    // ".../VID_a_b_10_c.insv" maps to the key
                                    // ".../VID_a_b_00_c.insv" and both lenses meet in one entry
                                    // whichever order listFiles returns them in.
                                    String pairKey = fileSplit[0] + "_" + fileSplit[1] + "_" + fileSplit[2] + "_00_" + fileSplit[4];
                                    if (lensPairs.get(pairKey) == null) {
                                        lensPairs.put(pairKey, new Boolean[]{false, true});
                                    } else {
                                        Boolean[] lensesFound = lensPairs.get(pairKey);
                                        lensesFound[1] = true;
                                        lensPairs.put(pairKey, lensesFound);
                                    }
                                }
                                break;
                                default: {
                                    cacheWorks.add(Work.WorkFactory.createWork(path, null));
                                }
                                break;
                            }
                        }
                    }
                }
                if (lensPairs.size() != 0) {
                    Set<Map.Entry<String, Boolean[]>> entrys = lensPairs.entrySet();
                    for (Map.Entry<String, Boolean[]> entry : entrys) {
                        Boolean[] lensesFound = entry.getValue();
                        // An entry seen only through its "_10_" file has no "_00_" lens and makes
                        // no work; a lone "_00_" file becomes a single-file work.
                        if (lensesFound[0]) {
                            if (lensesFound[1]) {
                                // The partner path is derived again by swapping the marker, since
                                // the map keeps only the "_00_" path.
                                String pairPath = entry.getKey().replace("_00_", "_10_");
                                cacheWorks.add(Work.WorkFactory.createWork(entry.getKey(), pairPath));
                            } else {
                                cacheWorks.add(Work.WorkFactory.createWork(entry.getKey(), null));
                            }
                        }
                    }
                }
            }
        }
        // Sorting comes before the callback so listeners see the final order.
        sortWorksInternal(order);
        for (Work w : cacheWorks) {
            Log.i("ldh",w.toString());
        }
        if (callback != null) {
            callback.onFileSearchSuccess();
        }
    }
}
