/*
 * Requests Android runtime permissions through PermissionUtils and reports each outcome to Unity
 * as a "PERMISSION" message through UnityMessageSender. Two SharedPreferences files, opened on the
 * top activity, hold per-permission flags. REQUEST_FOR_THE_FIRST_TIME records that a request has
 * been made, and NEVER_ASK_AGAIN decides the firstTime value sent with permanent denials. The
 * shared instance comes from getInstance, and every method needs a top activity to exist when it
 * runs.
 */
package cn.sh.dordetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;
import android.view.View;

import com.blankj.common.dialog.CommonDialogContent;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.UtilsTransActivity;

import java.util.List;

public class PermissionHelper {
    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static PermissionHelper instance;
    /**
     * Preference file whose boolean per permission is reset to true by a rationale or a grant and
     * consumed (set to false) by a permanent denial.
     */
    private String NEVER_ASK_AGAIN_PREF_NAME = "NEVER_ASK_AGAIN";
    /**
     * Preference file where a permission's key becomes false as soon as a request for it starts;
     * missing keys read as true.
     */
    private String REQUEST_FOR_THE_FIRST_TIME = "REQUEST_FOR_THE_FIRST_TIME";

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /**
     * Returns true until requestPermission has run for this permission, because the stored flag
     * defaults to true and requestPermission writes false.
     */
    public boolean isFirstTimeRequest(String permission) {
        boolean isFirstTime = ActivityUtils.getTopActivity().getSharedPreferences(REQUEST_FOR_THE_FIRST_TIME, Context.MODE_PRIVATE).getBoolean(permission, true);
        LogUtils.Log("isFirstTimeRequest " + permission + " " + isFirstTime);
        return isFirstTime;
    }

    public void requestPermission(String permission, String title, String description, String btnOk, String btnCancel) {
        LogUtils.Log("permission " + permission);
        // Stored before the request runs, so isFirstTimeRequest turns false even if the user never
        // answers the system prompt.
        ActivityUtils.getTopActivity().getSharedPreferences(REQUEST_FOR_THE_FIRST_TIME, Context.MODE_PRIVATE).edit().putBoolean(permission, false).apply();

        PermissionUtils permissionUtils = PermissionUtils.permission(permission);

        // A rationale listener is only registered when both title and description are non-null.
        if (title != null && description != null) {
            permissionUtils.rationale(new PermissionUtils.OnRationaleListener() {
                @Override
                public void rationale(final UtilsTransActivity activity, final ShouldRequest shouldRequest) {
                    // Showing the rationale re-arms the flag to true, so a later permanent denial
                    // of this permission reports firstTime true again.
                    activity.getSharedPreferences(NEVER_ASK_AGAIN_PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(permission, true).apply();
                    LogUtils.Log(title);
                    LogUtils.Log(description);
                    // The user's choice in this dialog reaches shouldRequest, which decides
                    // whether the request goes on.
                    dialog(activity, title, description, btnOk, btnCancel, shouldRequest);

                }

            });
        }
        permissionUtils.callback(new PermissionUtils.FullCallback() {
            @Override
            public void onGranted(List<String> permissionsGranted) {
                LogUtils.Log("onGranted " + GsonUtils.toJson(permissionsGranted));
                for (String permissionGranted : permissionsGranted) {
                    // A grant also re-arms the flag to true for every granted permission.
                    ActivityUtils.getTopActivity().getSharedPreferences(NEVER_ASK_AGAIN_PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(permissionGranted, true).apply();
                }
                // Packed as nested maps, this becomes e.g.
                // {"messageType":"PERMISSION","message":{"type":"OnGranted","permissions":["android.permission.CAMERA"]}}.
                UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnGranted", "permissions", permissionsGranted);
            }

            @Override
            public void onDenied(List<String> deniedForever, List<String> denied) {
                LogUtils.Log("onDenied permissionsDeniedForever " + GsonUtils.toJson(deniedForever));
                LogUtils.Log("onDenied permissionsDenied " + GsonUtils.toJson(denied));
                // Permanent denials take priority: when any exist, only OnDeniedForever is sent
                // and the ordinary denied list is not reported.
                if (deniedForever != null && !deniedForever.isEmpty()) {
                    boolean firstTime = false;
                    // firstTime ends true if any listed permission still had its flag true or
                    // unset. Example: CAMERA is denied forever with no stored flag, so it reads
                    // true, false is stored, and firstTime is true. A second permanent denial with
                    // no rationale or grant in between reads false and reports false.
                    for (String permissionDeniedForever : deniedForever) {
                        SharedPreferences neverAskAgainSharedPrefs = ActivityUtils.getTopActivity().getSharedPreferences(NEVER_ASK_AGAIN_PREF_NAME, Context.MODE_PRIVATE);
                        boolean isFirstTime = neverAskAgainSharedPrefs.getBoolean(permissionDeniedForever, true);
                        LogUtils.Log("isFirstTime " + isFirstTime + " permission:" + permissionDeniedForever);
                        if (isFirstTime) {
                            neverAskAgainSharedPrefs.edit().putBoolean(permissionDeniedForever, false).apply();
                            firstTime = true;
                        }
                    }
                    UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnDeniedForever", "permissions", deniedForever, "firstTime", firstTime);
                } else {
                    UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnDenied", "permissions", denied);
                }
            }
        }).theme(new PermissionUtils.ThemeCallback() {
            @Override
            public void onActivityCreate(Activity activity) {
                LogUtils.Log("onActivityCreate ");
                // Hides the status bar on the transparent activity that PermissionUtils opens to
                // host the request.
                BarUtils.setStatusBarVisibility(activity, false);
            }
        }).request();
    }

    /**
     * Asks for the draw-over-other-apps permission on the UI thread. The result goes to Unity as
     * OnGranted or OnDenied with no permission list, and below Android M OnDenied is sent at once
     * without asking.
     */
    private void requestDrawOverlays() {
        ActivityUtils.getTopActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the fixed key "DRAW_OVERLAYS" rather than a permission name in the
                // first-request preferences.
                ActivityUtils.getTopActivity().getSharedPreferences(REQUEST_FOR_THE_FIRST_TIME, Context.MODE_PRIVATE).edit().putBoolean("DRAW_OVERLAYS", false).apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionUtils.requestDrawOverlays(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            LogUtils.Log("requestDrawOverlays onGranted ");
                            UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnGranted");
                        }

                        @Override
                        public void onDenied() {
                            UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnDenied");
                        }
                    });
                } else {
                    UnityMessageSender.sendMessageToUnity("PERMISSION", "type", "OnDenied");
                }
            }
        });
    }

    /**
     * Builds a two-button dialog on the request's activity. OK passes true to shouldRequest.again
     * and Cancel passes false, which tells PermissionUtils whether to go on to the system prompt.
     */
    private void dialog(UtilsTransActivity activity, String title, String description, String btnOk, String btnCancel, final PermissionUtils.OnRationaleListener.ShouldRequest shouldRequest) {
        CommonDialogContent commonDialogContent = new CommonDialogContent();
        commonDialogContent.init(activity, title, description,
                new Pair<CharSequence, View.OnClickListener>(btnOk,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shouldRequest.again(true);
                            }
                        }),
                new Pair<CharSequence, View.OnClickListener>(btnCancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shouldRequest.again(false);
                            }
                        }));
        commonDialogContent.show();
    }

}
