import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMainMenuWithGuardKeysDecoded() throws Exception {
        Phone phone = new Phone();
        assertEquals(2, phone.scene());
        assertEquals(5, Phone.num(phone.game, "cursor"));
        Object goods = Phone.get(phone.make("Merchant", 4), "goodsHead");
        assertNotNull(Phone.get(goods, "name"));
        assertTrue(Phone.num(goods, "basePrice") > 0);
    }
}
