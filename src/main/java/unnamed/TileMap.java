package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 2.5D staggered tile-map renderer with a scrolling camera.
 * <p>
 * Responsibilities:
 * <ul>
 *   <li>Loading and parsing map data from binary resources.</li>
 *   <li>Rendering the isometric tile grid to an off-screen buffer.</li>
 *   <li>Managing the cursor and scrolling camera.</li>
 *   <li>Providing coordinate conversions (tile ↔ pixel).</li>
 *   <li>Offering terrain queries used by the game logic.</li>
 * </ul>
 */
public final class TileMap {

    // =====================================================================
    //  Map data (loaded from .map files)
    // =====================================================================

    /** Multi-layer tile grid: [column][row][layer] → tile-index (or 0xFF). */
    public byte[][][] tileLayers;
    /** Overlay sprite indices placed on the map: [column][row][effectIndex]. null if none. */
    public byte[][][] effectIds;
    /** Per-cell terrain type: [column][row]. */
    public byte[][] terrain;
    /** Tile of the start position (terrain 16). */
    public int[] startPoint = new int[2];

    // =====================================================================
    //  Spawn markers
    // =====================================================================

    /**
     * Tiles with terrain 9–14 — each entry is {col, row}.
     * Up to 4 entries supported.
     */
    public int[][] spawnPoints = new int[4][2];
    /**
     * Number of filled spawnPoints entries, 0..4.
     */
    public int spawnCount;
    /** Tiles with terrain 15 — up to 2 slots. */
    public int[][] markerPoints = new int[2][2];
    /** Tiles drawn with the blue marker; null if none. */
    public int[][] highlightPoints;

    // =====================================================================
    //  Static images
    // =====================================================================

    private Image tilesetImage;
    /**
     * Static, so it is shared across instances and replaced by each new map.
     */
    public static Image effectImage;
    private Image overlayImage;
    private Image cursorSwordImage;
    private Image cursorRectImage;

    // =====================================================================
    //  Tile & viewport geometry
    // =====================================================================

    /** Rendered tile image width  (tilesetPixelWidth / gridCols). */
    private int tileImageW;
    /** Rendered tile image height (tilesetPixelHeight / gridRows). */
    private int tileImageH;
    /** Pixel height of one tile row. */
    public int tileHeight;
    /** Exact half of the tile width. */
    public int halfTileWidth;
    /** Tiles per row in the tileset image (for modulo indexing). */
    private int tilesPerRow;
    /** Tiles per column in the tileset image (for modulo indexing). */
    private int tilesetRows;
    /** Number of grid rows (first index of the tile arrays). */
    private int mapWidth;
    /** Number of grid columns (second index of the tile arrays). */
    private int mapHeight;
    /** Vertical pixel offset per layer (for stacked-tile elevation). */
    private int layerOffset;
    /** Source rectangles in the overlay image: [index][x,y,w,h]. */
    private int[][] spriteRects;

    // =====================================================================
    //  Camera
    // =====================================================================

    /** Current camera viewport top-left X in pixels. */
    public static int viewX;
    /** Current camera viewport top-left Y in pixels. */
    public static int viewY;
    /**
     * Scroll step size in pixels.  Computed from tile geometry:
     * {@code STEP = halfTileWidth * 2 * 2}.
     */
    private static int STEP = 0;

    /** Target camera X for smooth scrolling. */
    private int targetX;
    /** Target camera Y for smooth scrolling. */
    private int targetY;

    // -- Scroll state flags ---------------------------------------------
    /** True while the camera is animating towards its target. */
    public static boolean scrolling;
    /** Horizontal wrap offset (pixels) from the last consumed scroll. */
    private int offsetX;
    /** Vertical   wrap offset (pixels) from the last consumed scroll. */
    private int offsetY;
    /** Horizontal view at the time of the last buffer update. */
    private int lastViewX;
    /** Vertical   view at the time of the last buffer update. */
    private int lastViewY;

    /** Map width in pixels, used to clamp the scroll target. */
    private int maxScrollX;
    /** Map height in pixels, used to clamp the scroll target. */
    private int maxScrollY;

    // =====================================================================
    //  Off-screen rendering buffer
    // =====================================================================

    private Image backBuffer;
    /** Set to true when the entire map must be redrawn (e.g. after scroll). */
    public boolean needsRedraw = true;

    // =====================================================================
    //  Cursor state
    // =====================================================================

    /** Cursor display width  (for centring the rect overlay). */
    private int cursorW;
    /** Cursor rect overlay half-height (for frame splitting). */
    private int cursorHalfH;
    /** Cursor tile row. */
    private int cursorRow;
    /** Cursor tile column. */
    private int cursorCol;
    /** Whether to show the cursor in the current frame. */
    private boolean cursorVisible = true;

    // =====================================================================
    //  Animation counters
    // =====================================================================

    private int frameCount;
    /** Whether to draw the effect sprite at the spawn points. */
    private boolean showSpawnEffects;
    /** Whether to show marker/highlight cursors. */
    private boolean showMarkers = true;

    // =====================================================================
    //  String fields (loaded from map file)
    // =====================================================================

    private String tilesetName;
    private String overlayName;

    // =====================================================================
    //  Constructor & asset loading
    // =====================================================================

    /**
     * @param mapFilename  map resource filename
     * @param withEffects  unused
     */
    public TileMap(String mapFilename, boolean withEffects) {
        // Both flags start on, and withEffects is not consulted.
        showSpawnEffects = true;
        showMarkers = true;
        // Order matters. loadImage needs the tileset name and grid sizes from the map,
        // moveCursorTo needs tileLayers, and paintTilesetInit needs the back buffer.
        loadMap(mapFilename);
        loadImage();
        moveCursorTo(startPoint[0], startPoint[1]);
        paintTilesetInit();
    }

