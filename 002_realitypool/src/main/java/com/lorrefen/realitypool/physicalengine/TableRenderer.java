package com.lorrefen.realitypool.physicalengine;

import com.lorrefen.realitypool.SoundManager;
import com.lorrefen.realitypool.control.RealityPoolCanvas;
import com.lorrefen.realitypool.smartmenu.SmartMenu;
import com.lorrefen.utility.FontLoader;
import com.lorrefen.utility.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class handles the following:
 * - Table Rendering. - Cue Rendering.
 */
public final class TableRenderer {

    private static final int cueLength;           // distance of the cue butt from the cue ball.

    private static final int cueJoint;            // distance of the cue joint from the cue ball.

    /**
     * Every image is addressed by its position in this list, so inserting, removing or reordering
     * a name shifts every hard-coded index below. Indices 4 to 15 hold four colors of three
     * animation frames each, and 18 to 21 hold the target ring images.
     */
    private static final String[] imageNames = {  // name list of images in the physics bundle.

            "avatar_female1.png",                 // avatar_woman.
            "avatar_man1.png",                    // avatar_man.
            "ball_bigest_white.png",              // raised cue ball, high.
            "ball_medium_white.png",              // raised cue ball, low.
            "white_ball1.png",                    // white_ball.
            "white_ball2.png",                    // white_ball2.
            "white_ball3.png",                    // white_ball3.
            "black_ball1.png",                    // black_ball.
            "black_ball2.png",                    // black_ball2.
            "black_ball3.png",                    // black_ball3.
            "red_ball1.png",                      // red_ball.
            "red_ball2.png",                      // red_ball2.
            "red_ball3.png",                      // red_ball3.
            "yellow_ball1.png",                   // yellow_ball.
            "yellow_ball2.png",                   // yellow_ball2.
            "yellow_ball3.png",                   // yellow_ball3.
            "gray_ball1.png",                     // gray_ball.
            "gray_ball2.png",                     // gray_ball2.
            "question_ball.png",                  // question_ball.
            "big_ball_black.png",                 // big_black_ball.
            "big_ball_red.png",                   // big_red_ball.
            "big_ball_yellow.png",                // big_yellow_ball.
            "sighting_white_ball.png",            // cue aim panel.
            "ball_shadow_bordo.png",              // small_ball_shadow.
            "shadow_big_bordo.png",               // big_ball_shadow.
            "white_circle.png",                   // white circle.
            "cross.png",                          // cue_aim.
            "ball_receiver.png",                  // ball_rack.
            "slider_background.png",              // power_slider.
            "power_slider.png",                   // slider_bar.
            "tree_small.png",                     // tree.  
            "cue_down.png",
            "cue_down_left.png",
            "cue_up.png",
            "cue_up_left.png",
            "border_left.png",                    // border_left.
            "border_right.png",                   // border_right.
            "border_top.png",                     // border_top. 
            "border_bottom.png",                  // border_bottom. 
            "snow_top.png",                       // snow_top.
            "snow_bottom.png",                    // snow_bottom.
            "text_top.png",                       // text_top. 
            "text_center.png",                    // text_center.
            "text_bottom.png",                    // text_bottom. 
            "big_white_1.png",                    // big white ball 1.
            "big_white_2.png",                    // big white ball 2.
            "big_white_3.png",                    // big white ball 3.
            "big_white_medium.png",               // big white ball 4.
            "big_white_biggest.png",              // big white ball 5. 
            "clock.png",                          // clock_bar.
            "bell_left.png",                      // bell_left.
            "bell.png",                           // bell.
            "bell_right.png",                     // bell_right.
            "ind_white_big_green.png",            // big cue aim panel.
            "border_center.png",                  // center of the table.
            "underground.png",                    // underground. 
            "win_splash.png"                      // menu background.
    };

    private static Image[] images;                // the images used.

    private static int ballShadowStep;            // half width unit of the cue stick.

    private static int cueScale;                  // scale factor from world to screen coordinates.

    private static int ballFrame;                 // ball frame index.

    private static int pullFrame;                 // blink frame of the placement area (0 to 3).

    private static long lastFrameTime;            // time of the last update of the ball frame.

    private static long lastAimTime;              // time of the last update of the blink frame.

    private static Ball aimPath;                  // ball used to trace the aim path.

    private static Ball ghostPath;                // copy of the ball hit by the traced path.

    private static int slideOffset;               // x offset of the power slider.

    private static int tableLeftX;                // x-coordinate of the table's left edge. 

    private static long slideTimer;               // timer to animate sliding of the power slider.

    private static int targetBallId;              // id of the target ball on the cursor ring.

    public static int stripeCount;                // stripe count.

    public static int[] stripeBallIds;            // ball ids of stripes. 

    public static int solidCount;                 // solid count.

    public static int[] solidBallIds;             // ball ids of solids.

    public static int[] pocketedBalls;            // ordered array of pocketed ball ids whose team is not yet known.

    private static int playerId;                  // team of the current player.

    private static int hintBallId;                // id of the ball shown in the target ring.

    private static PhysicsWorld table;            // the physics world being drawn.

    private static Ball[] balls;                  // the balls checked for the target ball.

    private static long spriteTime;               // time of the last sprite frame update.

    private static int spriteFrame;               // sprite frame index of the clock bell (0 to 3).

    private static boolean hudHidden;             // whether the ball rack is hidden or not.

