/*
 * Runs one timed round of a pool game: it owns a physics world and a shot planner, racks fifteen
 * object balls, and moves through a small state machine of intro, play, table cleared, time out
 * and end screen. The host calls update and render each frame, forwards key events, and polls
 * consumeResult for a request code. During play, update adds only unpaused time to a clock, adds
 * an extra ball about every 30 s, ends the round after 180 s, and reacts to physics events by
 * reordering target balls or checking whether the table is clear. The soft keys expand a dialog or
 * put up a message that freezes the clock until it is dismissed.
 */
package com.lorrefen.realitypool.logics;

import javax.microedition.lcdui.Graphics;

import com.lorrefen.realitypool.ai.ShotPlanner;
import com.lorrefen.realitypool.physicalengine.Ball;
import com.lorrefen.realitypool.physicalengine.PhysicsWorld;
import com.lorrefen.realitypool.physicalengine.TableRenderer;
import com.lorrefen.realitypool.smartmenu.SmartMenu;
import com.lorrefen.utility.Dialog;
import com.lorrefen.utility.FontLoader;

public final class PoolGameLogic {
   private PhysicsWorld physics;
   private ShotPlanner ai;
   private int ballCount = 16;
   /**
    * Screen mode: 0 play, 1 table cleared, 2 time ran out, 3 intro text, 4 end screen; update,
    * render and onKeyPressed all switch on it.
    */
   private int state;
   /**
    * Wrapped text drawn in states 1 to 3; message is the separate overlay drawn during play while
    * showingMessage is set.
    */
   private String[] lines;
   private Dialog dialog = new Dialog(4, 35);
   private boolean paused;
   private boolean showingMessage;
   private String[] message;
   private long startTime;
   /**
    * Counts only play time while the dialog is collapsed and the game is not paused; lastFrameTime
    * is the base for each frame's delta.
    */
   private long elapsedTime;
   private long lastFrameTime = 0L;
   /**
    * Value of elapsedTime at the last ball spawn.
    */
   private long lastCheckTime;
   /**
    * -1 means no request is pending; consumeResult hands each request out once.
    */
   private short pendingResult;
   private int minutes;
   private int hours;

   public PoolGameLogic() {
      this.ai = new ShotPlanner(0, this.physics);
      GameManager.setLevel(SmartMenu.getSelectedLevel(), 0);
      this.initPhysics();
      this.refreshBalls();
      this.pendingResult = -1;
      // The intro text appears only while GameManager.introShown is unset, so later rounds start
      // straight in play.
      if(!GameManager.introShown) {
         GameManager.introShown = true;
         this.lines = FontLoader.wrapText(new String[]{this.lookupText((short) 77)}, 1,
               TableRenderer.getTextWidth());
         SmartMenu.setCurrent(GameManager.getCurrent());
         SmartMenu.setGameName("christmaspool");
         this.state = 3;
      } else {
         this.state = 0;
      }

      this.startTime = System.currentTimeMillis();
      this.lastFrameTime = this.startTime;
      // Zero here means the first extra ball comes after 30 s of play.
      this.lastCheckTime = 0L;
   }

   private void initPhysics() {
      this.physics = new PhysicsWorld(this.ballCount, 0, true);
      this.placeBalls();
      this.physics.initTable();
      this.physics.initCue();
   }

   public final void onKeyPressed(int keyCode, int gameAction) {
      switch(this.state) {
      case 0:
         this.physics.keyPressed(keyCode, gameAction);
         break;
      case 1:
         // Any key on the cleared screen moves to the end screen, and the key still goes on to
         // handleKey.
         this.state = 4;
         break;
      case 2:
      case 4:
         // After time out or on the end screen, any key posts result 0 and skips soft key
         // handling.
         this.pendingResult = 0;
         return;
      case 3:
         // Dismissing the intro starts play, and the same key still reaches handleKey.
         this.state = 0;
      }

      this.handleKey(keyCode);
   }

   /**
    * Returns true when the key was used, but onKeyPressed ignores the result.
    */
   private boolean handleKey(int keyCode) {
      // right soft key
      if(keyCode == -7) {
         if(this.showingMessage) {
            this.pendingResult = 0;
            return true;
         }

         if(!this.dialog.isCollapsed()) {
            if(this.physics.isReady()) {
               this.pendingResult = 7;
               this.pause();
               return true;
            }
         } else if(this.physics.isReady()) {
            this.dialog.expand();
         }
      }

      // left soft key
      if(keyCode == -6) {
         if(this.showingMessage) {
            this.dialog = new Dialog(4, 35);
            this.showingMessage = false;
            return true;
         }

         if(!this.dialog.isCollapsed()) {
            this.pause();
            this.message = FontLoader.wrapText(new String[]{this.lookupText((short) 36)}, 1,
                  TableRenderer.getTextWidth());
            this.showingMessage = true;
            this.dialog = new Dialog(13, 12);
            this.dialog.setVisible(true);
         } else if(this.physics.isReady()) {
            this.dialog.expand();
         }
      }

      return false;
   }

