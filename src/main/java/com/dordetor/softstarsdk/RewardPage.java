/*
 * Runs a reward-claim screen: on creation it reads the game and server ids from the launching
 * intent, binds its views by resource name and posts a signed request for the event list.
 * parseEvents fills three parallel lists (ids, names, memos) and binds the names to the spinner,
 * and picking an entry shows that entry's memo. The get-code button posts the selected event id
 * with a fresh signature, and the copy button puts the serial-number text on the clipboard. Both
 * requests take the login identity from shared preferences, choosing the keys by the stored
 * LoginType.
 */
package com.dordetor.softstarsdk;

import app.service.MessageDialog;
import app.service.ResponseCallback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity implements MessageDialog.DialogListener {
    /**
     * Decides whether loadEvents and onGetCodeClicked post to the test endpoint or the live
     * endpoint.
     */
    public boolean testMode = AnalyticsApplication.isDebug();
    public MessageDialog dialog;
    public int layoutId;
    public String gameId;
    public String serverId;
    public String serId;
    public String serName;
    public String serMemo;
    /**
     * names, memos and serIds are parallel lists that parseEvents fills in the same order, so one
     * spinner position indexes all three.
     */
    public ArrayList<String> names;
    public ArrayList<String> memos;
    public ArrayList<String> serIds;
    public ArrayAdapter<String> adapter;
    public ProgressDialog progressDialog;

    /**
     * Used for both the closed spinner view and its drop-down rows.
     */
    public int spinnerLayoutId;
    /**
     * Overwritten by each request before it is sent.
     */
    public String url;


    public Spinner rewardSpinner;
    public Button closeButton;
    public Button getCodeButton;
    public Button copyCodeButton;
    public TextView contentText;
    public TextView serialNumberText;


    /**
     * Replaces the dialog field on every call, and registers this activity as listener so
     * onDismiss closes the most recent dialog.
     */
    public final void showDialog(String Title, String message) {
        this.dialog = new MessageDialog(this, Title, message);
        this.dialog.listener = this;
        this.dialog.show();
    }

    private void onCloseClicked(View view) {
        setResult(RESULT_OK);
        finish();
    }

    private void onGetCodeClicked(View view) {
        // Spinner reports -1 when it has no selection, as before the event list has loaded or when
        // the list is empty, so no request is sent.
        if (rewardSpinner.getSelectedItemPosition() < 0) {
            return;
        }
        // Stored in the same field as the list-loading progress dialog, replacing that reference.
        progressDialog = ProgressDialog.show(this, "取得序號中", "請稍候");
        String Uid = this.getUid();
        String AccID = this.getAccId();
        String Token = this.getToken();
        // Valid because serIds was filled in the same order as the names shown in the spinner.
        String selectedSerId = this.serIds.get(rewardSpinner.getSelectedItemPosition());
        // Unix time in seconds, for example 12345678 ms becomes 12345, and the same value is both
        // signed and sent as timecall.
        long Time = System.currentTimeMillis() / 1000L;
        // The encoded form goes into the signature and into the body, so the value that was signed
        // is the value that is sent.
        String enAccID = URLEncoder.encode(AccID);
        // Fields are joined with no separators in a fixed order (encoded AccID, Uid, the constant,
        // time, Token), and this order must match the server's check.
        String signData = enAccID + Uid + "YOUR_SIGN_SECRET" + String.valueOf(Time) + Token;

        String sign = md5(signData);

        if (testMode) {
            this.url = "https://sdk-test.example/auth_sdk/GetSerNum/";
        } else {
            this.url = "https://sdk.example/auth_sdk/GetSerNum/";
        }

        // Posts the fields as form parameters and hands the response string to a ResponseCallback
        // built with this activity, not to parseEvents.
        Ion.with(this).load("POST", this.url).setBodyParameter("AccID", enAccID).setBodyParameter("Uid", Uid).setBodyParameter("Token", Token).setBodyParameter("ServerID", this.serverId).setBodyParameter("timecall", String.valueOf(Time)).setBodyParameter("GameID", gameId).setBodyParameter("SerID", selectedSerId).setBodyParameter("sign", sign).asString().setCallback(new ResponseCallback(this));
    }


    /**
     * Handles the list response. The exception argument is never checked, so a malformed body
     * fails inside the try and ends in the generic error dialog.
     */
    private void parseEvents(Exception e, String result) {

        // Dismissed before parsing so the spinner goes away whether parsing succeeds or fails.
        progressDialog.dismiss();

        try {
            JSONObject auth_desc = new JSONObject(result);

            String auth = auth_desc.getString("auth");
            String desc = auth_desc.getString("desc");

            // All three lists are replaced on every response, so the old contents are gone before
            // the new ones are parsed.
            names = new ArrayList<>();
            memos = new ArrayList<>();
            serIds = new ArrayList<>();

            // auth arrives as a string, and parseInt throws on a non-numeric value, which also
            // ends in the catch block.
            if (Integer.parseInt(auth) == 1){
                JSONArray auth_Array = auth_desc.getJSONArray("desc");
                for (int i = 0; i < auth_Array.length(); ++i) {
                    JSONObject jsonObject = auth_Array.getJSONObject(i);
                    // These fields are reused on each loop pass and keep the last event's values
                    // after the loop.
                    serId = jsonObject.getString("SerID");
                    serName = jsonObject.getString("SerName");
                    serMemo = jsonObject.getString("SerMemo");

                    serIds.add(serId);
                    names.add(serName);
                    memos.add(serMemo);

                }

                // The adapter wraps the names list directly, so spinner positions match list
                // indexes.
                adapter = new ArrayAdapter<>(RewardPage.this,
                        spinnerLayoutId, names);
                adapter.setDropDownViewResource(spinnerLayoutId);

                rewardSpinner.setAdapter(adapter);
                // Selects the first entry so a memo and a valid position exist without any user
                // action.
                rewardSpinner.setSelection(0);
                rewardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#3c8cac"));
                        rewardSpinner.setSelection(i);
                        // Index i is valid because memos runs parallel to the names in the
                        // adapter.
                        contentText.setText(memos.get(i));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

            } else {
                // Any auth other than 1 is treated as a refusal, and desc is shown as the message.
                showDialog("領獎中心" , desc);
            }
        } catch (Exception ex) {
            showDialog("領獎中心" , "錯誤:讀取活動出現錯誤");
        }

    }

    /**
     * Hashes the string's bytes in the platform default charset and formats each byte as two hex
     * digits, so 16 bytes give 32 characters. For example, byte 0x0A becomes "0A" and then "0a".
     * It returns an empty string if hashing throws.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();

            for (int index = 0; index < messageDigest.length; ++index) {
                byte aMessageDigest = messageDigest[index];
                hexString.append(String.format("%02X", aMessageDigest));
            }

            return hexString.toString().toLowerCase();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Copies whatever the serial-number view currently shows, including an empty string.
     */
    private void onCopyClicked(View view) {
        if (serialNumberText.getText().toString() != null) {
            ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            ClipData myClip = ClipData.newPlainText("label", serialNumberText.getText().toString());
            myClipboard.setPrimaryClip(myClip);
        }
    }

    /**
     * Called as the dialog's listener. It only closes the dialog and leaves the page open.
     */
    @Override
    public void onDismiss() {
        dialog.dismiss();
    }

    /**
     * Uses the same signature scheme as onGetCodeClicked but sends no ServerID or SerID, and its
     * response goes to parseEvents.
     */
    public final void loadEvents(String Gameid) {
        progressDialog = ProgressDialog.show(this, "讀取活動清單中", "請稍候");

        String Uid = this.getUid();
        String AccID = this.getAccId();
        String Token = this.getToken();
        long Time = System.currentTimeMillis() / 1000L;
        String enAccID = URLEncoder.encode(AccID);
        String signData = enAccID + Uid + "YOUR_SIGN_SECRET" + String.valueOf(Time) + Token;

        String sign = md5(signData);

        if (testMode) {
            this.url = "https://sdk-test.example/auth_sdk/SerEvent/";
        } else {
            this.url = "https://sdk.example/auth_sdk/SerEvent/";
        }

        Ion.with(this).load("POST", url).setBodyParameter("AccID", enAccID).setBodyParameter("Uid", Uid).setBodyParameter("Token", Token).setBodyParameter("timecall", String.valueOf(Time)).setBodyParameter("GameID", Gameid).setBodyParameter("sign", sign).asString().setCallback((e, result) -> parseEvents(e, result));
    }

    /**
     * Chooses preference keys by LoginType: 4 reads "AccID", 7 reads "AccID_7", and any other
     * value reads "AccID_0". A missing LoginType reads as 0. An absent key yields an empty string.
     */
    public final String getAccId() {
        SharedPreferences pre = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = pre.getInt("LoginType", 0);
        String AccID = "";
        if (loginType == 4) {
            AccID = pre.getString("AccID", "");
        } else if (loginType == 7) {
            AccID = pre.getString("AccID_7", "");
        } else {
            AccID = pre.getString("AccID_0", "");
        }
        return AccID;
    }

    /**
     * Same LoginType key scheme as getAccId, applied to the Token keys.
     */
    public final String getToken() {
        SharedPreferences pre = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = pre.getInt("LoginType", 0);
        String Token = "";
        if (loginType == 4) {
            Token = pre.getString("Token", "");
        } else if (loginType == 7) {
            Token = pre.getString("Token_7", "");
        } else {
            Token = pre.getString("Token_0", "");
        }
        return Token;
    }

    /**
     * Same LoginType key scheme as getAccId, applied to the Uid keys.
     */
    public final String getUid() {
        SharedPreferences pre = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = pre.getInt("LoginType", 0);
        String Uid = "";
        if (loginType == 4) {
            Uid = pre.getString("Uid", "");
        } else if (loginType == 7) {
            Uid = pre.getString("Uid_7", "");
        } else {
            Uid = pre.getString("Uid_0", "");
        }
        return Uid;
    }

    /**
     * Back returns RESULT_OK, the same result as the close button.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Window features are requested before setContentView, as Android requires. The intent must
     * carry the GAME_ID and server_id extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layouts and views are looked up by resource name in the running package, and
        // getIdentifier returns 0 when a name is absent.
        layoutId = getResources().getIdentifier("reward","layout", this.getPackageName());
        this.setContentView(layoutId);

        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle intentData = this.getIntent().getExtras();
        gameId = intentData.getString("GAME_ID");
        serverId = intentData.getString("server_id");


        int rewardSpinnerid = getResources().getIdentifier("rewardspinner", "id", this.getPackageName());
        int closeButtonid = getResources().getIdentifier("close","id", this.getPackageName());
        int btnGetCodeid = getResources().getIdentifier("btnGetcode", "id", this.getPackageName());
        int btnCopyCodeid = getResources().getIdentifier("btnCopycode", "id", this.getPackageName());
        int contentTextid = getResources().getIdentifier("Content", "id", this.getPackageName());
        int serialNumberTextid = getResources().getIdentifier("serialNumber", "id", this.getPackageName());

        spinnerLayoutId = getResources().getIdentifier("spinner" ,"layout" , this.getPackageName());


        rewardSpinner = findViewById(rewardSpinnerid);
        closeButton = findViewById(closeButtonid);
        getCodeButton = findViewById(btnGetCodeid);
        copyCodeButton = findViewById(btnCopyCodeid);
        contentText = findViewById(contentTextid);
        serialNumberText = findViewById(serialNumberTextid);

        closeButton.setOnClickListener(view -> onCloseClicked(view));
        getCodeButton.setOnClickListener(view -> onGetCodeClicked(view));
        copyCodeButton.setOnClickListener(view -> onCopyClicked(view));

        // Runs last because parseEvents binds to rewardSpinner, which must already be found.
        loadEvents(gameId);

    }
}