    /**
     * Loads the tileset, overlay, cursor, and effect images.
     * Calculates derived sizes (tile display dimensions, cursor frame size).
     * Allocates the off-screen back buffer.
     */
    private void loadImage() {
        try {
            tilesetImage  = Gfx.createImage("/" + tilesetName);
            overlayImage  = Gfx.createImage("/" + overlayName);
            cursorRectImage  = Gfx.createImage("/g_cursor_rect.png");
            cursorSwordImage = Gfx.createImage("/g_cursor_sword.png");
            effectImage  = Gfx.createImage("/Effect_Skill_300k.png");

            // Each tile frame is an even share of the tileset. Example: a 256 px wide sheet with 8
            // tiles per row gives 32 px.
            tileImageW  = tilesetImage.getWidth()  / tilesPerRow;
            tileImageH = tilesetImage.getHeight() / tilesetRows;
            // The back buffer is one 176 by 208 screen, the size used throughout this class.
            backBuffer = Image.createImage(176, 208);

            cursorW     = cursorRectImage.getWidth();
            // The rect image holds two stacked frames, each half its height.
            cursorHalfH = cursorRectImage.getHeight() / 2;

            System.gc();
        } catch (Exception e) {
            // A failed load is only printed, and the images stay null.
            e.printStackTrace();
        }
    }

    /**
     * Updates the back buffer for the current view.  When nothing has been
     * drawn yet it is filled completely; otherwise only the strips uncovered
     * since the last update are redrawn, with the buffer used as a wrapping
     * ring.  Moves larger than one screen are split up and request a further
     * redraw.
     */
    private void paintTilesetInit() {
        needsRedraw = false;
        Graphics g = backBuffer.getGraphics();
        g.setColor(0x3D405E);
        // When the ring offsets and the view are all at zero, the buffer is cleared and filled in
        // a single pass.
        if (offsetX == 0 && offsetX == 0 && viewX == 0 && viewY == 0) {
            g.fillRect(0, 0, 176, 208);
            drawTiles(g, 0, 0, 0, 0, 176, 208);
            return;
        }

        // Limit the move to one screen; remember the real view to restore it
        int savedViewX = 0;
        // A move wider than the screen is cut so the strip never exceeds 176 px. Example: offsetX
        // 40, lastViewX 0, viewX 300 gives viewX 136 for this pass, and 300 is kept in savedViewX.
        if (viewX - lastViewX + offsetX > 176) {
            savedViewX = viewX;
            viewX = 176 - offsetX + lastViewX;
        } else if (lastViewX - viewX > offsetX) {
            savedViewX = viewX;
            viewX = lastViewX - offsetX;
        }
        int savedViewY = 0;
        // The same cut is applied vertically against the 208 px height.
        if (viewY - lastViewY + offsetY > 208) {
            savedViewY = viewY;
            viewY = 208 - offsetY + lastViewY;
        } else if (lastViewY - viewY > offsetY) {
            savedViewY = viewY;
            viewY = lastViewY - offsetY;
        }

        int dx = viewX - lastViewX;
        int dy = viewY - lastViewY;
        int stripX;
        if (dx > 0) {
            stripX = offsetX;
        } else {
            // Moving left, the strip lies before the old offset, wrapped into 0..175. Example:
            // offsetX 10 and dx -30 give (10 - 30 + 176) % 176 = 156.
            stripX = (offsetX + dx + 176) % 176;
        }
        int stripY;
        if (dy > 0) {
            stripY = offsetY;
        } else {
            stripY = (offsetY + dy + 208) % 208;
        }
        int stripW = Math.abs(viewX - lastViewX);
        int stripH = Math.abs(viewY - lastViewY);
        // The buffer is a ring. Buffer x newOffsetX shows view x 0, and the columns left of it
        // show the right end of the view. Adding 176 before the % keeps the result non-negative
        // for dx down to -176.
        int newOffsetX = (offsetX + dx + 176) % 176;
        int newOffsetY = (offsetY + dy + 208) % 208;

        // Tiles do not cover every pixel, so the uncovered strips are cleared to the background
        // colour before drawing.
        g.fillRect(stripX, 0, stripW, 208);
        g.fillRect(0, stripY, 176, stripH);

        // Newly uncovered columns
        int sourceX = viewX + 176 - dx;
        if (dx < 0) {
            sourceX = viewX;
        }
        // The column strip crosses the ring seam at newOffsetY, so it is drawn in two parts.
        // Buffer rows above the seam take the bottom of the view, and rows below it take the top.
        drawTiles(g, stripX, 0, sourceX, viewY + 208 - newOffsetY, stripW, newOffsetY);
        drawTiles(g, stripX, newOffsetY, sourceX, viewY, stripW, 208 - newOffsetY);

        // Newly uncovered rows
        int rowY = (newOffsetY - dy + 208) % 208;
        int sourceY = viewY + 208 - stripH;
        if (dy < 0) {
            rowY = newOffsetY;
            sourceY = viewY;
        }
        // Moving right, the row strip stops short of the dx columns that were just drawn.
        int leftW = newOffsetX - dx;
        if (dx < 0) {
            leftW = newOffsetX;
        }
        // Like the column strip, the row strip is split, this time at the horizontal seam
        // newOffsetX.
        drawTiles(g, 0, rowY, viewX + 176 - newOffsetX, sourceY, leftW, stripH);
        drawTiles(g, newOffsetX, rowY, viewX, sourceY, 176 - newOffsetX, stripH);

        lastViewX = viewX;
        lastViewY = viewY;
        // A saved value of 0 counts as no cut. After a cut pass, the offset is set to the matching
        // ring edge (0 or 176) and the real view is restored. needsRedraw is then set because the
        // buffer does not yet show that view.
        if (savedViewX != 0) {
            viewX = savedViewX;
            if (dx > 0) {
                newOffsetX = 0;
            } else {
                newOffsetX = 176;
            }
            needsRedraw = true;
        }
        if (savedViewY != 0) {
            viewY = savedViewY;
            if (dy > 0) {
                newOffsetY = 0;
            } else {
                newOffsetY = 208;
            }
            needsRedraw = true;
        }
        offsetX = newOffsetX;
        offsetY = newOffsetY;
    }

