/*
 * Checks that a fresh start rests on the main menu at cursor 5 and that a Merchant made in the
 * game's loader has named, priced goods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone {

    public StartTest() throws Exception {
    }

    @Test
    public void startReachesMainMenuWithGuardKeysDecoded() throws Exception {
        assertEquals(2, scene());
        assertEquals(5, num(game, "cursor"));
        Object goods = get(make("Merchant", 4), "goodsHead");
        assertNotNull(get(goods, "name"));
        assertTrue(num(goods, "basePrice") > 0);
    }
}
