/*
 * Describes one tradable good: the two-argument constructor maps a category and kind number
 * through nested switches to a fixed name, base price, weight and image path, and hands them to
 * loadItem, which stores them and loads the picture from the application's resources. Whether
 * loadItem fills anything depends on the static guardValue matching SplashScreen.keys[18] at
 * construction time, so that shared state must be set before items are built. The stock count and
 * next link are never touched here and start at 0 and null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Instances are plain data holders with public mutable fields; callers read and change them
 * directly, and nothing here keeps stock, price or weight consistent with each other.
 */
public class Item {
    /**
     * Set only by loadItem, so it is null for an item whose pair matched no case or that was built
     * while the guard check failed.
     */
    public String name;
    /**
     * Loaded per instance from the path chosen in the constructor, so two items of the same kind
     * each get their own Image created from the same file.
     */
    public Image image;
    public int basePrice;   //取价格
    /**
     * weight comes from the third argument of loadItem, e.g. 2600 for 炮 and 1 for all herbs; no
     * range is enforced.
     */
    public int weight;
    public int category; //0：布匹 1：兵器 2:宝石 3:草药 4:船只 5:防具 6:畜类 7:酒水 8:水果 9:蔬菜
    public int kind;    //具体种类
    /**
     * Never assigned in this class, so every new item starts with a stock of 0 whatever its
     * category and kind.
     */
    public int stock;
    /**
     * Static, so one value is shared by all items; it is public and not final, and loadItem
     * compares it on every construction, so changing it changes whether items built afterwards get
     * their data.
     */
    public static int guardValue = 4204;
    public static int spareValue = 56205;

    /**
     * Nothing in this class reads or writes next; it is null unless code elsewhere sets it.
     */
    public Item next;

    /**
     * Leaves every field at its default; a caller has to fill in name, price, weight and image
     * itself.
     */
    public Item() {
    }

