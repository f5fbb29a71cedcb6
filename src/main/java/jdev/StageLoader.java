package jdev;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** The SMS billing: asks the player to confirm the price, sends the SMS through the phone and counts it. */
final class StageLoader {
    private static StageLoader instance;
    private GameUtil core;
    private GameStage game;

    static StageLoader obtain(GameUtil core, GameStage g) {
        if (instance == null) {
            instance = new StageLoader();
        }
        instance.core = core;
        instance.game = g;
        return instance;
    }

    // sends count text messages (type 0) of body to number; each one that goes through counts in
    // core.timers[counterIdx] (-1 none) and hitCount; true when all of them went through
    boolean send(int type, String number, String body, String prompt, int count, int counterIdx) {
        if (!MessageBox.getInstance(game).confirm(prompt, 0)) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            try {
                MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
                TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(body);
                conn.send(message);
                conn.close();
            } catch (Exception e) {
                return false;
            }
            if (counterIdx >= 0) {
                core.timers[counterIdx]++;
            }
            game.hitCount++;
            game.refreshRank(7, true);
        }
        return true;
    }
}
