/*
 * Checks SMS billing end to end: key presses fed through Phone.answer answer the confirm dialogs,
 * and the counters a send updates (core.timers, hitCount, ranks, core.states, gold) are read
 * afterwards. A purchase only goes through once connect() registers the proxy network, and
 * disconnect removes it after each test so the next one starts unpaid.
 */
package jdev;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** SMS billing and the trial: the phone answers unpaid; only this test's own network lets an SMS through. */
public class BillingTest {
    private Object network;
    private final List<String> sent = new ArrayList<String>();

    /** A network of this test that delivers every SMS: it records each address and text. */
    private void connect() {
        // One proxy acts as connector, connection and message at once. It returns itself from open
        // and newMessage so StageLoader's casts hold, and it records the URL and then the payload
        // text, so sent.get(0) is the address and sent.get(1) the body.
        network = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ConnectorDelegate.class, MessageConnection.class, TextMessage.class}, (proxy, method, args) -> {
                    if (method.getName().equals("open") || method.getName().equals("setPayloadText")) {
                        sent.add((String) args[0]);
                    }
                    return method.getName().equals("open") || method.getName().equals("newMessage") ? proxy : null;
                });
        ImplFactory.registerGCF("sms", network);
    }

    @After
    public void disconnect() {
        if (network != null) {
            ImplFactory.unregistedGCF("sms", network);
        }
    }

    @Test(timeout = 30000)
    public void smsAsksThePriceAndGoesUnpaidOnThePhone() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = Phone.newGame(core);
        Phone.answer(core, () -> assertFalse(stage.sendSms(7, " IF8", 1, 7)), -5);
        assertEquals(0, core.timers[7]);
        assertEquals(0, stage.hitCount);
        connect();
        // With the network on, the right soft key declines the price, so nothing is opened and
        // sent stays empty.
        Phone.answer(core, () -> assertFalse(stage.sendSms(7, " IF8", 1, 7)), -7);
        assertTrue(sent.isEmpty());
        // Once confirmed, the single SMS counts once in timers[7] (counterIdx 7), once in
        // hitCount, and once in ranks[7][0] through refreshRank(7, true).
        Phone.answer(core, () -> assertTrue(stage.sendSms(7, " IF8", 1, 7)), -5, -5);
        assertEquals("sms://0001", sent.get(0));
        assertEquals("YX01", sent.get(1));
        assertEquals(1, core.timers[7]);
        assertEquals(1, stage.hitCount);
        assertEquals(1, stage.ranks[7][0]);
    }

    @Test(timeout = 30000)
    public void theDenDoorOffersTheFullVersionAndLetsNoTrialThroughWhileUnpaid() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = ShopTest.camp(core);
        Phone.answer(core, () -> ScriptTest.unit(stage, 10).tryAct(4, 0), -5, -5, -5);
        assertEquals(0, core.states[6]);
        assertEquals(0, stage.player.gold);
        assertEquals(11, stage.statValue(2, 0, false));
    }

    @Test(timeout = 30000)
    public void onThisTestsNetworkAPurchaseGoesThroughAndTheActivationTurnsTheFullVersionOn() throws Exception {
        GameUtil core = Phone.core();
        GameStage stage = ShopTest.camp(core);
        connect();
        // State 13 is the secrets shop. One row down is bought with two confirms, and two right
        // soft keys then lead back through the menu to play (4).
        stage.statValue(0, 13, true);
        stage.update(0);
        stage.update(-2);
        Phone.answer(core, () -> stage.update(-5), -5, -5);
        assertEquals(4, core.states[1]);
        stage.update(-7);
        stage.update(-7);
        assertEquals(4, stage.statValue(0, 0, false));

        // The activation takes five fires and is the second SMS counted. It sets states[6], and
        // after it the den door leads to scene 13 instead of staying in 11.
        Phone.answer(core, () -> ScriptTest.unit(stage, 8).tryAct(4, 0), -5, -5, -5, -5, -5);
        assertEquals(1, core.states[6]);
        assertEquals(15000, stage.player.gold);
        assertEquals(2, stage.hitCount);
        ScriptTest.unit(stage, 10).tryAct(4, 0);
        assertEquals("the den", 13, stage.statValue(2, 0, false));
    }
}
