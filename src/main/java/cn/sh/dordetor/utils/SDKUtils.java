/*
 * Static helpers for Gson conversion, reflective method calls and field access through
 * ReflectUtils, dp-to-pixel conversion and a safe-area check. The reflective helpers catch every
 * exception and return null or do nothing, so a null result can mean either a real null or a
 * failure. The display helpers read UnityPlayer.currentActivity and need it to be set.
 */
package cn.sh.dordetor.utils;

import android.os.Build;
import android.view.WindowManager;

import com.blankj.utilcode.util.ReflectUtils;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;

public class SDKUtils {
    public static String toJson(Object obj) {
        return new Gson().toJson(obj);
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        return new Gson().fromJson(json, typeOfT);
    }

    /**
     * Resolves the class by name, then invokes the static method matching funcName for the given
     * arguments and returns its result. Failures print a stack trace and yield null.
     */
    public static Object callStaticFunction(String className, String funcName, Object... args) {
        try {
            LogUtils.Log(className + " " + funcName);
            ReflectUtils reflectUtils = ReflectUtils.reflect(className);
            return reflectUtils.method(funcName, args).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Object callFunction(Object object, String funcName, Object... args) {
        try {
            ReflectUtils reflectUtils = ReflectUtils.reflect(object);
            return reflectUtils.method(funcName, args).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the method helpers, field helpers log only the exception message on failure.
     */
    public static Object getField(Object object, String fieldName) {
        try {
            ReflectUtils reflect = ReflectUtils.reflect(object);
            return reflect.field(fieldName).get();
        } catch (Exception e) {
            LogUtils.Log(e.getMessage());
        }
        return null;
    }


    public static void setField(Object object, String fieldName, Object value) {
        try {
            ReflectUtils reflect = ReflectUtils.reflect(object);
            reflect.field(fieldName, value);
        } catch (Exception e) {
            LogUtils.Log(e.getMessage());
        }
    }

    public static Object getStaticField(String className, String fieldName) {
        try {
            // reflect(className).get() yields the Class object itself, which is reflected again so
            // the field lookup targets that class's static fields rather than fields of
            // java.lang.Class.
            ReflectUtils reflect = ReflectUtils.reflect((Class<?>) ReflectUtils.reflect(className).get());
            return reflect.field(fieldName).get();
        } catch (Exception e) {
            LogUtils.Log(e.getMessage());
        }
        return null;
    }

    public static void setStaticField(String className, String fieldName, Object value) {
        try {
            ReflectUtils reflect = ReflectUtils.reflect((Class<?>) ReflectUtils.reflect(className).get());
            reflect.field(fieldName, value);
        } catch (Exception e) {
            LogUtils.Log(e.getMessage());
        }
    }

    public static int dp2px(float dpValue) {
        float scale = UnityPlayer.currentActivity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. Example: with
        // density 2.75, 10 dp gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns JSON of a SafeAreaInfo only below Android P and when width/height is at least ratio;
     * otherwise returns null.
     */
    public static String getSafeArea(int horizontalDP, int verticalDP, float ratio) {
        LogUtils.Log("hasSafeArea");
        LogUtils.Log("Build.VERSION.SDK_INT " + Build.VERSION.SDK_INT);

        // From Android P on, nothing is measured and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return null;
        }
        WindowManager wm = UnityPlayer.currentActivity.getWindowManager();
        SafeAreaInfo safeAreaInfo = new SafeAreaInfo();
        // Pixel size of the default display in its current orientation, so the ratio depends on
        // whether the screen is in landscape.
        safeAreaInfo.width = wm.getDefaultDisplay().getWidth();
        safeAreaInfo.height = wm.getDefaultDisplay().getHeight();
        LogUtils.Log("width:" + safeAreaInfo.width + " " + safeAreaInfo.height);

        float currentRatio = (float) safeAreaInfo.width / (float) safeAreaInfo.height;
        int verticalDPFinal = dp2px(verticalDP);
        int horizontalDPFinal = dp2px(horizontalDP);
        LogUtils.Log("ratio:" + currentRatio + " verticalDP:" + verticalDPFinal + " horizontalDP:" + horizontalDPFinal);

        // Example: a 2340×1080 display gives ratio 2.1667. With ratio 2.0 and density 3,
        // horizontalDP 30 and verticalDP 10 give {"x":90,"y":30,"width":2340,"height":1080}; with
        // ratio 2.5 the result is null.
        if (currentRatio >= ratio) {
            safeAreaInfo.x = dp2px(horizontalDP);
            safeAreaInfo.y = dp2px(verticalDP);
            return new Gson().toJson(safeAreaInfo);
        }

        return null;
    }
}
