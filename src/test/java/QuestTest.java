/*
 * Walks one new game through all four quest stages, talking to each stage's NPC and checking the
 * message scene, the stage number and each reward, then reads the saint's dialogue once money is
 * set to 10000000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The quest line, from NPC 1's task to the saint's last lines. */
public class QuestTest extends Phone {

    public QuestTest() throws Exception {
    }

    /** Talks to the NPC in front, checks the quest's message, and closes it. */
    private void talkFor(int stage, String message) throws Exception {
        talk();
        assertEquals(26, scene());
        assertEquals(message, get(game, "message"));
        assertEquals(stage, num(game, "questStage"));
        press(SELECT);
    }

    @Test
    public void questLineRunsThroughItsFourStages() throws Exception {
        newGame();
        goX(80);
        walkToStop(UP);
        talkFor(1, "得到新任务：寻找亨利叔父");

        goX(120);
        hold(DOWN, () -> mapId() == 3);
        goY(189);
        goX(423);
        walkToStop(UP);
        talkFor(2, "任务完成，得到一艘帆船");
        // Stage 2's reward is a ship.
        assertEquals(1, num(player(), "shipCount"));

        goX(264);
        hold(UP, () -> mapId() == 5);
        hold(UP, () -> num(player(), "kind") == 1);
        goX(80);
        hold(UP, () -> num(player(), "kind") == 0);
        hold(UP, () -> mapId() == 4);
        goX(264);
        hold(UP, () -> mapId() == 2);
        goX(71);
        walkToStop(UP);
        talkFor(3, "任务完成，得到10000金币");
        // A new game's 5000 plus the stage's 10000.
        assertEquals(15000, num(player(), "money"));

        goX(120);
        hold(DOWN, () -> mapId() == 3);   // the palace's door leads to town
        goX(264);
        hold(UP, () -> mapId() == 5);
        sailToIsland();
        walkToStop(UP);
        talkFor(4, "任务完成，得到一枚宝石");
        // Stage 4's reward is found by findNode with arguments 2 and 2.
        assertNotNull(call(player(), "findNode", 2, 2));

        set(player(), "money", 10000000);
        // With that much money, talking and one more SELECT leave the saint's dialogue holding the
        // lines checked below.
        talk();
        press(SELECT);
        String[] lines = (String[]) get(get(game, "selectedNpc"), "dialogue");
        assertEquals("守灵圣女：你真的筹集到了1000万金币？", lines[0]);
    }
}
