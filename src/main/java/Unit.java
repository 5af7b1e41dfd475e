/*
 * Holds a unit's position, speed, sprite and two singly linked lists of Item nodes. Items in
 * category 4 go in the ship list and all other items go in the cargo list. addItem and removeItem
 * keep the matching count and the totals shipTotal, capacity and cargoWeight in step with the
 * stock they add or take away. findNode picks a list by category and searches it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Unit {

    public int y;
    public int x;
    public int kind;
    public int width;
    public int height;
    public Image sprite;
    public Item shipHead;
    public Item cargoHead;
    public int facing;
    public int shipTotal;
    public int money;
    public int capacity;
    public int cargoWeight;
    public int shipCount;
    public int cargoCount;
    public int speed;

    /**
     * Kind 0 loads the hero sprite and a size of 22x32, and any other kind loads the ship sprite
     * and a size of 48x56. If the image fails to load, sprite stays null but the size is still
     * set.
     */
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

    /**
     * A stock of zero or less is ignored. A node is only created and pushed onto the head of its
     * list when no node with the same category and kind exists, so repeated adds only raise its
     * stock. For example, adding 3 of a category 4 item with weight 5 raises shipTotal by 3 and
     * capacity by 15.
     */
    public void addItem(int category, int kind, int stock) {

        if (stock <= 0) {
            return;
        }

        Item item = findNode(category, kind);
        if (item == null) {
            item = new Item(category, kind);

            // category 4 items go to the ship list
            if (category == 4) {
                item.next = shipHead;
                this.shipHead = item;
                this.shipCount++;

            } else {
                item.next = cargoHead;
                cargoHead = item;
                this.cargoCount++;
            }
        }
        item.stock += stock;

        if (category == 4) {
            this.shipTotal += stock;
            this.capacity += stock * item.weight;
        } else {
            this.cargoWeight += stock * item.weight;
        }
    }

    /**
     * The totals drop by the full requested stock before the node is checked. When stock is less
     * than item.stock, only the node's stock is reduced. Otherwise the node is unlinked and its
     * own stock field is left unchanged.
     */
    public void removeItem(Item item, int stock) {
        Item head = null;
        if(item.category == 4) {
            shipTotal -= stock;
            head = shipHead;
            capacity -= stock * item.weight;
        } else {
            head = cargoHead;
            cargoWeight -= stock * item.weight;
        }
        if (item == head) {
            if (stock < item.stock) {
                head.stock -= stock;
                return;
            }
            if (head == shipHead) {
                this.shipHead = head.next;
                this.shipCount--;
            } else {
                cargoHead = head.next;
                this.cargoCount--;
            }
            head.next = null;
            return;
        }
        if (stock < item.stock) {
            item.stock -= stock;
            return;
        }
        if (head == shipHead) {
            this.shipCount--;
        } else {
            this.cargoCount--;
        }
        // The item must be in the list chosen by its category; otherwise this walk reaches null
        // and throws a NullPointerException.
        while (head.next != item) {
            head = head.next;
        }
        head.next = item.next;
        item.next = null;
    }

    /**
     * Turns the unit into the hero in place, reloading the same sprite and size that the
     * constructor uses for kind 0.
     */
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

    /**
     * Returns the first node that matches both category and kind in the list that category
     * selects, or null if no node matches.
     */
    public Item findNode(int category, int kind) {
        Item cur = category == 4 ? this.shipHead : this.cargoHead;
        while (cur != null) {
            if (cur.category == category && cur.kind == kind) {
                break;
            }
            cur = cur.next;
        }
        return cur;
    }

}
