import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One area's map: its 16x16 tiles, read as tiles[row][column], the view's offset and the tile
 * sheet the tiles are drawn from. Area n is the resource "/map" + n + ".txt": its columns, rows
 * and walkable limit, then one row of tile values per line.
 */
public class TileMap {
    public int mapId;
    public int[][] tiles;
    public int mapWidth;
    public int mapHeight;
    public int offsetX;
    public int offsetY;
    public int walkableLimit;
    public Image tileSheet;

    public TileMap() {
        try {
            this.tileSheet = Image.createImage("/tiles.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadMap(int mapId) {
        this.mapId = mapId;
        try {
            InputStream in = "0".getClass().getResourceAsStream("/map" + mapId + ".txt");
            int columns = readInt(in);
            int rows = readInt(in);
            this.walkableLimit = readInt(in);
            this.tiles = new int[rows][columns];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    this.tiles[i][j] = readInt(in);
                }
            }
            in.close();
            // Tiles are 16 pixels square, so 30 columns give a map 480 pixels wide.
            this.mapWidth = columns << 4;
            this.mapHeight = rows << 4;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The offsets are reset even when reading fails and the old tiles stay.
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Puts the point (x, y) in the middle of the screen where the map allows it. The offsets stay
     * at 0 or below and never show past the map's far edge.
     */
    public void centerView(int x, int y, int screenWidth, int screenHeight) {
        // If the map is narrower than the screen, the lowest offset is above 0 and the result is
        // 0.
        this.offsetX = clampOffset((screenWidth >> 1) - x, screenWidth - this.mapWidth);
        this.offsetY = clampOffset((screenHeight >> 1) - y, screenHeight - this.mapHeight);
    }

    private static int clampOffset(int offset, int lowest) {
        // The far-edge limit is applied first, so the upper limit of 0 wins when the two conflict.
        if (offset < lowest) offset = lowest;
        return offset > 0 ? 0 : offset;
    }

    /**
     * Only unsigned decimal digits are read. Spaces and line breaks are skipped first. The
     * character after the number is consumed. End of stream before a digit throws.
     */
    private static int readInt(InputStream in) throws IOException {
        int c = in.read();
        while (c == ' ' || c == '\r' || c == '\n') c = in.read();
        if (c < '0' || c > '9') throw new IOException("bad map data");
        int value = 0;
        while (c >= '0' && c <= '9') {
            value = value * 10 + c - '0';
            c = in.read();
        }
        return value;
    }
}
