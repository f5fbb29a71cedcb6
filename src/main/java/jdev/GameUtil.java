package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameUtil extends Canvas implements Runnable {
    static short screenWidth;
    static short screenHeight;
    static Font font;
    static int lineHeight;
    static String linkUrl;
    static String[] texts;
    static short[][] frameImage;
    static short[][] cellBuffer;
    static short[][] iconSprite;
    static Vector textTable;
    static Vector tableB;
    short[][] markerSprite;
    short[][] sprites;
    short[][][] frames;
    int[] attributes;
    Vector critFont;
    Vector damageFont;
    Vector unitTable;
    Vector skillDefs;
    Vector bonusDefs;
    Vector chapterTable;
    byte[] states;
    byte[] timers;
    byte[] counters;
    Purchase loader;
    boolean locked;
    int mode;
    boolean autoSkip;
    int[] script;
    String[] strings;
    int nextScreen;
    Object combatScreen;
    Object menuScreen;

    protected void paint(Graphics g) {
    }

    public void run() {
    }

    static String[] split(String s, char sep) {
        return null;
    }

    static String[] wrapText(String text, int maxWidthPx, boolean b1, int i, boolean b2) {
        return null;
    }

    static void drawText(String s, int x, int y, Graphics g, int color, int outlineColor, int anchor) {
    }

    static void drawText(String s, int x, int y, Graphics g, int color, int style, int anchor, boolean flag, int n) {
    }

    static int readCell(Vector table, int row, int col, int sub, String[] out, boolean flag) {
        return 0;
    }

    static int clampIndex(int current, int count, int keyCode, int mode) {
        return current;
    }

    static String format(String text, int index) {
        return null;
    }

    static int frameIndex(int tick, int lastFrame) {
        return 0;
    }

    static boolean intersects(short[] a, short[] b) {
        return false;
    }

    static Object readArray(DataInputStream in, int n, int type) throws IOException {
        return null;
    }

    static void writeArray(DataOutputStream out, Object array, int type) throws IOException {
    }

    static void sleep(int ms) {
    }

    static void drawSprite(Graphics g, short[][] sheet, int x, int y, int anim, int frame, short[] clip) {
    }

    static short[] layoutBox(short[] out, short[][] sheet, int originX, int originY, int anim, int point) {
        return null;
    }

    static void drawFrame(Graphics g, int x, int y, int w, int h, int fillRgb, int a, int b, int c, int d, int e) {
    }

    void frameBounds(int x, int y, int frameRef, short[] out, int transform) {
    }

    int getFrameInfo(int frameRef) {
        return -1;
    }

    int getFrameRect(int rectIndex) {
        return 0;
    }

    void drawSprite(Graphics g, short[] anim, int x, int y, int frameIndex, int transform, short[] clip, int w, int h) {
    }

    void drawSprite(Graphics g, int frameRef, int x, int y, short[] clip, int transform, int w, int h) {
    }

    void drawText(Graphics g, Vector font, int x, int y, int frame, String digits, short[] clip) {
    }

    void drawBitmapText(Graphics g, int x, int y, String text, boolean flag, short[] clip, int fontAnim, int advance) {
    }

    void flush() {
    }

    void refresh() {
    }

    void tick() {
    }

    int nextKey() {
        return 0;
    }

    boolean loadScene(int sceneId, GameStage stage, boolean flag) {
        return false;
    }

    void setRunning(boolean on) {
    }

    void setSelection(int slot, int id) {
    }

    String getText(int textId, int line) {
        return null;
    }

    void leaveStage(GameStage stage) {
    }

    void returnToMenu() {
    }

    void showScreen(int id, Object res, boolean load) {
    }
}
