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

    // the panel sprite of screen frame, centred on the screen
    void drawHeader(Graphics g, int frame, int sub) {
        GameUtil.drawSprite(g, GameUtil.frameImage, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, frame, -1, null);
    }

    // soft-key labels at x and screenWidth - x: type 3 OK and back, 2 back only
    void drawButton(Graphics g, int x, int y, int type) {
        int left = Math.min(x, GameUtil.screenWidth - x);
        String[] labels = GameUtil.split(config.getText(1, 2), '/');
        if (type == 3) {
            GameUtil.drawText(labels[0], left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.LEFT);
        }
        GameUtil.drawText(labels[1], GameUtil.screenWidth - left, y - 6, g, 0xFFFFFF, 0x5A362C, Graphics.TOP | Graphics.RIGHT);
    }

    // the distance between two layout points of the panel sprites
    int layout(int frameA, int anchorA, int frameB, int anchorB, boolean vertical) {
        short[] a = GameUtil.layoutBox(null, GameUtil.frameImage, 0, 0, frameA, anchorA);
        short[] b = GameUtil.layoutBox(null, GameUtil.frameImage, 0, 0, frameB, anchorB);
        return vertical ? b[1] - a[1] : b[0] - a[0];
    }

    // leaves the overlay and goes back to play
    void back() {
        game.overlays.removeAllElements();
        game.overlays.trimToSize();
        current = -1;
        game.statValue(0, 4, true);
        game.drawn = false;
        game.dirtyFlags = 127;
        config.refresh();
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
