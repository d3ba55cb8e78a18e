import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The café world (DCCafeKakuro.world): the ground map, 110 placed tiles (buildings, tables,
 * chairs, decorations), the focus points of the five buildings, the players sitting on the
 * chairs, and the café's own state. Player 0 is the user's avatar, DCCafeKakuro.profile; it and
 * every other player are saved with the café in the record CAFE_DATA.
 * <p>
 * The layout is the stream /res/196611, read with DataInputStream: int ground colour (0xRRGGBB);
 * short widthInTiles, short heightInTiles; widthInTiles * heightInTiles bytes, the ground cells
 * row by row, each the index of a 24 x 12 tile in the tile image counted left to right and top
 * to bottom (255 = none); 110 times {byte kind, short x, short y}, the placed tiles in drawing
 * order with their anchor in map pixels (kind 0 = unused); 5 times {short x, short y}, the
 * buildings' focus points. A tile kind is its sprite's resources[] index (getSpriteId); kinds 1
 * to 3 are chairs facing right and 45 to 47 chairs facing left, the seats of the players.
 */
public final class Level {
    private static final int LAYOUT_ID = 196611;
    private static final String RECORD = "CAFE_DATA";
    private static final int TILE_WIDTH = 24;
    private static final int TILE_HEIGHT = 12;
    private static final int TILE_COUNT = 110;

    public TileMap map;
    public int widthInTiles;
    public int heightInTiles;
    /**
     * Per placed tile: {kind, x, y}.
     */
    public int[][] tiles = new int[TILE_COUNT][3];
    /**
     * Two per tile (2i and 2i + 1), the cups on a table tile (kinds 18 to 20): 0 none, 1, 2 or
     * another value picks the cup sprite. Kept with the café; nothing is served offline.
     */
    public byte[] tileFlags = new byte[TILE_COUNT * 2];
    /**
     * Focus point of building b at 2b (x) and 2b + 1 (y).
     */
    private int[] buildings = new int[10];
    /**
     * Indices of the chair tiles in tile order; player i sits on chair i (modulo their count).
     */
    private int[] chairs;
    private PlayerProgress[] players = new PlayerProgress[1];
    public int playerCount;
    private Sprite[] resources;

    /**
     * 1 to 5; the rows of PlayerProgress's table need at most this level.
     */
    public int level = 1;
    /**
     * The café score at which the current level was reached.
     */
    public int levelBase;
    /**
     * Set when the café reaches a new level while online (the hub's level-up screen 20 exists
     * online only); the hub clears it when it shows that screen.
     */
    public boolean levelUp;
    public String ownerName = "";
    /**
     * The code of the joined online café; empty while no café is joined.
     */
    public String inviteCode = "";
    /**
     * Invitations still waiting for an answer, as the server reports them; not saved.
     */
    public int pendingCount;
    private boolean notice;
    /**
     * Whether the notice check of this session has been made; not saved.
     */
    public boolean messageShown;
    /**
     * True when no café was saved (a first start) until the user first reaches the building view
     * (update), so the intro tour plays. Not saved: a saved café is never a first visit.
     */
    public boolean firstVisit;