    /**
     * Reads the binary map file into the internal tile arrays.
     * Also populates derived geometry and spawn/marker/start arrays.
     *
     * @param filename map resource filename
     */
    private void loadMap(String filename) {
        // Resource paths are made absolute.
        if (filename.startsWith("/") == false) {
            filename = "/" + filename;
        }
        byte[]     data    = Gfx.readResource(this, filename);
        ByteReader reader  = new ByteReader(data);
        int count;

        // Header
        tilesetName  = reader.getText();
        // Header fields are read in this fixed order, each as 4 bytes little-endian.
        tilesPerRow  = reader.readLittleEndian(4);
        tilesetRows  = reader.readLittleEndian(4);
        // mapHeight is read before mapWidth. mapWidth becomes the first array index and mapHeight
        // the second.
        mapHeight    = reader.readLittleEndian(4);
        mapWidth     = reader.readLittleEndian(4);
        halfTileWidth = reader.readLittleEndian(4);
        tileHeight   = reader.readLittleEndian(4);

        // Camera scroll step
        STEP = (halfTileWidth << 1) << 1;

        // The second index runs horizontally at two halfTileWidths per step. Example: mapHeight 20
        // and halfTileWidth 16 give 640.
        maxScrollX = (mapHeight * halfTileWidth) << 1;
        maxScrollY = mapWidth * tileHeight;

        layerOffset = reader.readLittleEndian(4);
        overlayName  = reader.getText();

        int overlayRectCount = reader.readLittleEndian(4);
        spriteRects = new int[overlayRectCount][];
        for (int i = 0; i < overlayRectCount; i++) {
            spriteRects[i] = new int[4];
            spriteRects[i][0] = reader.readLittleEndian(4);
            spriteRects[i][1] = reader.readLittleEndian(4);
            spriteRects[i][2] = reader.readLittleEndian(4);
            spriteRects[i][3] = reader.readLittleEndian(4);
        }

        // Tile layers, effect-tiles, and terrain
        tileLayers  = new byte[mapWidth][mapHeight][];
        effectIds   = new byte[mapWidth][mapHeight][];
        terrain     = new byte[mapWidth][mapHeight];
        // Cells with no tile data keep terrain -1.
        fillCells(terrain, (byte) -1);

        count = 0;
        for (int x = 0; x < mapWidth; x = x + 1) {
            for (int y = 0; y < mapHeight; y++) {
                // A layer count of 0 marks an empty cell. No effect or terrain bytes follow, and
                // its layers stay null.
                int layerCount = reader.readLittleEndian(1);
                if (layerCount != 0) {
                    tileLayers[x][y] = reader.readBytes(layerCount);
                    byte effectCount = (byte) reader.readLittleEndian(1);
                    if (effectCount > 0) {
                        effectIds[x][y] = new byte[effectCount];
                        for (int e = 0; e < effectCount; e++) {
                            effectIds[x][y][e] = (byte) reader.readLittleEndian(1);
                        }
                    }
                    // At most four cells of terrain 9–14 and two of terrain 15 may appear; one
                    // more throws ArrayIndexOutOfBoundsException. If several cells hold 16, the
                    // last one read wins.
                    terrain[x][y] = (byte) reader.readLittleEndian(1);
                    if (terrain[x][y] >= 9 && terrain[x][y] <= 14) {
                        // Spawn point (terrain 9–14)
                        spawnPoints[spawnCount][0] = x;
                        spawnPoints[spawnCount][1] = y;
                        spawnCount = spawnCount + 1;
                    } else if (terrain[x][y] == 16) {
                        // Start position
                        startPoint[0] = x;
                        startPoint[1] = y;
                    } else if (terrain[x][y] == 15) {
                        // Marker tile
                        markerPoints[count][0] = x;
                        markerPoints[count][1] = y;
                        count = count + 1;
                    }
                }
            }
        }
    }

    /**
     * Fills a 2D byte array with -1.
     *
     * @param array the array to fill
     * @param fill   not used; cells are always set to -1
     */
    private static void fillCells(byte[][] array, byte fill) {
        for (int i = 0; i < array.length; i++) {
            for (int j = 0; j < array[i].length; j++) {
                array[i][j] = -1;
            }
        }
    }

    // =====================================================================
    //  Main paint
    // =====================================================================

