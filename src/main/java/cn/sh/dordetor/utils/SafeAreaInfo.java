/*
 * Holder that Gson serializes in getSafeArea: the x,y offsets and display width and height, all in
 * pixels.
 */
package cn.sh.dordetor.utils;

class SafeAreaInfo {
    public int x;
    public int y;
    public int width;
    public int height;

}
