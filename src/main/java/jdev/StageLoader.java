package jdev;

final class StageLoader {
    private static StageLoader instance;

    static StageLoader obtain(GameUtil core, GameStage g) {
        if (instance == null) {
            instance = new StageLoader();
        }
        return instance;
    }

    boolean send(int type, String number, String body, String prompt, int count, int counterIdx) {
        return false;
    }
}
