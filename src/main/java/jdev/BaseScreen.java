package jdev;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen {
    static byte current = -1;
    static byte transition;
    GameStage game;
    GameUtil config;
    byte[] layout;
    short itemCount;
    short selected;
    byte quantity;
    byte subMode;
    byte[][] items;
    byte pendingAction;
    byte mode;

    BaseScreen(GameStage g) {
        game = g;
        transition = current;
        layout = new byte[3];
    }

    void drawHeader(Graphics g, int frame, int sub) {
    }

    void drawButton(Graphics g, int x, int y, int type) {
    }

    int layout(int frameA, int anchorA, int frameB, int anchorB, boolean vertical) {
        return 0;
    }

    void back() {
    }

    int moveCursor(int sel, int rowCount, int cols, int lastIndex, int key) {
        return sel;
    }

    void adjustSlot(int itemId, int slotType, int sign) {
    }

    void setSlot(byte[] slot, int sign, int slotIndex) {
    }

    // ---- shop and crafting lists ----

    void setMode(int list) {
    }

    boolean tryPurchase(byte[] item, int count) {
        return false;
    }

    void adjustStock(int id, int kind, int delta, int variant) {
    }

    int getPrice(byte[] item, int kind) {
        return 0;
    }

    byte getSlotCount(int itemId, int holes) {
        return 0;
    }

    byte[][] getRecipe(int itemId, int variant) {
        return null;
    }
}
