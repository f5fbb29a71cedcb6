package jdev;

final class Purchase {
    private GameStage game;

    Purchase(GameStage g) {
        game = g;
    }

    void load() {
    }

    void load(boolean confirm) {
    }

    void commit() {
    }

    boolean restore() {
        return false;
    }
}
