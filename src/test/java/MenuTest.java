/*
 * Plays the menus with Phone's key helpers and checks scene numbers and game fields: exit ending
 * the loop and the MIDlet, the info screens, the music toggle seen in the player's state, the game
 * and system menus' screens, and saves loaded in the same run and after a restart that keeps the
 * emulator's record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The main, game and system menus, music, and saving and loading. */
public class MenuTest extends Phone {

    public MenuTest() throws Exception {
    }

    /**
     * Null once the game has released its music, as after exit.
     */
    private Player musicPlayer() {
        return (Player) get(get(game, "midiPlayer"), "player");
    }

    private boolean musicOn() {
        return ((Boolean) get(game, "musicOn")).booleanValue();
    }

    /** Saves through the system menu's first entry. */
    private void save() throws Exception {
        // The system menu must open with its cursor on the save entry; scene 22 is the save
        // screen, and its SELECT saves and returns to the map.
        press(RIGHT_SOFT);
        press(SELECT);
        assertEquals(22, scene());
        press(SELECT);
        assertEquals(3, scene());
    }

    @Test
    public void exitEndsTheLoopReleasesMusicAndDestroysTheMidlet() throws Exception {
        for (int i = 0; i < 5; i++) press(DOWN);
        // press would then wait on frameStart, which stops changing once the loop ends, and would
        // time out after 30 seconds.
        display().keyPressed(SELECT);   // no frame follows to settle on
        waitFor(() -> get(game, "gameThread") == null);
        assertNull(musicPlayer());
        // Destroying the MIDlet makes the emulator drop it as the current one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void creditsAndControlsGoBackOnTheRightSoftKey() throws Exception {
        for (int i = 0; i < 4; i++) press(DOWN);
        press(SELECT);
        assertEquals(23, scene());
        press(RIGHT_SOFT);
        assertEquals(2, scene());
        for (int i = 0; i < 3; i++) press(DOWN);
        press(SELECT);
        assertEquals(4, scene());
        press(RIGHT_SOFT);
        assertEquals(2, scene());
    }

    @Test
    public void musicScreenTurnsMusicOffAndOn() throws Exception {
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(11, scene());
        // The player changes state asynchronously, so each check polls.
        waitFor(() -> musicPlayer().getState() == Player.STARTED);
        press(SELECT);
        assertFalse(musicOn());
        waitFor(() -> musicPlayer().getState() != Player.STARTED);
        press(LEFT_SOFT);
        assertTrue(musicOn());
        waitFor(() -> musicPlayer().getState() == Player.STARTED);
        press(RIGHT_SOFT);
        assertEquals(2, scene());
    }

    @Test
    public void loadWithoutSaveShowsNoSavesOrStartsWhereANewGameDoes() throws Exception {
        press(SELECT);
        assertEquals(5, scene());
        press(RIGHT_SOFT);
        assertEquals(2, scene());
        // An empty store holds no save, so loading falls back to a new game's start in area 1 at y
        // 288.
        RecordStore.openRecordStore("seafaring", true).closeRecordStore();   // a store whose save failed
        press(SELECT);
        assertEquals(3, scene());
        assertEquals(1, mapId());
        assertEquals(288, num(player(), "y"));
    }

    @Test
    public void gameMenuShowsStatusCargoShipsAndTask() throws Exception {
        newGame();
        call(player(), "addItem", 4, 1, 1);
        // With no NPC in reach this SELECT changes nothing.
        press(SELECT);   // nobody near: no NPC is selected
        press(LEFT_SOFT);
        press(SELECT);
        assertEquals(15, scene());
        String status = drawnText("drawStats");
        // The ship from addItem(4, 1, 1) lifts a new game's capacity of 1000 to 2000.
        assertTrue(status, status.contains("金钱：5000") && status.contains("拥有船只：1") && status.contains("负重：0/2000"));
        press(SELECT);
        call(player(), "addItem", 5, 6, 1);
        press(LEFT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals(17, scene());
        // Holds DOWN for three frames; the condition only waits.
        hold(DOWN, () -> {
            frames(3);
            return true;
        });
        press(SELECT);
        assertFalse((Boolean) get(game, "amountBoxOpen"));
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(21, scene());
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        press(UP);
        press(SELECT);
        assertEquals(16, scene());
        // With questStage 0 the quest text reports no task.
        assertTrue(drawnText("drawQuestText").contains("当前没有任务"));
        press(RIGHT_SOFT);
        assertEquals(3, scene());
    }

    @Test
    public void systemMenuTogglesMusicListsNpcsAndLeaves() throws Exception {
        newGame();
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertFalse(musicOn());
        press(DOWN);
        press(SELECT);
        assertEquals(18, scene());
        // Picking the first NPC returns to the map with that NPC selected and its name shown.
        press(SELECT);
        assertEquals(3, scene());
        assertTrue((Boolean) get(game, "showingNpcInfo"));
        assertEquals("罗·贝拉", get(get(game, "selectedNpc"), "name"));
        press(RIGHT_SOFT);   // first hides the NPC's name
        assertFalse((Boolean) get(game, "showingNpcInfo"));
        press(RIGHT_SOFT);
        press(UP);
        press(SELECT);
        assertEquals(2, scene());
        // Leaving to the main menu drops the map.
        assertNull(map());
        newGame();
        assertEquals(1, mapId());
    }

    @Test
    public void loadRestoresTheSavedGameOnTheIsland() throws Exception {
        newGame();
        call(player(), "addItem", 4, 1, 1);
        call(player(), "addItem", 5, 6, 4);
        set(game, "questStage", 3);
        toSea();
        sailToIsland();
        goY(300);
        int x = num(player(), "x"), y = num(player(), "y");
        save();
        set(player(), "money", 1);
        // After money is changed to 1, these keys load the save from the system menu.
        press(RIGHT_SOFT);
        press(UP);
        press(SELECT);
        press(SELECT);
        assertEquals(3, scene());
        assertEquals(6, mapId());
        assertEquals(x, num(player(), "x"));
        assertEquals(y, num(player(), "y"));
        // The save was made ashore, so the load puts the player on foot.
        assertEquals(0, num(player(), "kind"));
        assertEquals(5000, num(player(), "money"));
        assertEquals(1, num(player(), "shipCount"));
        assertEquals(4, num(get(player(), "cargoHead"), "stock"));
        assertEquals(3, num(game, "questStage"));
        assertEquals(2, num(get(game, "npcList"), "typeId"));   // the saint
    }

    @Test
    public void loadFindsTheSaveAfterARestart() throws Exception {
        newGame();
        goY(200);
        save();
        // The restarted emulator is given the first run's store manager, so the restarted game
        // finds the save made before stop().
        RecordStoreManager phoneStorage = MIDletBridge.getRecordStoreManager();
        stop();
        Phone restarted = new Phone();
        try {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(phoneStorage);
            assertNotSame(game, restarted.game);
            restarted.press(SELECT);
            assertEquals(3, restarted.scene());
            assertEquals(1, restarted.mapId());
            // goY(200) stops at the first y at or below 200: 18 steps of 5 from 288 give 198.
            assertEquals(198, num(restarted.player(), "y"));
        } finally {
            restarted.stop();
        }
    }
}
