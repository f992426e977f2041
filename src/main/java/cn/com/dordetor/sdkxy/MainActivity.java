/*
 * Bridges a Unity game to the dordetorCoreKit SDK. onCreate builds the kit, sets its server ID and
 * registers login, purchase, check-purchase, server-list and logout callbacks. Each callback logs,
 * and the login, purchase and logout callbacks also forward a result to the Unity object
 * PlatformSDK. Public entry points such as Login, Pay and checkPurchased post the matching SDK
 * call onto the UI thread. Lifecycle callbacks hide, show and close the SDK's easy-touch view, and
 * the pause flag ensures the view is shown again only after a stop.
 */
package cn.com.dordetor.sdkxy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import cn.sh.dordetor.utils.LogUtils;
import cn.sh.dordetor.utils.SDKUtils;
import cn.sh.dordetor.utils.UnityMessageSender;

import com.dordetor.softstarsdk.dordetorCoreKit;
import com.unity3d.player.UnityPlayerActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {
    private String TAG = "Unity";
    private dordetorCoreKit msoftstarCoreKit;
    /**
     * Set by onStop and cleared by onResume, so the first resume after onCreate does not show the
     * easy-touch view.
     */
    private boolean pause = false;

    public void HideDragonController() {
    }

    public void LaunchBindPhoneView() {
    }

    public void OnGameQuit() {
    }

    public void OpenUserManagementCenter() {
    }

    public void ShowDragonController(int x, int y, boolean mode) {
    }

    public void SwitchLoginAccount() {
    }

    public void SwitchPhoneModelLogin() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The kit must exist before the setters below run, because they and the entry points
        // dereference msoftstarCoreKit directly.
        msoftstarCoreKit = new dordetorCoreKit(MainActivity.this, "NBK_G");
        msoftstarCoreKit.setServerID("tw"); //設定serverID
        Log.i(TAG, "SDK Verion : " + msoftstarCoreKit.sdk_version());
        setLoginEvent();
        setOnBuyEvent();
        setOnGetServerListEvent();
        setOnLogoutEvent();
    }

    void setLoginEvent() {
        msoftstarCoreKit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
            @Override
            public void onSuccess(final String userID, final String token) {

                // A successful login sends code 0 with a resultInfo holding the token and user ID,
                // then creates the easy-touch view. A failed login sends the error text with code
                // -1 and creates no view.
                UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnLogin", "result", new resultInfo(token, userID), "code", 0);

                msoftstarCoreKit.createEasyTouchView();

            }

            @Override
            public void onError(final String error_msg) {
                Log.d(TAG, "登入失敗:" + error_msg);
                UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnLogin", "result", error_msg, "code", -1);
            }
        });
    }

    void setOnBuyEvent() {
        msoftstarCoreKit.setOnBuyEvent(new dordetorCoreKit.OnBuyEvent() {
            public void onCompleted(String result) {
                Log.d(TAG, "購買:" + result);
                try {
                    // An auth value of "1" maps to code "0", and anything else maps to "1"; this
                    // code is sent as a string, unlike the integer codes used for login. If auth
                    // is missing, the cast yields null and equals throws. In that case, or if
                    // fromJson throws, the catch only logs, so Unity gets no OnPay message.
                    HashMap obj = SDKUtils.fromJson(result, HashMap.class);
                    String authResult = "1";
                    if (((String) obj.get("auth")).equals("1")) {
                        authResult = "0";
                    }
                    //購買事件的資訊如下:
                    //code: 返回碼 正常為0 異常為1
                    UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnPay", "result", result, "code", authResult);
                } catch (Exception ex) {
                    LogUtils.Log("submitExtraData: " + ex.getMessage());
                }

            }
        });
        msoftstarCoreKit.setOnCheckPurchaseEvent(new dordetorCoreKit.OnCheckPurchaseEvent() {
            @Override
            public void checkPurchase(String data) {
                Log.i(TAG, "CheckPurchase : " + data);
                // A purchase check only logs its data and brings back the easy-touch view; nothing
                // is sent to Unity.
                msoftstarCoreKit.showEasyTouchView();
            }
        });
    }

    void setOnGetServerListEvent() {
        msoftstarCoreKit.setOnGetServerListEvent(new dordetorCoreKit.OnGetServerListEvent() {
            @Override
            public void onCompleted(String data) {
                Log.d(TAG, "Server List:" + data);
            }
        });
    }

    void setOnLogoutEvent() {
        msoftstarCoreKit.setOnLogoutEvent(new dordetorCoreKit.OnLogoutEvent() {
            @Override
            public void onCompleted(String result) {
                Log.d(TAG, "Logout : " + result);
                // The view is hidden and the receiver released before Unity is told, and OnLogout
                // carries no result or code.
                msoftstarCoreKit.hideEasyTouchView();
                msoftstarCoreKit.unregisterReceiver();
                UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnLogout");
            }
        });
    }

    public void Login() {
        // sdk_login runs later on the UI thread, while miyao runs at once on the calling thread,
        // so the key hash can be logged before login starts.
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                msoftstarCoreKit.sdk_login();
            }
        });
        miyao();
    }

    public void miyao() {
        try {
            // Logs one Base64-encoded SHA digest per signing certificate, at error level. Both
            // checked exceptions are swallowed, so nothing is logged if the package or the
            // algorithm is not found.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());

                Log.e("tyl", "KeyHash="+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    /**
     * Buys the given product id; the no-argument overload below calls sdk_buy with no product.
     */
    public void Pay(String product_id) {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                msoftstarCoreKit.sdk_buy(product_id);
            }
        });
    }

    public void Pay() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                msoftstarCoreKit.sdk_buy();
            }
        });
    }

    public void checkPurchased() {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                msoftstarCoreKit.sdk_checkPurchased();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. Both RESULT_OK and RESULT_CANCELED show the easy-touch
        // view again, while any other result code leaves it as it is.
        if (requestCode == 1) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                case Activity.RESULT_CANCELED:
                    msoftstarCoreKit.showEasyTouchView();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unRegist Callback if necessary
        if (msoftstarCoreKit != null) {
            msoftstarCoreKit.unregisterReceiver();
        }
        msoftstarCoreKit.closeEasyTouchView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hiding the view on stop pairs with showing it on the next resume, which is gated by
        // pause.
        msoftstarCoreKit.hideEasyTouchView();
        pause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pause) {
            msoftstarCoreKit.showEasyTouchView();
            pause = false;
        }
    }

    /**
     * Carries the login token and user ID to Unity as the OnLogin result. The constructor takes
     * the token first, which matches the argument order in setLoginEvent.
     */
    public class resultInfo {
        private String userID;
        private String token;

        public resultInfo(String _token, String _userID) {
            userID = _userID;
            token = _token;
        }
    }
}
