/*
 * Runs one stage of a two-player grid puzzle: loadStep builds the stage in numbered steps, update
 * advances timing and moves, paint draws the board, and keyPressed handles the soft-key pause and
 * return prompts. The board is two grids of the same size, stageMap for floor and itemMap for
 * objects, plus copies of both taken at load so a restart can restore them, and playerPos holds
 * both players' cells, starts, targets and directions. A direction key moves player one and sends
 * player two the opposite way; update then waits for the move animation, commits the targets,
 * removes any floor-1 cell a player left, and checks for the exits or pickups. Play time is
 * elapsedMillis plus the span since stageStartTime, so each pause, save or exit adds the running
 * span and each resume resets the start. saveState and the continue branch of loadStep step 60
 * share one byte layout and must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScreen implements Scene
{
    /**
     * Owning game manager; it supplies input, the soft-key labels, the isLoaded flag and state
     * changes.
     */
    private GameManager game = null;

    /**
     * Shared by every instance to build stage resource paths; loadStage empties it through
     * UiHelper.clearBuffer after each path, so the next append starts fresh.
     */
    private static StringBuffer pathBuilder = new StringBuffer();

    /**
     * Row and column counts are static and are overwritten by each stage load or saved record.
     * toGrid and every grid allocation read them, so they must be set before any grid is built; 5
     * by 7 is only the value before the first load.
     */
    private static short stageRows = 5;

    private static short stageCols = 7;

    private Sprite playerOne = null;

    private Sprite playerTwo = null;

    /**
     * Floor grid indexed [row][col]. -1 means no floor: tryMove refuses to enter it and paint
     * skips it. Values 0 and up pick a tile slice, and value 1 is the floor placeRock removes once
     * a player leaves it.
     */
    private byte[][] stageMap = null;

    /**
     * Object grid indexed [row][col]; -1 is empty and any other value is an item id, which is also
     * its pair index into spriteResources. Ids 2 to 4 are counted pickups, 1 clears the gate cell
     * when taken, 0 blocks movement, and 5 and 6 are the two exit cells. 7 and 8 mark start cells
     * in stage files and are erased by loadStage.
     */
    private byte[][] itemMap = null;

    /**
     * Copies of both grids as loaded; the restart branch of update copies them back, and they are
     * saved and restored with the rest of the state.
     */
    private byte[][] initialMap = null;

    private byte[][] initialItemMap = null;

    /**
     * Per-cell one-shot effects placed by placeRock; updateEffects releases each one once its
     * finished flag is set.
     */
    private Sprite[][] cellSprites = null;

    /**
     * Strip of floor slices; paint clips it to one slice per cell.
     */
    private Image tileImage = null;

    // 0-3: current col/row of both players, 4-7: start positions, 8-11: move targets, 12-13: move directions
    private byte[] playerPos = new byte[14];

    /**
     * 0 while waiting for input, 1 while a move animation plays; drawPlayer shifts players only in
     * state 1.
     */
    private byte moveState = 0;

    /**
     * Cell of the item 0 recorded by loadStage, or -1 when the stage has none; collectKey empties
     * this cell.
     */
    private int gateCol = 0;

    private int gateRow = 0;

    /**
     * Pickups (ids 2 to 4) still on the board. A restart copies totalItems back into it, and stars
     * are given only when it is 0.
     */
    public int remainingItems = 0;

    public int totalItems = 0;

    private Image backgroundImage = null;

    /**
     * 1-based stage number, static so it outlives this screen; the star and best-time tables are
     * indexed with stageNumber - 1.
     */
    public static byte stageNumber = 1;

    /**
     * Set from outside; the next update consumes it and resets the stage to its loaded state
     * instead of doing anything else that frame.
     */
    public boolean restartRequested = false;

    /**
     * Created in loadStep step 40; update calls its buildResult when the stage is cleared.
     */
    public LevelResultScreen resultScreen = null;

    /**
     * Half the tile image width (one slice), the image height, and a fixed 32 px used to place
     * items vertically, all set in loadStep step 80 and shared by paint, drawPlayer and
     * gridToScreen. As bytes they keep only the low 8 bits of the image sizes.
     */
    private static byte halfTileWidth = 0;

    private static byte tileHeight = 0;

    private static byte spriteOffset = 0;

    /**
     * Quarter-cell progress of a move for each frame of the move animation, indexed by the
     * sprite's current frame: frame 3 gives 2/4, halfway. Frames 0 and 1 give 0, and drawPlayer
     * applies no shift for them.
     */
    public static final int[] pushDistances = { 0, 0, 1, 2, 3, 4, 4 };

    /**
     * Vertical lift in pixels for the same frames, a hop that peaks at -10 px on frame 3.
     */
    private static int[] pushOffsets = { 0, 0, -5, -10, -5, 0, 0 };

    /**
     * Wall-clock start of the current running span; elapsedMillis holds the time of spans already
     * closed.
     */
    private long stageStartTime = 0L;

    public long elapsedMillis = 0L;

    private Sprite[][] itemSprites = null;

    public Sprite greenDoorSprite = null;

    public Sprite otherDoorSprite = null;

    /**
     * Sprite definition and image paths in pairs: item id n uses entries 2n and 2n+1, so ids 0 to
     * 6 have entries.
     */
    public static final String[] spriteResources = {
            "/resBrother/door.sprite", "/resBrother/door.png", "/resBrother/key.sprite",
            "/resBrother/itemKey.png", "/resBrother/blueBall.sprite", "/resBrother/blueBall.png",
            "/resBrother/redBall.sprite", "/resBrother/redBall.png", "/resBrother/yellowBall.sprite",
            "/resBrother/yellowBall.png", "/resBrother/greenDoor.sprite", "/resBrother/greenDoor.png",
            "/resBrother/otherDoor.sprite", "/resBrother/otherDoor.png"
    };

    public MenuPanel menuPanel = null;

    /**
     * Digit strip of ten equal-width glyphs, and the caption shown with it in the opening banner.
     */
    private Image stageNumImage = null;

    private Image stageTextImage = null;

    /**
     * When the banner timer started; update hides the banner 2000 ms after it.
     */
    private long stageTextShownAt = 0L;

    /**
     * Set by loadStep step 60 and cleared when the banner times out; while set, update only waits
     * and keyPressed ignores keys.
     */
    private boolean showingStageText = false;

    /**
     * Set when both players reach their exits; loadStep step 160 resets it.
     */
    public boolean cleared = false;

    /**
     * Set by onEnter and cleared by key -7 in keyPressed; while set, paint shows only the pause
     * notice and update does nothing.
     */
    private boolean paused = false;

    /**
     * The game's soft-key labels saved by onEnter and put back when the pause ends.
     */
    private byte savedLeftKey = 0;

    private byte savedRightKey = 0;

    /**
     * True while the return prompt is shown; paint draws only the prompt and update does nothing.
     */
    private boolean confirmingExit = false;

    public StageScreen( GameManager game )
    {
        this.game = game;
    }

    /**
     * Releases every sprite and image this screen holds and drops the grids, positions and images,
     * then asks UiHelper for a collection. The loop over cellSprites expects that grid to exist,
     * which it does once a stage has loaded.
     */
    public final void clear()
    {
        System.out.println( "[game clear]" );
        this.tileImage = null;
        this.backgroundImage = null;
        if ( this.playerOne != null )
        {
            this.playerOne.release();
            this.playerOne = null;
        }
        if ( this.playerTwo != null )
        {
            this.playerTwo.release();
            this.playerTwo = null;
        }
        for ( int n = 0; n < this.cellSprites.length; n++ )
            for ( int n2 = 0; n2 < this.cellSprites[ n ].length; n2++ )
                if ( this.cellSprites[ n ][ n2 ] != null )
                {
                    this.cellSprites[ n ][ n2 ].release();
                    this.cellSprites[ n ][ n2 ] = null;
                }
        this.cellSprites = null;
        this.stageMap = null;
        this.initialMap = null;
        this.itemMap = null;
        this.initialItemMap = null;
        this.playerPos = null;
        this.stageNumImage = null;
        this.stageTextImage = null;
        if ( this.resultScreen != null )
        {
            this.resultScreen.releaseImage();
            this.resultScreen = null;
        }
        if ( this.menuPanel != null )
        {
            this.menuPanel.release();
            this.menuPanel = null;
        }
        UiHelper.requestGc();
    }

    /**
     * Builds the screen one part per call so loading can be spread across calls; only the
     * multiples of 20 from 20 to 180 do anything and other steps are ignored. Step 60 fills the
     * grids and must come before step 180, and step 80 sets the tile sizes paint relies on.
     */
    public final void loadStep( int step )
    {
        switch ( step )
        {
        case 20:
            if ( this.menuPanel == null )
            {
                this.menuPanel = new MenuPanel( this.game, this );
                this.menuPanel.init();
                // Sits the panel at the bottom of the 320 px screen, raised by the soft back bar
                // height.
                this.menuPanel.setPosition( 0, 320 - GameManager.getSoftBackHeight() );
            }
            break;
        case 40:
            if ( this.resultScreen == null )
            {
                this.resultScreen = new LevelResultScreen( this.game, this );
                this.resultScreen.init();
            }
            break;
        case 60:
            // isLoaded selects the continue path, restoring the stage from record 2 of brother.btb
            // instead of reading the stage files.
            if ( this.game.isLoaded )
            {
                BinaryFile file = new BinaryFile( "brother.btb" );
                byte[] data = file.read( 2 );
                file.close();
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try
                {
                    bais = new ByteArrayInputStream( data );
                    dis = new DataInputStream( bais );
                    // Field order must match saveState: stage number, rows and cols. Then, per
                    // row, the current, item, initial and initial item bytes. Then remaining and
                    // total items, elapsed time, the 14 playerPos bytes and the gate's col and row.
                    stageNumber = dis.readByte();
                    stageRows = dis.readShort();
                    stageCols = dis.readShort();
                    this.stageMap = new byte[ stageRows ][ stageCols ];
                    this.itemMap = new byte[ stageRows ][ stageCols ];
                    this.initialMap = new byte[ stageRows ][ stageCols ];
                    this.initialItemMap = new byte[ stageRows ][ stageCols ];
                    for ( int n = 0; n < stageRows; n++ )
                    {
                        dis.read( this.stageMap[ n ] );
                        dis.read( this.itemMap[ n ] );
                        dis.read( this.initialMap[ n ] );
                        dis.read( this.initialItemMap[ n ] );
                    }
                    this.remainingItems = dis.readInt();
                    this.totalItems = dis.readInt();
                    this.elapsedMillis = dis.readLong();
                    // Fills all 14 playerPos bytes in place, so the array must exist.
                    dis.read( this.playerPos );
                    this.gateCol = dis.readByte();
                    this.gateRow = dis.readByte();

                    // Effects from an earlier stage are released; the grid is reused when its size
                    // matches and replaced otherwise.
                    if ( this.cellSprites != null && stageRows == this.cellSprites.length
                            && stageCols == this.cellSprites[ 0 ].length )
                    {
                        for ( int n = 0; n < stageRows; n++ )
                        {
                            for ( int n2 = 0; n2 < stageCols; n2++ )
                            {
                                if ( this.cellSprites[ n ][ n2 ] != null )
                                {
                                    this.cellSprites[ n ][ n2 ].release();
                                }
                                this.cellSprites[ n ][ n2 ] = null;
                            }
                        }
                    }
                    else
                    {
                        this.cellSprites = new Sprite[ stageRows ][ stageCols ];
                    }

                }
                catch ( Exception xe )
                {
                    // Any read failure falls back to the stage files. stageNumber is read first,
                    // so a failure after that byte reloads the saved stage rather than the one
                    // selected before.
                    loadStage( stageNumber );
                }
                finally
                {
                    try
                    {
                        if ( dis != null )
                        {
                            dis.close();
                        }
                    }
                    catch ( Exception xe )
                    {
                    }
                    try
                    {
                        if ( bais != null )
                        {
                            bais.close();
                        }
                    }
                    catch ( Exception xe )
                    {
                    }
                }
                // Set after the attempt whether the record or the fallback supplied the stage.
                this.game.saveContinued = true;
            }
            else
            {
                loadStage( stageNumber );
            }
            // The banner is shown on both paths; its 2 s timer starts when resume runs.
            this.showingStageText = true;
            break;
        case 80:
            if ( this.backgroundImage == null )
            {
                this.backgroundImage = UiHelper.loadPngResource( "/resBrother/background.png" );
            }
            if ( this.tileImage == null )
            {
                this.tileImage = UiHelper.loadPngResource( "/resBrother/tile.png" );
                // paint shifts the image left by the stageMap value times this width to pick a
                // slice, so with two slices in the strip the floor values 0 and 1 are drawable.
                halfTileWidth = (byte) ( this.tileImage.getWidth() >> 1 );
                tileHeight = (byte) this.tileImage.getHeight();
                spriteOffset = 32;
            }
            break;
        case 100:
            if ( this.playerOne == null )
            {
                this.playerOne = new Sprite( "/resBrother/player.sprite", "/resBrother/myPlayer.png" );
            }
            // Animation 9 is player one's resting loop and 11 player two's; update sets them back
            // after each move, and tryMove switches to 10 and 5 for a move.
            setSpriteAnim( this.playerOne, 9, false, (byte) -1 );
            this.playerOne.setFacing( (byte) 0 );
            break;
        case 120:
            if ( this.playerTwo == null )
            {
                this.playerTwo = new Sprite( "/resBrother/player.sprite", "/resBrother/myPlayer.png" );
            }
            setSpriteAnim( this.playerTwo, 11, false, (byte) -1 );
            this.playerTwo.setFacing( (byte) 0 );
            break;
        case 140:
            if ( this.stageNumImage == null )
            {
                this.stageNumImage = UiHelper.loadPngResource( "/resBrother/stageNum.png" );
            }
            if ( this.stageTextImage == null )
            {
                this.stageTextImage = UiHelper.loadPngResource( "/resBrother/stageText.png" );
            }
            break;
        case 160:
            // A new run starts uncleared.
            this.cleared = false;
            break;
        case 180:
            // Reads itemMap, so step 60 must have run first.
            buildItemSprites();
            break;
        default:
            break;
        }

    }

    /**
     * Unpacks a row-major byte run into a stageRows by stageCols grid using the current static
     * sizes, so they must be set first. With 3 columns, flatData[4] lands at [1][1]. Extra bytes
     * are ignored; fewer than rows times cols throw ArrayIndexOutOfBoundsException.
     */
    private static byte[][] toGrid( byte[] flatData )
    {
        byte[][] result = new byte[ stageRows ][ stageCols ];
        int idx = 0;
        for ( int n = 0; n < stageRows; n++ )
        {
            for ( int n2 = 0; n2 < stageCols; n2++ )
            {
                result[ n ][ n2 ] = flatData[ idx ];
                idx++;
            }
        }
        return result;
    }

    /**
     * Creates one sprite for each occupied item cell, after releasing the previous sprites when
     * the grid size matches. The sprites of items 5 and 6 are also kept in the public door fields.
     * Each starts at animation 0 and paint advances it every frame.
     */
    private void buildItemSprites()
    {
        // A grid of another size, left by the last stage this screen played, is replaced.
        if ( this.itemSprites == null || stageRows != this.itemSprites.length
                || stageCols != this.itemSprites[ 0 ].length )
        {
            this.itemSprites = new Sprite[ stageRows ][ stageCols ];
        }
        else
        {
            for ( int n = 0; n < this.itemSprites.length; n++ )
            {
                for ( int n2 = 0; n2 < this.itemSprites[ n ].length; n2++ )
                {
                    if ( this.itemSprites[ n ][ n2 ] != null )
                    {
                        this.itemSprites[ n ][ n2 ].release();
                    }
                    this.itemSprites[ n ][ n2 ] = null;
                }
            }
        }
        for ( int n = 0; n < this.itemMap.length; n++ )
        {
            for ( int n2 = 0; n2 < this.itemMap[ n ].length; n2++ )
            {
                byte itemId;
                if ( ( itemId = this.itemMap[ n ][ n2 ] ) >= 0 )
                {
                    // Item id n uses the pair starting at 2n: id 3 reads entries 6 and 7.
                    int spriteIdx = itemId << 1;
                    this.itemSprites[ n ][ n2 ] = new Sprite( spriteResources[ spriteIdx ],
                            spriteResources[ spriteIdx + 1 ] );
                    this.itemSprites[ n ][ n2 ].setAnimation( 0 );
                    // If several cells hold the same door id, the field keeps the last one in
                    // row-major order.
                    if ( this.itemMap[ n ][ n2 ] == 5 )
                    {
                        this.greenDoorSprite = this.itemSprites[ n ][ n2 ];
                    }
                    else if ( this.itemMap[ n ][ n2 ] == 6 )
                    {
                        this.otherDoorSprite = this.itemSprites[ n ][ n2 ];
                    }
                }
            }
        }
    }

    /**
     * Reads the floor and item grids of stage stageNum from its .data and .item resources, then
     * scans the items. Start markers 7 and 8 become player one's and player two's current and
     * start cells and are erased, the last item 0 becomes the gate, and ids 2 to 4 are counted.
     * Both grids are then copied for restarts.
     */
    private void loadStage( int stageNum )
    {
        // The old grids are dropped before the reads so their memory can be reclaimed first.
        this.stageMap = null;
        this.itemMap = null;
        UiHelper.requestGc();
        pathBuilder.append( "/resBrother/stage/" );
        pathBuilder.append( stageNum );
        pathBuilder.append( ".data" );
        byte[] mapData = ResourceReader.readResource( pathBuilder.toString() );
        UiHelper.clearBuffer( pathBuilder );
        // The size comes from ResourceReader after the .data read; the .item file must have the
        // same shape because toGrid uses these sizes for it too.
        stageRows = (short) ResourceReader.frameCount;
        stageCols = (short) ResourceReader.frameLength;
        this.stageMap = toGrid( mapData );
        pathBuilder.append( "/resBrother/stage/" );
        pathBuilder.append( stageNum );
        pathBuilder.append( ".item" );
        byte[] itemData = ResourceReader.readResource( pathBuilder.toString() );
        UiHelper.clearBuffer( pathBuilder );
        this.itemMap = toGrid( itemData );
        // -1 stays when no cell holds item 0.
        this.gateRow = -1;
        this.gateCol = -1;
        this.remainingItems = 0;
        for ( int n = 0; n < this.itemMap.length; n++ )
        {
            for ( int n2 = 0; n2 < this.itemMap[ n ].length; n2++ )
            {
                if ( this.itemMap[ n ][ n2 ] == 7 )
                {
                    // Column goes to the even slot and row to the odd one, for both the current
                    // cell and the start cell.
                    this.playerPos[ 4 ] = this.playerPos[ 0 ] = (byte) n2;
                    this.playerPos[ 5 ] = this.playerPos[ 1 ] = (byte) n;
                    this.itemMap[ n ][ n2 ] = -1;
                }
                if ( this.itemMap[ n ][ n2 ] == 8 )
                {
                    this.playerPos[ 6 ] = this.playerPos[ 2 ] = (byte) n2;
                    this.playerPos[ 7 ] = this.playerPos[ 3 ] = (byte) n;
                    this.itemMap[ n ][ n2 ] = -1;
                }
                // A start marker is already -1 by here, so the later checks on the same cell do
                // not match it.
                if ( this.itemMap[ n ][ n2 ] == 0 )
                {
                    this.gateCol = n2;
                    this.gateRow = n;
                }
                if ( this.itemMap[ n ][ n2 ] == 2 || this.itemMap[ n ][ n2 ] == 3 || this.itemMap[ n ][ n2 ] == 4 )
                {
                    this.remainingItems++;
                }
            }
        }

        this.totalItems = this.remainingItems;
        if ( this.cellSprites != null && stageRows == this.cellSprites.length
                && stageCols == this.cellSprites[ 0 ].length )
        {
            for ( int n = 0; n < stageRows; n++ )
            {
                for ( int n2 = 0; n2 < stageCols; n2++ )
                {
                    if ( this.cellSprites[ n ][ n2 ] != null )
                    {
                        this.cellSprites[ n ][ n2 ].release();
                    }
                    this.cellSprites[ n ][ n2 ] = null;
                }
            }
        }
        else
        {
            this.cellSprites = new Sprite[ stageRows ][ stageCols ];
        }
        // Fresh copies on every load; the restart branch of update copies them back row by row.
        this.initialMap = new byte[ stageRows ][ stageCols ];
        this.initialItemMap = new byte[ stageRows ][ stageCols ];
        for ( int n = 0; n < this.stageMap.length; n++ )
        {
            System.arraycopy( this.stageMap[ n ], 0, this.initialMap[ n ], 0, stageCols );
            System.arraycopy( this.itemMap[ n ], 0, this.initialItemMap[ n ], 0, stageCols );
        }

    }

    /**
     * Draws either a full-screen notice for the pause or the return prompt, or the board:
     * background, then per cell its floor slice, item and effect, then both players and, while it
     * runs, the stage banner. The clip is reset to the whole 240 by 320 screen before each sprite
     * because the floor draw leaves it narrowed to one slice.
     */
    public final void paint( Graphics g )
    {
        if ( this.paused )
        {
            g.setClip( 0, 0, 240, 320 );
            UiHelper.fillRect( g, 0, 0, 240, 320, 0 );
            UiHelper.drawTextWithFont( g, "暂停中", 120, 150, Graphics.HCENTER | Graphics.BOTTOM, -1, UiHelper.fontSmall );
            return;
        }
        if ( this.confirmingExit )
        {
            g.setClip( 0, 0, 240, 320 );
            UiHelper.fillRect( g, 0, 0, 240, 320, 0 );
            UiHelper.drawTextWithFont( g, "是否返回选关界面？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, -1, UiHelper.fontSmall );
            return;
        }
        int x0 = 17;
        int y0 = 25;
        g.drawImage( this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
        for ( int n = 0; n < this.stageMap.length; n++ )
        {
            for ( int n2 = 0; n2 < this.stageMap[ n ].length; n2++ )
            {
                if ( this.stageMap[ n ][ n2 ] >= 0 )
                {
                    g.setClip( x0, y0, halfTileWidth, tileHeight );
                    // Shifting the image left by value slices puts that slice in the clip: value 1
                    // draws the image from x0 - halfTileWidth.
                    g.drawImage( this.tileImage, x0 - this.stageMap[ n ][ n2 ] * halfTileWidth, y0, Graphics.TOP | Graphics.LEFT );
                }
                if ( this.itemMap[ n ][ n2 ] >= 0 )
                {
                    Sprite item;
                    int drawX = x0 + ( halfTileWidth >> 1 );
                    // The + binds before >>, so this is (32 + frameHeight) / 2 below the cell top:
                    // a 24 px frame sits 28 px down.
                    int drawY = y0 + ( spriteOffset + ( item = this.itemSprites[ n ][ n2 ] ).getFrameHeight( 0, 0 ) >> 1 );
                    item.nextFrame();
                    g.setClip( 0, 0, 240, 320 );
                    item.draw( g, drawX, drawY );
                }
                if ( this.cellSprites[ n ][ n2 ] != null )
                {
                    g.setClip( 0, 0, 240, 320 );
                    this.cellSprites[ n ][ n2 ].draw( g );
                }
                // Column pitch is halfTileWidth + 14 and row pitch is tileHeight - 2, so rows
                // overlap by 2 px. gridToScreen, drawPlayer and placeRock use the same 17/25
                // origin and pitches and must stay in step.
                x0 += halfTileWidth + 14;
            }
            y0 += tileHeight - 2;
            x0 = 17;
        }
        g.setClip( 0, 0, 240, 320 );
        // The player on the lower row, with the greater row index, is drawn last so it overlaps
        // the other; on equal rows player two is drawn last.
        if ( this.playerPos[ 1 ] > this.playerPos[ 3 ] )
        {
            drawPlayer( g, (byte) 8 );
            drawPlayer( g, (byte) 7 );
        }
        else
        {
            drawPlayer( g, (byte) 7 );
            drawPlayer( g, (byte) 8 );
        }
        if ( this.showingStageText )
        {
            g.setClip( 0, 0, 240, 320 );
            // The digit strip holds glyphs 0 to 9 side by side.
            int digitWidth = this.stageNumImage.getWidth() / 10;
            int textY = 40 - ( this.stageTextImage.getHeight() >> 1 );
            // Centres the digits vertically on the stage text, which is drawn centred on (120, 40).
            int numY = textY + ( ( this.stageTextImage.getHeight() - this.stageNumImage.getHeight() ) >> 1 );
            int num = stageNumber;
            g.drawImage( this.stageTextImage, 120, 40, Graphics.HCENTER | Graphics.VCENTER );
            // One digit is centred on x = 120; with two, the units digit starts at 120 and the
            // tens at 120 - digitWidth, so the pair is centred too. Digits go right to left: 12
            // draws 2, then 1.
            int numX = stageNumber < 10 ? 120 - ( digitWidth >> 1 ) : 120;
            while ( num > 0 )
            {
                int digit = num % 10;
                g.setClip( numX, numY, digitWidth, this.stageNumImage.getHeight() );
                // Clip one glyph wide and shift the strip so that glyph digit falls inside it.
                g.drawImage( this.stageNumImage, numX - digit * digitWidth, numY, Graphics.TOP | Graphics.LEFT );
                num /= 10;
                numX -= digitWidth;
            }
            g.setClip( 0, 0, 240, 320 );
        }
    }

    /**
     * Draws one player at its cell centre; during a move it adds the share of one cell pitch that
     * pushDistances gives for the sprite's current frame, plus the hop from pushOffsets. With
     * halfTileWidth 20 on frame 3 of a right move, x gains 34 * 1 * 2 / 4 = 17 px and y moves 10
     * px up. slotIdx 7 is player one and 8 player two, as in tryMove.
     */
    private void drawPlayer( Graphics g, byte slotIdx )
    {
        int xIdx = 0;
        int yIdx = 0;
        Sprite playerSprite = null;
        switch ( slotIdx )
        {
        case 7:
            xIdx = 0;
            yIdx = 1;
            playerSprite = this.playerOne;
            break;
        case 8:
            xIdx = 2;
            yIdx = 3;
            playerSprite = this.playerTwo;
            break;
        default:
            break;
        }
        int drawX = gridToScreen( xIdx );
        int drawY = gridToScreen( yIdx );
        if ( this.moveState == 1 )
        {
            // 12 for player one and 13 for player two; -1 there, meaning no accepted move, falls
            // to the default case and leaves the cell centre unchanged.
            int moveFaceIdx = 12 + xIdx / 2;
            int stateIdx = playerSprite.getFrame();
            // The sprite's current frame indexes both tables, so it must stay below 7.
            if ( pushDistances[ stateIdx ] != 0 )
            {
                switch ( this.playerPos[ moveFaceIdx ] )
                {
                case 2:
                case 0:
                    // The product is formed before the division by 4, so truncation happens once,
                    // on the whole value.
                    drawY += ( tileHeight - 2 ) * ( this.playerPos[ yIdx + 8 ] - this.playerPos[ yIdx ] )
                            * pushDistances[ stateIdx ] / 4
                            + pushOffsets[ stateIdx ];
                    break;
                case 3:
                case 1:
                    drawX += ( halfTileWidth + 14 ) * ( this.playerPos[ xIdx + 8 ] - this.playerPos[ xIdx ] )
                            * pushDistances[ stateIdx ] / 4;
                    drawY += pushOffsets[ stateIdx ];
                    break;
                default:
                    break;
                }
            }
        }
        playerSprite.nextFrame();
        playerSprite.draw( g, drawX, drawY );
    }

    // even indices of playerPos are columns, odd ones rows: the screen x or y of the cell centre
    private int gridToScreen( int index )
    {
        int result = 0;
        switch ( index )
        {
        case 1:
        case 3:
            // With tileHeight 30, row 2 gives 25 + 2 * 28 + 15 = 96.
            result = 25 + this.playerPos[ index ] * ( tileHeight - 2 ) + ( tileHeight >> 1 );
            break;
        case 2:
        case 0:
            // With halfTileWidth 20, column 3 gives 17 + 3 * 34 + 10 = 129.
            result = 17 + this.playerPos[ index ] * ( halfTileWidth + 14 ) + ( halfTileWidth >> 1 );
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Turns a direction from update (0 up, 1 right, 2 down, 3 left) into a sprite facing: vertical
     * steps keep the current facing, right gives 0, left 2, and any other value 0.
     */
    private static int mapFacing( int dir, int currentFacing )
    {
        switch ( dir )
        {
        case 0:
        case 2:
            return currentFacing;
        case 1:
            return 0;
        case 3:
            return 2;
        default:
            return 0;
        }
    }

    /**
     * Advances every effect sprite one frame and releases each whose finished flag is then set, so
     * a placed rock goes away when its animation ends.
     */
    public final void updateEffects()
    {
        for ( int n = 0; n < this.cellSprites.length; n++ )
        {
            for ( int n2 = 0; n2 < this.cellSprites[ n ].length; n2++ )
            {
                if ( this.cellSprites[ n ][ n2 ] != null )
                {
                    this.cellSprites[ n ][ n2 ].nextFrame();
                    if ( this.cellSprites[ n ][ n2 ].finished )
                    {
                        this.cellSprites[ n ][ n2 ].release();
                        this.cellSprites[ n ][ n2 ] = null;
                    }
                }
            }
        }
    }

    /**
     * Removes a pickup (ids 2 to 4) and counts it down; any other id is left in place, so an empty
     * cell changes nothing.
     */
    private void collectItem( int col, int row )
    {
        if ( this.itemMap[ row ][ col ] == 2 || this.itemMap[ row ][ col ] == 3 || this.itemMap[ row ][ col ] == 4 )
        {
            this.itemMap[ row ][ col ] = -1;
            this.remainingItems--;
        }
    }

    /**
     * Acts only when the cell holds item 1.
     */
    private void collectKey( int col, int row )
    {
        if ( this.itemMap[ row ][ col ] == 1 )
        {
            this.itemMap[ row ][ col ] = -1;
            // Taking a key also removes the item 0 cell recorded by loadStage or the saved record.
            // If several cells held item 0, only the last in row-major order was recorded.
            this.itemMap[ this.gateRow ][ this.gateCol ] = -1;
        }
    }

    /**
     * Checks one player's step to (col, row) and, if allowed, records the target and direction in
     * playerPos, starts that player's one-shot move animation and sets moveState to 1. The caller
     * checks bounds. The step is refused onto the other player's current cell while that cell is
     * floor 1, onto a cell with no floor, or onto item 0.
     */
    private void tryMove( int col, int row, byte slotIdx, byte direction )
    {
        int xIdx = 0;
        int yIdx = 0;
        Sprite player = null;
        int animIdx = 0;
        int playerPosIdx = 0;
        int ox = 0;
        int oy = 0;
        switch ( slotIdx )
        {
        case 7:
            xIdx = 0;
            yIdx = 1;
            ox = 2;
            oy = 3;
            player = this.playerOne;
            animIdx = 10;
            playerPosIdx = 12;
            break;
        case 8:
            xIdx = 2;
            yIdx = 3;
            ox = 0;
            oy = 1;
            player = this.playerTwo;
            animIdx = 5;
            playerPosIdx = 13;
            break;
        default:
            break;
        }
        // ox and oy are the other player's current slots, not its target, since targets live in
        // slots 8 to 11.
        if ( this.playerPos[ oy ] == row && this.playerPos[ ox ] == col
                && this.stageMap[ this.playerPos[ oy ] ][ this.playerPos[ ox ] ] == 1 )
        {
            return;
        }
        if ( this.stageMap[ row ][ col ] != -1 && this.itemMap[ row ][ col ] != 0 )
        {
            this.playerPos[ xIdx + 8 ] = (byte) col;
            this.playerPos[ yIdx + 8 ] = (byte) row;
            this.playerPos[ playerPosIdx ] = direction;
            setSpriteAnim( player, animIdx, true, direction );
            // Non-looping so update can wait on the sprite's finished flag to end the move.
            player.looping = false;
            this.moveState = 1;
        }
    }

    /**
     * Sets the animation and, for a move, turns the sprite through mapFacing; rest calls pass
     * false and -1 and leave facing to the caller.
     */
    private void setSpriteAnim( Sprite sprite, int animId, boolean updateFacing, byte direction )
    {
        if ( updateFacing )
        {
            sprite.setAnimation( animId );
            sprite.setFacing( (byte) mapFacing( direction, sprite.getFacing() ) );
        }
        else
            sprite.setAnimation( animId );
    }

    /**
     * Called with slot 0 for player one or 2 for player two, before the current cell is
     * overwritten by the target. If the player moved and the cell it left is floor 1, that floor
     * becomes -1 and a one-shot rock effect is placed there, so the cell can no longer be entered.
     * A player that stayed put leaves its floor as it is.
     */
    private void placeRock( byte slotIdx )
    {
        int nextSlot = slotIdx + 1;
        if ( this.playerPos[ slotIdx ] == this.playerPos[ slotIdx + 8 ]
                && this.playerPos[ nextSlot ] == this.playerPos[ nextSlot + 8 ] )
            return;
        if ( this.stageMap[ this.playerPos[ nextSlot ] ][ this.playerPos[ slotIdx ] ] == 1 )
        {
            // Both sizes are recomputed from the image; the position follows paint's 17/25 origin
            // and pitches.
            int tileHalfWidth = this.tileImage.getWidth() >> 1;
            int tileHeight = this.tileImage.getHeight();
            Sprite rockSprite;
            ( rockSprite = new Sprite( "/resBrother/rock.sprite", "/resBrother/step.png" ) )
                    .setPosition( 17 + this.playerPos[ slotIdx ] * ( tileHalfWidth + 14 ) + ( rockSprite.getWidth( 0 ) >> 1 ) + 1,
                            25 + this.playerPos[ nextSlot ] * ( tileHeight - 2 ) + rockSprite.getHeight( 0 ) );
            rockSprite.looping = false;
            this.cellSprites[ this.playerPos[ nextSlot ] ][ this.playerPos[ slotIdx ] ] = rockSprite;
            this.stageMap[ this.playerPos[ nextSlot ] ][ this.playerPos[ slotIdx ] ] = -1;
        }
    }

    /**
     * Runs one frame, in this order: nothing while paused or prompting, a pending restart, the
     * banner wait, effect animation, finishing a move in progress, and otherwise reading one
     * direction key. Each middle branch returns, so a frame does only one of them.
     */
    public final void update()
    {
        if ( this.paused )
            return;
        if ( this.confirmingExit )
            return;
        if ( this.restartRequested )
        {
            this.restartRequested = false;
            // Restores the loaded grids, counts, start cells and resting animations, drops the
            // effects and restarts the clock from 0.
            this.remainingItems = this.totalItems;
            this.moveState = 0;
            for ( int n = 0; n < this.stageMap.length; n++ )
            {
                System.arraycopy( this.initialMap[ n ], 0, this.stageMap[ n ], 0, stageCols );
                System.arraycopy( this.initialItemMap[ n ], 0, this.itemMap[ n ], 0, stageCols );
            }
            this.playerPos[ 0 ] = this.playerPos[ 4 ];
            this.playerPos[ 1 ] = this.playerPos[ 5 ];
            this.playerPos[ 2 ] = this.playerPos[ 6 ];
            this.playerPos[ 3 ] = this.playerPos[ 7 ];
            setSpriteAnim( this.playerOne, 9, false, (byte) -1 );
            setSpriteAnim( this.playerTwo, 11, false, (byte) -1 );
            this.playerOne.setFacing( (byte) 0 );
            this.playerTwo.setFacing( (byte) 0 );
            if ( this.cellSprites != null )
            {
                for ( int n = 0; n < this.cellSprites.length; n++ )
                {
                    for ( int n2 = 0; n2 < this.cellSprites[ n ].length; n2++ )
                    {
                        if ( this.cellSprites[ n ][ n2 ] != null )
                        {
                            this.cellSprites[ n ][ n2 ].release();
                            this.cellSprites[ n ][ n2 ] = null;
                        }
                    }
                }
            }
            this.elapsedMillis = 0L;
            this.stageStartTime = System.currentTimeMillis();
            return;
        }
        if ( this.showingStageText )
        {
            // After 2000 ms the banner goes and resume starts the play clock.
            if ( System.currentTimeMillis() - this.stageTextShownAt >= 2000L )
            {
                this.showingStageText = false;
                this.resume();
            }
            return;
        }
        this.updateEffects();
        if ( this.moveState == 1 )
        {
            // The move ends once either player's sprite has its finished flag set; a player that
            // did not move keeps its looping resting animation.
            if ( !this.playerOne.finished && !this.playerTwo.finished )
                return;
            this.moveState = 0;
            // placeRock must run before the current cell is overwritten, since it compares it with
            // the target to see whether the player moved.
            this.placeRock( (byte) 0 );
            this.playerPos[ 0 ] = this.playerPos[ 8 ];
            this.playerPos[ 1 ] = this.playerPos[ 9 ];
            this.placeRock( (byte) 2 );
            this.playerPos[ 2 ] = this.playerPos[ 10 ];
            this.playerPos[ 3 ] = this.playerPos[ 11 ];
            this.playerOne.looping = true;
            setSpriteAnim( this.playerOne, 9, false, (byte) -1 );
            this.playerTwo.looping = true;
            setSpriteAnim( this.playerTwo, 11, false, (byte) -1 );
            boolean cleared;
            // The stage is clear when player one stands on item 5 and player two on item 6 after
            // the move.
            if ( ( cleared = this.itemMap[ this.playerPos[ 1 ] ][ this.playerPos[ 0 ] ] == 5
                    && this.itemMap[ this.playerPos[ 3 ] ][ this.playerPos[ 2 ] ] == 6 ) )
            {
                // levelUnlocked is indexed with stageNumber, one past the stageNumber - 1 used for
                // stars and times; stage 30 and above sets no flag.
                if ( stageNumber < 30 )
                {
                    GameManager.levelUnlocked[ stageNumber ] = true;
                }
                this.elapsedMillis += System.currentTimeMillis() - this.stageStartTime;
                this.cleared = true;
                this.game.setState( (byte) 2, false );
                this.resultScreen.buildResult();
                // Stars need every pickup taken: under 20 s gives 3, under 40 s gives 2, under 60
                // s gives 1, and 60 s or more leaves the stored value. 35.9 s truncates to 35 and
                // gives 2.
                if ( this.remainingItems == 0 )
                {
                    int elapsedSec;
                    if ( ( elapsedSec = (int) ( this.elapsedMillis / 1000L ) ) < 20 )
                    {
                        GameManager.stageStars[ stageNumber - 1 ] = 3;
                    }
                    else if ( elapsedSec < 40 )
                    {
                        GameManager.stageStars[ stageNumber - 1 ] = 2;
                    }
                    else if ( elapsedSec < 60 )
                    {
                        GameManager.stageStars[ stageNumber - 1 ] = 1;
                    }
                }
                int elapsed = (int) ( this.elapsedMillis / 1000L );
                // A stored 0 means no time yet; otherwise only a shorter whole-second time
                // replaces it.
                if ( GameManager.bestTimes[ stageNumber - 1 ] == 0
                        || elapsed < GameManager.bestTimes[ stageNumber - 1 ] )
                {
                    GameManager.bestTimes[ stageNumber - 1 ] = elapsed;
                }
            }
            else
            {
                // Without a clear, each landing cell is checked for a key and then a pickup; the
                // key goes first, so it also empties the gate cell in the same frame.
                this.collectKey( this.playerPos[ 0 ], this.playerPos[ 1 ] );
                this.collectItem( this.playerPos[ 0 ], this.playerPos[ 1 ] );
                this.collectKey( this.playerPos[ 2 ], this.playerPos[ 3 ] );
                this.collectItem( this.playerPos[ 2 ], this.playerPos[ 3 ] );
            }
            return;
        }
        // Targets start equal to the current cells and directions at -1, so a player whose step is
        // refused shows no shift and placeRock sees no movement.
        this.playerPos[ 8 ] = this.playerPos[ 0 ];
        this.playerPos[ 9 ] = this.playerPos[ 1 ];
        this.playerPos[ 10 ] = this.playerPos[ 2 ];
        this.playerPos[ 11 ] = this.playerPos[ 3 ];
        this.playerPos[ 12 ] = -1;
        this.playerPos[ 13 ] = -1;
        boolean moving = false;
        int direction = 0;
        int newCol = this.playerPos[ 0 ];
        int newRow = this.playerPos[ 1 ];
        // Only one direction is taken per frame, testing input bits 1, 2, 4 and 8 in that order,
        // which move up, down, left and right.
        if ( this.game.inputManager.isKeyDown( 1 ) )
        {
            direction = 0;
            newRow--;
            moving = true;
        }
        else if ( this.game.inputManager.isKeyDown( 2 ) )
        {
            direction = 2;
            newRow++;
            moving = true;
        }
        else if ( this.game.inputManager.isKeyDown( 4 ) )
        {
            direction = 3;
            newCol--;
            moving = true;
        }
        else if ( this.game.inputManager.isKeyDown( 8 ) )
        {
            direction = 1;
            newCol++;
            moving = true;
        }
        if ( moving )
        {
            int dx = newCol - this.playerPos[ 0 ];
            int dy = newRow - this.playerPos[ 1 ];
            // Facing changes even when the step leaves the grid or tryMove refuses it.
            this.playerOne.setFacing( (byte) mapFacing( direction, this.playerOne.getFacing() ) );
            if ( newCol >= 0 && newCol < stageCols && newRow >= 0 && newRow < stageRows )
            {
                // tryMove indexes the grids directly, so the bounds are checked here first.
                this.tryMove( newCol, newRow, (byte) 7, (byte) direction );
            }
            // the second player moves mirrored
            direction = ( direction + 2 ) % 4;
            // Player two takes the opposite step: player one going right (dx 1, direction 1) sends
            // player two one column left with direction 3.
            int newX2 = this.playerPos[ 2 ] + ( -dx );
            int newY2 = this.playerPos[ 3 ] + ( -dy );
            this.playerTwo.setFacing( (byte) mapFacing( direction, this.playerTwo.getFacing() ) );
            if ( newX2 >= 0 && newX2 < stageCols && newY2 >= 0 && newY2 < stageRows )
            {
                this.tryMove( newX2, newY2, (byte) 8, (byte) direction );
            }
        }
    }

    /**
     * Handles soft keys -7 and -6 by mode. Paused: -7 resumes, restarting the clock and putting
     * back the saved labels. Prompt: -7 cancels it, -6 switches to state 4. Playing: -7 opens the
     * prompt, and -6 closes the running span and switches to state 6 with isLoaded set, so resume
     * later keeps elapsedMillis. Keys are ignored while the banner shows.
     */
    public final void keyPressed( int key )
    {
        if ( this.paused )
        {
            if ( key == -7 )
            {
                this.game.inputManager.clear();
                this.paused = false;
                this.stageStartTime = System.currentTimeMillis();
                this.game.leftKey = this.savedLeftKey;
                this.game.rightKey = this.savedRightKey;
                btb.Main.MainCanvas.gameData.resume();
            }
            return;
        }
        if ( this.confirmingExit )
        {
            switch ( key )
            {
            case -7:
                this.confirmingExit = false;
                this.game.leftKey = 0;
                this.game.rightKey = 1;
                break;
            case -6:
                this.game.setState( (byte) 4, true );
                this.confirmingExit = false;
                break;
            default:
                break;
            }
            return;
        }
        if ( this.showingStageText )
        {
            return;
        }
        switch ( key )
        {
        case -7:
            this.confirmingExit = true;
            this.game.leftKey = 8;
            this.game.rightKey = 9;
            break;
        case -6:
            this.game.isLoaded = true;
            this.elapsedMillis += System.currentTimeMillis() - this.stageStartTime;
            this.game.setState( (byte) 6, false );
            break;
        default:
            break;
        }
    }

    /**
     * Writes the layout that loadStep step 60 reads back, so the two must change together; returns
     * null if a write throws.
     */
    public final byte[] saveState()
    {
        byte[] result = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;

        try
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream( baos );
            dos.writeByte( stageNumber );
            dos.writeShort( stageRows );
            dos.writeShort( stageCols );
            for ( int n = 0; n < this.stageMap.length; n++ )
            {
                dos.write( this.stageMap[ n ] );
                dos.write( this.itemMap[ n ] );
                dos.write( this.initialMap[ n ] );
                dos.write( this.initialItemMap[ n ] );
            }
            dos.writeInt( this.remainingItems );
            dos.writeInt( this.totalItems );
            // Folds the running span into elapsedMillis before writing it, without restarting
            // stageStartTime.
            this.elapsedMillis += System.currentTimeMillis() - this.stageStartTime;
            dos.writeLong( this.elapsedMillis );
            dos.write( this.playerPos );
            // writeByte keeps the low 8 bits, so a gate of -1 reads back as -1 through readByte.
            dos.writeByte( this.gateCol );
            dos.writeByte( this.gateRow );
            result = baos.toByteArray();
        }
        catch ( Exception xe )
        {
        }
        finally
        {
            try
            {
                dos.close();
            }
            catch ( Exception xe )
            {
            }
            try
            {
                baos.close();
            }
            catch ( Exception xe )
            {
            }
        }
        return result;
    }

    /**
     * Stops the clock by folding the running span into elapsedMillis, enters pause mode, saves the
     * game's soft-key labels and sets them to -1 and 1, and pauses gameData. Key -7 in keyPressed
     * undoes each of these.
     */
    public final void onEnter()
    {
        this.elapsedMillis += System.currentTimeMillis() - this.stageStartTime;
        this.paused = true;
        this.savedLeftKey = this.game.leftKey;
        this.game.leftKey = -1;
        this.savedRightKey = this.game.rightKey;
        this.game.rightKey = 1;
        btb.Main.MainCanvas.gameData.pause();
    }

    /**
     * Restarts whichever timer is active: the 2 s banner timer while the banner shows, otherwise
     * the play clock. When isLoaded is set, as keyPressed -6 or the continue load leaves it,
     * elapsedMillis is kept and the flag is cleared once; otherwise elapsedMillis goes back to 0.
     */
    public final void resume()
    {
        if ( this.showingStageText )
        {
            this.stageTextShownAt = System.currentTimeMillis();
        }
        else
        {
            this.stageStartTime = System.currentTimeMillis();
            if ( this.game.isLoaded )
            {
                this.game.isLoaded = false;
            }
            else
            {
                this.elapsedMillis = 0L;
            }
        }
    }
}
