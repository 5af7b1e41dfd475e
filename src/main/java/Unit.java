import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Unit {

    public int y;
    public int x;
    public int kind;
    public int width;
    public int height;
    public Image sprite;
    public Item bulletHead;
    public Item otherHead;
    public int total;
    public int bulletTotal;
    public int spare;
    public int bulletDamage;
    public int otherDamage;
    public int shipCount;
    public int cargoCount;
    public int speed;

    public Unit(int kind) {
        this.kind = kind;
        if (kind == 0) {
            try {
                this.sprite = Image.createImage("/hero.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.width = 22;
            this.height = 32;
        }
        else {
            try {
                this.sprite = Image.createImage("/ship.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.width = 48;
            this.height = 56;
        }

    }

    public void setPosition(int x, int y) {
        this.y = y;
        this.x = x;
    }

    public void setSpeed(int s) {
        this.speed = s;
    }

    public void addItem(int category, int kind, int stock) {

        if (stock <= 0) {
            return;
        }

        Item item = findNode(category, kind);
        if (item == null) {
            item = new Item(category, kind);

            // category 4 items go to the bullet list
            if (category == 4) {
                item.parent = bulletHead;
                this.bulletHead = item;
                this.shipCount++;

            } else {
                item.parent = otherHead;
                otherHead = item;
                this.cargoCount++;
            }
        }
        item.stock += stock;

        if (category == 4) {
            this.bulletTotal += stock;
            this.bulletDamage += stock * item.level;
        } else {
            this.otherDamage += stock * item.level;
        }
    }

    public void removeItem(Item item, int stock) {
        Item head = null;
        if(item.category == 4) {
            bulletTotal -= stock;
            head = bulletHead;
            bulletDamage -= stock * item.level;
        } else {
            head = otherHead;
            otherDamage -= stock * item.level;
        }
        if (item == head) {
            if (stock < item.stock) {
                head.stock -= stock;
                return;
            }
            if (head == bulletHead) {
                this.bulletHead = head.parent;
                this.shipCount--;
            } else {
                otherHead = head.parent;
                this.cargoCount--;
            }
            head.parent = null;
            head = null;
            return;
        }
        if (stock < item.stock) {
            item.stock -= stock;
            return;
        }
        if (head == bulletHead) {
            this.shipCount--;
        } else {
            this.cargoCount--;
        }
        while (head.parent != item) {
            head = head.parent;
        }
        head.parent = item.parent;
        item.parent = null;
        item = null;
    }

    public void setHero() {
        this.kind = 0;
        try {
            this.sprite = Image.createImage("/hero.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.width = 22;
        this.height = 32;

    }

    public void setShip() {
        this.kind = 1;
        try {
            this.sprite = Image.createImage("/ship.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.width = 48;
        this.height = 56;
    }

    public Item findNode(int category, int kind) {
        Item cur = category == 4 ? this.bulletHead : this.otherHead;
        while (cur != null) {
            if (cur.category == category && cur.kind == kind) {
                break;
            }
            cur = cur.parent;
        }
        return cur;
    }

}