    /**
     * Draws the visible portion of the map to the screen.
     * <p>
     * Steps:
     * <ol>
     *   <li>Advance smooth-scroll camera towards {@code targetX/Y}.</li>
     *   <li>Full redraw if {@code needsRedraw} is set.</li>
     *   <li>Blit the off-screen back buffer to the screen.</li>
     *   <li>Draw the effect sprite at the spawn points.</li>
     *   <li>Draw markers and highlight points.</li>
     *   <li>If a unit is under the cursor, let it draw itself.</li>
     *   <li>Draw the cursor (sword icon + rect overlay), unless a unit is under it.</li>
     * </ol>
     *
     * @param g screen graphics context
     */
    public final void paint(Graphics g) {
        frameCount++;

        // --- 1. Smooth scrolling ---------------------------------------
        boolean moving = false;
        // step equals STEP. With halfTileWidth 16, STEP is 64: a distance of 128 or more moves 64
        // px per frame, 65 to 127 moves half the distance, and 64 or less snaps onto the target.
        int step = STEP;

        if (viewX != targetX || viewY != targetY) {
            moving = true;

            // Horizontal
            int dx = (targetX > viewX) ? 1 : -1;
            if (viewX != targetX) {
                if (Math.abs(targetX - viewX) < (STEP << 1)) {
                    // Close to target — decelerate
                    if (Math.abs(targetX - viewX) > step) {
                        viewX = viewX + dx * (Math.abs(targetX - viewX) / 2);
                    } else {
                        viewX = targetX;
                    }
                    needsRedraw = true;
                } else {
                    viewX = viewX + dx * STEP;
                    needsRedraw = true;
                }
            }

            // Vertical
            int dy = (targetY > viewY) ? 1 : -1;
            if (viewY != targetY) {
                if (Math.abs(targetY - viewY) < (STEP << 1)) {
                    if (Math.abs(targetY - viewY) > step) {
                        viewY = viewY + dy * (Math.abs(targetY - viewY) / 2);
                    } else {
                        viewY = targetY;
                    }
                    needsRedraw = true;
                } else {
                    viewY = viewY + dy * STEP;
                    needsRedraw = true;
                }
            }
        }
        scrolling = moving;

        // --- 2. Full redraw to back buffer -----------------------------
        if (needsRedraw) {
            // This redraw ignores the ring offsets and paints the buffer as an unwrapped view,
            // visiting every cell of the map.
            needsRedraw = false;

            Graphics bg = backBuffer.getGraphics();
            bg.setColor(0x3D405E);
            bg.fillRect(0, 0, 176, 208);

            // x is the first array index. It goes to tileToPixel's first argument, which sets the
            // pixel row.
            for (int x = 0; x < tileLayers.length; x++) {
                for (int y = 0; y < tileLayers[x].length; y++) {
                    if (tileLayers[x][y] == null) {
                        continue;
                    }
                    int[] screenPos = tileToPixel(x, y);
                    int sx = screenPos[0] - viewX;
                    int sy = screenPos[1] - viewY;

                    // Draw the base tile (layer 0)
                    if (tileLayers[x][y][0] != 0xFF && tileLayers[x][y][0] != -1) {
                        // A cell whose base tile falls outside the screen plus a margin is
                        // skipped, upper layers and overlay included. Cells with an empty base
                        // tile are not culled.
                        if (sx < (-halfTileWidth << 1) || sx > 176 + halfTileWidth
                            || sy < -tileHeight || sy > 208 + tileHeight) {
                            continue;
                        }
                        // 17 equals Graphics.TOP | Graphics.HCENTER, and the base tile is placed
                        // one layerOffset above the cell.
                        Gfx.drawImageClipped(bg, sx, sy - layerOffset,
                                this.tilesetImage,
                                (tileLayers[x][y][0] % tilesPerRow) * tileImageW,
                                (tileLayers[x][y][0] / tilesPerRow) * tileImageH,
                                tileImageW, tileImageH, 17);
                    }

                    // Draw upper layers (layers 1+) with increasing offset
                    for (int layer = 1; layer < tileLayers[x][y].length; layer++) {
                        if (tileLayers[x][y][layer] == 0xFF || tileLayers[x][y][layer] == -1) {
                            continue;
                        }
                        // Layer n is drawn layerOffset * (n + 1) above the cell. Example:
                        // layerOffset 8 puts layer 0 at -8 and layer 2 at -24.
                        Gfx.drawImageClipped(bg, sx,
                                sy - layerOffset * layer - layerOffset,
                                this.tilesetImage,
                                (tileLayers[x][y][layer] % tilesPerRow) * tileImageW,
                                (tileLayers[x][y][layer] / tilesPerRow) * tileImageH,
                                tileImageW, tileImageH, 17);
                    }

                    // Draw effect overlay (from overlay image)
                    if (effectIds[x][y] != null) {
                        // Only the first effect id is drawn. It is bottom-centred (33 = BOTTOM |
                        // HCENTER) one tileHeight below the cell and raised by the layers above
                        // the base.
                        int offsetDelta = (tileLayers[x][y].length - 1) * layerOffset;
                        Gfx.drawImageClipped(bg, sx,
                                sy + tileHeight - offsetDelta,
                                this.overlayImage,
                                spriteRects[effectIds[x][y][0]][0],
                                spriteRects[effectIds[x][y][0]][1],
                                spriteRects[effectIds[x][y][0]][2],
                                spriteRects[effectIds[x][y][0]][3],
                                33);
                    }
                }
            }
        }

        // Blit back buffer to screen
        g.drawImage(backBuffer, 0, 208, 36);

        // --- 3. Draw spawn-point effects -------------------------------
        if (showSpawnEffects) {
            // Slot 0 is drawn even when spawnCount is 0, and then it points at cell {0, 0}.
            int[] pix = this.tileToPixel(spawnPoints[0][0], spawnPoints[0][1]);
            Gfx.drawImageClipped(g, pix[0] - viewX, pix[1] - viewY,
                    effectImage, 37, 44, 35, 24, 3);

            // Slot 2 is drawn only when both of its coordinates are non-zero, so a spawn on index
            // 0 of either axis is not drawn here.
            if (spawnPoints[2][0] != 0 && spawnPoints[2][1] != 0) {
                int[] pix2 = this.tileToPixel(spawnPoints[2][0], spawnPoints[2][1]);
                Gfx.drawImageClipped(g, pix2[0] - viewX, pix2[1] - viewY,
                        effectImage, 37, 44, 35, 24, 3);
            }
        }

        // --- 4. Draw markers & highlights -------------------------------
        if (showMarkers) {
            // Both marker slots are drawn whatever was loaded; an unfilled slot stays at {0, 0}.
            for (int i = 0; i < this.markerPoints.length; i++) {
                this.drawCursorMarker(g, this.markerPoints[i][0], this.markerPoints[i][1], 2);
            }
        }
        if (highlightPoints != null) {
            for (int i = 0; i < highlightPoints.length; i++) {
                drawCursorMarker(g, highlightPoints[i][0], highlightPoints[i][1], 1);
            }
        }

        // --- 5. Draw the unit under the cursor -------------------------
        Tower tower = findUnitAtCursor();
        if (tower != null) {
            tower.drawRangeCircle(g);
        }

        // --- 6. Draw cursor --------------------------------------------
        if (cursorVisible && findUnitAtCursor() == null) {
            int[] curPix = getCursorPixel();
            // The cursor is raised one layerOffset per layer up to the top occupied one. An empty
            // stack (-1) lowers it by one.
            int stackH = getCursorStackHeight() * this.layerOffset;

            // Sword icon (bobbing)
            int bounce = 5 - Math.abs(frameCount % 20 - 5);
            g.drawImage(cursorSwordImage, curPix[0] - viewX, curPix[1] - viewY - stackH - (30 + bounce),
                    3);

            // Rectangle overlay (flashing)
            int animIndex = 0;
            // The rect image holds two frames stacked vertically, and the frame toggles every 4
            // frames.
            if ((frameCount / 4 % 2) == 0) {
                animIndex = 1;
            }
            Gfx.drawImageClipped(g,
                    curPix[0] - viewX, curPix[1] - viewY - stackH - 1,
                    cursorRectImage, 0, cursorHalfH * animIndex, cursorW, cursorHalfH, 3);
        }
    }

