/*
 * Handles the server's reply to a serial-number request for a RewardPage. It first closes the
 * page's progress dialog, then parses the JSON body, and either fills the serial field or shows
 * desc in a dialog.
 */
package app.service;

import com.dordetor.softstarsdk.RewardPage;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

/**
 * Ion callback for GetSerNum: auth "1" shows the serial number in desc, any other auth shows desc in a dialog.
 */
public class ResponseCallback implements FutureCallback<String> {
    public final RewardPage rewardPage;

    public ResponseCallback(RewardPage rewardPage) {
        this.rewardPage = rewardPage;
    }

    @Override
    public void onCompleted(Exception e, String result) {
        // Runs before any parsing, so the spinner closes on every outcome, failed requests
        // included.
        rewardPage.progressDialog.dismiss();
        try {
            JSONObject auth_desc = new JSONObject(result);
            String desc = auth_desc.getString("desc");
            if (auth_desc.getString("auth").equals("1")) {
                rewardPage.serialNumberText.setText(desc);
            } else {
                rewardPage.showDialog("領獎中心", desc);
            }
        } catch (Exception ex) {
            rewardPage.showDialog("領獎中心", "錯誤:讀取活動出現錯誤");
        }
    }
}
