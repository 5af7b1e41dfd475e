/*
 * Plays new games with Phone's key helpers and checks, through the game's fields, where moves end:
 * five-pixel steps stopped by edges, walls and NPCs, a view that follows the player, doors with
 * fixed arrivals, and a harbour that turns back a player without a ship and boards one who has a
 * ship.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, walking, doors, and the harbours with and without a ship. */
public class MapTest extends Phone {

    public MapTest() throws Exception {
    }

    private void assertAt(int area, int x, int y) {
        assertEquals(area, mapId());
        assertEquals(x, num(player(), "x"));
        assertEquals(y, num(player(), "y"));
    }

    @Test
    public void newGameStartsAtHomeOnFoot() throws Exception {
        newGame();
        assertAt(1, 120, 288);
        assertEquals(0, num(player(), "kind"));
        assertEquals(5000, num(player(), "money"));
        assertEquals(1000, num(player(), "capacity"));
        assertEquals(1, num(game, "npcCount"));
    }

    @Test
    public void walkingMovesByFiveAndStopsAtEdgeWallAndNpc() throws Exception {
        newGame();
        // Holding until y is 270 or less takes at least four steps from 288, and any number of
        // steps leaves a multiple of 5.
        hold(KEY_2, () -> num(player(), "y") <= 270);
        assertEquals(0, (288 - num(player(), "y")) % 5);
        assertTrue(walkToStop(UP));
        assertEquals(23, num(player(), "y"));   // the map's top edge
        assertTrue(walkToStop(KEY_4));
        assertEquals(20, num(player(), "x"));   // the wall tiles of column 0
        goX(80);
        assertTrue(walkToStop(DOWN));
        assertEquals(83, num(player(), "y"));   // NPC 1 stands at (80, 112)
        // NPC 1 is right below, so nothing moves and walkToStop returns false.
        assertFalse(walkToStop(DOWN));

        goX(120);
        hold(DOWN, () -> mapId() == 3);
        int offsetX = num(map(), "offsetX");
        goX(200);
        // Moving right lowers offsetX, which stays at 0 or below.
        assertTrue(num(map(), "offsetX") < offsetX);
        assertEquals(120, num(player(), "x") + num(map(), "offsetX"));   // the view follows the player
    }

    @Test
    public void doorsLoadTheOtherAreaAtItsArrival() throws Exception {
        newGame();
        hold(DOWN, () -> mapId() == 3);
        assertAt(3, 144, 384);
        assertEquals(10, num(game, "npcCount"));
        goX(120);
        hold(UP, () -> mapId() == 1);
        assertAt(1, 120, 288);
        toSea();
        assertAt(5, 376, 612);
        assertEquals(0, num(game, "npcCount"));
        hold(DOWN, () -> mapId() == 3);
        // The sea's door back to town arrives at a different point from the home door's.
        assertAt(3, 264, 44);
    }

    @Test
    public void harbourWithoutShipPushesBack() throws Exception {
        newGame();
        toSea();
        hold(UP, () -> scene() == 26);
        assertEquals("没有船只不能出海", get(game, "message"));
        assertEquals(504, num(player(), "y"));
        assertEquals(0, num(player(), "kind"));
        // SELECT closes the message and returns to the map.
        press(SELECT);
        assertEquals(3, scene());
    }

    @Test
    public void harbourWithShipBoardsSailsOnWaterAndLands() throws Exception {
        newGame();
        call(player(), "addItem", 4, 1, 1);
        toSea();
        hold(UP, () -> num(player(), "kind") == 1);
        assertAt(5, 368, 472);
        walkToStop(UP);
        // True because the ship moved left before the land stopped it.
        assertTrue(walkToStop(LEFT));
        assertEquals(128, num(player(), "x"));   // the land west of column 8 stops the ship
        goY(195);
        goX(80);
        // Sailing up into the shore lands the player, so kind is 0 again.
        hold(UP, () -> num(player(), "kind") == 0);
        assertAt(5, 72, 168);
    }
}