    // =====================================================================
    //  Unit under cursor
    // =====================================================================

    /**
     * Finds the tower occupying a tile under the cursor, if any.
     *
     * @return the tower, or null if the cursor is on an empty tile
     */
    public static Tower findUnitAtCursor() {
        // instance may be null before a game exists, and then no tower is reported.
        GameManager game = GameManager.instance;
        if (game == null) {
            return null;
        }
        for (int i = 0; i < game.towers.count; i++) {
            // Every entity is cast to Tower, so the list must hold only towers.
            Tower tower = (Tower) game.towers.get(i);
            // The cursor is read from the game's stage map rather than from an instance, which
            // lets the method be static.
            int[] cursor = GameManager.getInstance().stageMap.getCursorTile();
            // A tower may cover several cells. tileXs and tileYs are compared pairwise with the
            // cursor's {first index, second index}.
            for (int b = 0; b < tower.tileXs.length; b++) {
                if (cursor[0] == tower.tileXs[b] && cursor[1] == tower.tileYs[b]) {
                    return tower;
                }
            }
        }
        return null;
    }

    // =====================================================================
    //  Cursor markers (diamond shapes, coloured by type)
    // =====================================================================

    /**
     * Draws an animated diamond marker at the specified tile.
     *
     * @param g     graphics
     * @param col   tile column
     * @param row   tile row
     * @param type  marker palette: 0=orange, 1=blue, 2=red
     */
    private void drawCursorMarker(Graphics g, int col, int row, int type) {
        // Color palettes indexed by type
        int[][] colors = {
            {0xEA8500, 0xFFCC66, 0xFFEDC2, 0xFFFFFF},
            {0x237AED, 0x7BA2FF, 0xCADAFF, 0xFFFFFF},
            {0xF2344C, 0xFF8988, 0xFFCCCC, 0xFFFFFF}
        };

        int[] pixel = tileToPixel(col, row);
        int stackH  = getStackHeight(col, row);
        // The marker sits on the top occupied layer and is converted from map pixels to screen
        // pixels.
        pixel[1] -= stackH * layerOffset;
        pixel[0] -= viewX;
        pixel[1] -= viewY;

        // Horizontal line (center of diamond)
        g.setColor(colors[type][colors.length / 2]);
        g.drawLine(pixel[0] - 14, pixel[1], pixel[0] + 14, pixel[1]);

        // Pulsing diamond rings using the color palette cycled by frame
        for (int i = 0; i < colors.length << 1; i++) {
            int ci = (frameCount / 4 + i / 2) % colors.length;
            g.setColor(colors[type][ci]);
            g.drawLine(pixel[0] - 14 + (i << 1), pixel[1], pixel[0], pixel[1] - 7 + i);
            g.drawLine(pixel[0] - 14 + (i << 1), pixel[1], pixel[0], pixel[1] + 7 - i);
            g.drawLine(pixel[0] + 14 - (i << 1), pixel[1], pixel[0], pixel[1] - 7 + i);
            g.drawLine(pixel[0] + 14 - (i << 1), pixel[1], pixel[0], pixel[1] + 7 - i);
        }
    }

    /**
     * Sets whether the cursor should be visible.
     *
     * @param visible true to show; false to hide
     */
    public final void setCursorVisible(boolean visible) {
        this.cursorVisible = visible;
    }

    // =====================================================================
    //  Region-limited tile redraw
    // =====================================================================

