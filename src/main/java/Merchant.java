/*
 * Builds a merchant or other character from a numeric type id: display name, sprite loaded from a
 * resource path, map position, dialogue lines, a kind code and, for traders, a list of Item goods.
 * The constructor's switch picks the data for each id and hands it to setup, then to addGoods for
 * traders. setup, addGoods and clearGoods each first compare one static key with an entry of
 * SplashScreen.keys and return doing nothing when they differ. Goods form a singly linked chain
 * through Item.next with the newest item at goodsHead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Merchant{ //商人
    /**
     * Each key is checked against a fixed slot of SplashScreen.keys: gateSetupKey against 15,
     * gateAddKey against 16, gateClearKey against 14.
     */
    public static int gateAddKey = 29882, reserveKey = 5449, gateSetupKey = 31508, gateClearKey = 55971;
    public String name;
    public Image sprite; //图片缓冲区
    public int x, y;
    public String[] dialogue;
    /**
     * Set by the constructor: 2 for ids 1 to 3, 1 for most traders, 4 for the two ship traders (6
     * and 16) and 3 for the two passers-by (24 and 25).
     */
    public int kind;
    public int typeId; //类型id
    /**
     * Head of the goods chain; null means no goods.
     */
    public Item goodsHead; //商品表头
    /**
     * Raised once per item by addGoods; clearGoods leaves it unchanged.
     */
    public int goodsCount; //商品数量
    /**
     * Link to another Merchant; nothing in this class sets or reads it.
     */
    public Merchant next;
   
    /**
     * Leaves every field at its default: null name, sprite and dialogue, typeId 0 and no goods.
     */
    public Merchant() {
    }

    /**
     * typeId is stored before the switch, so an id outside 1 to 25 still keeps it while every
     * other field stays at its default.
     */
    public Merchant(int typeId) {
        this.typeId = typeId;
        switch (typeId) {
            case 1:
                setup("罗·贝拉", "/npcbl.png", 80, 112, new String[]{"方索：亲爱的，为了我的家族复兴，我必须要出海航行一次，现在我要到镇上去为我的航行准备一些必要的东西。", "罗·贝拉：方索，虽然知道你要暂时离开我出去航海，可我还是有很多舍不得。", "方索：你知道，最近经济状况不是很好，家族需要我做出一番事业。", "罗·贝拉：我都明白，我支持你的选择，去找一下亨利叔父吧，他是镇上最大的船商，也是你父亲的老朋友，肯定会给你帮助的"}, 2);
                break;
            case 2:
                setup("守灵圣女", "/npcsn.png", 76, 120, new String[]{"守灵圣女：这里是一个不祥的地方，邪恶巫妖王的诅咒降临在这片土地上，你应该赶快离开。"}, 2);
                break;
            case 3:
                setup("城堡总督", "/npczd.png", 71, 142, new String[]{"城堡总督：有什么事么？年轻人。"}, 2);
                break;
            case 4:
                setup("服装商人", "/npcfz1.png", 218, 280, new String[]{"服装商人:入市有风险，投资需谨慎……"}, 1);
                // Every item here gets the same first argument, 5; with goods {3, 5, 6} prepended
                // in turn, the chain reads 6, 5, 3 from goodsHead and goodsCount becomes 3.
                addGoods(5, new int[]{3, 5, 6});
                break;
            case 5:
                setup("珠宝商人", "/npczb1.png", 106, 105, new String[]{"珠宝商人:我们这里是充满神话传说的地方，每一颗宝石都有自己的故事。"}, 1);
                addGoods(2, new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
                break;
            case 6:
                setup("船只商人", "/npccz1.png", 423, 175, new String[]{"船只商人:我是最专业的船商，我只买卖船只。"}, 4);
                addGoods(4, new int[]{1, 2, 4, 5, 6, 7});
                break;
            case 7:
                setup("织毯商人", "/npczt1.png", 356, 518, new String[]{"织毯商人：最近人们的艺术口味和以前不一样了。"}, 1);
                addGoods(0, new int[]{1, 3, 4, 5});
                break;
            case 8:
                setup("兵器商人", "/npcbq1.png", 438, 554, new String[]{"兵器商人:在大海上航行，没有点什么东西防身可不行。"}, 1);
                addGoods(1, new int[]{2, 3, 4, 6, 7, 8, 11, 12});
                break;
            case 9:
                setup("水果商人", "/npcsg1.png", 408, 456, new String[]{"水果商人:我们这里的葡萄是很有名的酿酒原料，多买些吧。"}, 1);
                addGoods(8, new int[]{5, 6, 7, 8, 9});
                break;
            case 10:
                setup("食品商人", "/npcsp1.png", 438, 293, new String[]{"食品商人:最近的外国人越来越少了，这可不是什么好事……"}, 1);
                addGoods(9, new int[]{1, 2, 3, 6, 7, 8, 9, 13});
                break;
            case 11:
                setup("家畜商人", "/npcjq1.png", 133, 538, new String[]{"家畜商人：我的牛羊是多么的可爱呀！"}, 1);
                addGoods(6, new int[]{1, 2, 3, 4, 5});
                break;
            case 12:
                setup("草药商人", "/npccy1.png", 268, 518, new String[]{"草药商人:很多外国的商人都会喜欢我们的草药的。"}, 1);
                addGoods(3, new int[]{1, 2, 3, 4, 5});
                break;
            case 13:
                setup("酒水商人", "/npcjs1.png", 112, 184, new String[]{"酒水商人：想要什么，自己看看吧！"}, 1);
                addGoods(7, new int[]{1, 2, 4, 5});
                break;
            case 14:
                setup("服装商人", "/npcfz2.png", 138, 462, new String[]{"服装商人:我们有全城最好的服装，不看可不要错过了。"}, 1);
                addGoods(5, new int[]{1, 2, 3, 4, 5, 6});
                break;
            case 15:
                setup("珠宝商人", "/npczb2.png", 690, 201, new String[]{"珠宝商人:我们普林顿城堡可是相当繁华的城市。做生意来这里就没有错。"}, 1);
                addGoods(2, new int[]{1, 3, 4, 5, 8, 9});
                break;
            case 16:
                setup("船只商人", "/npccz2.png", 214, 717, new String[]{"船只商人:在总督大人的治理下，普林顿是越来越繁华了。有什么船要买卖的么？"}, 4);
                addGoods(4, new int[]{2, 3, 4, 5, 6, 7, 8});
                break;
            case 17:
                setup("织毯商人", "/npczt2.png", 616, 650, new String[]{"织毯商人：各式的花样应有尽有。"}, 1);
                addGoods(0, new int[]{1, 2, 4, 5, 6, 7});
                break;
            case 18:
                setup("兵器商人", "/npcbq2.png", 147, 172, new String[]{"兵器商人:航海没有来过普林顿，就不是一个真正的航海家！所以你需要我的帮助。"}, 1);
                addGoods(1, new int[]{1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
                break;
            case 19:
                setup("水果商人", "/npcsg2.png", 743, 574, new String[]{"水果商人：最近的生意还不错。"}, 1);
                addGoods(8, new int[]{1, 2, 3, 4, 5, 7, 8, 9, 10});
                break;
            case 20:
                setup("食品商人", "/npcsp2.png", 791, 764, new String[]{"食品商人：普林顿是世界上最繁华的海域没有错，可是要做大生意还是要把脚步走得更远一些啊。"}, 1);
                addGoods(9, new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
                break;
            case 21:
                setup("家畜商人", "/npcjq2.png", 87, 367, new String[]{"家畜商人：欢迎光临！老板可要记得来照顾我们的生意啊。"}, 1);
                addGoods(6, new int[]{1, 2, 3, 4, 5, 6});
                break;
            case 22:
                setup("草药商人", "/npccy2.png", 631, 317, new String[]{"草药商人：自己常年在海上航行，多带些没坏处的。"}, 1);
                addGoods(3, new int[]{2, 3, 4, 5, 6});
                break;
            case 23:
                setup("酒水商人", "/npcjs2.png", 736, 432, new String[]{"酒水商人：今后做生意可是要记得彼此照顾。"}, 1);
                addGoods(7, new int[]{1, 3, 4, 5, 6});
                break;
            case 24:
                // Ids 24 and 25, like 1 to 3, get dialogue but no goods.
                setup("路人甲", "/npclr1.png", 359, 109, new String[]{"路人甲：最近的天气好热啊！"}, 3);
                break;
            case 25:
                setup("路人乙", "/npclr2.png", 489, 446, new String[]{"路人乙：我很忙没时间跟陌生人交谈"}, 3);
                break;
        }
    }

    /**
     * When the key check fails, the method returns before any field is written, so the object
     * keeps only typeId. An image that fails to load leaves sprite null, but name, position,
     * dialogue and kind are still set, so drawing code must allow for a null sprite.
     */
    private void setup(String name, String imagePath, int x, int y, String[] dialogue, int kind) {
    	// A mismatch leaves even the name unset, so later reads of name, sprite or dialogue may
    	// see null.
    	if(gateSetupKey!=SplashScreen.keys[15]){return;}
    	this.name = name;
        try {
            sprite = Image.createImage(imagePath);
        } catch (IOException e) {
            // A failed load is only printed; construction carries on without a sprite.
            e.printStackTrace();
        }
        this.x = x;
        this.y = y;
        this.dialogue = dialogue;
        this.kind = kind;
    }

    /**
     * Adds one Item per entry of goods, all sharing the first argument id; duplicates are not
     * filtered and an empty array adds nothing. Repeat calls stack on top of earlier goods.
     */
    public void addGoods(int id, int[] goods) {
    	if(gateAddKey!=SplashScreen.keys[16]){return;}
        for(int i=0; i<goods.length; ++i) {
            Item item=new Item(id,goods[i]);
            // The new item must point at the old head before goodsHead moves to it; in the other
            // order it would link to itself and the earlier chain would be lost. For goods {1, 2}
            // on an empty list, the chain goes 1, then 2 to 1.
            item.next = goodsHead;
            goodsHead = item;
            goodsCount++;
        }
    }

    /**
     * goodsHead is dropped first so the merchant no longer reaches any item. The loop then cuts
     * every next link, so an item still held elsewhere cannot keep the rest of the old chain
     * reachable.
     */
    public void clearGoods(){
    	// A mismatch leaves the whole chain in place.
    	if(gateClearKey!=SplashScreen.keys[14]){return;}
    	Item temp=this.goodsHead;
    	this.goodsHead=null;
    	Item next;
    	// Walks from the old head, saving each item's successor before clearing its link, so the
    	// walk can go on after the link is gone.
    	while(temp!=null){
    		next= temp.next;
    		temp.next=null;
    		temp= next;
    	}
    }
}
