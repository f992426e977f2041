/*
 * Sends messages to Unity by calling UnitySendMessage on the PluginMessageProcessor object's
 * OnExecutePluginMessage method with a JSON string. Messages are built from alternating key/value
 * arguments, packed into HashMaps and serialized by Gson. Both send paths produce an outer object
 * with the keys messageType and message.
 */
package cn.sh.dordetor.utils;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class UnityMessageSender {
    private static String messageReceiver = "PluginMessageProcessor";
    private static String messageExecuteFunc = "OnExecutePluginMessage";

    /**
     * Chosen only for exactly two String arguments; the body stays a JSON string, e.g.
     * {"messageType":"X","message":"body"}. A call like ("PERMISSION","type","OnGranted") has
     * three arguments and picks the varargs overload.
     */
    public static void sendMessageToUnity(String messageType, String messageBody) {
        String message = UnityMessageSender.packIntoJson("messageType", messageType, "message", messageBody);
        LogUtils.Log("sendMessageToUnity: " + message);
        UnityPlayer.UnitySendMessage(messageReceiver, messageExecuteFunc, message);
    }

    /**
     * messageBody must alternate keys and values; it becomes a nested JSON object under "message".
     */
    public static void sendMessageToUnity(String messageType, Object... messageBody) {
        String message = UnityMessageSender.packIntoUnityMessage(messageType, messageBody);
        LogUtils.Log("sendMessageToUnity: " + message);
        UnityPlayer.UnitySendMessage(messageReceiver, messageExecuteFunc, message);
    }

    public static String packIntoUnityMessage(String messageType, Object... messageBody) {
        try {
            HashMap<String, Object> messageMap = UnityMessageSender.packIntoMap("messageType", messageType, "message",
                    UnityMessageSender.packIntoMap(messageBody));
            String message = new Gson().toJson(messageMap);
            LogUtils.Log("packIntoUnityMessage " + message);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("packIntoUnityMessage error: " + e.getMessage());
            // On failure the empty string is returned, and the callers still send it to Unity.
            return "";
        }
    }

    /**
     * Pairs even indices as keys (via toString) with the following values. For example
     * ("type","OnDenied") gives {type=OnDenied}, and a repeated key keeps its last value. An odd
     * count or a null key logs an error and returns null.
     */
    public static HashMap<String, Object> packIntoMap(Object... messageInKeyValueGroup) {
        try {
            if (messageInKeyValueGroup.length % 2 == 0) {
                HashMap<String, Object> resultMap = new HashMap<>();
                for (int i = 0; i < messageInKeyValueGroup.length; i += 2) {
                    resultMap.put(messageInKeyValueGroup[i].toString(), messageInKeyValueGroup[i + 1]);
                }
                return resultMap;
            } else {
                LogUtils.Log("packIntoMap error: messageInKeyValueGroup.length % 2 != 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("packIntoMap error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Builds a flat object, with no nesting, from the given key/value pairs.
     */
    public static String packIntoJson(Object... messageAndTitle) {
        try {
            HashMap<String, Object> messageMap = UnityMessageSender.packIntoMap(messageAndTitle);
            String message = new Gson().toJson(messageMap);
            LogUtils.Log("packIntoJson " + message);
            return message;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.Log("packIntoJson error: " + e.getMessage());
            return "";
        }
    }
}
