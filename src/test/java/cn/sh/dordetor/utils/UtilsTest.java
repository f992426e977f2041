/*
 * Checks the SDK's static helpers. Covered are SDKUtils' reflection calls and field access, which
 * return null instead of throwing, the JSON round trip, and the safe-area calculation on both
 * sides of API 28. It also covers UnityMessageSender's key-value packing and the format of
 * LogUtils' log lines.
 */
package cn.sh.dordetor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.Host;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void reflectionCallsMethodsAndSetsFieldsAndGivesNullOnFailure() {
        // Methods are looked up by name and argument at run time; a missing class or method gives
        // null.
        assertEquals(42, SDKUtils.callStaticFunction("java.lang.Integer", "parseInt", "42"));
        assertEquals("bc", SDKUtils.callFunction("abc", "substring", 1));
        assertNull(SDKUtils.callStaticFunction("no.such.Type", "run"));
        assertNull(SDKUtils.callFunction("abc", "noSuchMethod"));

        SafeAreaInfo info = new SafeAreaInfo();
        SDKUtils.setField(info, "width", 7);
        assertEquals(7, SDKUtils.getField(info, "width"));
        assertNull(SDKUtils.getField(info, "noSuchField"));
        // showStackTrace is a process-wide static, so the finally block puts back true for the
        // tests that follow.
        SDKUtils.setStaticField("cn.sh.dordetor.utils.LogUtils", "showStackTrace", false);
        try {
            assertEquals(false, SDKUtils.getStaticField("cn.sh.dordetor.utils.LogUtils", "showStackTrace"));
        } finally {
            LogUtils.showStackTrace = true;
        }
        // Decoding into a raw HashMap gives numbers back as Double, so the integer 1 comes back as
        // 1.0.
        Map<String, Double> map = SDKUtils.fromJson(SDKUtils.toJson(Map.of("a", 1)), HashMap.class);
        assertEquals(1.0, map.get("a"), 0);
    }

    @Test
    @Config(qualifiers = "w720dp-h360dp-mdpi")
    public void theSafeAreaIsNullFromApi28AndGivesInsetsBelowItForWideScreens() throws Exception {
        Host.launch();
        // At the run's own SDK level, 28 or above, the method returns null.
        assertNull(SDKUtils.getSafeArea(10, 20, 1.8f));
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 27 reaches the older branch; the finally block restores the real
        // value so later tests aren't affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            JSONObject area = new JSONObject(SDKUtils.getSafeArea(10, 20, 1.8f));
            assertEquals(10, area.getInt("x"));
            assertEquals(20, area.getInt("y"));
            // The area keeps the x and y passed in and has the screen's 2.0 ratio.
            assertEquals(2.0, area.getDouble("width") / area.getDouble("height"), 0.01);
            // With 2.5 in place of 1.8 as the last argument, the result is null again.
            assertNull(SDKUtils.getSafeArea(10, 20, 2.5f));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void messagesPackKeysAndValuesAndOddListsGiveNull() throws Exception {
        UnityMessageSender.sendMessageToUnity("PlatformSDK", "raw text");
        // Everything after the message type is a list of key, value pairs. The repeated type key
        // keeps its later value, OnPay, and two keys remain in all.
        UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnLogin", "code", 0, "type", "OnPay");
        // An odd-length list can't be paired, so no message part is added and only messageType is
        // sent.
        UnityMessageSender.sendMessageToUnity("PlatformSDK", "type", "OnLogin", "code");
        assertEquals("raw text", Host.unityMessages().get(0).getString("message"));
        JSONObject packed = Host.unityMessages().get(1).getJSONObject("message");
        assertEquals("OnPay", packed.getString("type"));
        assertEquals(2, packed.length());
        assertEquals("{\"messageType\":\"PlatformSDK\"}", Host.unityMessages().get(2).toString());
        assertNull(UnityMessageSender.packIntoMap("a", 1, "b"));
        // A null key also gives null.
        assertNull(UnityMessageSender.packIntoMap(null, 1));
        // A list that can't be paired packs to the JSON text null.
        assertEquals("null", UnityMessageSender.packIntoJson("a"));

        LogUtils.Log("hello");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("[dordetor-log-utils]");
        // LogUtils writes the value JSON-encoded, so a string is logged with its quotes.
        assertEquals("\"hello\"", logged.get(logged.size() - 1).msg);
    }
}