    /**
     * Statically constructs variables.
     */
    static {

        // cueLength is 3/5 of the world height and cueJoint is 2/3 of that, which is 2/5 of the
        // world height, both in world units.
        cueLength = FontLoader.multiply(PhysicsWorld.worldHeight,
                FontLoader.divide(FontLoader.toFixed(3, 0),
                        FontLoader.toFixed(5, 0)));
        cueJoint = FontLoader.multiply(cueLength,
                FontLoader.divide(FontLoader.toFixed(2, 0),
                        FontLoader.toFixed(3, 0)));
        ballFrame = 0;
        pullFrame = 0;
        lastFrameTime = 0;
        lastAimTime = 0;
        // Scratch balls reused by drawTrajectory each frame, so drawing allocates no new balls.
        aimPath = new Ball(-1);
        ghostPath = new Ball(-1);
        slideTimer = -1;
        stripeBallIds = new int[16];
        solidBallIds = new int[16];
        pocketedBalls = new int[32];
        spriteTime = 0;
        spriteFrame = 0;
    }

    //================= Main Methods ==================//
    /**
     * Initializes the PoolTable.
     */
    public static final void init(PhysicsWorld t, boolean hideFx) {

        table = t;
        // Images are loaded only once. A later init reuses them.
        if (images == null) {

            loadImages();
        }
        tableLeftX = images[27].getWidth();
        slideOffset = -images[28].getWidth();
        // cueScale is table pixel height per world unit. It needs the images loaded and must be
        // set before ballShadowStep, which divides by it.
        cueScale = FontLoader.divide(FontLoader.toFixed(getTableHeight(), 0),
                PhysicsWorld.worldHeight);
        // Converts 6 pixels (5 when the ball image width is odd) into world units, then takes a
        // quarter. This is the half-width unit of the cue outline.
        ballShadowStep = FontLoader.divide(FontLoader.toFixed(6 - images[4].getWidth() % 2,
                0), cueScale) >> 2;
        targetBallId = 0;
        balls = null;
        reset();
        hudHidden = hideFx;
    }

    /**
     * Loads the images used.
     */
    private static void loadImages() {

        try {

            //load the physics bundle. 
            RealityPoolCanvas.loadDataFile("/physics");
            // images is assigned before the loop. If a load fails, it stops the loop and every
            // later entry stays null. A failure before this point leaves images null.
            final int length = imageNames.length;
            System.out.println("imagesNames.length = " + imageNames.length);
            System.gc();

            images = new Image[length];
            for (int i = 0; i < length; i++) {

                images[i] = ResourceLoader.loadImage(imageNames[i], true);
            }
        } catch (Exception e) {

            // images stay unloaded. 
        }
    }

    /**
     * Updates the table animations.
     */
    public static final void update() {

        // Bell frames change every 350 ms and ball rolling frames every 50 ms. Both are driven
        // only by calls to update.
        if ((System.currentTimeMillis() - spriteTime) > 350) {

            spriteFrame = (spriteFrame + 1) % 4;
            spriteTime = System.currentTimeMillis();
        }
        if ((System.currentTimeMillis() - lastFrameTime) > 50) {

            ballFrame = (ballFrame + 1) % 3;
            lastFrameTime = System.currentTimeMillis();
            // Pocket animation advances only for balls off the table with a nonzero pocketFrame.
            // It runs 1, 2 and then 3, which is reset to 0 on the same tick, ending the animation.
            for (int i = 0; i < table.ballCount; i++) {

                if (!table.balls[i].onTable && table.balls[i].pocketFrame != 0) {

                    table.balls[i].pocketFrame++;
                }
                if (table.balls[i].pocketFrame == 3) {

                    table.balls[i].pocketFrame = 0;
                }
            }
        }
        // -1 marks the slider timer as idle. The first call only starts timing.
        if (slideTimer == -1) {

            slideTimer = System.currentTimeMillis();
        }
        if ((System.currentTimeMillis() - slideTimer) >= 15) {

            // In states 8 and 5 the slider moves in by 1 px per 15 ms elapsed, otherwise it moves
            // out. Example: 45 ms since the last step moves it 3 px. Any remainder is dropped
            // because the timer restarts.
            if (table.state == 8 || table.state == 5) {

                if (slideOffset < 0) {

                    //slide the power slider in.
                    slideOffset += ((System.currentTimeMillis() - slideTimer) / 15);
                    slideTimer = System.currentTimeMillis();
                    if (slideOffset >= 0) {

                        slideOffset = 0;
                    }
                } else {

                    slideTimer = -1;
                }
            } else {

                // Fully hidden means an offset of minus the slider image width, which is the value
                // init sets.
                if (slideOffset > -images[28].getWidth()) {

                    slideOffset -= ((System.currentTimeMillis() - slideTimer) / 15);
                    slideTimer = System.currentTimeMillis();
                    if (slideOffset <= -images[28].getWidth()) {

                        slideOffset = -images[28].getWidth();
                    }
                } else {

                    slideTimer = -1;
                }
            }

        }
    }

    public static final void updateTurn(int x, int y, int id) {

        playerId = x;
        hintBallId = y;
        if (System.currentTimeMillis() - lastAimTime > 100) {

            // pullFrame advances at most every 100 ms. paint shows the placement frame on values 2
            // and 3 only, so it blinks.
            pullFrame = (pullFrame + 1) % 4;
            lastAimTime = System.currentTimeMillis();
        }
        update();
    }

