/*
 * Plays the shops with Phone's key helpers: talk pages line by line, the shop menu opens each of
 * its entries, buying and selling move money and cargo at the game's own prices, and purchases or
 * ship sales that would overload the player or overspend are refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking, the shop menu, buying and selling. */
public class TradeTest extends Phone {

    public TradeTest() throws Exception {
    }

    /** From a new game to the town's clothier, NPC 4, and through his talk to the shop menu. */
    private void toClothier() throws Exception {
        newGame();
        hold(DOWN, () -> mapId() == 3);
        goX(218);
        walkToStop(UP);
        talk();
        // Scene 12 is the shop menu, reached when the clothier's talk ends.
        assertEquals(12, scene());
    }

    /** From a new game to the town's ship merchant, NPC 6, facing him. */
    private void toShipMerchant() throws Exception {
        newGame();
        hold(DOWN, () -> mapId() == 3);
        goY(189);
        goX(423);
        walkToStop(UP);
    }

    private int price(int category, int basePrice) {
        // Reads the game's price table as percentages of a base price, with integer division: an
        // entry of 120 and a base of 90 give 108. Category 5 prices the clothier's goods, category
        // 4 ships.
        return ((int[]) get(game, "prices"))[category] * basePrice / 100;
    }

    @Test
    public void talkPagesLineByLineAndEndsAtOnce() throws Exception {
        newGame();
        goX(80);
        walkToStop(UP);
        press(SELECT);
        assertEquals(7, scene());
        // Keeps pressing DOWN, at most five times, until the talk moves off its first line.
        for (int i = 0; i < 5 && num(game, "textLine") == 0; i++) press(DOWN);
        assertEquals(1, num(game, "textLine"));
        assertEquals(0, num(game, "textOffset"));
        // RIGHT_SOFT ends the talk at once and resets it to its first line.
        press(RIGHT_SOFT);
        assertEquals(3, scene());
        assertEquals(0, num(game, "textLine"));
        talk();
        assertEquals(26, scene());   // the quest's first task
        press(SELECT);
        // Once the task is given, NPC 1's talk ends without the message.
        talk();
        assertEquals(3, scene());    // NPC 1 is no merchant: back to the map
    }

    @Test
    public void shopMenuWrapsAndOpensEachEntry() throws Exception {
        toClothier();
        press(UP);
        // The menu starts at 0 and wraps, so UP lands on the last entry, 3.
        assertEquals(3, num(game, "cursor"));
        press(DOWN);
        press(SELECT);
        assertEquals(7, scene());
        talk();
        assertEquals(12, scene());
        press(DOWN);
        press(SELECT);
        assertEquals(13, scene());
        press(RIGHT_SOFT);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(14, scene());
        press(RIGHT_SOFT);
        press(UP);
        press(SELECT);
        assertEquals(3, scene());
    }

    @Test
    public void buyingTakesMoneyAndAddsCargo() throws Exception {
        toClothier();
        press(DOWN);
        press(SELECT);
        press(SELECT);
        press(UP);
        press(UP);
        press(LEFT);
        press(DOWN);
        // These four presses set the quantity to 11.
        assertEquals(11, num(game, "quantity"));
        press(SELECT);
        assertEquals(24, scene());
        // 11 units at the category 5 price for a base of 90.
        assertEquals(5000 - 11 * price(5, 90), num(player(), "money"));
        Object cargo = get(player(), "cargoHead");
        assertEquals(6, num(cargo, "kind"));
        assertEquals(11, num(cargo, "stock"));
        // 88 is 11 units at 8 each.
        assertEquals(88, num(player(), "cargoWeight"));
        press(SELECT);
        assertEquals(13, scene());
    }

    @Test
    public void purchaseRefusedForWantOfRoomOrMoney() throws Exception {
        newGame();
        hold(DOWN, () -> mapId() == 3);
        walkToStop(DOWN);   // stops before the livestock merchant, NPC 11
        talk();
        press(DOWN);
        press(SELECT);
        press(SELECT);
        for (int i = 0; i < 3; i++) press(UP);
        press(SELECT);   // three sheep weigh 1320, over the capacity of 1000
        assertEquals(13, scene());
        assertEquals(0, num(player(), "cargoCount"));
        set(player(), "money", 50);
        // Money is now 50; the two DOWNs bring the choice to one sheep, so the refusal is for
        // money, not room.
        press(DOWN);
        press(DOWN);
        press(SELECT);   // one sheep costs more than 50
        assertEquals(13, scene());
        assertEquals(0, num(player(), "cargoCount"));
        assertEquals(50, num(player(), "money"));
        set(player(), "money", 5000);
        // With money restored, the same choice is bought.
        press(SELECT);
        assertEquals(24, scene());
        assertEquals(1, num(player(), "cargoCount"));
    }

    @Test
    public void sellingPaysAndRemovesTheStock() throws Exception {
        toClothier();
        call(player(), "addItem", 5, 6, 5);
        press(DOWN);
        press(DOWN);
        press(SELECT);
        press(SELECT);
        press(UP);
        // Sells two of the five, as the money and stock checks show.
        press(SELECT);
        assertEquals(25, scene());
        assertEquals(5000 + 2 * price(5, 90), num(player(), "money"));
        assertEquals(3, num(get(player(), "cargoHead"), "stock"));
        // LEFT_SOFT from the sale's result goes back to the sell list.
        press(LEFT_SOFT);
        assertEquals(14, scene());
        press(SELECT);
        press(LEFT);
        // LEFT sets the quantity to the three still held.
        assertEquals(3, num(game, "quantity"));
        press(SELECT);
        assertEquals(5000 + 5 * price(5, 90), num(player(), "money"));
        // Selling the last units empties the cargo list.
        assertNull(get(player(), "cargoHead"));
        assertEquals(0, num(player(), "cargoCount"));
    }

    @Test
    public void shipMerchantGivesNothingBeforeTheTaskAndSellsShips() throws Exception {
        toShipMerchant();
        talk();
        assertEquals(12, scene());
        // Talking before the task gives no ship.
        assertEquals(0, num(game, "questStage"));
        assertEquals(0, num(player(), "shipCount"));
        press(DOWN);
        press(SELECT);
        press(SELECT);
        press(UP);
        press(SELECT);   // the list's first ship, kind 7, carries 2500
        assertEquals(1, num(player(), "shipCount"));
        // A new game's 1000 plus the ship's 2500.
        assertEquals(3500, num(player(), "capacity"));
        assertEquals(5000 - price(4, 1400), num(player(), "money"));

        press(SELECT);
        press(RIGHT_SOFT);
        call(player(), "addItem", 6, 5, 3);   // three sheep weigh 1320
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertEquals(14, scene());
        press(SELECT);
        press(SELECT);   // without the ship only 1000 is left for the load
        assertEquals(1, num(player(), "shipCount"));
        press(RIGHT_SOFT);
        // Dropping the sheep lets the ship sale through.
        call(player(), "removeItem", get(player(), "cargoHead"), 3);
        press(SELECT);
        press(SELECT);
        assertEquals(25, scene());
        assertEquals(0, num(player(), "shipCount"));
        // Selling the only ship returns capacity to a new game's 1000.
        assertEquals(1000, num(player(), "capacity"));
    }
}