   public final void onPause() {
      this.pause();
   }

   private void pause() {
      this.paused = true;
   }

   public final void onKeyReleased(int keyCode, int gameAction) {
      this.physics.pointerPressed(keyCode, gameAction);
   }

   public final void update() {
      long currentTime = System.currentTimeMillis();
      // On resume the delta base jumps to now, so the paused span is never added to elapsedTime.
      if(this.paused && !this.showingMessage) {
         this.paused = false;
         this.lastFrameTime = currentTime;
      }

      if(!this.showingMessage) {
         switch(this.state) {
         case 0:
            if(this.dialog.isCollapsed() && !this.paused) {
               this.elapsedTime += currentTime - this.lastFrameTime;
               this.lastFrameTime = currentTime;
               // the in-game clock runs nine hours, starting at 3:00, over the 180 s limit
               this.minutes = (int)(this.elapsedTime * 60L * 9L / 180000L);
               // Example: at 90000 ms, 90000*60*9/180000 = 270 minutes, so hours is 270/60+3 = 7
               // and minutes 30, showing 7:30; at 180000 ms the clock reads 12:00.
               this.hours = this.minutes / 60 + 3;
               this.minutes %= 60;
               this.checkTimers();
               switch(this.physics.pollEvent()) {
               case 8:
                  // Returning early skips the dialog tick; lastFrameTime has already moved on, so
                  // this frame's time is not counted again.
                  this.refreshBalls();
                  return;
               case 11:
                  this.tryFinish();
                  return;
               default:
                  TableRenderer.updateTurn(1, 9, -1);
                  this.physics.simulate();
               }
            }
            break;
         case 3:
            TableRenderer.updateTurn(1, 9, -1);
            this.physics.simulate();
            TableRenderer.invalidate();
            // Timers are reset on every intro frame, so the round's clock and spawn schedule start
            // only once the intro is dismissed.
            this.startTime = System.currentTimeMillis();
            this.lastCheckTime = 0L;
            this.elapsedTime = 0L;
         }
      }

      if(this.dialog.isCollapsed() && !this.paused) {
         TableRenderer.invalidate();
      }

      this.dialog.tick();
      // Moved every frame even when the clock is stopped, so time spent with the dialog open is
      // never counted later.
      this.lastFrameTime = currentTime;
   }

   public final void render(Graphics g) {
      switch(this.state) {
      case 0:
         TableRenderer.drawTable(g);
         TableRenderer.drawClock(g, this.hours, this.minutes);
         // The overlay paints the dialog itself and returns, so the dialog is not painted a second
         // time below.
         if(this.showingMessage) {
            TableRenderer.drawMessage(g, this.message, -1);
            this.dialog.paint(g);
            return;
         }
         break;
      case 1:
      case 2:
      case 3:
         TableRenderer.drawTable(g);
         TableRenderer.drawClock(g, this.hours, this.minutes);
         TableRenderer.drawMessage(g, this.lines, -1);
         break;
      case 4:
         TableRenderer.drawEndScreen(g);
      }

      this.dialog.paint(g);
   }

   // racks the object balls in a triangle of five rows, in fixed-point coordinates
   private void placeBalls() {
      // Maps rack slots to ball indices; index starts at 1, so only entries 1 to 15 are read and
      // the cue ball at 0 is left in place.
      int[] order = new int[]{0, 1, 2, 9, 10, 8, 6, 3, 15, 7, 14, 11, 12, 4, 13, 5};
      // x is half the table width; y lies 30% of the way from gridY[1] to gridY[14].
      int x = FontLoader.divide(PhysicsWorld.width, FontLoader.toFixed(2, 0));
      int y = PhysicsWorld.gridY[1]
            + FontLoader.multiply(PhysicsWorld.gridY[14] - PhysicsWorld.gridY[1],
            FontLoader.divide(FontLoader.toFixed(3, 0), FontLoader.toFixed(10, 0)));
      // Spacing is 1.01 ball diameters so neighbours in a row do not touch; rows are 0.91 of that
      // apart.
      int spacing = FontLoader.multiply(Ball.radius,
            FontLoader.divide(FontLoader.toFixed(101, 0), FontLoader.toFixed(100, 0))) << 1;
      int rowStep = FontLoader.multiply(spacing,
            FontLoader.divide(FontLoader.toFixed(91, 0), FontLoader.toFixed(100, 0)));
      int index = 1;

      for(int row = 1; row <= 5; ++row) {
         for(int column = 0; column < row; ++column) {
            this.physics.balls[order[index]].x = x + FontLoader.multiply(FontLoader.toFixed(column, 0), spacing);
            this.physics.balls[order[index]].y = y;
            this.physics.balls[order[index]].active = true;
            this.physics.balls[order[index]].type = 9;
            ++index;
         }

         // Each row has one more ball and starts half a spacing further left, so rows stay
         // centred: row 2 spans x - spacing/2 to x + spacing/2 of the first row's x.
         x -= spacing >> 1;
         y -= rowStep;
      }
   }

