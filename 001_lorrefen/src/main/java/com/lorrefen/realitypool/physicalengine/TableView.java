/*
 * Draws the pool screen from a PoolPhysics table: rack frames, balls with shadows and a pocket
 * animation, the cue, an aim line with the predicted deflection, the power slider, the ball tray,
 * the avatar, the clock and text panels. setup must run first. It stores the table, loads the
 * image list once and derives the pixel scale that toPixel uses to turn physical coordinates into
 * pixels. updateTurn (or update directly) advances the time-based frame counters and the slider
 * position, which paint then reads while drawing in a fixed back-to-front order. recordEvent,
 * dispatchResults and reset keep the per-player lists of pocketed ball ids shown in the tray, with
 * pocketedIds holding ids until a result code arrives for them.
 */
package com.lorrefen.realitypool.physicalengine;

import com.lorrefen.realitypool.SoundPlayer;
import com.lorrefen.realitypool.control.MainCanvas;
import com.lorrefen.realitypool.smartmenu.Menu;
import com.lorrefen.utility.FixedMath;
import com.lorrefen.utility.ResourceCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableView {

    /**
     * Every member is static and shared, and the private constructor prevents instances. State
     * therefore lives across games, and setup plus reset reinitialize it.
     */
    private TableView() {
    }
    /**
     * Longer offset along the aiming direction used by paintCue
     */
    private static final int bottomOffset = FixedMath.fixedMul(PoolPhysics.ballSize,
            FixedMath.fixedDiv(FixedMath.toFixed(3, 0), FixedMath.toFixed(5, 0)));
    /**
     * Shorter offset along the aiming direction used by paintCue
     */
    private static final int sideOffset = FixedMath.fixedMul(bottomOffset,
            FixedMath.fixedDiv(FixedMath.toFixed(2, 0), FixedMath.toFixed(3, 0)));
    /**
     * The list of resources for this table view
     */
    private static final String[] imageNames = {
        "avatar_female1.png",
        "avatar_man1.png", //0-1
        "ball_bigest_white.png",
        "ball_medium_white.png", //2-3
        "white_ball1.png",
        "white_ball2.png",
        "white_ball3.png", //4-6
        "black_ball1.png",
        "black_ball2.png",
        "black_ball3.png", //7-9
        "red_ball1.png",
        "red_ball2.png",
        "red_ball3.png", //10-12
        "yellow_ball1.png",
        "yellow_ball2.png",
        "yellow_ball3.png", //13-15
        "gray_ball1.png",
        "gray_ball2.png", //16-17
        "question_ball.png",
        "big_ball_black.png",
        "big_ball_red.png",
        "big_ball_yellow.png", //18-21
        "sighting_white_ball.png",
        "ball_shadow_bordo.png",
        "shadow_big_bordo.png",
        "white_circle.png", //22-25
        "cross.png",
        "ball_receiver.png",
        "slider_background.png",
        "power_slider.png", //26-29
        "tree_small.png",
        "cue_down.png",
        "cue_down_left.png",
        "cue_up.png", //30-33
        "cue_up_left.png",
        "border_left.png",
        "border_right.png",
        "border_top.png", //34-37
        "border_bottom.png",
        "snow_top.png", //38-39
        "snow_bottom.png", //40
        "text_top.png",
        "text_center.png",
        "text_bottom.png", //41-43
        "big_white_1.png",
        "big_white_2.png",
        "big_white_3.png", //44-46
        "big_white_medium.png",
        "big_white_biggest.png", //47-48
        "clock.png",
        "bell_left.png",
        "bell.png",
        "bell_right.png", //49-52
        "ind_white_big_green.png", //53
        "border_center.png",
        "underground.png",
        "win_splash.png"
    };
    /**
     * Loaded images, in the order of imageNames
     */
    private static Image[] images;
    //image id definitions
    /**
     * Index of the first player avatar image
     */
    private static final int FEMALE_IMAGE = 0;
    /**
     * Indices for various ball images and frames
     */
    private static final int BALL_WHITE_BIG = 2;
    private static final int BALL_WHITE_MED = 3;
    /**
     * BALL_WHITE_1 is the base of four three-frame sets, and a ball's set starts at BALL_WHITE_1 +
     * 3 * group. Groups 0 to 3 start at 4, 7, 10 and 13, and BALL_GRAY_1 follows right after at
     * 16.
     */
    private static final int BALL_WHITE_1 = 4;
    private static final int BALL_GRAY_1 = 16;
    /**
     * BALL_QUESTION is shown when there is no target. targetImage adds the group to it, so ids of
     * groups 1, 2 and 3 pick images 19, 20 and 21.
     */
    private static final int BALL_QUESTION = 18;
    /**
     * Aiming indicator image index
     */
    private static final int SIGHTING_BALL = 22;
    /**
     * Ball shadow indexes
     */
    private static final int SHADOW_SMALL = 23;
    private static final int SHADOW_BIG = 24;
    /**
     * Ball gui elements indexes
     */
    private static final int CROSS = 26;
    private static final int BALL_RECEIVER = 27;
    /**
     * Slider and decor indexes
     */
    private static final int SLIDER_BACK = 28;
    private static final int SLIDER_BAR = 29;
    private static final int TREE_DECOR = 30;
    /**
     * Various cue images indexes
     */
    private static final int AIM_DOWN = 31;
    private static final int AIM_DOWN_LEFT = 32;
    private static final int AIM_UP = 33;
    private static final int AIM_UP_LEFT = 34;
    /**
     * Table frames image indexes
     */
    private static final int FRAME_LEFT = 35;
    private static final int FRAME_RIGHT = 36;
    private static final int FRAME_TOP = 37;
    private static final int FRAME_BOTTOM = 38;
    /**
     * FRAME_CENTER lies out of sequence in imageNames, after CUE_HINT. rackImageIndex returns it,
     * and both rack size methods depend on it.
     */
    private static final int FRAME_CENTER = 54;
    private static final int SNOW_TOP = 39;
    private static final int SNOW_BOTTOM = 40;
    /**
     * Text panel image indexes
     */
    private static final int TEXT_TOP = 41;
    private static final int TEXT_CENTER = 42;
    private static final int TEXT_BOTTOM = 43;
    /**
     * Cue ball frames indexes
     */
    private static final int BIG_WHITE_1 = 44;
    /**
     * BIG_WHITE_1 starts three rolling frames (44 to 46) indexed by ballFrame. The medium and
     * biggest images follow, for a cue ball above the table.
     */
    private static final int BIG_WHITE_MEDIUM = 47;
    private static final int BIG_WHITE_BIGGEST = 48;
    /**
     * The speed and frequency of animation parameters
     */
    private static final int ANIM_SPEED = 350;
    /**
     * animFrame cycles 0 to 3 and advances once more than ANIM_SPEED milliseconds have passed.
     * paintClock maps each value to a bell image and an anchor.
     */
    private static final int FRAME_COUNT = 4;
    /**
     * Image of the cue hint panel
     */
    private static final int CUE_HINT = 53;
    /**
     * Background and splash image indexes
     */
    private static final int UNDERGROUND = 55;
    private static final int LOGO_IMAGE = 56;
    /**
     * Clock images asset indexes
     */
    private static final int CLOCK_IMAGE = 49;
    private static final int ALARM_LEFT = 50;
    /**
     * ALARM_LEFT + animFrame reaches 50, 51 and 52 for frames 0 to 2, and frame 3 reuses
     * ALARM_CENTER.
     */
    private static final int ALARM_CENTER = 51;
    /**
     * Ball group of each ball id, selects the image set
     */
    private static final int[] ballGroups = {
        0, 3, 3, 3, 3, 3, 3, 3, 1, 2, 2, 2, 2, 2, 2, 2
    };
    /**
     * The lengths of the clock hands
     */
    private static final int hourHandLength = FixedMath.toFixed(8, 0);
    /**
     * The hour hand uses hourHandLength (8 px) and the minute hand uses this (10 px).
     */
    private static final int minuteHandLength = FixedMath.toFixed(10, 0);
    
    /**
     * The offsets of the ball images in the ball tray
     */
    private static final int[] pocketX =
    {
        6, 12, 32, 35, 25, 15, 25, 18
    };
    
    private static final int[] pocketY =
    {
        61, 69, 64, 56, 59, 53, 35, 43
    };
    
    /**
     * Physics state read by update and by the table drawing methods. setup must store it before
     * either runs, since it is dereferenced without a check.
     */
    private static PoolPhysics table;
    /**
     * Animation variables
     */
    private static long lastAnimTime   = 0;
    private static int  animFrame      = 0;
    
    /**
     * Prepares the view for a new game and must be called before update or paint. fixedScale and
     * centerX are derived from image sizes, so the images have to be loaded before those lines
     * run.
     */
    public static void setup(final PoolPhysics table, final boolean challenge)
    {
        TableView.table = table;

        if (TableView.images == null)
        {
            loadImages();
        }
        // The table is drawn to the right of the ball receiver image, which paint places at x 0.
        // Its width is the x offset added to every table coordinate.
        TableView.tableLeft = TableView.images[TableView.BALL_RECEIVER].getWidth();
        // The slider starts fully hidden, its whole width left of the screen, and update slides it
        // in when needed.
        TableView.slideX    = - TableView.images[TableView.SLIDER_BACK].getWidth();
        // Pixels per physical unit, chosen so that a length of PoolPhysics.ballSize maps onto the
        // whole rack height. toPixel multiplies by this value.
        TableView.fixedScale = FixedMath.fixedDiv(FixedMath.toFixed(TableView.rackHeight(), 0),
                PoolPhysics.ballSize);
        // centerX is 6 pixels, or 5 when the white ball image width is odd, turned back into
        // physical units and quartered. Example: an 11-pixel image gives 5 pixels, so centerX is
        // the physical length of 1.25 pixels. paintCue derives the cue widths from it.
        TableView.centerX = FixedMath.fixedDiv(FixedMath.toFixed(6 - (TableView.images[TableView.BALL_WHITE_1].getWidth() % 2), 0), 
                                    TableView.fixedScale) >> 2;
        // Drops the previous target, the setBalls array and the tray lists so nothing carries over
        // from an earlier game.
        TableView.targetBallId = 0;
        balls = null;
        reset();
        challengeMode = challenge;
    }

    private static void loadImages()
    {
        try
        {
            String packName = "/physics";

            // The image pack has to be loaded before ResourceCache can hand out its images.
            MainCanvas.loadResource(packName);
            
            int len = TableView.imageNames.length;
            
            System.out.println("imagesNames.length = " + TableView.imageNames.length);
            System.gc();

            // images[i] matches imageNames[i], so the index constants above must follow the order
            // of imageNames.
            TableView.images = new Image[len];
            for (int i = 0;i < len;i++)
            {
                TableView.images[i] = ResourceCache.takeImage(TableView.imageNames[i],true);
            }
        }
        catch (Exception er)
        {
        }
    }

    /**
     * Advances three time-driven states: animFrame every ANIM_SPEED, ballFrame plus the pocket
     * animations every BALL_FRAME_SPEED, and the slider position. Each timer compares against
     * System.currentTimeMillis, so frame rates do not depend on how often this is called. The two
     * frame counters take at most one step per call.
     */
    public static final void update()
    {
        if ((System.currentTimeMillis() - TableView.lastAnimTime) > TableView.ANIM_SPEED)
        {
            TableView.animFrame = (TableView.animFrame + 1) % TableView.FRAME_COUNT;
            TableView.lastAnimTime = System.currentTimeMillis();
        }
        if ((System.currentTimeMillis() - TableView.lastBallFrameTime) > BALL_FRAME_SPEED)
        {
            TableView.ballFrame = (TableView.ballFrame + 1) % FRAMES_OF_BALL;
            TableView.lastBallFrameTime = System.currentTimeMillis();
            // On each ball tick, an inactive ball with pocketState set goes from 1 to 2, then to
            // 3, which is folded back to 0 at once. paintBalls draws such a ball while its state
            // is nonzero, so it shows its own image until the next tick, gray for about 50 ms,
            // then vanishes.
            for (int i = 0;i < TableView.table.ballCount;i++)
            {
                if (!TableView.table.balls[i].active && TableView.table.balls[i].pocketState != 0)
                {
                    TableView.table.balls[i].pocketState++;
                }
                if (TableView.table.balls[i].pocketState == 3)
                {
                    TableView.table.balls[i].pocketState = 0;
                }
            }
        }
        // A slideStartTime of -1 means no slide is being timed, so the first call after that
        // starts a new time base.
        if (TableView.slideStartTime == -1)
        {
            TableView.slideStartTime = System.currentTimeMillis();
        }
        // Movement is one pixel per SLIDE_SPEED milliseconds elapsed. Example: 45 ms since the
        // last step moves the slider 3 pixels.
        if ((System.currentTimeMillis() - TableView.slideStartTime) >= TableView.SLIDE_SPEED)
        {
            // In table states 8 and 5 the slider moves in to x 0. In every other state it moves
            // out until it sits just beyond the left screen edge.
            if ((TableView.table.state == 8) || (TableView.table.state == 5))
            {
                if (TableView.slideX >= 0)
                {
                    // Fully shown, so timing stops until the slider has to move again.
                    TableView.slideStartTime = -1;
                    
                }
                else
                {
                    TableView.slideX += (System.currentTimeMillis() - TableView.slideStartTime)/SLIDE_SPEED;
                    // The time base restarts after each step so the same elapsed time is not
                    // counted twice.
                    TableView.slideStartTime = System.currentTimeMillis();
                    if (TableView.slideX >= 0)
                    {
                        TableView.slideX = 0;
                    }
                }
            }
            else
            {
                if (TableView.slideX > -TableView.images[TableView.SLIDER_BACK].getWidth())
                {
                     TableView.slideX -= (System.currentTimeMillis() - TableView.slideStartTime)/SLIDE_SPEED;
                    TableView.slideStartTime = System.currentTimeMillis();

                    if (TableView.slideX <= -TableView.images[TableView.SLIDER_BACK].getWidth())
                    {
                       TableView.slideX = -TableView.images[TableView.SLIDER_BACK].getWidth();
                    }
                }
                else
                {
                    // Fully hidden, so timing stops as on the shown side.
                    TableView.slideStartTime = -1;
                }
            }
        }


    }
    
    /**
     * Ball related stuff
     */
    
    /**
     * The fixed scale ratio from physical ball to
     * graphical one
     */
    private static int fixedScale;
    /**
     * Half-width unit used by paintCue
     */
    private static int centerX;
    /**
     * Horizontal offset of the table in pixels
     */
    private static int tableLeft;
    /**
     * Horizontal position of the power slider
     */
    private static int slideX;
    
    /**
     * -1 means idle; otherwise it holds the time the current slide step started.
     */
    private static long slideStartTime = -1;

    /**
     * The ball speed and frequency of animation parameters
     */
    private static long lastBallFrameTime   = 0;
    private static long lastGlowFrameTime   = 0;
    private static int  ballFrame      = 0;
    private static int  glowFrame      = 0;
    private static final int  FRAMES_OF_BALL = 3;
    private static final int  BALL_FRAME_SPEED = 50;
    private static final int  GLOW_SPEED = 100;
    private static final int  GLOW_FRAME_COUNT = 4;

    /**
     * Milliseconds per pixel of slider movement.
     */
    private static final int  SLIDE_SPEED = 15;
    /**
     * Balls to be aimed
     */
    private static Ball aimBall   = new Ball(-1);
    /**
     * Scratch balls for the aim preview in paintAimLine. aimBall runs the trial shot, and
     * ghostBall stands in for each object ball it is tested against.
     */
    private static Ball ghostBall = new Ball(-1);
    /**
     * Id of the ball hit by the aiming line
     */
    private static int targetBallId;
    /**
     * Set by updateTurn. playerId picks the avatar and the tray list, and hintBallId picks the
     * default target image.
     */
    private static int playerId, hintBallId;
    public static int playerOneCount;
    /**
     * Only the first playerOneCount and playerTwoCount entries are valid.
     */
    public static int[] playerOneIds = new int[16];
    public static int playerTwoCount;
    public static int[] playerTwoIds = new int[16];
    /**
     * Pocketed ball ids awaiting a result code, with -1 marking a free slot. recordEvent with code
     * 0 fills a slot and dispatchResults empties it.
     */
    public static int[] pocketedIds = new int[32];

    /**
     * references to physics classes
     */
    private static Ball[] balls;
    /**
     * Set by setup; when true, paint does not draw the ball tray.
     */
    private static boolean challengeMode;

    /**
     * Per-frame entry point: stores whose turn it is, steps the glow counter, then runs update.
     * glowFrame cycles 0 to 3 every GLOW_SPEED ms, and paint shows the highlight for frames 2 and
     * 3, so it is on for about 200 ms and off for 200 ms.
     */
    public static final void updateTurn(int player, int hintBall, int pos)
    {
        playerId = player;
        hintBallId = hintBall;
        if ((System.currentTimeMillis() - TableView.lastGlowFrameTime) > GLOW_SPEED)
        {
            TableView.glowFrame = (TableView.glowFrame + 1) % TableView.GLOW_FRAME_COUNT;
            TableView.lastGlowFrameTime = System.currentTimeMillis();
        }
        
        update();
    }
    
    /**
     * Draws one full frame back to front: background, receiver, tray, slider, target ball,
     * sighting image with cue tip, avatar, rack, highlight, aim line, balls, cue, snow overlays
     * and finally the cue hint panel. Each later call paints over earlier ones, so moving a call
     * changes what covers what.
     */
    public static final void paint(Graphics g)
    {
        //cleaning
        g.setColor(0);
        // The whole screen is cleared first, because every element is redrawn each frame.
        g.fillRect(0, 0, Menu.getScreenWidth(), Menu.getScreenHeight());
        
        g.drawImage(images[UNDERGROUND], Menu.getScreenWidth(), 0, Graphics.TOP | Graphics.RIGHT);
        
        g.drawImage(images[BALL_RECEIVER], 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!challengeMode)
        {
            // Centers the tree image in the space right of the receiver and rack. Example: screen
            // 240, rack 180, receiver 20 and tree 30 leave 10 spare pixels, so x = 240 - 30 - 5 =
            // 205.
            int x = Menu.getScreenWidth() - images[TREE_DECOR].getWidth()
                - ((Menu.getScreenWidth() - TableView.rackWidth()
                - images[BALL_RECEIVER].getWidth()
                - images[TREE_DECOR].getWidth()) >> 1);
            
            paintBallTray(g, x, 0);
        }
        // slideX is negative while the slider is hidden or sliding, so part of it falls off the
        // left edge.
        paintPowerSlider(g, slideX, 0);

        // change ends up true only when a setBalls array exists and none of its non-null entries
        // has an index equal to targetBallId. paintTargetBall then draws a red disc behind the
        // image.
        boolean change = false;
        // In state 0 with a nonzero target, the target image shows that ball instead of the
        // hintBallId value. paintAimLine writes targetBallId later in this method, so this reads
        // the value from the previous paint.
        int targetId = hintBallId;
        if ((table.state == 0) && (TableView.targetBallId != 0))
        {
            targetId = TableView.targetBallId;
            
            if (balls != null)
            {
                change = true;
                for (int i = 0;i < balls.length;i++)
                {
                    if ((balls[i] != null) && (TableView.targetBallId == balls[i].index))
                    {
                        change = false;
                        break;
                    }
                }
            }
        }
        paintTargetBall(g, targetId, 205,270,change);

        // 220, 285 is the image centre. The cue tip is offset from it by half the image size times
        // table.aimX and table.aimY.
        g.drawImage(images[SIGHTING_BALL], 220, 285, Graphics.HCENTER | Graphics.VCENTER);
        paintCueTip(g, 220 + FixedMath.toInt(FixedMath.fixedMul(FixedMath.toFixed(images[SIGHTING_BALL].getWidth(), 0) >> 1,
		table.aimX))
				, 285 + FixedMath.toInt(FixedMath.fixedMul(FixedMath.toFixed(images[SIGHTING_BALL].getHeight(), 0) >> 1, table.aimY)) + 1, true);

        paintAvatar(g, 200, 150);

        // The rack goes after the side widgets and before the balls, so balls and cue appear over
        // the rack images.
        TableView.paintRack(g);
        
        // Drawn only in table state 4, and only while glowFrame is 2 or 3, which makes the outline
        // blink.
        if ((table.state == 4) && ((glowFrame >> 1) == 1))
        {
            paintHighlight(g);
        }


        if ((table.state == 0) || (table.state == 1))
        {
            // Menu setting 3 switches the aim line. paintAimLine is also what updates
            // targetBallId, so with the setting off targetBallId keeps its last value.
            if (Menu.getSetting(3) == 1)
            {
                paintAimLine(g);
            }
        }

        // Balls come after the aim line so they cover its segments, and before the cue so the cue
        // overlaps them.
        paintBalls(g);

        if ((table.state == 0) ||
            (table.state == 1) ||
            (table.state == 5) ||
            (table.state == 2) ||
            (table.state == 8))
        {
            TableView.paintCue(g);
        }
        
        {
            // The snow images go on after the table contents, so they cover the top and bottom
            // edges.
            g.drawImage(images[SNOW_TOP], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[SNOW_BOTTOM], 0, Menu.getScreenHeight(), Graphics.BOTTOM | Graphics.LEFT);
        }

        if (table.state == 1)
        {
            paintCueHint(g);
        }
    }
    /**
     * @return Image index of the center part of the rack
     */
    private static int rackImageIndex()
    {
        return FRAME_CENTER;
    }
    /**
     * Rack size in pixels is the sum of the frame pieces: left, right and center widths, or top,
     * bottom and center heights. The scale in setup and the layout in paint and paintClock both
     * rely on these sums.
     */
    private static int rackWidth()
    {
        return (TableView.images[FRAME_LEFT].getWidth()
               + TableView.images[FRAME_RIGHT].getWidth()
               + TableView.images[rackImageIndex()].getWidth());
    }
    private static int rackHeight()
    {
        return (TableView.images[FRAME_TOP].getHeight() +
                TableView.images[FRAME_BOTTOM].getHeight() +
                TableView.images[rackImageIndex()].getHeight()); 
    }

    /**
     * The left and right pieces start at y 0 as full columns. Top, center and bottom are stacked
     * between them, starting at tableLeft plus the left width.
     */
    private static void paintRack(Graphics g)
    {
        int checkImageIndex = rackImageIndex();

        g.drawImage(TableView.images[FRAME_LEFT], tableLeft, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(TableView.images[checkImageIndex], TableView.tableLeft + TableView.images[FRAME_LEFT].getWidth(),
                                        TableView.images[FRAME_TOP].getHeight(), Graphics.TOP | Graphics.LEFT);

        g.drawImage(TableView.images[FRAME_RIGHT], TableView.tableLeft + TableView.images[FRAME_LEFT].getWidth()
                                                  + TableView.images[checkImageIndex].getWidth(), 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(TableView.images[FRAME_TOP], TableView.tableLeft + TableView.images[FRAME_LEFT].getWidth(),
                                        0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(TableView.images[FRAME_BOTTOM], TableView.tableLeft + TableView.images[FRAME_LEFT].getWidth(),
                                                   TableView.images[FRAME_TOP].getHeight() + TableView.images[checkImageIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static void paintAvatar(Graphics g, int x, int y)
    {
        Image playerImage;
        // The female image is chosen exactly when the tests playerId == 1 and Menu.getLevel() == 1
        // agree, both true or both false.
        if ((TableView.playerId == 1))
        {
            if (Menu.getLevel() == 1)
            {
                playerImage = images[FEMALE_IMAGE];
            }
            else
            {
                playerImage = images[FEMALE_IMAGE + 1];
            }
        }
        else
        {
            if (Menu.getLevel() == 1)
            {
                playerImage = images[FEMALE_IMAGE + 1];
            }
            else
            {
                playerImage = images[FEMALE_IMAGE];
            }
        }
        g.drawImage(playerImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the tree decoration, then one still ball image per tray entry, centered at the tree
     * position plus pocketX[i], pocketY[i].
     */
    private static void paintBallTray(Graphics g, int x, int y)
    {
        g.drawImage(TableView.images[TREE_DECOR], x, y, Graphics.TOP | Graphics.LEFT);
        Image ballImage;
        int i;
        if (playerId == 1)
        {
            // pocketX and pocketY hold only eight tray positions, so a count above 8 runs past
            // them. Which list is shown depends on playerId being 1.
            for (i = 0;i < playerOneCount;i++)
            {
                ballImage = ballImage(playerOneIds[i]);
                if (ballImage != null)
                {
                    g.drawImage(ballImage,  x + pocketX[i],y + pocketY[i], Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            
        }
        else
        {
            for (i = 0;i < playerTwoCount;i++)
            {
                ballImage = ballImage(playerTwoIds[i]);
                if (ballImage != null)
                {
                    g.drawImage(ballImage, x + pocketX[i], y + pocketY[i],Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Outlines the area between xBounds[22] and xBounds[5] and between yBounds[1] and yBounds[14].
     * With aimAssist the top edge moves three quarters of the way down, so only the lowest quarter
     * is outlined. Example: yBounds[1] = 0 and yBounds[14] = 400 put the top at 300.
     */
    private static void paintHighlight(Graphics g)
    {
        g.setColor(0xffffff);
        
        int height;

        if (table.aimAssist)
        {
            height = PoolPhysics.yBounds[1] + FixedMath.fixedMul(PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1],
                                             FixedMath.fixedDiv(FixedMath.toFixed(3, 0), FixedMath.toFixed(4, 0)));

            g.drawRect(tableLeft + TableView.toPixel(PoolPhysics.xBounds[22]) + 1, TableView.toPixel(height),
                         TableView.toPixel(PoolPhysics.xBounds[5] - PoolPhysics.xBounds[22]) - 3,
                         TableView.toPixel(PoolPhysics.yBounds[14] - height) - 1);
        }
        else
        {
            g.drawRect(tableLeft + TableView.toPixel(PoolPhysics.xBounds[22]) + 2, TableView.toPixel(PoolPhysics.yBounds[1]) + 2,
                         TableView.toPixel(PoolPhysics.xBounds[5] - PoolPhysics.xBounds[22]) - 2,
                         TableView.toPixel(PoolPhysics.yBounds[14] - PoolPhysics.yBounds[1]) - 2);
        }
    }

    private static void paintPowerSlider(Graphics g, int x, int y)
    {
        int cx, cy, ch, maxV;

        g.drawImage(TableView.images[SLIDER_BACK], x, y, Graphics.TOP | Graphics.LEFT);

        // The bar is centered horizontally in the background, shifted one pixel right. cy centers
        // it vertically when y is 0, which is what paint passes.
        cx = x + ((TableView.images[SLIDER_BACK].getWidth() - TableView.images[SLIDER_BAR].getWidth()) >> 1) + 1;
        cy = (y + (TableView.images[SLIDER_BACK].getHeight() - TableView.images[SLIDER_BAR].getHeight())) >> 1;
        
        // The full bar stands for 4/3 of the cue ball's computeMaxStep, so the visible height is
        // barHeight * power / (maxV * 4/3). Example: a 60-pixel bar with power equal to maxV shows
        // 45 pixels.
        maxV = table.balls[0].computeMaxStep();
        ch = FixedMath.fixedMul(maxV, FixedMath.fixedDiv(FixedMath.toFixed(4, 0), FixedMath.toFixed(3, 0)));
        ch = FixedMath.toInt(FixedMath.fixedMul(FixedMath.fixedDiv(FixedMath.toFixed(TableView.images[SLIDER_BAR].getHeight(), 0), ch), table.power));
        // Clipping to the lowest ch pixels makes the bar fill upward. The clip has to be reset
        // afterwards, or every later drawing in paint would be cut to this strip.
        g.setClip(cx, cy + TableView.images[SLIDER_BAR].getHeight() - ch, TableView.images[SLIDER_BAR].getWidth(), ch);
        g.drawImage(TableView.images[SLIDER_BAR], cx, cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Menu.getScreenWidth(), Menu.getScreenHeight());
    }

    /**
     * Shadows for all active balls are drawn first, so no shadow lands on a ball. The cue ball
     * gets the larger shadow, and each shadow sits 2 pixels below its ball's center.
     */
    private static void paintBalls(Graphics g)
    {
        int i;
        
        for (i = 0;i < table.ballCount;i++)
        {
            if (table.balls[i].active)
            {
                Image image;
                
                if (table.balls[i].cueBall)
                {
                    image = images[TableView.SHADOW_BIG];
                }
                else
                {
                    image = images[TableView.SHADOW_SMALL];
                }
                g.drawImage(image,
                        tableLeft + TableView.toPixel(table.balls[i].posX),
                        TableView.toPixel(table.balls[i].posY)+ 2,Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Balls are drawn from the last index down, so balls[0] is drawn last and stays on top.
        // Inactive balls with a nonzero pocketState are still drawn at their posX, posY for the
        // pocket animation.
        for (i = table.ballCount - 1;i >= 0;i--)
        {

            if ((table.balls[i].active) || (table.balls[i].pocketState != 0))
            {
                g.drawImage(pickBallImage(table.balls[i]), tableLeft + TableView.toPixel(table.balls[i].posX),
                            TableView.toPixel(table.balls[i].posY),Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * The image is anchored by its bottom-left corner, so its top is at y minus its height. The
     * red disc extends 3 pixels beyond the image on each side.
     */
    private static void paintTargetBall(Graphics g, int id, int x, int y, boolean showCross)
    {
        Image image = targetImage(id);
        if (showCross)
        {
            g.setColor(255, 0, 0);
            g.fillArc(x - 3, y - image.getHeight() - 3, image.getWidth() + 6 ,image.getHeight() + 6, 0, 360);
        }
        g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Usable width inside a text panel, 10 pixels less than the center slice; paintMenu sizes its
     * selection bar from it.
     */
    public static final int getPanelWidth()
    {
        return (TableView.images[TableView.TEXT_CENTER].getWidth() - 10);
    }
    /**
     * Rounds h to a whole number of center slices, adding one when the remainder is at least half
     * a slice. Example: 10-pixel slices and h 26 give 2 slices with a remainder of 6, so 3 slices.
     * Top and bottom pieces are then added and the panel is centered on screen; an h below half a
     * slice gives zero slices.
     */
    private static void paintPanel(Graphics g, int h)
    {
        int partsCount = h/TableView.images[TableView.TEXT_CENTER].getHeight();

        if (h % TableView.images[TableView.TEXT_CENTER].getHeight() >= (TableView.images[TableView.TEXT_CENTER].getHeight() >> 1))
        {
            partsCount++;
        }
        
        h = TableView.images[TableView.TEXT_CENTER].getHeight() * partsCount
                + TableView.images[TableView.TEXT_TOP].getHeight() + TableView.images[TableView.TEXT_BOTTOM].getHeight();

        int x =  Menu.getScreenWidth() >> 1;
        int y =  (Menu.getScreenHeight() - h) >> 1;

        g.setClip(0, 0, Menu.getScreenWidth(), Menu.getScreenHeight());
        int partY = y;

        g.drawImage(TableView.images[TEXT_TOP], x + 0, partY, Graphics.TOP | Graphics.HCENTER);

        partY += TableView.images[TEXT_TOP].getHeight();

        for (int i = 0;i < partsCount;i++)
        {
            g.drawImage(TableView.images[TableView.TEXT_CENTER], x, partY,Graphics.TOP | Graphics.HCENTER);
            partY += TableView.images[TableView.TEXT_CENTER].getHeight();
        }
        g.drawImage(TableView.images[TableView.TEXT_BOTTOM], x, partY, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * Shows a panel twice the hint image's height with the hint image at screen center. It marks
     * the aim point the way paint does on the sighting image: half the image size times aimX and
     * aimY, shifted 2 pixels left and 1 up.
     */
    private static void paintCueHint(Graphics g)
    {
        paintPanel(g, (TableView.images[TableView.CUE_HINT].getHeight() << 1));

        g.drawImage(TableView.images[TableView.CUE_HINT], Menu.getScreenWidth() >> 1, Menu.getScreenHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        
                    int x = (Menu.getScreenWidth() >> 1) +
                        FixedMath.toInt(FixedMath.fixedMul((FixedMath.toFixed(TableView.images[TableView.CUE_HINT].getWidth(), 0) >> 1), table.aimX))
                        - 2;

                    int y = (Menu.getScreenHeight() >> 1)
                            + FixedMath.toInt(FixedMath.fixedMul((FixedMath.toFixed(TableView.images[TableView.CUE_HINT].getHeight(), 0) >> 1
                            ), table.aimY)) + 1 - 2;

        paintCueTip(g,x, y,false);
    }

    /**
     * Draws the cross at x, y with a cue image beside it; left selects the _LEFT images, offset 10
     * pixels right. When aimReversed is set, the down image sits above the point, anchored at its
     * bottom; otherwise the up image hangs below it. paint passes true and paintCueHint false.
     */
    private static void paintCueTip(Graphics g, int x, int y, boolean left)
    {
        g.drawImage(TableView.images[TableView.CROSS], x, y, Graphics.VCENTER | Graphics.HCENTER);
        if (left)
        {
            if (table.aimReversed)
            {
                g.drawImage(TableView.images[TableView.AIM_DOWN_LEFT], x + 10, y - 2, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                g.drawImage(TableView.images[TableView.AIM_UP_LEFT], x + 10, y + 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
        else
        {
            if (table.aimReversed)
            {
                g.drawImage(TableView.images[TableView.AIM_DOWN], x                , y - 5, Graphics.HCENTER | Graphics.BOTTOM);
            }
            else
            {
                g.drawImage(TableView.images[TableView.AIM_UP], x                , y + 5, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }
    /**
     * Paint a menu screen
     * @param g Graphics instance
     * @param options Array of strings to paint as line options
     * @param selected Selected option number
     */
    public static final void paintMenu(Graphics g, String[] options, int selected)
    {
        // Lines are counted up to the first null entry, so options may end with spare null slots.
        // With no lines the method draws nothing.
        int lines = 0;
        
        for (int i = 0;(i < options.length) && (options[i] != null);i++)
        {
            lines++;
        }
        
        if (lines <= 0)
        {
            return;
        }
        
        int ww = TableView.getPanelWidth();
        // Example: a 240-pixel screen and a panel width of 150 give x = 91 >> 1 = 45.
        int x        = (Menu.getScreenWidth() - ww + 1) >> 1; //center panel on screen
        int y        = (Menu.getScreenHeight() - (FixedMath.fontHeight(1) * lines)) >> 1;
        int lineSize = FixedMath.fontHeight(1);

        // The panel gets 6 extra pixels, and paintPanel then rounds its height to whole slices.
        paintPanel(g, FixedMath.fontHeight(1) * lines + 6);

        // A selected index outside 0 to lines - 1 draws no highlight. setColor(255) is pure blue,
        // and the bar reaches one pixel above and below the line.
        if ((selected >= 0) && (selected < lines))
        {
            g.setColor(255);
            g.fillRect(x + 1,y + lineSize * selected - 1,
                       ww - 2, lineSize + 2);
        }
        
        for (int i = 0;i < lines;i++)
        {
            // Each line is centered horizontally on its own measured width.
            FixedMath.drawText(g, options[i], (Menu.getScreenWidth() - FixedMath.textWidth(options[i], 1)) >> 1,
                    y + i * lineSize, 1);
        }
    }

    public static final void paintLogo(Graphics g)
    {
        g.drawImage(TableView.images[LOGO_IMAGE], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Places the clock centered in the space right of the receiver and rack, just below the top
     * frame, with the bell animation underneath it.
     */
    public static final void paintClock(Graphics g, int hours, int minutes)
    {
        int x = ((Menu.getScreenWidth() - TableView.rackWidth() - TableView.images[BALL_RECEIVER].getWidth()) >> 1)
                 + TableView.rackWidth() + TableView.images[BALL_RECEIVER].getWidth();

        g.drawImage(TableView.images[CLOCK_IMAGE], x, TableView.images[FRAME_TOP].getHeight(), Graphics.TOP | Graphics.HCENTER);

        int anchor;

        // animFrame picks the bell image and its anchor together. Frame 0 uses image 50 anchored
        // at its right edge, frames 1 and 3 use image 51 centered, and frame 2 uses image 52
        // anchored at its left edge.
        switch (animFrame)
        {
            case 0:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 1:
            case 3:
                anchor = Graphics.TOP | Graphics.HCENTER;
                break;
            default:
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
        }

        Image image;
        switch (animFrame)
        {
            case 0:
            case 1:
            case 2:
                image = images[ALARM_LEFT + animFrame];
                break;
            default:
                image = images[ALARM_CENTER];
                break;
        }
        g.drawImage(image,  x, TableView.images[FRAME_TOP].getHeight() + TableView.images[CLOCK_IMAGE].getHeight(), anchor);

        x ++; //center of the clock rectangle (almost!!!)
        
        int y = TableView.images[FRAME_TOP].getHeight() + (TableView.images[CLOCK_IMAGE].getHeight() >> 1) + 1;
        // Angles use 1024 units per turn, and the -256 makes a zero reading point up. The hour
        // hand also moves 1024/720 units per minute. Example: 3:30 gives a = 256 - 256 + 42 = 42,
        // just past the 3 o'clock direction, and b = 512 - 256 = 256, pointing down.
        int a   = 1024 * hours/12 - 256 + 1024 * (minutes % 60)/720;
        int b   = 1024 * minutes/60 - 256;

        g.setColor(0);
        // A 3 by 3 black square marks the hub, and both hands are drawn from it.
        g.fillRect(x - 1,y - 1, 3, 3);
        g.drawLine(x, y, x + FixedMath.toInt(FixedMath.fixedMul(FixedMath.cosFixed(a),hourHandLength)),
                         y + FixedMath.toInt(FixedMath.fixedMul(FixedMath.sinFixed(a),hourHandLength)));
        g.drawLine(x, y, x + FixedMath.toInt(FixedMath.fixedMul(FixedMath.cosFixed(b),minuteHandLength)),
                         y + FixedMath.toInt(FixedMath.fixedMul(FixedMath.sinFixed(b),minuteHandLength)));
    }

    /**
     * Predicts the shot by striking a trial ball with the maximum step, the cue angle and the
     * negated aim offsets. The ball is stepped until it stops, leaves play, touches another active
     * ball or resolveContact reports a contact. The path is drawn as joined segments, and the ball
     * hit, if any, becomes targetBallId for the next paint.
     */
    private static void paintAimLine(Graphics g)
    {
        boolean wasCollide = false;
        int     cid        = -1;
        boolean collide    = false;
        int     nSteps     = 0;

        table.balls[0].copyFrom(aimBall);
        aimBall.strike(aimBall.computeMaxStep(), table.cueAngle,
                -table.aimX, -table.aimY, table.aimReversed);
        g.setColor(0xffffff);

        int xVal = aimBall.posX,
        yVal = aimBall.posY;

        while (aimBall.active && aimBall.isMoving() && !collide)
        {
            aimBall.move();
            // Index 0, the ball that paintCue and the slider read as the cue ball, is skipped.
            for (int i = 1;i < table.ballCount;i++)
            {
                
                if (table.balls[i].active)
                {
                    table.balls[i].copyFrom(ghostBall);

                    // The first hit ends the scan, and wasCollide plus cid record that a ball, not
                    // a contact, stopped the path.
                    if (Ball.collide(aimBall, ghostBall))
                    {
                        collide     = true;
                        wasCollide  = true;
                        cid         = i;
                        break;
                    }
                }
            }
            // A contact from resolveContact also stops the path but leaves wasCollide false.
            // paintTrajectory then draws no second line, and targetBallId becomes 0.
            if (aimBall.resolveContact())
            {
                collide = true;
            }
            aimBall.simulate();
            // draw a segment every 10 steps and at the end of the path
            if ((++nSteps >= 10) || (!aimBall.active) || (collide))
            {
                nSteps = 0;
                g.drawLine(tableLeft + TableView.toPixel(xVal), TableView.toPixel(yVal), 
                        tableLeft + TableView.toPixel(aimBall.posX), TableView.toPixel(aimBall.posY));
                {
                    // Each segment's end becomes the next segment's start, so the drawn line has
                    // no gaps.
                    xVal = aimBall.posX;
                    yVal = aimBall.posY;

                }
            }
        }
        
        if (collide)
        {
            paintTrajectory(g, wasCollide);
        }

        if (wasCollide)
        {
            targetBallId = table.balls[cid].index;
        }
        else
        {
            targetBallId = 0;
        }
    }

    /**
     * Marks the stop point with a circle of the cue ball's size and a dashed line along aimBall's
     * velocity. When findIntersection is set, it adds a solid line along ghostBall's velocity,
     * starting from the ball that was hit.
     */
    private static void paintTrajectory(Graphics g, boolean findIntersection)
    {
        int color, x;

        // Both vectors are rescaled to the length fixedMul(8192, ballSize). color holds the speed
        // divided by that length, and dividing velX and velY by it keeps the direction. The zero
        // test skips a stopped ball, and these writes change the scratch balls' velocities.
        x       = FixedMath.fixedMul(8192, PoolPhysics.ballSize);
        color   = FixedMath.fixedSqrt(FixedMath.fixedSquare(aimBall.velX) + FixedMath.fixedSquare(aimBall.velY));
        color   = FixedMath.fixedDiv(color, x);

        if (color != 0)
        {
            aimBall.velX = FixedMath.fixedDiv(aimBall.velX, color);
            aimBall.velY = FixedMath.fixedDiv(aimBall.velY, color);
        }

        g.setColor(0xffffff);
        // The circle's bounding box starts one radius up and left of the center, with a width and
        // height of two radii.
        x  = tableLeft + TableView.toPixel(aimBall.posX - table.balls[0].radius);
        int y  = TableView.toPixel(aimBall.posY - table.balls[0].radius);
        int rw = TableView.toPixel(table.balls[0].radius << 1);
                g.drawArc(x, y, rw, rw, 0, 360);

        FixedMath.drawDashedLine(g, tableLeft + TableView.toPixel(aimBall.posX), TableView.toPixel(aimBall.posY),
                        tableLeft + TableView.toPixel(aimBall.posX + aimBall.velX), TableView.toPixel(aimBall.posY + aimBall.velY),
                        TableView.toPixel(Ball.DEFAULT_RADIUS), TableView.toPixel(table.balls[0].radius), 0xffffff);

        if (findIntersection)
        {
            color = FixedMath.fixedDiv(FixedMath.fixedSqrt(FixedMath.fixedSquare(ghostBall.velX) + FixedMath.fixedSquare(ghostBall.velY)),
                                             FixedMath.fixedMul(8192, PoolPhysics.ballSize));
            if (color != 0)
            {
                ghostBall.velX = FixedMath.fixedDiv(ghostBall.velX, color);
                ghostBall.velY = FixedMath.fixedDiv(ghostBall.velY, color);
            }

            g.setColor(0xffffff);
            g.drawLine(tableLeft + TableView.toPixel(ghostBall.posX), TableView.toPixel(ghostBall.posY),
                     tableLeft + TableView.toPixel(ghostBall.posX + ghostBall.velX), TableView.toPixel(ghostBall.posY + ghostBall.velY));
        }
    }

    /**
     * Builds twelve points in a frame aligned with the shot, where cx runs along the aim line and
     * cy across it, then rotates them around balls[0]. Four four-sided pieces are filled as
     * triangle pairs, and points 0 to 5 are outlined.
     */
    private static void paintCue(Graphics g)
    {
        int i, x, z;

        // z is one pixel expressed in physical units; subtracting it moves some edges in by one
        // pixel.
        z = FixedMath.fixedDiv(FixedMath.fixedOne, fixedScale);

        // Every along-line distance includes pulseValue, so the whole shape moves together.
        // bottomOffset is ballSize times 3/5 and sideOffset is two thirds of that, so a ballSize
        // of 10 gives 6 and 4.
        int[] cx =
        {
            table.minGap + table.pulseValue,
            sideOffset + table.pulseValue,
            bottomOffset + table.pulseValue,
            bottomOffset + table.pulseValue,
            sideOffset + table.pulseValue,
            table.minGap + table.pulseValue,
            table.minGap + table.pulseValue,
            table.minGap + table.pulseValue,
            sideOffset + table.pulseValue,
            sideOffset + table.pulseValue,
            sideOffset + table.pulseValue,
            bottomOffset + table.pulseValue
        };

        int[] cy =
        {
            (centerX >> 1),
            (centerX),
            (centerX),
            -(centerX) - z,
            -(centerX) - z,
            -(centerX >> 1) - z,
            (centerX >> 2),
            -(centerX >> 2),
            (centerX >> 1) - z,
            -(centerX >> 1) + z,
            0,
            0
        };

        // Adding 512, half of the 1024-unit turn used by paintClock, points the shape opposite to
        // table.cueAngle.
        int sinA = FixedMath.sinFixed(table.cueAngle + 512);
        int cosA = FixedMath.cosFixed(table.cueAngle + 512);

        int centerBallX = table.balls[0].posX;
        int centerBallY = table.balls[0].posY;

        // rotate the points around the cue ball into screen coordinates
        for (i = 0;i < cx.length;i++)
        {
            // x goes into a temporary because cy[i] is overwritten next, and cy[i] must use the
            // original cx[i] before cx[i] is replaced. The formulas are a rotation by the angle,
            // followed by the tableLeft shift.
            x = TableView.toPixel(centerBallX
                +  FixedMath.fixedMul(cx[i], cosA) - FixedMath.fixedMul(cy[i], sinA));
            cy[i] = TableView.toPixel(centerBallY + FixedMath.fixedMul(cx[i], sinA) + FixedMath.fixedMul(cy[i], cosA));
            cx[i] = tableLeft + x;
        }

        g.setColor(0xD86702);
        FixedMath.fillTriangle(g, cx[0], cy[0], cx[1], cy[1], cx[4], cy[4]);
        FixedMath.fillTriangle(g, cx[4], cy[4], cx[5], cy[5], cx[0], cy[0]);
        g.setColor(0xF8A130);
        FixedMath.fillTriangle(g, cx[6], cy[6], cx[7], cy[7], cx[8], cy[8]);
        FixedMath.fillTriangle(g, cx[8], cy[8], cx[9], cy[9], cx[6], cy[6]);

        g.setColor(0xD85209);
        FixedMath.fillTriangle(g, cx[1], cy[1], cx[2], cy[2], cx[3], cy[3]);
        FixedMath.fillTriangle(g, cx[3], cy[3], cx[4], cy[4], cx[1], cy[1]);
        

        g.setColor(0x951B00);
        FixedMath.fillTriangle(g, cx[10], cy[10], cx[11], cy[11], cx[3], cy[3]);
        FixedMath.fillTriangle(g, cx[3], cy[3], cx[4], cy[4], cx[10], cy[10]);

        g.setColor(0x451700);

        g.drawLine(cx[0], cy[0], cx[1], cy[1]);
        g.drawLine(cx[1], cy[1], cx[2], cy[2]);
        g.drawLine(cx[2], cy[2], cx[3], cy[3]);
        g.drawLine(cx[3], cy[3], cx[4], cy[4]);
        g.drawLine(cx[4], cy[4], cx[5], cy[5]);
        g.drawLine(cx[5], cy[5], cx[0], cy[0]);
        
    }

    /**
     * For codes 1 and 2, after appending, the calling thread sleeps in 50 ms steps until no sound
     * is playing and then starts sound 0, so this call can block.
     */
    public static final void recordEvent(int ballId, int code)
    {
        switch (code)
        {
            // Code 0 parks ballId in the first free (-1) slot; with all 32 taken it is dropped.
            // Codes 1 and 2 append to playerOneIds and playerTwoIds, which hold 16 entries each.
            // Other codes do nothing.
            case 0:
                for (int i = 0; i < pocketedIds.length;i++)
                {
                    if (pocketedIds[i] == -1)
                    {
                        pocketedIds[i] = ballId;
                        break;
                    }
                }
                break;
            case 1:
                playerOneIds[playerOneCount] = ballId;
                playerOneCount++;

                while (SoundPlayer.isAnyPlaying())
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                SoundPlayer.play(0);
                break;
            case 2:
                playerTwoIds[playerTwoCount] = ballId;
                playerTwoCount++;

                while (SoundPlayer.isAnyPlaying())
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception ex)
                    {
                    }
                }


                SoundPlayer.play(0);
                break;

        }
    }

    /**
     * Passes each parked id to recordEvent with the code results[id] and frees its slot. A code of
     * 0 leaves the id parked for a later call, while any other code frees the slot even if
     * recordEvent ignores it. results must be long enough for every parked id.
     */
    public static final void dispatchResults(int[] results)
    {
        int code;
        for (int i = 0;i < pocketedIds.length;i++)
        {
            if (pocketedIds[i] != -1)
            {
                code = results[pocketedIds[i]];
                if (code == 0)
                {
                     continue;
                }
                
                recordEvent(pocketedIds[i], code);
                pocketedIds[i] = -1;
            }
        }
    }

    /**
     * Only the counts are cleared. Old ids stay in playerOneIds and playerTwoIds but are not read
     * beyond the counts.
     */
    public static final void reset()
    {
        playerOneCount = 0;
        playerTwoCount = 0;

        // 32 matches the size of pocketedIds. -1 marks a slot as free for recordEvent.
        for (int i = 0;i < 32;i++)
        {
            pocketedIds[i] = -1;
        }
    }

    /**
     * The array is read only by paint's target check, and null, as setup leaves it, disables that
     * check.
     */
    public static final void setBalls(Ball[] balls)
    {
        TableView.balls = balls;
    }
    /**
     * @param id Ball id
     * @return Ball group of the id
     */
    private static int groupOf(int id)
    {
        // Ids below 16 read the table: 0 is group 0, 1 to 7 group 3, 8 group 1, and 9 to 15 group
        // 2. Higher ids alternate, with even ids reading ballGroups[1] (group 3) and odd ids
        // ballGroups[10] (group 2). Example: id 17 gives index 1 + 9 = 10, group 2.
        if (id < ballGroups.length)
        {
            return ballGroups[id];
        }
        else
        {
            return ballGroups[1 + 9 * (id % 2)];
        }
    }
    /**
     * @param id Ball id
     * @return Still image of the ball
     */
    private static Image ballImage(int id)
    {
        // Returns the first frame of the group's three-frame set, so tray balls do not animate.
        int group = groupOf(id);

        return TableView.images[TableView.BALL_WHITE_1 + 3 * group];
    }

    private static Image targetImage(int id)
    {
        // Ids of 0 and below show the question ball.
        if (id <= 0)
        {
            return TableView.images[TableView.BALL_QUESTION];
        }
        return (TableView.images[TableView.BALL_QUESTION + TableView.groupOf(id)]);
    }

    /**
     * @param b The ball to paint
     * @return Image of the ball for its current state
     */
    private static Image pickBallImage(final Ball b)
    {
        // The cue ball is chosen by height: rolling frames on the table, the medium image up to
        // two radii high, and the biggest image above that. Other moving balls use their group's
        // frame at ballFrame, except group 0 in the air, which uses BALL_WHITE_MED or
        // BALL_WHITE_BIG. Example: a moving group 2 ball at ballFrame 1 uses 4 + 6 + 1 = 11.
        final int group = TableView.groupOf(b.index);
        if (b.cueBall)
        {
            if (b.posZ == 0)
            {
                if (b.isMoving())
                {
                   return (TableView.images[TableView.BIG_WHITE_1 + TableView.ballFrame]);

                }
                else
                {
                    return (TableView.images[TableView.BIG_WHITE_1]);
                }
            }
            else if (b.posZ <= (b.radius << 1))
            {
                return (TableView.images[TableView.BIG_WHITE_MEDIUM]);
            }
            else
            {
                return (TableView.images[TableView.BIG_WHITE_BIGGEST]);
            }
        }
        else if (b.isMoving())
        {

            if ((group == 0) && (b.posZ != 0))
            {
                if (b.posZ <= (b.radius << 1))
                {
                    return (TableView.images[TableView.BALL_WHITE_MED]);
                }
                else
                {
                    return (TableView.images[TableView.BALL_WHITE_BIG]);
                }
            }
            else
            {
                return (TableView.images[TableView.BALL_WHITE_1 + group * 3 + TableView.ballFrame]);
            }

        }
        else if (b.active)
        {
            return (TableView.images[TableView.BALL_WHITE_1 + group * 3]);
        }
        else
        {
            // Inactive balls follow the pocket animation: state 1 keeps the still image, 2 shows
            // gray, and anything else falls through to the second gray image.
            switch (b.pocketState)
            {
                case 1:
                    return (TableView.images[TableView.BALL_WHITE_1 + group * 3]);
                case 2:
                    return (TableView.images[BALL_GRAY_1]);
            }
        }
        return (TableView.images[BALL_GRAY_1 + 1]);
    }

    /**
     * Converts a physical coordinate to pixels, rounding to the nearest pixel
     * @param xOrg Physical coordinate
     * @return Pixel coordinate
     */
    public static final int toPixel(int xOrg)
    {
        // For positive values this rounds half up. The low 16 bits are the fraction, so adding
        // 0x8000 when the fraction is at least half carries into the integer part. Example: 2.5 is
        // 0x28000, becomes 0x30000 and converts to 3, while 2.4 has a fraction below 0x8000 and
        // stays 2.
        int k = FixedMath.fixedMul(xOrg, fixedScale);
        if ((k & 0xffff) >= 0x8000)
        {
            if (k > 0)
            {
                k += 0x8000;
            }
            else
            {
                k -= 0x8000;
            }
        }
        return (FixedMath.toInt(k));
    }
}