    /**
     * Reads the layout and then the saved café, or starts a new one (a first visit) when none is
     * saved. Player 0 is created once and kept, so DCCafeKakuro.profile = getPlayer(0) stays valid.
     */
    public void load() {
        readLayout();
        if (playerCount == 0) {
            setPlayerCount(1);
        }
        byte[] data = Resources.loadData(RECORD);
        firstVisit = data == null;
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            level = in.readInt();
            levelBase = in.readInt();
            ownerName = in.readUTF();
            inviteCode = in.readUTF();
            notice = in.readBoolean();
            in.readFully(tileFlags);
            int count = in.readInt();
            setPlayerCount(count);
            // A player saved without a name (no avatar yet) has no data.
            for (int i = 0; i < count; i++) {
                if (in.readBoolean()) {
                    players[i].load(in);
                }
            }
        } catch (IOException e) {
        }
    }

    private void readLayout() {
        DataInputStream in = Resources.openStream(LAYOUT_ID);
        try {
            int color = in.readInt();
            widthInTiles = in.readShort();
            heightInTiles = in.readShort();
            byte[] cells = new byte[widthInTiles * heightInTiles];
            in.readFully(cells);
            map = new TileMap(widthInTiles, heightInTiles, cells, color);
            for (int i = 0; i < TILE_COUNT; i++) {
                tiles[i][0] = in.readByte();
                tiles[i][1] = in.readShort();
                tiles[i][2] = in.readShort();
            }
            for (int i = 0; i < buildings.length; i++) {
                buildings[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
        }
        int count = 0;
        for (int i = 0; i < TILE_COUNT; i++) {
            if (isChair(tiles[i][0])) {
                count++;
            }
        }
        chairs = new int[count];
        count = 0;
        for (int i = 0; i < TILE_COUNT; i++) {
            if (isChair(tiles[i][0])) {
                chairs[count++] = i;
            }
        }
    }

    /**
     * Writes the café and all its players to the record, after bringing the level up to date
     * with the score.
     */
    public void save() {
        checkLevel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(level);
            out.writeInt(levelBase);
            out.writeUTF(ownerName);
            out.writeUTF(inviteCode);
            out.writeBoolean(notice);
            out.write(tileFlags);
            out.writeInt(playerCount);
            for (int i = 0; i < playerCount; i++) {
                out.writeBoolean(players[i].hasProfile());
                if (players[i].hasProfile()) {
                    players[i].save(out);
                }
            }
            Resources.saveData(RECORD, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Called by the hub's load steps: keeps the hub's sprites, which every player draws with,
     * and the ground's tile image. The sprites are loaded by later load steps.
     */
    public void init(Sprite[] resources, Image tileImage) {
        this.resources = resources;
        map.image = tileImage;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].images = resources;
            }
        }
    }

    /**
     * Ticks the building view: the players' animations run, the first visit is over, and the
     * level follows the score.
     */
    public void update(int elapsedMillis) {
        firstVisit = false;
        for (int i = 0; i < playerCount; i++) {
            players[i].advanceClock(elapsedMillis);
        }
        checkLevel();
    }

    /**
     * Raises the level while the progress since levelBase covers the current level's step: the
     * online table (ClipSet.timeThresholds) for a joined café outside play mode 1, otherwise
     * ClipSet.scoreThresholds, the same choice as the hub's score bar.
     */
    private void checkLevel() {
        int[] steps = (DCCafeKakuro.playMode != 1 && isConnected()) ? ClipSet.timeThresholds
                : ClipSet.scoreThresholds;
        while (level < 5 && getScore() - levelBase >= steps[level]) {
            levelBase += steps[level];
            level++;
            if (DCCafeKakuro.online) {
                levelUp = true;
            }
        }
    }

    /**
     * The café score: the total score of all its players.
     */
    public int getScore() {
        int total = 0;
        for (int i = 0; i < playerCount; i++) {
            total += players[i].getTotalScore();
        }
        return total;
    }

    /**
     * Keeps players below count (player 0 always) and gives every new index a fresh player,
     * without avatar, seated on its chair: its tileIndex is the chair's tile, the tile the
     * hub draws it on.
     */
    public void setPlayerCount(int count) {
        if (count > players.length) {
            PlayerProgress[] grown = new PlayerProgress[count];
            System.arraycopy(players, 0, grown, 0, players.length);
            players = grown;
        }
        for (int i = playerCount; i < count; i++) {
            PlayerProgress player = new PlayerProgress();
            player.level = this;
            player.images = resources;
            player.tileIndex = chairs[i % chairs.length];
            players[i] = player;
        }
        playerCount = count;
    }

    public PlayerProgress getPlayer(int index) {
        return players[index];
    }

    public String getPlayerName(int index) {
        String name = players[index].name;
        return name != null ? name : "";
    }

    /**
     * The player's position is the anchor of the chair tile it sits on.
     */
    public int getPlayerX(int index) {
        return tiles[chairs[index % chairs.length]][1];
    }

    public int getPlayerY(int index) {
        return tiles[chairs[index % chairs.length]][2];
    }

    public boolean isFacingLeft(int index) {
        return tiles[chairs[index % chairs.length]][0] >= 45;
    }

    public int getBuildingX(int building) {
        return buildings[building << 1];
    }

    public int getBuildingY(int building) {
        return buildings[(building << 1) + 1];
    }

    /**
     * A café is joined once the server has given its invite code.
     */
    public boolean isConnected() {
        return inviteCode.length() > 0;
    }

    /**
     * Whether the café has news for the user (set by the online code, cleared after a sync);
     * with joinedOnly it counts only while a café is joined.
     */
    public boolean checkNotice(boolean joinedOnly) {
        return notice && (!joinedOnly || isConnected());
    }

    public void setNotice(boolean on) {
        notice = on;
    }

    /**
     * Tile kinds are the resources[] indices of their sprites.
     */
    public static int getSpriteId(int tileKind) {
        return tileKind;
    }

    private static boolean isChair(int kind) {
        return (kind >= 1 && kind <= 3) || (kind >= 45 && kind <= 47);
    }

    /**
     * The ground under the café: a grid of 24 x 12 pixel cells, each naming a tile of the tile
     * image, over a plain ground colour. A cell whose tile is not in the image shows the colour.
     */
    public static final class TileMap {
        private final int columns;
        private final int rows;
        private final byte[] cells;
        private final int color;
        Image image;

        TileMap(int columns, int rows, byte[] cells, int color) {
            this.columns = columns;
            this.rows = rows;
            this.cells = cells;
            this.color = color;
        }

        /**
         * Fills the screen area (x, y, w, h) with the map seen from map pixel (mapX, mapY), which
         * is negative where the map is smaller than the area. The clip is restored afterwards.
         */
        public void paint(Graphics g, int x, int y, int w, int h, int mapX, int mapY) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(x, y, w, h);
            g.setColor(color);
            g.fillRect(x, y, w, h);
            int across = 0;
            int count = 0;
            if (image != null) {
                across = image.getWidth() / TILE_WIDTH;
                count = across * (image.getHeight() / TILE_HEIGHT);
            }
            if (count > 0) {
                int firstColumn = Math.max(0, mapX / TILE_WIDTH);
                int firstRow = Math.max(0, mapY / TILE_HEIGHT);
                int endColumn = Math.min(columns, (mapX + w + TILE_WIDTH - 1) / TILE_WIDTH);
                int endRow = Math.min(rows, (mapY + h + TILE_HEIGHT - 1) / TILE_HEIGHT);
                for (int row = firstRow; row < endRow; row++) {
                    for (int column = firstColumn; column < endColumn; column++) {
                        int tile = cells[row * columns + column] & 0xFF;
                        if (tile < count) {
                            // Transform 0 is no transform; 20 is Graphics.TOP | Graphics.LEFT.
                            g.drawRegion(image, (tile % across) * TILE_WIDTH, (tile / across) * TILE_HEIGHT,
                                    TILE_WIDTH, TILE_HEIGHT, 0, x + column * TILE_WIDTH - mapX,
                                    y + row * TILE_HEIGHT - mapY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
