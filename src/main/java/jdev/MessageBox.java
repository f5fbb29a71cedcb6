package jdev;

import javax.microedition.lcdui.Graphics;

final class MessageBox {
    private static MessageBox instance;
    byte portrait;
    String speakerName;

    static MessageBox getInstance(GameStage g) {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    void show(String text, short[] frame, int style) {
    }

    boolean confirm(String text, int style) {
        return false;
    }

    int choose(String title, String[] options) {
        return -1;
    }

    void flush() {
    }

    void close() {
    }

    void paint(Graphics g) {
    }
}