    /**
     * Kinds are numbered from 1 within each category, and their ranges differ: cloth 1-7, weapons
     * 1-12, gems 1-9, herbs 1-6, ships 1-8, armour 1-6, livestock 1-6, drinks 1-6, fruit 1-10,
     * vegetables 1-13. A category outside 0-9 or a kind outside its range matches no case, so
     * loadItem is never called and the item keeps a null name and image with price and weight 0.
     */
    public Item(int category, int kind) {
        // Both numbers are stored before the switch, so an item keeps the category and kind it was
        // asked for even when the pair matches no case and nothing else is filled in.
        this.category = category;
        this.kind = kind;
        // Each pair becomes the name, price, weight and image path passed to loadItem. The image
        // files follow one prefix per category plus the kind number, e.g. category 1, kind 3 loads
        // "/bq3.png".
        switch (this.category) {
            case 0:
                // The inner switches have no default case, so an unknown kind inside a valid
                // category just drops out to the outer break with nothing loaded.
                switch (this.kind) {
                    case 1:
                        loadItem("白布", 80, 10, "/zt1.png");
                        break;
                    case 2:
                        loadItem("红菱", 120, 10, "/zt2.png");
                        break;
                    case 3:
                        loadItem("花毛妮毯", 160, 10, "/zt3.png");
                        break;
                    case 4:
                        loadItem("毛皮", 130, 20, "/zt4.png");
                        break;
                    case 5:
                        loadItem("丝绸", 160, 10, "/zt5.png");
                        break;
                    case 6:
                        loadItem("印度毯", 220, 15, "/zt6.png");
                        break;
                    case 7:
                        loadItem("英格兰毯", 190, 10, "/zt7.png");
                        break;
                }
                // This outer break is what stops fall-through: without it, category 0 kind 1 would
                // load 白布 and then run the weapons switch with kind 1, overwriting the fields with
                // 大弹药 and its image.
                break;
            case 1:
                switch (this.kind) {
                    case 1:
                        loadItem("大弹药", 70, 4, "/bq1.png");
                        break;
                    case 2:
                        loadItem("弓", 15, 20, "/bq2.png");
                        break;
                    case 3:
                        // Price and weight are independent: here a price of 600 comes with a
                        // weight of 2600, while 精准轻型炮 below costs 1200 at weight 1000, so neither
                        // value can be derived from the other.
                        loadItem("炮", 600, 2600, "/bq3.png");
                        break;
                    case 4:
                        loadItem("强弩", 25, 30, "/bq4.png");
                        break;
                    case 5:
                        loadItem("精准轻型炮", 1200, 1000, "/bq5.png");
                        break;
                    case 6:
                        loadItem("轻型炮", 1000, 1400, "/bq6.png");
                        break;
                    case 7:
                        loadItem("少量弹药", 50, 2, "/bq7.png");
                        break;
                    case 8:
                        loadItem("手枪", 120, 20, "/bq8.png");
                        break;
                    case 9:
                        loadItem("精致手枪", 180, 15, "/bq9.png");
                        break;
                    case 10:
                        loadItem("手枪子弹", 10, 1, "/bq10.png");
                        break;
                    case 11:
                        loadItem("弯刀", 15, 30, "/bq11.png");
                        break;
                    case 12:
                        loadItem("佩剑", 20, 25, "/bq12.png");
                        break;
                }
                break;
            case 2:
                switch (this.kind) {
                    case 1:
                        // Gems have far higher price per unit of weight than most goods: 翡翠 gives
                        // 530 / 5 = 106 per unit, against 600 / 2600, about 0.23 per unit, for 炮.
                        loadItem("翡翠", 530, 5, "/bs1.png");
                        break;
                    case 2:
                        loadItem("红宝石", 700, 10, "/bs2.png");
                        break;
                    case 3:
                        loadItem("红玛瑙", 480, 5, "/bs3.png");
                        break;
                    case 4:
                        loadItem("篮宝石", 600, 10, "/bs4.png");
                        break;
                    case 5:
                        loadItem("绿宝石", 600, 10, "/bs5.png");
                        break;
                    case 6:
                        loadItem("绿水晶", 500, 5, "/bs6.png");
                        break;
                    case 7:
                        loadItem("猫眼石", 700, 10, "/bs7.png");
                        break;
                    case 8:
                        loadItem("玉石", 550, 10, "/bs8.png");
                        break;
                    case 9:
                        loadItem("珍珠", 600, 5, "/bs9.png");
                        break;
                }
                break;
            case 3:
                switch (this.kind) {
                    case 1:
                        loadItem("红玫瑰", 20, 1, "/cy1.png");
                        break;
                    case 2:
                        loadItem("芨芨草", 18, 1, "/cy2.png");
                        break;
                    case 3:
                        loadItem("金银花", 12, 1, "/cy3.png");
                        break;
                    case 4:
                        loadItem("芍药", 8, 1, "/cy4.png");
                        break;
                    case 5:
                        loadItem("小菊花", 10, 1, "/cy5.png");
                        break;
                    case 6:
                        loadItem("紫丁香", 20, 1, "/cy6.png");
                        break;
                }
                break;
            case 4:
                switch (this.kind) {
                    case 1:
                        // Kind numbers are not in price or weight order: kind 1 has weight 1000,
                        // kind 2 has 4000 and kind 8 the largest, 6000, so code must not assume a
                        // higher kind number means a higher price or weight.
                        loadItem("单桅帆船", 500, 1000, "/cz1.png");
                        break;
                    case 2:
                        loadItem("大型帆船", 2300, 4000, "/cz2.png");
                        break;
                    case 3:
                        loadItem("巨型帆船", 2900, 5000, "/cz3.png");
                        break;
                    case 4:
                        loadItem("三桅帆船", 1100, 2000, "/cz4.png");
                        break;
                    case 5:
                        loadItem("小型帆船", 800, 1500, "/cz5.png");
                        break;
                    case 6:
                        loadItem("中型帆船", 1700, 3000, "/cz6.png");
                        break;
                    case 7:
                        loadItem("双桅帆船", 1400, 2500, "/cz7.png");
                        break;
                    case 8:
                        loadItem("蒸气船", 3500, 6000, "/cz8.png");
                        break;
                }
                break;
            case 5:
                switch (this.kind) {
                    case 1:
                        loadItem("铠甲", 160, 70, "/fz1.png");
                        break;
                    case 2:
                        loadItem("头冠", 70, 15, "/fz2.png");
                        break;
                    case 3:
                        loadItem("头巾", 15, 10, "/fz3.png");
                        break;
                    case 4:
                        loadItem("头盔", 75, 30, "/fz4.png");
                        break;
                    case 5:
                        loadItem("靴", 50, 20, "/fz5.png");
                        break;
                    case 6:
                        loadItem("羽冠", 90, 8, "/fz6.png");
                        break;
                }
                break;
            case 6:
                switch (this.kind) {
                    case 1:
                        loadItem("鹅", 50, 80, "/jq1.png");
                        break;
                    case 2:
                        loadItem("公鸡", 45, 70, "/jq2.png");
                        break;
                    case 3:
                        loadItem("绵羊", 220, 550, "/jq3.png");
                        break;
                    case 4:
                        loadItem("牛", 1500, 1700, "/jq4.png");
                        break;
                    case 5:
                        loadItem("羊", 180, 440, "/jq5.png");
                        break;
                    case 6:
                        loadItem("猪", 900, 900, "/jq6.png");
                        break;
                }
                break;
            case 7:
                switch (this.kind) {
                    case 1:
                        loadItem("白兰地", 99, 20, "/js1.png");
                        break;
                    case 2:
                        loadItem("朗姆酒", 109, 20, "/js2.png");
                        break;
                    case 3:
                        loadItem("龙舌兰", 79, 20, "/js3.png");
                        break;
                    case 4:
                        loadItem("啤酒", 39, 30, "/js4.png");
                        break;
                    case 5:
                        loadItem("葡萄酒", 89, 20, "/js5.png");
                        break;
                    case 6:
                        loadItem("清酒", 59, 20, "/js6.png");
                        break;
                }
                break;
            case 8:
                switch (this.kind) {
                    case 1:
                        loadItem("菠萝", 15, 15, "/sg1.png");
                        break;
                    case 2:
                        loadItem("蜂蜜", 65, 10, "/sg2.png");
                        break;
                    case 3:
                        loadItem("干草莓", 20, 5, "/sg3.png");
                        break;
                    case 4:
                        loadItem("橄榄", 35, 10, "/sg4.png");
                        break;
                    case 5:
                        loadItem("篮莓", 38, 10, "/sg5.png");
                        break;
                    case 6:
                        loadItem("芒果", 25, 12, "/sg6.png");
                        break;
                    case 7:
                        loadItem("苹果", 12, 10, "/sg7.png");
                        break;
                    case 8:
                        loadItem("葡萄", 22, 10, "/sg8.png");
                        break;
                    case 9:
                        loadItem("水蜜桃", 28, 10, "/sg9.png");
                        break;
                    case 10:
                        loadItem("樱桃", 36, 10, "/sg10.png");
                        break;
                }
                break;

            case 9:
                switch (this.kind) {
                    case 1:
                        loadItem("包菜", 10, 10, "/sp1.png");
                        break;
                    case 2:
                        loadItem("大蒜", 20, 5, "/sp2.png");
                        break;
                    case 3:
                        loadItem("豆角", 17, 10, "/sp3.png");
                        break;
                    case 4:
                        loadItem("花生", 28, 10, "/sp4.png");
                        break;
                    case 5:
                        loadItem("火腿", 13, 5, "/sp5.png");
                        break;
                    case 6:
                        loadItem("鸡蛋", 16, 5, "/sp6.png");
                        break;
                    case 7:
                        loadItem("鸡肉", 50, 45, "/sp7.png");
                        break;
                    case 8:
                        loadItem("坚果", 25, 10, "/sp8.png");
                        break;
                    case 9:
                        loadItem("南瓜", 8, 20, "/sp9.png");
                        break;
                    case 10:
                        loadItem("芹菜", 12, 10, "/sp10.png");
                        break;
                    case 11:
                        loadItem("水稻", 70, 100, "/sp11.png");
                        break;
                    case 12:
                        loadItem("豌豆", 22, 10, "/sp12.png");
                        break;
                    case 13:
                        loadItem("小麦", 65, 100, "/sp13.png");
                        break;
                }
                // This break is the last statement of the switch, so removing it would change
                // nothing, unlike the breaks before it.
                break;
        }

    }

    /**
     * Called from the constructor at most once per item, because each matched kind case calls it
     * once and then breaks. The paths passed in start with "/", so createImage looks them up from
     * the root of the application's resources.
     */
    private void loadItem(String name, int basePrice, int weight, String fileName) {
        // Unless guardValue equals SplashScreen.keys[18], this returns before setting anything, so
        // name and image stay null and price and weight stay 0 for every item built while the two
        // differ.
        if (guardValue != SplashScreen.keys[18]) {
            return;
        }
        // The parameters shadow the fields of the same names, so the this. prefix is required;
        // dropping it would assign each parameter to itself and leave the fields unset.
        this.name = name;
        this.basePrice = basePrice;
        this.weight = weight;
        try {
            // A missing or unreadable image file only prints the stack trace; name, price and
            // weight are already set, so the item exists with a null image and callers that draw it
            // must allow for that.
            this.image = Image.createImage(fileName);
        } catch (IOException e) {
            // Only IOException is caught; the stack trace goes to standard error and construction
            // continues normally.
            e.printStackTrace();
        }
    }
}
