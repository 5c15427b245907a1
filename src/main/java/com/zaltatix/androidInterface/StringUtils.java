/*
 * Looks up string resources by name at runtime with Resources.getIdentifier, in the package of the
 * Unity player's current activity. A lazily created singleton holds that context. An unknown name
 * makes getIdentifier return 0, and getString(0) then throws Resources.NotFoundException.
 */
package com.zaltatix.androidInterface;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class StringUtils {
    private static StringUtils stringUtils;
    private Context context;
    public static StringUtils getInstance(){
        // Both null checks run inside the outer lock, so every call to getInstance synchronizes on
        // the class.
        synchronized (StringUtils.class){
            if (stringUtils == null){
                synchronized (StringUtils.class){
                    if(stringUtils == null){
                        stringUtils = new StringUtils();
                    }
                }
            }
        }
        return stringUtils;
    }
    private StringUtils(){
        // The activity is captured once, at first use, and later activity changes are not seen.
        context = UnityPlayer.currentActivity;
    }


    public String getString(String name){
        Log.i("package",context.getPackageName());
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
    public String getString(String name,Object ...args){
        // Looks the name up in the context's package.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // args fill the format placeholders of the found string, as Context.getString(int,
        // Object...) does.
        return context.getString(id,args);
    }
}