    /**
     * Draws tiles into the given rectangular region of graphics context {@code g}.
     * Uses clip-restriction for efficient partial updates during scrolling.
     *
     * @param g     graphics context to draw into
     * @param x     left edge of clip region
     * @param y     top  edge of clip region
     * @param viewX source viewport X to read from
     * @param viewY source viewport Y to read from
     * @param width region width in pixels
     * @param h region height in pixels
     */
    private void drawTiles(Graphics g, int x, int y, int viewX, int viewY, int width, int h) {
        // Drawing is clipped to the target rectangle. At the end the clip is reset to the full
        // screen, not to its earlier value.
        g.setClip(x, y, width, h);

        // startCol comes from x and startRow from y. They are passed to tileToPixel swapped, so
        // gridRow (the first array index) sets the pixel row.
        int startCol  = viewX / (halfTileWidth << 1);
        int startRow = viewY / tileHeight;
        // Two extra columns cover partial tiles at the edges and the half-tile stagger.
        int cols = width / (halfTileWidth << 1) + 2;
        // Extra rows catch tiles below the region whose stacks reach up into it. Example: h 208,
        // tileHeight 16 and layerOffset 8 give 13 + 1 + 2 = 16 rows.
        int rows = h / tileHeight + 1 + 5 * layerOffset / tileHeight;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int[] pixel = tileToPixel(row + startRow, col + startCol);
                pixel[0] = pixel[0] - viewX + x;
                pixel[1] = pixel[1] - viewY + y;

                int sx = pixel[0];
                int sy = pixel[1];
                int gridCol = col + startCol;
                int gridRow  = row + startRow;

                // Draw base layer
                if (gridCol >= 0 && gridRow >= 0 && gridRow < tileLayers.length
                    && gridCol >= 0 && gridCol < tileLayers[gridRow].length
                    && tileLayers[gridRow][gridCol] != null) {

                    if (tileLayers[gridRow][gridCol][0] != 0xFF
                        && tileLayers[gridRow][gridCol][0] != -1) {
                        // The cull margin here reaches five tiles past the right and bottom edges,
                        // wider than in paint.
                        if (sx < (-halfTileWidth << 1) || sx > 176 + halfTileWidth * 5
                            || sy < -tileHeight || sy > 208 + tileHeight * 5) {
                            continue;
                        }
                        Gfx.drawImageClipped(g, sx, sy - layerOffset,
                                this.tilesetImage,
                                (tileLayers[gridRow][gridCol][0] % tilesPerRow) * tileImageW,
                                (tileLayers[gridRow][gridCol][0] / tilesPerRow) * tileImageH,
                                tileImageW, tileImageH, 17);
                    }

                    // Draw upper layers
                    for (int layer = 1; layer < tileLayers[gridRow][gridCol].length; layer++) {
                        if (tileLayers[gridRow][gridCol][layer] == 0xFF
                            || tileLayers[gridRow][gridCol][layer] == -1) {
                            continue;
                        }
                        Gfx.drawImageClipped(g, sx,
                                sy - layerOffset * layer - layerOffset,
                                this.tilesetImage,
                                (tileLayers[gridRow][gridCol][layer] % tilesPerRow) * tileImageW,
                                (tileLayers[gridRow][gridCol][layer] / tilesPerRow) * tileImageH,
                                tileImageW, tileImageH, 17);
                    }

                    // Draw effect overlay
                    if (effectIds[gridRow][gridCol] != null) {
                        int offsetDelta = (tileLayers[gridRow][gridCol].length - 1) * layerOffset;
                        Gfx.drawImageClipped(g, sx,
                                sy + tileHeight - offsetDelta,
                                this.overlayImage,
                                spriteRects[effectIds[gridRow][gridCol][0]][0],
                                spriteRects[effectIds[gridRow][gridCol][0]][1],
                                spriteRects[effectIds[gridRow][gridCol][0]][2],
                                spriteRects[effectIds[gridRow][gridCol][0]][3],
                                33);
                    }
                }
            }
        }

        // Reset clip
        g.setClip(0, 0, 176, 208);
    }

    // =====================================================================
    //  Camera scrolling to cursor
    // =====================================================================

    /**
     * Scrolls the camera so the cursor tile is comfortably inside the viewport.
     * Called after cursor movement.
     */
    private void scrollToCursor() {
        // STEP / 4 equals halfTileWidth, so the target moves one STEP once the cursor's anchor is
        // within half a tile of an edge. The moves build on targetX and targetY rather than the
        // current view, so repeated steps during a scroll add up before being clamped.
        int[] pixel = tileToPixel(cursorRow, cursorCol);

        if (176 - (pixel[0] - viewX) < STEP / 4) {
            setViewTarget(targetX + STEP, targetY, true);
        }
        if (208 - (pixel[1] - viewY) < STEP / 4) {
            setViewTarget(targetX, targetY + STEP, true);
        }
        if (pixel[0] - viewX < STEP / 4) {
            setViewTarget(targetX - STEP, targetY, true);
        }
        if (pixel[1] - viewY < STEP / 4) {
            setViewTarget(targetX, targetY - STEP, true);
        }
    }

    // =====================================================================
    //  Coordinate conversions (staggered grid)
    // =====================================================================

    /**
     * Returns the index of the highest occupied layer at the given position.
     *
     * @param col column index
     * @param row row index
     * @return highest non-empty layer index, or -1 if the tile has no layers
     */
    public final int getStackHeight(int col, int row) {
        // Layers are searched from the top down, and a stored 0xFF reads as -1 and counts as
        // empty.
        byte[] layers;
        if ((layers = tileLayers[col][row]) == null) {
            return -1;
        }
        for (int i = layers.length - 1; i >= 0; i--) {
            if (layers[i] != 0xFF && layers[i] != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts tile coordinates to pixel coordinates (staggered layout).
     * Even values of {@code col} are shifted by half a tile width.
     *
     * @param col tile column
     * @param row tile row
     * @return {pixelX, pixelY}
     */
    public final int[] tileToPixel(int col, int row) {
        // The first argument picks the pixel row (tileHeight each) and the half-tile shift. The
        // second picks the horizontal slot (two halfTileWidths each). Example: halfTileWidth 16,
        // tileHeight 8 and (2, 3) give x = 32 * 3 + 16 = 112 and y = 16.
        int offset = 0;
        if (col % 2 == 0) {
            offset = halfTileWidth;
        }
        int px = (halfTileWidth << 1) * row + offset;
        int py = tileHeight * col;
        int[] result = new int[2];
        result[0] = px;
        result[1] = py;
        return result;
    }

    /**
     * Converts pixel coordinates to tile coordinates.
     *
     * @param pixelX X in pixels
     * @param pixelY Y in pixels
     * @return {tileCol, tileRow}
     */
    public final int[] pixelToTile(int pixelX, int pixelY) {
        // Each halfTileWidth by tileHeight cell is split by one diagonal. subX and subY tell which
        // side of it the pixel lies on, and that picks one of two candidate tiles.
        int colHalf = pixelX / halfTileWidth;
        int rowHalf = pixelY / tileHeight;
        int subX = pixelX % halfTileWidth;
        int subY = pixelY % tileHeight;

        int tileCol = 0;
        int tileRow = 0;

        // Determine the tile based on which half-cell the pixel falls in
        if (rowHalf % 2 == 0 && colHalf % 2 == 0) {
            // Diagonal check
            if (subX < subY * 2) {
                tileCol = pixelY / tileHeight + 1;
                tileRow = pixelX / (halfTileWidth << 1);
            } else {
                tileCol = pixelY / tileHeight;
                tileRow = pixelX / (halfTileWidth << 1);
            }
        }
        if (rowHalf % 2 == 0 && colHalf % 2 == 1) {
            if (halfTileWidth - subX < subY * 2) {
                tileCol = pixelY / tileHeight + 1;
                tileRow = pixelX / (halfTileWidth << 1) + 1;
            } else {
                tileCol = pixelY / tileHeight;
                tileRow = pixelX / (halfTileWidth << 1);
            }
        }
        if (rowHalf % 2 == 1 && colHalf % 2 == 0) {
            if (halfTileWidth - subX < subY * 2) {
                tileCol = pixelY / tileHeight + 1;
                tileRow = pixelX / (halfTileWidth << 1);
            } else {
                tileCol = pixelY / tileHeight;
                tileRow = pixelX / (halfTileWidth << 1);
            }
        }
        if (rowHalf % 2 == 1 && colHalf % 2 == 1) {
            if (subX < subY * 2) {
                tileCol = pixelY / tileHeight + 1;
                tileRow = pixelX / (halfTileWidth << 1);
            } else {
                tileCol = pixelY / tileHeight;
                tileRow = pixelX / (halfTileWidth << 1) + 1;
            }
        }

        // Clamp
        if (tileCol >= mapWidth) {
            tileCol = mapWidth - 1;
        }
        if (tileRow >= mapHeight) {
            tileRow = mapHeight - 1;
        }

        int[] result = new int[2];
        result[0] = tileCol;
        result[1] = tileRow;
        return result;
    }

    // =====================================================================
    //  Terrain queries
    // =====================================================================

    /**
     * Returns the terrain type at a tile.
     *
     * @param col tile column
     * @param row tile row
     * @return terrain code
     */
    public final byte getTerrain(int col, int row) {
        return terrain[col][row];
    }

    /**
     * Checks whether movement from a tile in a given direction is allowed.
     * <p>
     * Movement rules:
     * <ul>
     *   <li>Terrain 2 connects with terrain 2–8 in either direction.</li>
     *   <li>Equal terrain types 3–8 are interconnected.</li>
     *   <li>Terrain 9–14 connects to a neighbour whose type is 6 lower.</li>
     *   <li>A neighbour of terrain 15 can always be entered.</li>
     * </ul>
     *
     * @param col current tile column
     * @param row current tile row
     * @param dir direction code: 0=up-right, 1=down-right, 2=down-left, 3=up-left
     * @return true if the move is valid
     */
    public final boolean isMoveAllowed(int col, int row, int dir) {
        // An off-map neighbour (-1), a cell left empty at load time (-1) and an unknown direction
        // (0) fail every rule below, so such moves are refused.
        byte current   = getTerrain(col, row);
        byte neighbour = getNeighbor(col, row, dir);

        if (current == 2 && neighbour >= 2 && neighbour <= 8) {
            return true;
        }
        if (neighbour == 2 && current >= 2 && current <= 8) {
            return true;
        }
        if (current == neighbour && current >= 3 && current <= 8) {
            return true;
        }
        // Terrain 9–14 connections
        if (current >= 9 && current <= 14 && neighbour - current == -6) {
            return true;
        }
        // Entering 15 is allowed whatever the current tile's terrain.
        if (neighbour == 15) {
            return true;
        }
        return false;
    }

    /**
     * Returns the terrain type of a neighbouring tile in the given direction.
     *
     * @param col current tile column
     * @param row current tile row
     * @param dir direction code (0–3)
     * @return neighbour terrain type, -1 if outside the map, or 0 for unknown direction
     */
    public final byte getNeighbor(int col, int row, int dir) {
        switch (dir) {
            case 0: // up-right
                // Even first indices sit half a tile to the right (see tileToPixel). Stepping
                // right from an even row therefore advances the second index by one, and stepping
                // left from an odd row lowers it by one.
                row = col % 2 == 0 ? row + 1 : row;
                if (col - 1 >= 0 && col - 1 < terrain.length && row < terrain[col - 1].length) {
                    return terrain[col - 1][row];
                }
                return -1;

            case 1: // down-right
                row = col % 2 == 0 ? row + 1 : row;
                if (col + 1 >= 0 && col + 1 < terrain.length && row < terrain[col + 1].length) {
                    return terrain[col + 1][row];
                }
                return -1;

            case 2: // down-left
                row = col % 2 == 1 ? row - 1 : row;
                if (col + 1 >= 0 && col + 1 < terrain.length && row >= 0) {
                    return terrain[col + 1][row];
                }
                return -1;

            case 3: // up-left
                row = col % 2 == 1 ? row - 1 : row;
                if (col - 1 >= 0 && col - 1 < terrain.length && row >= 0) {
                    return terrain[col - 1][row];
                }
                return -1;
        }
        return 0;
    }

    // =====================================================================
    //  Cursor accessors
    // =====================================================================

    /**
     * Returns the highest occupied layer index at the cursor tile.
     *
     * @return stack height at the cursor, or -1 if the tile is empty
     */
    public final int getCursorStackHeight() {
        return getStackHeight(cursorRow, cursorCol);
    }

    /**
     * Returns the cursor's current tile coordinates.
     *
     * @return {col, row}
     */
    public final int[] getCursorTile() {
        // The result is in array order, the same order moveCursorTo takes.
        int[] result = new int[2];
        result[0] = cursorRow;
        result[1] = cursorCol;
        return result;
    }

    /**
     * Returns the cursor's map-pixel position.
     *
     * @return {pixelX, pixelY}
     */
    public final int[] getCursorPixel() {
        return tileToPixel(cursorRow, cursorCol);
    }

    // =====================================================================
    //  Cursor movement
    // =====================================================================

    /**
     * Moves the cursor to a specific tile if it holds tile data.
     *
     * @param col target column
     * @param row target row
     */
    public final void moveCursorTo(int col, int row) {
        // The arguments are stored in array order: the first goes to cursorRow and indexes the
        // first dimension.
        if (this.cursorRow == col && this.cursorCol == row) {
            return;
        }
        // Special case: (-1, -1) means centre of the screen
        if (col == -1 && row == -1) {
            int tilesX   = 176 / (halfTileWidth << 1);
            int tilesY = 208 / tileHeight;
            this.cursorRow = tilesY / 2;
            this.cursorCol   = tilesX   / 2;
        } else if (col >= 0 && row >= 0 && col < tileLayers.length && row < tileLayers[col].length) {
            // Cells without tile data are refused, and the cursor stays put.
            if (tileLayers[col][row] != null) {
                this.cursorRow = col;
                this.cursorCol = row;
            }
        }
    }

    /**
     * Moves the cursor up-right with unit-escape awareness.
     *
     * <p>If the cursor is on a unit and is still on the same unit after the
     * step, it steps once more. The camera is scrolled after each step.
     */
    private void moveCursorUp() {
        // If the cursor starts on a tower and the first step lands on the same tower, one more
        // step is taken. A refused step leaves the cursor in place.
        Tower tower = findUnitAtCursor();
        int maxAttempts = 2;
        for (int i = 0; i < maxAttempts; i++) {
            int col = cursorCol;
            // Up-right moves the first index -1 and the second +1, but only from an even row; this
            // matches getNeighbor direction 0.
            if (cursorRow % 2 == 0) {
                col = cursorCol + 1;
            }
            moveCursorTo(cursorRow - 1, col);
            scrollToCursor();
            if (tower == null || findUnitAtCursor() != tower) {
                break;
            }
        }
    }

    /**
     * Moves the cursor down-left with unit-escape awareness.
     */
    private void moveCursorDown() {
        Tower tower = findUnitAtCursor();
        int maxAttempts = 2;
        for (int i = 0; i < maxAttempts; i++) {
            int col = cursorCol;
            // Down-left moves the first index +1 and the second -1, but only from an odd row
            // (direction 2).
            if (cursorRow % 2 == 1) {
                col = cursorCol - 1;
            }
            moveCursorTo(cursorRow + 1, col);
            scrollToCursor();
            if (tower == null || findUnitAtCursor() != tower) {
                break;
            }
        }
    }

    /**
     * Moves the cursor down-right with unit-escape awareness.
     */
    private void moveCursorRight() {
        Tower tower = findUnitAtCursor();
        int maxAttempts = 2;
        for (int i = 0; i < maxAttempts; i++) {
            int col = cursorCol;
            // Down-right moves the first index +1 and the second +1 from an even row (direction
            // 1).
            if (cursorRow % 2 == 0) {
                col = cursorCol + 1;
            }
            moveCursorTo(cursorRow + 1, col);
            scrollToCursor();
            if (tower == null || findUnitAtCursor() != tower) {
                break;
            }
        }
    }

    /**
     * Moves the cursor up-left with unit-escape awareness.
     */
    private void moveCursorLeft() {
        Tower tower = findUnitAtCursor();
        int maxAttempts = 2;
        for (int i = 0; i < maxAttempts; i++) {
            int col = cursorCol;
            // Up-left moves the first index -1 and the second -1 from an odd row (direction 3).
            if (cursorRow % 2 == 1) {
                col = cursorCol - 1;
            }
            moveCursorTo(cursorRow - 1, col);
            scrollToCursor();
            if (tower == null || findUnitAtCursor() != tower) {
                break;
            }
        }
    }

    /**
     * Handles keyboard input for cursor movement.
     *
     * <p>The direction-to-key mapping depends on the active {@code keyMode}:
     * <ul>
     *   <li><b>keyMode == 1</b>: 2=up-right, 8=down-left, 4=up-left, 6=down-right</li>
     *   <li><b>otherwise</b>: 2=up-left, 8=down-right, 4=down-left, 6=up-right</li>
     * </ul>
     *
     * @param keyCode key code (negative = platform key, positive = common key)
     * @return always true
     */
    public final boolean handleKeyInput(int keyCode) {
        if (KeySettingScreen.keyMode == 1) {
            switch (keyCode) {
                case -1: case Canvas.KEY_NUM2:
                    this.moveCursorUp();
                    break;
                case -2: case Canvas.KEY_NUM8:
                    this.moveCursorDown();
                    break;
                case -3: case Canvas.KEY_NUM4:
                    this.moveCursorLeft();
                    break;
                case -4: case Canvas.KEY_NUM6:
                    this.moveCursorRight();
                    break;
            }
            return true;
        }

        // Here each key's diagonal is a quarter turn counter-clockwise from its keyMode 1
        // direction.
        switch (keyCode) {
            case -1: case Canvas.KEY_NUM2:
                this.moveCursorLeft();
                break;
            case -2: case Canvas.KEY_NUM8:
                this.moveCursorRight();
                break;
            case -3: case Canvas.KEY_NUM4:
                this.moveCursorDown();
                break;
            case -4: case Canvas.KEY_NUM6:
                this.moveCursorUp();
                break;
        }
        return true;
    }

    // =====================================================================
    //  Viewport management
    // =====================================================================

    /**
     * Sets the camera scroll target.  The camera then moves towards it
     * during {@link #paint(Graphics)}.
     *
     * @param targetX desired viewport X
     * @param targetY desired viewport Y
     * @param scroll  true to clamp the target to the map bounds
     */
    public final void setViewTarget(int targetX, int targetY, boolean scroll) {
        if (scroll) {
            // Example: halfTileWidth 16 and mapHeight 20 give maxScrollX 640, so targetX is capped
            // at 464. A map narrower than the screen yields a negative target.
            if (targetX + 176 > maxScrollX) {
                targetX = maxScrollX - 176;
            } else if (targetX < 0) {
                targetX = 0;
            }
            if (targetY + 208 > maxScrollY) {
                targetY = maxScrollY - 208;
            } else if (targetY < 0) {
                targetY = 0;
            }
        }
        // Without clamping, any target is accepted, and paint moves toward it.
        this.targetX = targetX;
        this.targetY = targetY;
    }

    // =====================================================================
    //  Cleanup
    // =====================================================================

    /**
     * Releases the tileset, effect, buffer and cursor images and resets the camera.
     */
    public final void release() {
        this.tilesetImage        = null;
        // effectImage, viewX and viewY are static, so they must be reset here or the next map
        // would start from this one's view.
        effectImage            = null;
        this.backBuffer        = null;
        this.cursorSwordImage  = null;
        this.cursorRectImage    = null;
        targetY = 0;
        targetX = 0;
        viewY = 0;
        viewX = 0;
    }

    // =====================================================================
    //  Query accessors
    // =====================================================================

    /**
     * Returns the vertical pixel offset per layer.
     */
    public final int getStepHeight() {
        return layerOffset;
    }

    /**
     * Returns the spawn points converted to pixel coordinates.
     *
     * @return 2D array of {pixelX, pixelY} pairs
     */
    public final int[][] getSpawnPixels() {
        // Only the spawnCount filled slots are converted.
        int[][] result = new int[spawnCount][2];
        for (int i = 0; i < spawnCount; i++) {
            result[i] = this.tileToPixel(spawnPoints[i][0], spawnPoints[i][1]);
        }
        return result;
    }
}
