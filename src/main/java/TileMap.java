/*
 * Loads a 16-pixel tile map from resource streams, tracks the camera, renders the map through a
 * wrap-around off-screen buffer, answers walkability queries and starts map transitions. loadMap
 * must run first: it builds the tile table once, reads the cell grid (which sets the map size and
 * marker positions), preloads used tiles and, for the world map (id 0), reads the enter points.
 * setCamera then places the camera and, in full-screen mode, rebuilds the buffer. Each frame,
 * update checks exits or enter triggers and, in event phase 4, moves the camera; the pixel offsets
 * this builds up are turned by drawBackground into scrollBuffer calls that repaint one row or
 * column and move the buffer seam. All state is static and shared.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public static TileMap instance = new TileMap();
    public static byte mapId;
    public static final byte[][] tileLinks = new byte[][]{{0}, {0}, {1, 3, 2, 4, 5}, {6, 7}, {0}, {0}, {0}, {1, 3, 2, 4, 5}, {1, 3, 2, 4, 5}, {0}, {9, 10, 4, 5}, {9, 10, 4, 5}, {0}, {0}, {9, 10, 11, 12}, {9, 10, 11, 12}, {1, 2, 13, 14}, {1, 2, 13, 14}, {1, 2, 13, 14}, {0}, {0}, {11, 12, 9, 10}, {11, 12, 16, 15}, {11, 12, 16, 15}, {17, 18, 16, 15}, {17, 18, 16, 15}, {17, 18, 16, 15}, {0}, {0}, {0}, {0}, {0}, {0}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {0}, {6, 7}, {6, 7}, {6, 7}, {1, 3, 2, 4, 5}, {1, 3, 2, 4, 5}, {1, 3, 2, 4, 5}, {9, 10, 4, 5}, {9, 10, 4, 5}, {9, 10, 4, 5}, {9, 10, 11, 12}, {9, 10, 11, 12}, {9, 10, 11, 12}, {9, 10, 11, 12}, {1, 2, 13, 14}, {1, 2, 13, 14}, {1, 2, 13, 14}, {11, 12, 16, 15}, {11, 12, 16, 15}, {11, 12, 16, 15}, {11, 12, 16, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}, {1, 2, 3, 9, 10, 16, 6, 11, 12, 7, 17, 13, 14, 18, 4, 5, 15}};
    public static String mapName;
    public static int mapWidth;    //地图宽度(格数)
    public static int mapHeight;    //地图高度(格数)
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Indexed [layer][row][col]; loadMap only fills layer 0.
     */
    public static short[][][] mapLayers;     //每个格子的具体图片id
    public static int viewWidth;   //视窗宽度
    public static int viewHeight;   //视窗高度
    public static int cameraX;   //镜头左上角X左标
    public static int cameraY;   //镜头左上角Y左标
    public static SpriteImage[] spriteCache;
    /**
     * Indexed directly by the cell values stored in mapLayers, so every cell value must be a valid
     * index into this array.
     */
    private static Tile[] tiles;
    /**
     * A cell is an exit of direction i when its tile's slot value equals centerMarkerIds[i] + 1;
     * index 0 is up, 1 down, 2 left and 3 right, as checkExits maps them.
     */
    public static final int[] centerMarkerIds = new int[]{220, 221, 222, 223}; //出口
    public static final int[] spawnMarkerIds = new int[]{422, 423, 424, 425};//出生点
    /**
     * Pixels moved per axis on each moveCamera step.
     */
    private static int scrollSpeed;
    public static int animTimer;
    private static int targetX;
    private static int targetY;
    public static boolean scrolling;
    public static Image mapImage;
    public static Graphics mapGraphics;
    /**
     * Buffer size in pixels, always a multiple of 16 and larger than the view, with equal margins
     * on both sides.
     */
    public static int mapBufferWidth;
    public static int mapBufferHeight;
    /**
     * Pixel offset of the camera within the current 16-pixel cell; drawBackground scrolls the
     * buffer by one cell when it reaches 16 or -16 and then resets it to 0.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Position of the buffer seam in pixels, kept a multiple of 16 in [0, mapBufferWidth); buffer
     * columns from wrapX onward hold the left part of the view.
     */
    public static int wrapX;
    public static int wrapY;
    /**
     * Per spawn marker, the column and row of the last cell found carrying it.
     */
    public static short[][] markerPositions;
    /**
     * Per exit marker, the average column and row of all cells carrying it.
     */
    public static short[][] centerPositions;
    public static int mapLevel;
    /**
     * Per map index, an array of x, y and entry direction; filled only when the world map is
     * loaded.
     */
    private static int[][] mapEnterPoints;

    /**
     * Loads tile definitions only on the first call. Id -1 keeps the previous cell grid but still
     * reads the name and level; id 0 uses the fixed world file; any other id takes its file name
     * from the tactic table, so a value "town" for key "map3.filename" yields "/town.map".
     */
    public static void loadMap(byte id, int scrollSpeed) {
        TileMap.scrollSpeed = scrollSpeed;
        if (TileMap.tiles == null) {
            TileMap.loadTiles();
        }
        SceneManager.tickRepaint();
        TileMap.mapId = id;
        TileMap.mapName = GameCanvasMain.tacticInfo.getString(new StringBuffer().append("map").append(id).append(".name").toString());
        TileMap.mapLevel = GameCanvasMain.tacticInfo.getInt(new StringBuffer().append("map").append(id).append(".level").toString());
        switch (id) {
            case -1:
                break;
            case 0: {
                TileMap.mapLayers = new short[1][][];
                TileMap.mapLayers[0] = TileMap.loadMapData("/mapWorld.map");
                break;
            }
            default:
                TileMap.mapLayers = new short[1][][];
                TileMap.mapLayers[0] = TileMap.loadMapData(new StringBuffer().append("/").append(GameCanvasMain.tacticInfo.getString(new StringBuffer().append("map").append(id).append(".filename").toString())).append(".map").toString());
        }
        SceneManager.tickRepaint();
        if (TileMap.spriteCache == null) {
            TileMap.spriteCache = new SpriteImage[1024];
        }
        // The outer loop runs over the height in cells and the inner loop over the width, matching
        // getTile(layer, x, y).
        for (int i = 0; i < TileMap.mapHeight; ++i) {
            // Preloads every non-empty tile used on layer 0 so drawing does not have to decode it
            // later.
            for (int j = 0; j < TileMap.mapWidth; ++j) {
                if (TileMap.tiles[TileMap.getTile(0, j, i)].getSlotId() != 0) {
                    TileMap.tiles[TileMap.getTile(0, j, i)].preload();
                }
            }
            // Repaints the loading screen about every eighth of the rows: a 40-row map ticks every
            // 5 rows, and a map under 8 rows ticks every row because of the max with 1.
            if (i % Math.max(1, TileMap.mapHeight / 8) == 0) {
                SceneManager.tickRepaint();
            }
        }
        // Enter points exist only on the world map; checkEnterTriggers reads all 61 of them.
        if (id == 0) {
            TileMap.mapEnterPoints = new int[61][];
            for (byte index = 0; index < 61; ++index) {
                TileMap.mapEnterPoints[index] = GameCanvasMain.tacticInfo.getIntArray(new StringBuffer().append("map").append(index).append(".enter").toString());
            }
        }
    }

    /**
     * The view size is stored before centerOnPlayer runs because it clamps against it.
     */
    public static void setCamera(int cameraX, int cameraY, int viewWidth, int viewHeight) {
        TileMap.cameraX = cameraX;
        TileMap.cameraY = cameraY;
        TileMap.viewWidth = viewWidth;
        TileMap.viewHeight = viewHeight;
        // In event phase 4 the given camera position is kept; otherwise the camera is recentred on
        // the leading team.
        if (GameCanvasMain.eventPhase != 4) {
            TileMap.centerOnPlayer();
        }
        if (ScreenMetrics.fullScreen) {
            TileMap.renderBuffer();
        }
    }

    /**
     * Builds the buffer one cell wider than the view on each side, or two when the view width is
     * not a multiple of 16: a 240-pixel view gives (15 + 2) * 16 = 272, a 180-pixel view gives (11
     * + 4) * 16 = 240.
     */
    private static void renderBuffer() {
        final int remainderX = TileMap.viewWidth % 16;
        final int remainderY = TileMap.viewHeight % 16;
        if (remainderX == 0) {
            TileMap.mapBufferWidth = (TileMap.viewWidth / 16 + 2) * 16;
        } else {
            TileMap.mapBufferWidth = (TileMap.viewWidth / 16 + 4) * 16;
        }
        if (remainderY == 0) {
            TileMap.mapBufferHeight = (TileMap.viewHeight / 16 + 2) * 16;
        } else {
            TileMap.mapBufferHeight = (TileMap.viewHeight / 16 + 4) * 16;
        }
        (TileMap.mapGraphics = (TileMap.mapImage = Image.createImage(TileMap.mapBufferWidth, TileMap.mapBufferHeight)).getGraphics()).setColor(0);
        TileMap.mapGraphics.setClip(0, 0, TileMap.mapBufferWidth, TileMap.mapBufferHeight);
        TileMap.mapGraphics.fillRect(0, 0, TileMap.mapBufferWidth, TileMap.mapBufferHeight);
        TileMap.wrapX = 0;
        TileMap.wrapY = 0;
        // For a non-negative camera this is cameraX mod 16, the camera's position inside its cell.
        TileMap.offsetX = TileMap.cameraX - TileMap.cameraX / 16 * 16;
        TileMap.offsetY = TileMap.cameraY - TileMap.cameraY / 16 * 16;
        // Cell-aligned map pixel at the buffer's left edge: cameraX 100 with a 272 buffer and 240
        // view gives 96 - 16 = 80, so the buffer holds map pixels 80 to 352.
        final int startX = (TileMap.cameraX / 16 * 16 - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2) / 16 * 16;
        final int startY = (TileMap.cameraY / 16 * 16 - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2) / 16 * 16;
        // The seam was reset to 0, so the whole buffer is painted in one pass starting at
        // destination (0, 0).
        TileMap.drawTiles(TileMap.mapGraphics, 0, startX, startY, TileMap.mapBufferWidth, TileMap.mapBufferHeight, 0, 0);
    }

    /**
     * Each Tile is built from its index and columns 0 to 3 and 11 of its 12-value record.
     */
    private static void loadTiles() {
        final short[][] tileInfo = TileMap.loadTileInfo();
        TileMap.tiles = new Tile[tileInfo.length];
        for (short index = 0; index < tileInfo.length; ++index) {
            TileMap.tiles[index] = new Tile(index, tileInfo[index][0], tileInfo[index][1], tileInfo[index][2], tileInfo[index][3], tileInfo[index][11]);
        }
    }

    public static void reset() {
        TileMap.targetX = 0;
        TileMap.targetY = 0;
        TileMap.scrolling = false;
    }

    /**
     * Reads a big-endian int count followed by count records of 12 shorts. On a read error it logs
     * and returns what it has built so far, which is null if the count itself could not be read.
     */
    private static short[][] loadTileInfo() {
        short[][] tileInfo = null;
        final InputStream resourceAsStream = TileMap.instance.getClass().getResourceAsStream("/tileInfo.map");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            final int count = dataInputStream.readInt();
            tileInfo = new short[count][12];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 12; ++j) {
                    tileInfo[i][j] = dataInputStream.readShort();
                }
            }
        } catch (Exception ex) {
            System.out.println("tileInfo load error...");
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        return tileInfo;
    }

    /**
     * Reads a signed byte height, a signed byte width and then height times width shorts row by
     * row. It needs the tile table already built, because each cell is checked against its tile's
     * slot 1. Marker arrays are recreated on every call.
     */
    private static short[][] loadMapData(final String path) {
        short[][] layer = null;
        final InputStream resourceAsStream = TileMap.instance.getClass().getResourceAsStream(path);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        try {
            TileMap.mapHeight = dataInputStream.readByte();
            TileMap.mapWidth = dataInputStream.readByte();
            // Pixel sizes use 16-pixel cells, so a 30 by 20 cell map is 480 by 320 pixels.
            TileMap.mapPixelHeight = TileMap.mapHeight * 16;
            TileMap.mapPixelWidth = TileMap.mapWidth * 16;
            layer = new short[TileMap.mapHeight][TileMap.mapWidth];
            TileMap.markerPositions = new short[4][2];
            TileMap.centerPositions = new short[4][2];
            final byte[] markerCounts = {0, 0, 0, 0};
            for (byte row = 0; row < TileMap.mapHeight; ++row) {
                for (byte col = 0; col < TileMap.mapWidth; ++col) {
                    layer[row][col] = dataInputStream.readShort();
                    for (int i = 0; i < 4; ++i) {
                        // Spawn markers simply overwrite, so the last cell found in row-major
                        // order wins.
                        if (TileMap.tiles[layer[row][col]].slotIds[1] == TileMap.spawnMarkerIds[i] + 1) {
                            TileMap.markerPositions[i][0] = col;
                            TileMap.markerPositions[i][1] = row;
                        } else if (TileMap.tiles[layer[row][col]].slotIds[1] == TileMap.centerMarkerIds[i] + 1) {
                            TileMap.centerPositions[i][0] += col;
                            TileMap.centerPositions[i][1] += row;
                            ++markerCounts[i];
                        }
                    }
                }
            }
            // 出口位置取所有出口格子的平均值
            for (int j = 0; j < 4; ++j) {
                // Markers with no cells keep (0, 0) and are not divided, which avoids division by
                // zero.
                if (markerCounts[j] != 0) {
                    TileMap.centerPositions[j][0] /= markerCounts[j];
                    TileMap.centerPositions[j][1] /= markerCounts[j];
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("mapArray load error: ").append(path).toString());
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }
        return layer;
    }

    /**
     * x is the column and y the row; out-of-range values throw ArrayIndexOutOfBoundsException.
     */
    public static int getTile(final int layer, final int x, final int y) {
        return TileMap.mapLayers[layer][y][x];
    }

    /**
     * Copies the map rectangle starting at pixel (srcX, srcY) with the given size into graphics at
     * (destX, destY). Callers pass cell-aligned source coordinates, so the cell range is exact:
     * srcX 80 and width 272 cover columns 5 to 21.
     */
    public static void drawTiles(final Graphics graphics, final int layer, int srcX, int srcY, int width, int height, int destX, int destY) {
        int startCol = srcX / 16;
        int startRow = srcY / 16;
        int endCol = (srcX + width) / 16;
        int endRow = (srcY + height) / 16;
        // Negative starts, such as a margin reaching past the map edge, are clamped; integer
        // division truncates toward zero, so -16 gives column -1 and then 0.
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endCol > TileMap.mapWidth) {
            endCol = TileMap.mapWidth;
        }
        if (endRow > TileMap.mapHeight) {
            endRow = TileMap.mapHeight;
        }
        for (int i = startRow; i < endRow; ++i) {
            for (int j = startCol; j < endCol; ++j) {
                int drawX = j * 16 - srcX + destX;
                int drawY = i * 16 - srcY + destY;
                if (TileMap.tiles[TileMap.getTile(layer, j, i)].getSlotId() != 0) {
                    TileMap.tiles[TileMap.getTile(layer, j, i)].draw(graphics, j, i, drawX, drawY, destX, destY, width, height);
                } else if (layer == 0) {
                    graphics.setClip(destX, destY, width, height);
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, 16, 16);
                }
            }
        }
    }

    /**
     * Before drawing, it converts at most one cell of accumulated offset per axis into a buffer
     * scroll. The buffer is a torus split at (wrapX, wrapY), so it is drawn four times, each time
     * under a clip covering one quadrant of the view at (x, y).
     */
    public static void drawBackground(final Graphics graphics, final int x, final int y) {
        byte scrollY = 0;
        // Positive offset means the camera moved down, so a new bottom row is needed (direction
        // 2); negative means up (direction 1).
        if (TileMap.offsetY >= 16) {
            scrollY = 2;
            TileMap.offsetY = 0;
        } else if (TileMap.offsetY <= -16) {
            scrollY = 1;
            TileMap.offsetY = 0;
        }
        if (scrollY != 0) {
            scrollBuffer(scrollY);
        }
        byte scrollX = 0;
        // Same rule horizontally: right is direction 4 and left is direction 3.
        if (TileMap.offsetX >= 16) {
            scrollX = 4;
            TileMap.offsetX = 0;
        } else if (TileMap.offsetX <= -16) {
            scrollX = 3;
            TileMap.offsetX = 0;
        }
        if (scrollX != 0) {
            scrollBuffer(scrollX);
        }
        // 缓冲图是环形的，分四块绘制
        int baseX = x - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - TileMap.offsetX;
        // baseX and baseY place the buffer so that its margin lies outside the view and the
        // in-cell offset is applied.
        int baseY = y - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - TileMap.offsetY;
        int topLeftX = x;
        int topLeftY = y;
        // Top-left quadrant shows buffer content from the seam to the buffer end. Example: buffer
        // 272, view 240, wrapX 32, offsetX 0 gives width 272 - 32 - 16 = 224, and the image is
        // drawn at x - 48 so buffer pixel 48 lands on view x.
        int topLeftW = TileMap.mapBufferWidth - TileMap.wrapX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - TileMap.offsetX;
        int topLeftH = TileMap.mapBufferHeight - TileMap.wrapY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - TileMap.offsetY;
        if (topLeftX < x) {
            topLeftX = x;
        }
        if (topLeftY < y) {
            topLeftY = y;
        }
        if (topLeftW > TileMap.viewWidth) {
            topLeftW = TileMap.viewWidth;
        }
        if (topLeftH > TileMap.viewHeight) {
            topLeftH = TileMap.viewHeight;
        }
        graphics.setClip(topLeftX, topLeftY, topLeftW, topLeftH);
        graphics.drawImage(TileMap.mapImage, baseX - TileMap.wrapX, baseY - TileMap.wrapY, 0);
        // Top-right quadrant shows buffer content from 0 to the seam; in the same example it
        // starts at x + 224 with width 32 - 16 = 16, completing the 240-pixel row.
        int topRightX = x + (TileMap.mapBufferWidth - TileMap.wrapX) - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - TileMap.offsetX;
        int topRightY = y;
        int topRightW = TileMap.wrapX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 + TileMap.offsetX;
        int topRightH = TileMap.mapBufferHeight - TileMap.wrapY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - TileMap.offsetY;
        if (topRightX < x) {
            topRightX = x;
        }
        if (topRightY < y) {
            topRightY = y;
        }
        if (topRightW > TileMap.viewWidth) {
            topRightW = TileMap.viewWidth;
        }
        if (topRightH > TileMap.viewHeight) {
            topRightH = TileMap.viewHeight;
        }
        graphics.setClip(topRightX, topRightY, topRightW, topRightH);
        graphics.drawImage(TileMap.mapImage, baseX + (TileMap.mapBufferWidth - TileMap.wrapX), baseY - TileMap.wrapY, 0);
        int bottomLeftX = x;
        // Bottom-left quadrant starts where the buffer content before wrapY begins on screen,
        // mirroring the horizontal split.
        int bottomLeftY = y + (TileMap.mapBufferHeight - TileMap.wrapY) - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - TileMap.offsetY;
        int bottomLeftW = TileMap.mapBufferWidth - TileMap.wrapX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - TileMap.offsetX;
        int bottomLeftH = TileMap.wrapY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 + TileMap.offsetY;
        if (bottomLeftX < x) {
            bottomLeftX = x;
        }
        if (bottomLeftY < y) {
            bottomLeftY = y;
        }
        if (bottomLeftW > TileMap.viewWidth) {
            bottomLeftW = TileMap.viewWidth;
        }
        if (bottomLeftH > TileMap.viewHeight) {
            bottomLeftH = TileMap.viewHeight;
        }
        graphics.setClip(bottomLeftX, bottomLeftY, bottomLeftW, bottomLeftH);
        graphics.drawImage(TileMap.mapImage, baseX - TileMap.wrapX, baseY + (TileMap.mapBufferHeight - TileMap.wrapY), 0);
        // Bottom-right quadrant combines both splits and shows the buffer's top-left corner below
        // and right of the seam.
        int bottomRightX = x + (TileMap.mapBufferWidth - TileMap.wrapX) - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - TileMap.offsetX;
        int bottomRightY = y + (TileMap.mapBufferHeight - TileMap.wrapY) - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - TileMap.offsetY;
        int bottomRightW = TileMap.wrapX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 + TileMap.offsetX;
        int bottomRightH = TileMap.wrapY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 + TileMap.offsetY;
        if (bottomRightX < x) {
            bottomRightX = x;
        }
        if (bottomRightY < y) {
            bottomRightY = y;
        }
        if (bottomRightW > TileMap.viewWidth) {
            bottomRightW = TileMap.viewWidth;
        }
        if (bottomRightH > TileMap.viewHeight) {
            bottomRightH = TileMap.viewHeight;
        }
        graphics.setClip(bottomRightX, bottomRightY, bottomRightW, bottomRightH);
        graphics.drawImage(TileMap.mapImage, baseX + (TileMap.mapBufferWidth - TileMap.wrapX), baseY + (TileMap.mapBufferHeight - TileMap.wrapY), 0);
    }

    // 卷动后在缓冲图中重绘新露出的一行(1上 2下)或一列(3左 4右)
    public static void scrollBuffer(final byte direction) {
        // Each new strip crosses the seam, so it is drawn in two pieces: one into buffer pixels 0
        // to the seam and one from the seam to the end, each with its own map source position.
        int firstSrcX = 0;
        int secondSrcX = 0;
        int firstSrcY = 0;
        int secondSrcY = 0;
        int firstWidth = 0;
        int secondWidth = 0;
        int firstHeight = 0;
        int secondHeight = 0;
        int firstDestX = 0;
        int secondDestX = 0;
        int firstDestY = 0;
        int secondDestY = 0;
        // For up and left the seam moves back before drawing, so the new strip takes the slot just
        // before the old seam; going below 0 wraps to the last cell of the buffer.
        if (direction == 1) {
            TileMap.wrapY -= 16;
            if (TileMap.wrapY < 0) {
                TileMap.wrapY = TileMap.mapBufferHeight - 16;
            }
            // Buffer columns 0 to wrapX hold map content that lies mapBufferWidth - wrapX pixels
            // right of the buffer's left edge, hence that extra term.
            firstSrcX = (TileMap.cameraX - TileMap.offsetX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 + (TileMap.mapBufferWidth - TileMap.wrapX)) / 16 * 16;
            secondSrcX = (TileMap.cameraX - TileMap.offsetX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2) / 16 * 16;
            firstSrcY = (TileMap.cameraY / 16 * 16 + 16 - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - 16) / 16 * 16;
            secondSrcY = (TileMap.cameraY / 16 * 16 + 16 - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 - 16) / 16 * 16;
            firstWidth = TileMap.wrapX;
            secondWidth = TileMap.mapBufferWidth - TileMap.wrapX;
            firstHeight = 16;
            secondHeight = 16;
            firstDestX = 0;
            secondDestX = TileMap.wrapX;
            firstDestY = TileMap.wrapY;
            secondDestY = TileMap.wrapY;
        } else if (direction == 2) {
            firstSrcX = (TileMap.cameraX - TileMap.offsetX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 + (TileMap.mapBufferWidth - TileMap.wrapX)) / 16 * 16;
            secondSrcX = (TileMap.cameraX - TileMap.offsetX - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2) / 16 * 16;
            // Row just below the view plus margin: cameraY 112, view 240 and buffer 272 give 112 +
            // 240 - 16 + 16 = 352, the first row below the 80 to 352 range painted at cameraY 96.
            firstSrcY = (TileMap.cameraY / 16 * 16 + TileMap.viewHeight - 16 + (TileMap.mapBufferHeight - TileMap.viewHeight) / 2) / 16 * 16;
            secondSrcY = (TileMap.cameraY / 16 * 16 + TileMap.viewHeight - 16 + (TileMap.mapBufferHeight - TileMap.viewHeight) / 2) / 16 * 16;
            firstWidth = TileMap.wrapX;
            secondWidth = TileMap.mapBufferWidth - TileMap.wrapX;
            firstHeight = 16;
            secondHeight = 16;
            firstDestX = 0;
            secondDestX = TileMap.wrapX;
            firstDestY = TileMap.wrapY;
            secondDestY = TileMap.wrapY;
            // For down and right the strip is drawn at the old seam first, and then the seam
            // advances so that strip becomes the last one.
            TileMap.wrapY += 16;
            if (TileMap.wrapY >= TileMap.mapBufferHeight) {
                TileMap.wrapY = 0;
            }
        } else if (direction == 3) {
            TileMap.wrapX -= 16;
            if (TileMap.wrapX < 0) {
                TileMap.wrapX = TileMap.mapBufferWidth - 16;
            }
            firstSrcX = (TileMap.cameraX / 16 * 16 + 16 - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - 16) / 16 * 16;
            secondSrcX = (TileMap.cameraX / 16 * 16 + 16 - (TileMap.mapBufferWidth - TileMap.viewWidth) / 2 - 16) / 16 * 16;
            firstSrcY = (TileMap.cameraY - TileMap.offsetY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 + (TileMap.mapBufferHeight - TileMap.wrapY)) / 16 * 16;
            secondSrcY = (TileMap.cameraY - TileMap.offsetY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2) / 16 * 16;
            firstWidth = 16;
            secondWidth = 16;
            firstHeight = TileMap.wrapY;
            secondHeight = TileMap.mapBufferHeight - TileMap.wrapY;
            firstDestX = TileMap.wrapX;
            secondDestX = TileMap.wrapX;
            firstDestY = 0;
            secondDestY = TileMap.wrapY;
        } else {
            // Right-edge column just past the view plus margin, computed the same way as the
            // bottom row.
            firstSrcX = (TileMap.cameraX + TileMap.viewWidth - 16 + (TileMap.mapBufferWidth - TileMap.viewWidth) / 2) / 16 * 16;
            secondSrcX = (TileMap.cameraX + TileMap.viewWidth - 16 + (TileMap.mapBufferWidth - TileMap.viewWidth) / 2) / 16 * 16;
            firstSrcY = (TileMap.cameraY - TileMap.offsetY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2 + (TileMap.mapBufferHeight - TileMap.wrapY)) / 16 * 16;
            secondSrcY = (TileMap.cameraY - TileMap.offsetY - (TileMap.mapBufferHeight - TileMap.viewHeight) / 2) / 16 * 16;
            firstWidth = 16;
            secondWidth = 16;
            firstHeight = TileMap.wrapY;
            secondHeight = TileMap.mapBufferHeight - TileMap.wrapY;
            firstDestX = TileMap.wrapX;
            secondDestX = TileMap.wrapX;
            firstDestY = 0;
            secondDestY = TileMap.wrapY;
            TileMap.wrapX += 16;
            if (TileMap.wrapX >= TileMap.mapBufferWidth) {
                TileMap.wrapX = 0;
            }
        }
        // Both pieces go into the off-screen buffer on layer 0; empty cells are cleared to black
        // by drawTiles.
        TileMap.drawTiles(TileMap.mapGraphics, 0, firstSrcX, firstSrcY, firstWidth, firstHeight, firstDestX, firstDestY);
        TileMap.drawTiles(TileMap.mapGraphics, 0, secondSrcX, secondSrcY, secondWidth, secondHeight, secondDestX, secondDestY);
    }

    /**
     * Takes pixel coordinates. Cells outside the map or with value zero or below are blocked.
     */
    public static boolean isWalkable(final int x, final int y) {
        if (x < 0 || x >= TileMap.mapPixelWidth || y < 0 || y >= TileMap.mapPixelHeight) {
            return false;
        }
        final int tileX = x / 16;
        final int tileY = y / 16;
        if (TileMap.mapLayers[0][tileY][tileX] <= 0) {
            return false;
        }
        // On the world map slot 0 can decide the answer: value 1 is always walkable and value 2
        // always blocked, before any NPC check.
        if (TileMap.mapId == 0) {
            switch (TileMap.tiles[TileMap.getTile(0, tileX, tileY)].slotIds[0]) {
                case 1: {
                    return true;
                }
                case 2: {
                    return false;
                }
            }
        }
        // Blocks the cell under any NPC that has a sprite and belongs to the current map.
        for (int i = 0; i < StageScene.npcs.length; ++i) {
            if (StageScene.npcs[i].sprite != null && StageScene.npcs[i].mapId == TileMap.mapId && StageScene.npcs[i].tileX == tileX && StageScene.npcs[i].tileY == tileY) {
                return false;
            }
        }
        // hitBox is dx, dy, width, height in cells relative to the NPC's tile: an NPC at (10, 5)
        // with hitBox {-1, 0, 3, 1} blocks columns 9 to 11 of row 5.
        for (int i = 0; i < StageScene.npcs.length; ++i) {
            if (StageScene.npcs[i].sprite != null && StageScene.npcs[i].mapId == TileMap.mapId && tileX >= StageScene.npcs[i].tileX + StageScene.npcs[i].hitBox[0] && tileX < StageScene.npcs[i].tileX + StageScene.npcs[i].hitBox[0] + StageScene.npcs[i].hitBox[2] && tileY >= StageScene.npcs[i].tileY + StageScene.npcs[i].hitBox[1] && tileY < StageScene.npcs[i].tileY + StageScene.npcs[i].hitBox[1] + StageScene.npcs[i].hitBox[3]) {
                return false;
            }
        }
        // Finally a cell is blocked when flag 0 of its tile's animator is set.
        return !TileMap.tiles[TileMap.getTile(0, tileX, tileY)].animator.isPressed(0);
    }

    public static void update() {
        // Exits are checked only on ordinary maps, outside view mode 2 and event phase 5; the
        // world map checks its enter points instead; id -1 checks neither.
        if (TileMap.mapId != 0 && TileMap.mapId != -1 && StageScene.viewMode != 2 && GameCanvasMain.eventPhase != 5) {
            TileMap.checkExits();
        } else if (TileMap.mapId == 0) {
            TileMap.checkEnterTriggers();
        }
        switch (GameCanvasMain.eventPhase) {
            case 4: {
                TileMap.moveCamera();
                break;
            }
        }
    }

    /**
     * Works only in view mode 0, using the leading team's current cell.
     */
    public static void checkExits() {
        if (StageScene.viewMode == 0) {
            final byte tileX = GameCanvasMain.teams[0].tileX;
            final byte tileY = GameCanvasMain.teams[0].tileY;
            for (int i = 0; i < 4; ++i) {
                for (byte dir = 0; dir < TileMap.centerMarkerIds.length; ++dir) {
                    // All four slots of the cell are compared with the four exit ids, so an exit
                    // can be carried by any slot.
                    if (TileMap.tiles[TileMap.getTile(0, tileX, tileY)].slotIds[i] == TileMap.centerMarkerIds[dir] + 1) {
                        int[] dest;
                        // The direction index picks the tactic key: 0 up, 1 down, 2 left, any
                        // other right.
                        switch (dir) {
                            default:
                                dest = GameCanvasMain.tacticInfo.getIntArray(new StringBuffer().append("map").append(TileMap.mapId).append(".right").toString());
                                break;
                            case 0:
                                dest = GameCanvasMain.tacticInfo.getIntArray(new StringBuffer().append("map").append(TileMap.mapId).append(".up").toString());
                                break;
                            case 1:
                                dest = GameCanvasMain.tacticInfo.getIntArray(new StringBuffer().append("map").append(TileMap.mapId).append(".down").toString());
                                break;
                            case 2:
                                dest = GameCanvasMain.tacticInfo.getIntArray(new StringBuffer().append("map").append(TileMap.mapId).append(".left").toString());
                                break;
                        }
                        // A one-value destination is a map index entered at the marker for this
                        // direction; a two-value destination needs at least 10 gold, otherwise
                        // dialogue 55 starts.
                        if (dest.length == 1) {
                            SceneManager.startSceneAtMarker(7, TileMap.mapId, 7, (byte) dest[0], dir);
                        } else if (dest.length == 2) {
                            if (GameCanvasMain.gold < 10) {
                                StageScene.startTalk((byte) 55);
                            } else {
                                SceneManager.startSceneTimed(7, TileMap.mapId, 7, (byte) 0, dest[0], dest[1]);
                            }
                        }
                        // Leaves only the direction loop; the remaining slots of the same cell are
                        // still checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Requires mapEnterPoints, which loadMap fills only for the world map.
     */
    private static void checkEnterTriggers() {
        for (byte index = 0; index < 61; ++index) {
            // Entries with fewer than 3 values have no enter point. Element 2 is passed as the
            // entry direction.
            if (TileMap.mapEnterPoints[index].length > 2 && GameCanvasMain.teams[0].tileX == TileMap.mapEnterPoints[index][0] && GameCanvasMain.teams[0].tileY == TileMap.mapEnterPoints[index][1]) {
                // The matching index is passed as the target map, and the first match wins.
                SceneManager.startSceneAtMarker(7, TileMap.mapId, 7, index, (byte) TileMap.mapEnterPoints[index][2]);
                break;
            }
        }
    }

    /**
     * Steps the camera toward the target by scrollSpeed on each axis and adds the same step to the
     * offsets so drawBackground scrolls the buffer.
     */
    private static void moveCamera() {
        if (TileMap.scrolling) {
            if (TileMap.cameraX < TileMap.targetX) {
                TileMap.cameraX += TileMap.scrollSpeed;
                TileMap.offsetX += TileMap.scrollSpeed;
            }
            if (TileMap.cameraX > TileMap.targetX) {
                TileMap.cameraX -= TileMap.scrollSpeed;
                TileMap.offsetX -= TileMap.scrollSpeed;
            }
            if (TileMap.cameraY < TileMap.targetY) {
                TileMap.cameraY += TileMap.scrollSpeed;
                TileMap.offsetY += TileMap.scrollSpeed;
            }
            if (TileMap.cameraY > TileMap.targetY) {
                TileMap.cameraY -= TileMap.scrollSpeed;
                TileMap.offsetY -= TileMap.scrollSpeed;
            }
            // Stops once both axes are within 3 pixels of the target: speed 4 from 0 toward 10
            // stops at 8, which is inside the 6 to 14 window.
            if (TileMap.cameraY > TileMap.targetY - 4 && TileMap.cameraY < TileMap.targetY + 4 && TileMap.cameraX > TileMap.targetX - 4 && TileMap.cameraX < TileMap.targetX + 4) {
                TileMap.scrolling = false;
            }
        }
    }

    /**
     * Resets the animation timer when any of released-key states 3 to 6 is set.
     */
    public static void updateAnimation() {
        if (GameCanvasMain.keyReleasedState.isPressed(3)) {
            TileMap.animTimer = 0;
        } else if (GameCanvasMain.keyReleasedState.isPressed(4)) {
            TileMap.animTimer = 0;
        } else if (GameCanvasMain.keyReleasedState.isPressed(5)) {
            TileMap.animTimer = 0;
        } else if (GameCanvasMain.keyReleasedState.isPressed(6)) {
            TileMap.animTimer = 0;
        }
    }

    /**
     * Centres the view on the leading team, clamped to the map edges. With a 240-pixel view and a
     * 480-pixel map, pixelX 100 gives 0, 400 gives 240, and 200 gives 80.
     */
    public static void centerOnPlayer() {
        if (GameCanvasMain.teams != null && GameCanvasMain.teams[0] != null) {
            if (GameCanvasMain.teams[0].pixelX < TileMap.viewWidth / 2) {
                TileMap.cameraX = 0;
            } else if (GameCanvasMain.teams[0].pixelX > TileMap.mapPixelWidth - TileMap.viewWidth / 2) {
                TileMap.cameraX = TileMap.mapPixelWidth - TileMap.viewWidth;
            } else {
                TileMap.cameraX = GameCanvasMain.teams[0].pixelX - TileMap.viewWidth / 2;
            }
            if (GameCanvasMain.teams[0].pixelY < TileMap.viewHeight / 2) {
                TileMap.cameraY = 0;
            } else if (GameCanvasMain.teams[0].pixelY > TileMap.mapPixelHeight - TileMap.viewHeight / 2) {
                TileMap.cameraY = TileMap.mapPixelHeight - TileMap.viewHeight;
            } else {
                TileMap.cameraY = GameCanvasMain.teams[0].pixelY - TileMap.viewHeight / 2;
            }
        }
    }
}