   private void tryFinish() {
      if(this.isIdle()) {
         this.state = 1;
         this.lines = FontLoader.wrapText(new String[]{this.lookupText((short)75)}, 1,
               TableRenderer.getTextWidth());
      }

   }

   private void refreshBalls() {
      this.physics.setTargetOrder(this.partitionBalls(0, 0, false));
   }

   private Ball[] getBalls() {
      // Length is ballCount, with the cue ball at 0 and null for inactive balls; ballCount must
      // not exceed the length of physics.balls.
      Ball[] balls = new Ball[this.ballCount];
      balls[0] = this.physics.balls[0];

      for(int i = 1; i < this.ballCount; ++i) {
         if(this.physics.balls[i].active) {
            balls[i] = this.physics.balls[i];
         }
      }

      return balls;
   }

   // active balls the planner accepts come first, the rest follow
   private Ball[] partitionBalls(int targetX, int targetY, boolean isStart) {
      Ball[] all = this.getBalls();
      Ball[] clear = new Ball[this.ballCount];
      Ball[] blocked = new Ball[this.ballCount];
      int clearCount = 0;
      int blockedCount = 0;

      // Starts at 1 so the cue ball is never included. Example: if balls 3 and 5 are preferred and
      // 4 is not, the result is [b3, b5, b4, null, ...].
      for(int i = 1; i < all.length; ++i) {
         if(all[i] != null) {
            if(this.ai.isPreferred(i, this.physics.balls, targetX, targetY, isStart)) {
               clear[clearCount++] = all[i];
            } else {
               blocked[blockedCount++] = all[i];
            }
         }
      }

      System.arraycopy(blocked, 0, clear, clearCount, blockedCount);
      return clear;
   }

   private void checkTimers() {
      if(!this.paused && !this.showingMessage) {
         // Strictly greater, so exactly 180000 ms does not end the round; state 2 stops the play
         // branch from the next frame.
         if(this.elapsedTime > 180000L) {
            this.showTimeout();
         }

         // lastCheckTime takes the actual elapsed value, not the previous one plus 30000, so each
         // spawn slips later by up to one frame.
         if(this.elapsedTime - this.lastCheckTime > 30000L) {
            this.lastCheckTime = this.elapsedTime;
            this.spawnBall();
         }

      }
   }

   private void spawnBall() {
      int x = FontLoader.random(PhysicsWorld.gridY[14] - PhysicsWorld.gridY[1],
            System.currentTimeMillis()) + PhysicsWorld.gridY[1];
      int y = FontLoader.random(PhysicsWorld.gridX[5] - PhysicsWorld.gridX[22],
            System.currentTimeMillis()) + PhysicsWorld.gridX[22];
      this.physics.addBall(9, false, y, x);
      // Incremented after addBall so partitionBalls below already includes the new ball.
      ++this.ballCount;
      this.physics.updateTargetOrder(this.partitionBalls(0, 0, false));
   }

   private void showTimeout() {
      this.lines = FontLoader.wrapText(new String[]{this.lookupText((short)76)}, 1,
            TableRenderer.getTextWidth());
      this.state = 2;
   }

   private boolean isIdle() {
      Ball[] balls = this.physics.balls;

      // Scans the whole physics.balls array, not just ballCount, and ignores the cue ball at 0.
      for(int i = 1; i < balls.length; ++i) {
         if(balls[i].active) {
            return false;
         }
      }

      return true;
   }

   public final short consumeResult() {
      short result = this.pendingResult;
      // Reset so the same request is not returned twice.
      this.pendingResult = -1;

      return result;
   }

   private String lookupText(short index) {
      return SmartMenu.strings[index];
   }
}