    /**
     * Draws the images of the pool table.
     */
    public static final void paint(Graphics g) {

        // Clears to black first so that nothing from the previous frame shows wherever the images
        // leave a gap.
        g.setColor(0);
        g.fillRect(0, 0, SmartMenu.getScreenWidth(), SmartMenu.getScreenHeight());

        //draw the background first.
        g.drawImage(images[55], SmartMenu.getScreenWidth(), 0, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(images[27], 0, 0, Graphics.TOP | Graphics.LEFT);

        if (!hudHidden) {

            // Centers the ball rack in the strip between the table's right edge and the screen
            // edge: screenWidth - (strip + rackWidth) / 2.
            drawBallRack(g, SmartMenu.getScreenWidth() - images[30].getWidth()
                    - ((SmartMenu.getScreenWidth() - getTableWidth() - images[27].getWidth()
                    - images[30].getWidth()) >> 1), 0);
        }
        // Drawing order sets the layering: background, HUD, table frame, placement frame,
        // trajectory, balls, cue, snow overlays and finally the big aim panel.
        drawPowerSlider(g, slideOffset, 0);
        boolean solidsCleared = false;
        int border = 195, y;
        // targetBallId is written by drawTrajectory further down this method, so the ring shows
        // the ball found on the previous frame.
        if (table.state == 0 && targetBallId != 0) {

            y = targetBallId;
            if (balls != null) {

                // The red disc is drawn only when a ball list was set and the target id is no
                // longer in it.
                solidsCleared = true;
                for (int i = 0; i < balls.length; i++) {

                    if (balls[i] != null && targetBallId == balls[i].id) {

                        //ball on the table. 
                        solidsCleared = false;
                        break;
                    }
                }
            }
        } else {

            y = hintBallId;
        }
        // Without a target ball the ring falls back to hintBallId. Ids 0 and below show the
        // question ball.
        drawTargetBall(g, y, border, 275, solidsCleared);

        //draw the cue aim panel.
        g.drawImage(images[22], 220, 285, Graphics.VCENTER | Graphics.HCENTER);
        // The spin marker is shifted by spinX times half the panel width, so a spin of one whole
        // unit reaches the panel edge.
        border = 220 + FontLoader.toInt(FontLoader.multiply(FontLoader.toFixed(images[22].getWidth(), 0) >> 1, table.spinX));
        
        drawCueStick(g, border, 285 + FontLoader.toInt(FontLoader.multiply(FontLoader.toFixed
                (images[22].getHeight(), 0) >> 1, table.spinY)) + 1, true);
        drawAvatar(g, 201, 168);
        drawTableFrame(g);
        if (table.state == 4 && pullFrame >> 1 == 1) {

            drawAimGuide(g);
        }
        if ((table.state == 0 || table.state == 1)
                && SmartMenu.getSetting(3) == 1) {

            drawTrajectory(g);
        }
        drawBalls(g);
        if (table.state == 0 || table.state == 1
                || table.state == 5 || table.state == 2 || table.state == 8) {

            drawCue(g);
        }
        // The snow overlays are drawn after the balls and the cue so they cover them.
        g.drawImage(images[39], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[40], 0, SmartMenu.getScreenHeight(), Graphics.BOTTOM | Graphics.LEFT);
        //draw the big cue aim panel
        if (table.state == 1) {

            drawClock(g);
        }
    }

    /**
     * Gets the index of the center image of the table.
     */
    private static int getCueImageIndex() {

        int index = 54;

        return index;
    }

    /**
     * Gets width of the table image.
     */
    private static int getTableWidth() {

        return images[35].getWidth()
                + images[36].getWidth()
                + images[getCueImageIndex()].getWidth();
    }

    /**
     * Gets height of the table image.
     */
    private static int getTableHeight() {

        return images[37].getHeight()
                + images[38].getHeight()
                + images[getCueImageIndex()].getHeight();
    }

    /**
     * Draws the table frame.
     */
    private static void drawTableFrame(Graphics g) {

        int border = getCueImageIndex();
        g.drawImage(images[35], tableLeftX, 0,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[border], tableLeftX + images[35].getWidth(), images[37].getHeight(),
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[36], tableLeftX + images[35].getWidth() + images[border].getWidth(), 0,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[37], tableLeftX + images[35].getWidth(), 0,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[38], tableLeftX + images[35].getWidth(),
                images[37].getHeight() + images[border].getHeight(),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the avatar of the current player.
     */
    private static void drawAvatar(Graphics g, int x, int y) {

        Image img = null;
        // The two teams always show opposite avatars. Which one gets which depends on the profile
        // level.
        if (playerId == 1) {

            if (SmartMenu.getProfileLevel() == 1) {

                img = images[0];
            } else {

                img = images[1];
            }
        } else {

            if (SmartMenu.getProfileLevel() == 1) {

                img = images[1];
            } else {

                img = images[0];
            }
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the ball rack image of the current player's frame.
     */
    private static void drawBallRack(Graphics g, int bx, int by) {

        g.drawImage(images[30], bx, by, Graphics.TOP | Graphics.LEFT);
        Image ballIcon;
        if (playerId == 1) {

            // ballOffsetX and ballOffsetY have 8 entries, so the rack has positions for 8 balls
            // per team.
            for (int i = 0; i < stripeCount; i++) {

                if ((ballIcon = getBallImage(stripeBallIds[i])) != null) {

                    g.drawImage(ballIcon,
                            bx + ballOffsetX[i],
                            by + ballOffsetY[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        } else {

            for (int i = 0; i < solidCount; i++) {

                if ((ballIcon = getBallImage(solidBallIds[i])) != null) {

                    g.drawImage(ballIcon,
                            bx + ballOffsetX[i],
                            by + ballOffsetY[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the frame of the area where the cue ball may be placed.
     */
    private static void drawAimGuide(Graphics g) {

        g.setColor(16777215);
        if (table.restrictedPlacement) {

            //only the last quarter of the table. 
            int opponentTableTop = PhysicsWorld.boundsY[1]
                    + FontLoader.multiply(PhysicsWorld.boundsY[14] - PhysicsWorld.boundsY[1],
                    FontLoader.divide(FontLoader.toFixed(3, 0),
                    FontLoader.toFixed(4, 0)));
            g.drawRect(tableLeftX + scaleToScreen(PhysicsWorld.boundsX[22]) + 1,
                    scaleToScreen(opponentTableTop),
                    scaleToScreen(PhysicsWorld.boundsX[5] - PhysicsWorld.boundsX[22]) - 3,
                    scaleToScreen(PhysicsWorld.boundsY[14] - opponentTableTop) - 1);
        } else {

            g.drawRect(tableLeftX + scaleToScreen(PhysicsWorld.boundsX[22]) + 2,
                    scaleToScreen(PhysicsWorld.boundsY[1]) + 2,
                    scaleToScreen(PhysicsWorld.boundsX[5] - PhysicsWorld.boundsX[22]) - 2,
                    scaleToScreen(PhysicsWorld.boundsY[14] - PhysicsWorld.boundsY[1]) - 2);
        }
    }

    /**
     * Draws the power slider and fills its bar from the bottom in proportion
     * to the current power.
     */
    private static void drawPowerSlider(Graphics g, int sliderX, int sliderY) {

        g.drawImage(images[28], sliderX, sliderY, Graphics.TOP | Graphics.LEFT);
        final int sliderbarX = sliderX + ((images[28].getWidth() - images[29].getWidth()) >> 1);
        final int sliderbarY = sliderY + (images[28].getHeight() - images[29].getHeight()) >> 1;
        // The full bar height corresponds to 4/3 of the maximum speed, so maximum power fills 3/4
        // of the bar. Example: a 60 px bar at power equal to max speed shows 45 px.
        final int one = FontLoader.multiply(table.balls[0].getMaxSpeed(),
                FontLoader.divide(FontLoader.toFixed(4, 0),
                FontLoader.toFixed(3, 0)));
        final int offset = FontLoader.toInt(FontLoader.multiply(FontLoader.divide(FontLoader.toFixed(images[29].getHeight(), 0), one), table.power));
        // The clip shows only the bottom offset rows of the bar image. It is reset to the full
        // screen afterwards so that later drawing is not cut.
        g.setClip(sliderbarX, sliderbarY + images[29].getHeight() - offset,
                images[29].getWidth(), offset);
        g.drawImage(images[29], sliderbarX, sliderbarY,
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SmartMenu.getScreenWidth(), SmartMenu.getScreenHeight());
    }

    /**
     * Draws the ball shadows and the balls.
     */
    private static void drawBalls(Graphics g) {

        // All shadows are drawn before any ball so no shadow covers a neighboring ball. Each
        // shadow is offset 2 px down.
        for (int i = 0; i < table.ballCount; i++) {

            if (table.balls[i].onTable) {

                g.drawImage(
                        table.balls[i].enlarged
                        ? images[24]
                        : images[23],
                        tableLeftX + scaleToScreen(table.balls[i].x),
                        scaleToScreen(table.balls[i].y) + 2,
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // Balls are drawn in reverse order so index 0 is drawn last and sits on top of the others.
        for (int i = table.ballCount - 1; i >= 0; i--) {

            // A ball that has left the table is still drawn while its pocket animation runs.
            if (table.balls[i].onTable || table.balls[i].pocketFrame != 0) {

                g.drawImage(
                        getBallSpriteImage(table.balls[i]),
                        tableLeftX + scaleToScreen(table.balls[i].x),
                        scaleToScreen(table.balls[i].y),
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the target ball; without a target ball the question ball is
     * drawn. A red disc marks a target ball that has left the table.
     */
    private static void drawTargetBall(Graphics g, int targetIndex, int x, int y, boolean drawRed) {

        Image ballIcon = getBallHighlightImage(targetIndex);
        if (drawRed) {

            g.setColor(255, 0, 0);
            // The image is anchored by its bottom-left corner, so its top is y minus its height.
            // The disc extends 3 px beyond it on each side.
            g.fillArc(x - 3, y - ballIcon.getHeight() - 3,
                    ballIcon.getWidth() + 6, ballIcon.getHeight() + 6, 0, 360);
        }
        g.drawImage(ballIcon, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    //================= Main Menu Methods ======================//
    /**
     * Gets the width of a menu item box.
     */
    public static final int getRackWidth() {

        return images[42].getWidth() - 10;
    }

    /**
     * Draws the bar at the center of the screen.
     *
     * @param g the graphics object.
     * @param h height of the content, rounded to whole center images.
     */
    private static void drawRackBody(Graphics g, int h) {

        // Rounds h to the nearest whole number of center images. With a center height of 10, h =
        // 25 gives 3 pieces and h = 24 gives 2.
        int amount = h / images[42].getHeight();
        if ((h % images[42].getHeight()) >= (images[42].getHeight() >> 1)) {

            amount++;
        }
        // The total height adds the top and bottom caps so the whole block can be centered
        // vertically.
        h = amount * images[42].getHeight()
                + images[41].getHeight()
                + images[43].getHeight();
        getRackWidth();
        int x = (SmartMenu.getScreenWidth() >> 1);
        int y = (SmartMenu.getScreenHeight() - h) >> 1;
        g.setClip(0, 0, SmartMenu.getScreenWidth(), SmartMenu.getScreenHeight());
        g.drawImage(images[41], x, y, Graphics.HCENTER
                | Graphics.TOP);

        y += images[41].getHeight();
        for (int j = 0; j < amount; j++) {

            g.drawImage(images[42], x, y, Graphics.HCENTER | Graphics.TOP);
            y += images[42].getHeight();
        }
        g.drawImage(images[43], x, y, Graphics.HCENTER
                | Graphics.TOP);
    }

    /**
     * Draws the big cue aim panel at the center of the screen.
     */
    private static void drawClock(Graphics g) {

        drawRackBody(g, images[53].getHeight() << 1);
        g.drawImage(images[53], SmartMenu.getScreenWidth() >> 1,
                SmartMenu.getScreenHeight() >> 1,
                Graphics.VCENTER | Graphics.HCENTER);
        final int border = (SmartMenu.getScreenWidth() >> 1)
                + FontLoader.toInt(FontLoader.multiply(FontLoader.toFixed(images[53].getWidth(),
                0) >> 1,
                table.spinX)) - 2;
        final int y = (SmartMenu.getScreenHeight() >> 1)
                + FontLoader.toInt(FontLoader.multiply(FontLoader.toFixed(images[53].getHeight(),
                0) >> 1,
                table.spinY)) + 1 - 2;
        drawCueStick(g, border, y, false);
    }

    /**
     * Draws the aim cross with the cue image beside it.
     *
     * @param g the graphics object for drawing.
     * @param x x-coord of the aim cross.
     * @param y y-coord of the aim cross.
     * @param pullAnim whether the cue images of the small aim panel are
     * drawn.
     */
    private static void drawCueStick(Graphics g, int x, int y, boolean pullAnim) {

        g.drawImage(images[CUE_DOWN_OFFSET], x, y,
                Graphics.VCENTER | Graphics.HCENTER);

        if (pullAnim) {

            // cueFromTop puts the cue image above the cross, anchored by its bottom; otherwise it
            // goes below, anchored by its top.
            if (table.cueFromTop) {

                g.drawImage(images[32],
                        x + PULL_DISTANCE,
                        y - 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {

                g.drawImage(images[34],
                        x + PULL_DISTANCE,
                        y + 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else {

            if (table.cueFromTop) {

                g.drawImage(images[31],
                        x,
                        y - 5,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else {

                g.drawImage(images[33],
                        x, y + 5,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws an array of MenuItem's at the center of the screen.
     *
     * @param g the graphics object.
     * @param menuItems the array of MenuItem's to be drawn.
     * @param selIndex index of the currently selected menu item.
     */
    public static final void drawMenu(Graphics g, String[] menuItems, int selIndex) {

        int itemCount = 0;
        // Counting stops at the first null, so items after a null are never drawn. An empty or
        // all-null array draws nothing.
        for (int i = 0; i < menuItems.length; i++) {

            if (!(menuItems[i] == null)) {

                itemCount++;
                continue;
            }
            break;
        }
        if (itemCount <= 0) {

            return;
        }
        final int width = getRackWidth();
        // Centers the text block vertically. The rack body behind it is 6 px taller.
        final int startY = (SmartMenu.getScreenHeight() - FontLoader.fontHeight(1) * itemCount) >> 1;
        drawRackBody(g, FontLoader.fontHeight(1) * itemCount + 6);
        // An out-of-range selIndex, such as -1, draws no highlight.
        if (selIndex >= 0 && selIndex < itemCount) {

            g.setColor(255);
            g.fillRect(1 + ((SmartMenu.getScreenWidth() - width + 1) >> 1),
                    startY + FontLoader.fontHeight(1) * selIndex - 1,
                    width - 2,
                    FontLoader.fontHeight(1) + 2);
        }
        for (int i = 0; i < itemCount; i++) {

            FontLoader.drawString(g,
                    menuItems[i],
                    (SmartMenu.getScreenWidth()
                    - FontLoader.stringWidth(menuItems[i], 1)) >> 1,
                    startY + FontLoader.fontHeight(1) * i,
                    1);
        }
    }

    /**
     * Draws the background image of the main menu and setting screens.
     *
     * @param g the graphics object.
     */
    public static final void drawBackground(Graphics g) {

        g.drawImage(images[IND_BALL_RACK_OFFSET],
                0,
                0,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the clock face including animation frames.
     */
    public static final void drawClockFace(Graphics g, int hr, int min) {

        // Centers the clock in the strip right of the table, the same strip used for the ball
        // rack.
        final int centerX = ((SmartMenu.getScreenWidth()
                - getTableWidth()
                - images[27].getWidth()) >> 1)
                + getTableWidth()
                + images[27].getWidth();

        g.drawImage(images[CLOCK_BORDER_OFFSET], centerX,
                images[37].getHeight(), Graphics.TOP | Graphics.HCENTER);
        int anchor = Graphics.TOP;
        // Frames 0 to 3 swing the bell right, center, left and center again, using the anchor and
        // image picked here.
        switch (spriteFrame) {

            case 3:
            case 1:
                anchor |= Graphics.HCENTER;
                break;
            case 0:
                anchor |= Graphics.RIGHT;
                break;
            default:
                anchor |= Graphics.LEFT;
                break;
        }
        Image img;
        switch (spriteFrame) {

            case 0:
            case 1:
            case 2:
                img = images[CLOCK_HANDLE_OFFSET + spriteFrame];
                break;
            default://3
                img = images[CLOCK_HANDLE_OFFSET + 1];
                break;
        }
        g.drawImage(img,
                centerX, images[CLOCK_BORDER_OFFSET].getHeight(),
                anchor);

        final int centerY = images[37].getHeight()
                + (images[CLOCK_BORDER_OFFSET].getHeight() >> 1) + 1 - 12;

        // 12 hours map to 1024 units and 60 minutes to 1024, so one full turn is 1024 units.
        // Subtracting 256, a quarter turn, moves 0 to the top. Example: hr 3, min 30 gives 256 -
        // 256 + 30720 / 720 = 42 for theta, and 512 - 256 = 256 for phi.
        final int theta = (hr << 10) / 12 - 256 + ((min % 60) << 10) / 720;
        final int phi = (min << 10) / 60 - 256;

        g.setColor(0);
        g.drawLine(centerX, centerY, centerX
                + FontLoader.toInt(FontLoader.multiply(FontLoader.cos(theta), minuteHandLength)),
                centerY
                + FontLoader.toInt(FontLoader.multiply(FontLoader.sin(theta), minuteHandLength)));
        g.drawLine(centerX, centerY, centerX + FontLoader.toInt(FontLoader.multiply(FontLoader
                .cos(phi), hourHandLength)),
                centerY + FontLoader.toInt(FontLoader.multiply
                (FontLoader.sin(phi), hourHandLength)));
    }

    // ================= Ui Optimized Methods =============== //
    /**
     * Draws the predicted path of the cue ball.
     */
    private static void drawTrajectory(Graphics g) {

        boolean stop = false;
        boolean skip = false;
        int ballIndex = -1;
        // aimPath is a scratch copy of the cue ball, so the simulation never moves the real ball.
        // It is always launched at maximum speed, not at the current power.
        table.balls[0].copyTo(aimPath);
        aimPath.launch(aimPath.getMaxSpeed(), table.angle, -table.spinX, -table.spinY, table.cueFromTop);
        int speed = 0;
        int oldX = aimPath.x;
        int oldY = aimPath.y;
        g.setColor(16777215);
        while (aimPath.onTable && aimPath.isMoving() && !stop) {

            aimPath.step();

            // Index 0 is skipped because it is the cue ball being traced. After a hit, ghostPath
            // holds a copy of the ball that was hit, which drawGhostBall then uses.
            for (int i = 1; i < table.ballCount; i++) {

                if (!table.balls[i].onTable) {

                    continue;
                }
                table.balls[i].copyTo(ghostPath);

                if (Ball.collides(aimPath, ghostPath)) {

                    stop = true;
                    skip = true;
                    ballIndex = i;
                    break;
                }
            }

            if (aimPath.hitsCushion()) {

                stop = true;
            }

            aimPath.update();
            //draw a segment every 10 steps and at the end of the path.
            if (++speed >= 10 || !aimPath.onTable || stop) {

                speed = 0;
                g.drawLine(
                        tableLeftX + scaleToScreen(oldX),
                        scaleToScreen(oldY),
                        tableLeftX + scaleToScreen(aimPath.x),
                        scaleToScreen(aimPath.y));
                oldX = aimPath.x;
                oldY = aimPath.y;
            }
        }
        if (stop) {

            drawGhostBall(g, skip);
        }
        // skip is true only when a ball was hit. A cushion stop leaves the target cleared.
        if (skip) {

            targetBallId = table.balls[ballIndex].id;
        } else {

            targetBallId = 0;
        }
    }

    /**
     * Draws 2. ghost ball
     * 3. projected path lines
     */
    private static void drawGhostBall(Graphics g, boolean drawRoot) {

        // With the 16-bit fraction that scaleToScreen rounds on, 8192 is one eighth. Dividing each
        // direction by length = |dir| / factor rescales it to a length of worldHeight / 8. A zero
        // length is skipped to avoid dividing by zero.
        int factor = FontLoader.multiply(8192, PhysicsWorld.worldHeight);
        int length;
        if ((length = FontLoader.divide(FontLoader.sqrt(FontLoader.square(aimPath.dirX) + FontLoader.square(aimPath.dirY)), factor)) != 0) {

            aimPath.dirX = FontLoader.divide(aimPath.dirX, length);
            aimPath.dirY = FontLoader.divide(aimPath.dirY, length);
        }
        g.setColor(16777215);
        g.drawArc(tableLeftX + scaleToScreen(aimPath.x - table.balls[0].radius),
                scaleToScreen(aimPath.y - table.balls[0].radius),
                scaleToScreen(table.balls[0].radius << 1),
                scaleToScreen(table.balls[0].radius << 1), 0, 360);

        FontLoader.drawGuideLine(g,
                tableLeftX + scaleToScreen(aimPath.x),
                scaleToScreen(aimPath.y),
                tableLeftX + scaleToScreen(aimPath.x + aimPath.dirX),
                scaleToScreen(aimPath.y + aimPath.dirY),
                scaleToScreen(Ball.markerSize),
                scaleToScreen(table.balls[0].radius), 16777215);
        if (drawRoot) {

            if ((length = FontLoader.divide(FontLoader.sqrt(FontLoader.square(ghostPath.dirX) + FontLoader.square(ghostPath.dirY)), factor)) != 0) {

                ghostPath.dirX = FontLoader.divide(ghostPath.dirX, length);
                ghostPath.dirY = FontLoader.divide(ghostPath.dirY, length);
            }
            g.setColor(16777215);
            g.drawLine(
                    tableLeftX + scaleToScreen(ghostPath.x),
                    scaleToScreen(ghostPath.y),
                    tableLeftX + scaleToScreen(ghostPath.x + ghostPath.dirX),
                    scaleToScreen(ghostPath.y + ghostPath.dirY));
        }
    }

    /**
     * Draws the cue stick behind the cue ball.
     */
    private static void drawCue(Graphics g) {

        // Converts FontLoader.UNIT from screen to world units. It is used to widen the outline at
        // points 3, 4, 5, 8 and 9.
        int rad = FontLoader.divide(FontLoader.UNIT, cueScale);
        int x[] = new int[12];
        int y[] = new int[12];
        // x holds distances along the cue from the cue ball centre, shifted by the draw-back; y
        // holds offsets across it. Points 0 to 5 form the outer outline, 6 to 9 a band near the
        // tip, and 10 and 11 the center line.
        x[0] = table.cueTipGap + table.cueDrawBack;
        x[1] = cueJoint + table.cueDrawBack;
        x[2] = cueLength + table.cueDrawBack;
        x[3] = cueLength + table.cueDrawBack;
        x[4] = cueJoint + table.cueDrawBack;
        x[5] = table.cueTipGap + table.cueDrawBack;
        x[6] = table.cueTipGap + table.cueDrawBack;
        x[7] = table.cueTipGap + table.cueDrawBack;
        x[8] = cueJoint + table.cueDrawBack;
        x[9] = cueJoint + table.cueDrawBack;
        x[10] = cueJoint + table.cueDrawBack;
        x[11] = cueLength + table.cueDrawBack;

        y[0] = ballShadowStep >> 1;
        y[1] = ballShadowStep;
        y[2] = ballShadowStep;
        y[3] = -ballShadowStep - rad;
        y[4] = -ballShadowStep - rad;
        y[5] = -(ballShadowStep >> 1) - rad;
        y[6] = ballShadowStep >> 2;
        y[7] = -(ballShadowStep >> 2);
        y[8] = (ballShadowStep >> 1) - rad;
        y[9] = -(ballShadowStep >> 1) + rad;
        y[10] = 0;
        y[11] = 0;

        // An angle of 512 is half of the 1024-unit turn, so the outline is rotated to point away
        // from the aim direction and lies behind the cue ball.
        rad = FontLoader.sin(table.angle + 512);
        int cos = FontLoader.cos(table.angle + 512);
        int ballX = table.balls[0].x;
        int ballY = table.balls[0].y;
        int xloc;
        //rotate the cue outline around the cue ball.
        for (int i = 0; i < x.length; i++) {

            // Both rotated coordinates must be computed from the original x[i] and y[i]. y[i] is
            // overwritten only after xloc has used it, and x[i] is overwritten last.
            xloc = scaleToScreen(ballX + FontLoader.multiply(x[i], cos) - FontLoader.multiply(y[i], rad));
            y[i] = scaleToScreen(ballY + FontLoader.multiply(x[i], rad) + FontLoader.multiply(y[i], cos));
            x[i] = tableLeftX + xloc;
        }
        // Later fills paint over earlier ones, and the outline over points 0 to 5 is drawn last.
        g.setColor(14182146);
        FontLoader.fillTriangle(g, x[0], y[0], x[1], y[1], x[4], y[4]);
        FontLoader.fillTriangle(g, x[4], y[4], x[5], y[5], x[0], y[0]);
        g.setColor(16294192);
        FontLoader.fillTriangle(g, x[6], y[6], x[7], y[7], x[8], y[8]);
        FontLoader.fillTriangle(g, x[8], y[8], x[9], y[9], x[6], y[6]);
        g.setColor(14176777);
        FontLoader.fillTriangle(g, x[1], y[1], x[2], y[2], x[3], y[3]);
        FontLoader.fillTriangle(g, x[3], y[3], x[4], y[4], x[1], y[1]);
        g.setColor(9771776);
        FontLoader.fillTriangle(g, x[10], y[10], x[11], y[11], x[3], y[3]);
        FontLoader.fillTriangle(g, x[3], y[3], x[4], y[4], x[10], y[10]);

        g.setColor(4527872);
        g.drawLine(x[0], y[0], x[1], y[1]);
        g.drawLine(x[1], y[1], x[2], y[2]);
        g.drawLine(x[2], y[2], x[3], y[3]);
        g.drawLine(x[3], y[3], x[4], y[4]);
        g.drawLine(x[4], y[4], x[5], y[5]);
        g.drawLine(x[5], y[5], x[0], y[0]);
    }

    /**
     * Records a pocketed ball for the given team.
     */
    public static final void recordBall(int ballId, int teamId) {

        switch (teamId) {

            case 0://team not known yet

                // A pending ball takes the first slot holding -1. When all 32 slots are taken, the
                // ball is not recorded.
                for (int i = 0; i < pocketedBalls.length; i++) {

                    if (pocketedBalls[i] == -1) {

                        pocketedBalls[i] = ballId;
                        break;
                    }
                }
                break;
            case 1://stripe ball

                // Appends to the team's list; each list holds 16 ids. The sound plays only for a
                // ball of the team stored in playerId.
                stripeBallIds[stripeCount] = ballId;
                stripeCount++;
                if (teamId == playerId) {

                    SoundManager.play(0);

                }
                break;
            case 2://solid ball

                solidBallIds[solidCount] = ballId;
                solidCount++;
                if (teamId == playerId) {

                    SoundManager.play(0);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects ordered array of pocketed balls from a given array of team data
     * of all balls such that each index represent a ball, and the value
     * contained in each index tells the team of the ball belongs to.
     */
    public static final void collectPocketed(int[] ballTeams) {

        int pocketedBallId, teamId;
        for (int i = 0; i < pocketedBalls.length; i++) {

            // Only slots whose ball now has a known team are moved. Because teamId is never 0
            // here, recordBall cannot put the ball back into the pending list, and the slot is
            // freed afterwards.
            if (pocketedBalls[i] == -1 || (teamId = ballTeams[pocketedBallId = pocketedBalls[i]]) == 0) {

                continue;
            }
            recordBall(pocketedBallId, teamId);
            pocketedBalls[i] = -1;
        }
    }

    /**
     * Resets the pocketed ball record of the table renderer.
     */
    public static final void reset() {

        stripeCount = 0;
        solidCount = 0;
        // -1 marks a free slot. The id arrays are not cleared because the counts bound the valid
        // entries.
        for (int i = 0; i < 32; i++) {

            pocketedBalls[i] = -1;
        }
    }

    //=================== Sprite Methods ==================//
    /**
     * Sets the balls that are checked for the target ball.
     */
    public static final void setBalls(Ball[] balls) {

        // Keeps the reference; paint checks the target id against it on each frame.
        TableRenderer.balls = balls;
    }
    // ================= Local Constants ================ //
    /**
     * horizontal offset of the cue in the small aim panel.
     */
    private static final int PULL_DISTANCE = 10;
    /**
     * index of the menu background image.
     */
    private static final int IND_BALL_RACK_OFFSET = 56;
    /**
     * ball index offset of table images.
     */
    private static final int BALL_1_OFFSET = 4;
    /*
     * ball index offset of table images.
     */
    private static final int HIGHLIGHT_OFFSET = 18;
    /**
     * ball index offset of table images.
     */
    private static final int BIG_BALL_SPRITE_OFFSET = 44;
    /**
     * index of the aim cross image.
     */
    private static final int CUE_DOWN_OFFSET = 26;
    /**
     * misc index offset of table images.
     */
    private static final int CLOCK_BORDER_OFFSET = 49;
    /**
     * misc index offset of table images.
     */
    private static final int CLOCK_HANDLE_OFFSET = 50;

    // ========================= Transformation Methods ================ //
    /**
     * Scales a value from world space to screen space, rounding the
     * fractional part.
     *
     * @param value the value to be scaled.
     * @return the transformed value.
     */
    public static final int scaleToScreen(int value) {

        // The 16-bit fraction test below rounds half up. For example, a product of 0x28000 (2.5)
        // becomes 0x30000 and returns 3, while 0x24000 (2.25) is left alone and returns 2.
        int tmp = FontLoader.multiply(value, cueScale);
        if ((tmp & 0xffff) >= 32768) {

            tmp += (tmp > 0 ? 32768 : -32768);
        }
        return FontLoader.toInt(tmp);
    }

    private static int getBallColorIndex(int BallID) {

        // Ids 0 to 15 use the table. Higher ids alternate between the colors of ids 1 and 10 by
        // parity; for example, 16 maps to 3 and 17 to 2.
        if (BallID < ballColorTable.length) {

            return ballColorTable[BallID];
        }
        return ballColorTable[1 + (BallID % 2) * 9];
    }

    private static Image getBallImage(int BallID) {

        // Each color has three consecutive frames, so color c starts at index 4 + 3c.
        return images[BALL_1_OFFSET + getBallColorIndex(BallID) * 3];
    }

    private static Image getBallHighlightImage(int BallID) {

        return images[HIGHLIGHT_OFFSET
                + (BallID <= 0 ? 0 : getBallColorIndex(BallID))];
    }

    private static Image getBallSpriteImage(Ball ball) {
        
        final int colorindex = getBallColorIndex(ball.id);
        if (ball.enlarged) {

            // An enlarged ball uses the big frames 44 to 46 while rolling on the table. When
            // raised, it uses 47 up to twice its radius of height and 48 above that.
            if (ball.height == 0) {

                return ball.isMoving()
                        ? images[BIG_BALL_SPRITE_OFFSET + ballFrame]
                        : images[BIG_BALL_SPRITE_OFFSET];
            }
            if (ball.height <= (ball.radius << 1)) {

                return images[47];
            } else {

                return images[48];
            }
        } else {

            if (ball.isMoving()) {

                // A raised cue ball uses image 3 up to twice its radius of height and image 2
                // above that.
                if (colorindex == 0 && ball.height != 0) {

                    //raised cue ball.
                    if (ball.height <= (ball.radius << 1)) {

                        return images[3];
                    } else {

                        return images[2];
                    }
                } else {

                    return images[BALL_1_OFFSET + colorindex * 3 + ballFrame];
                }
            } else if (ball.onTable) {

                return images[BALL_1_OFFSET + colorindex * 3];
            } else {

                // A pocketed ball first shows its still frame, then a gray frame.
                switch (ball.pocketFrame) {

                    case 1:
                        return images[BALL_1_OFFSET + colorindex * 3];
                    case 2:
                        return images[16];
                    default:
                        return images[17];
                }
            }
        }
    }
    // ============ Constant Arrays ================ //
    /**
     * The horizontal offsets of the balls drawn on the ball rack image.
     */
    private static final int ballOffsetX[] = {
        10, 12, 32, 35, 25, 15, 25, 18
    };
    /**
     * The vertical offset at which the above images should be drawn.
     */
    private static final int ballOffsetY[] = {
        60, 69, 64, 56, 59, 53, 35, 43
    };
    /**
     * color index of each ball id.
     */
    private static final int[] ballColorTable = {
        0, 3, 3, 3, 3, 3, 3, 3, 1, 2, 2, 2, 2, 2, 2, 2,
    };
    /**
     * length of the clock hand drawn at the hour angle.
     */
    private static final int minuteHandLength = FontLoader.toFixed(8, 0);
    /**
     * length of the clock hand drawn at the minute angle.
     */
    private static final int hourHandLength = FontLoader.toFixed(10, 0);
}
