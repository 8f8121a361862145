/**
 * Holds match state and switches it between set pieces. setAction is the single entry point that
 * resets per-action state and lays out players, ball and camera.
 */
public final class Board {
  public GameScreen canvas;
  private int aimX;
  private int aimY;
  /**
   * Map sizes are in whole units, while positions are fixed point with 8 fractional bits. So
   * mapWidth << 8 is the pitch length in position units and mapWidth << 7 is its midpoint.
   */
  int mapWidth;
  int mapHeight;
  public int action;
  private int lastCommand;
  private int actionCode;
  private int frameCounter;
  private DataReader dataReader;
  public int screenX;
  public int screenY;
  public int mode;
  public Sprite frameSetA;
  public Sprite awayRunSprite;
  public Sprite effectSprite;
  private boolean active;
  private boolean facingFlagB;
  private int bobAmplitudeX;
  private int bobX;
  private boolean bobDirX;
  private int bobAmplitudeY;
  private int baseRow;
  private boolean bobDirY;
  public int ballX;
  public int ballY;
  private int clampedX;
  private int clampedY;
  public int extraDelay;
  public boolean grounded;
  public int fatigue;
  public int damageDealt;
  public int distance;
  private boolean exited;
  public int animId;
  private Player currentPlayer;
  private int barValue;
  public Player activeUnit;
  public Player attached;
  public Player aimTarget;
  private Player activeSprite;
  private int cooldown;
  public int direction;
  public boolean hidden;
  private int animFrame;
  public int cooldownA2;
  public int cooldownB2;
  public int cooldownC;
  public int cooldownD;
  public int playerCount;
  public Player[] teamA;
  public Player[] teamB;
  public Player[] activeTeam;
  private Player[] allPlayers;
  public int awayMarkerType;
  private int awayMarkerIndex;
  private int difficulty;
  private int homeCountA;
  private int homeCountG;
  private int homeCountH;
  private int homeCountI;
  public int clampY;
  private int clampX;
  private int pressure;
  private int awayCountA;
  private int awayCountG;
  private int awayCountH;
  private int awayCountI;
  private boolean flagged;
  private int cameraX;
  private int cameraY;
  public boolean dropping;
  private int ballSpeed;
  private boolean isGoalScored;
  public boolean isFoulCalled;
  private int foulTimer;
  private Player deathUnit;
  public int selectedIndex;
  public int selectedSide;
  public boolean marked;
  public boolean attacking;
  public int baseSpeed;

  /**
   * Resets every per-action timer and flag, then positions both teams for the new action. Actions
   * 31, 32, 36, 37 and 38 call back into this method, which runs the whole reset a second time. In
   * that case lastCommand ends up holding the outer code (for example 31), not the action that
   * came before it.
   */
  public final void setAction(final int newAction) {
    lastCommand = action;
    action = newAction;
    frameCounter = 0;

    // The amplitude shrinks as pressure grows: baseSpeed 10 and pressure 50 give 30 - 5 = 25. A
    // pressure above 300 makes it negative.
    bobAmplitudeX = baseSpeed * 3 - (baseSpeed * pressure) / 100;
    bobX = mapHeight >> 1;
    bobDirX = true;

    bobAmplitudeY = baseSpeed * 3 - (baseSpeed * difficulty) / 100;
    baseRow = mapHeight >> 1;
    bobDirY = true;

    cooldownA2 = 0;
    cooldownB2 = 0;
    cooldownC = 0;
    cooldownD = 0;
    extraDelay = 0;
    grounded = false;
    marked = false;
    active = true;
    hidden = false;

    animFrame = 0;
    direction = 0;
    cooldown = 0;
    isFoulCalled = false;
    flagged = false;
    barValue = 0;
    currentPlayer = null;
    this.facingFlagB = false;
    isGoalScored = false;

    if (action == 18 || action == 19 || action == 16 || action == 17) {
      mode = 0;
    } else {
      if (action == 24 || action == 25) {
        if (action == 25) {
          awayCountI++;
        } else {
          homeCountI++;
        }
        mode = 0;
      } else if (action == 20) {
        mode = 0;
      } else if (action == 21) {
        mode = 0;
      } else if (action == 34 || action == 33) {
        mode = 0;
        // Actions 33 and 34 mirror each other. The loops skip slot 0, so only one side's slot 0
        // gets animation 8, and the other side's slot 0 keeps its current animation.
        beginTurn(ballX, ballY);
        this.activeUnit = null;
        this.attached = null;
        if (action == 33) {
          for (int index = 1; index < playerCount; ++index) {
            this.teamB[index].setAnim(8);
            this.teamA[index].setAnim(9);
          }

          this.teamB[0].setAnim(8);
        } else {
          for (int index = 1; index < playerCount; ++index) {
            this.teamA[index].setAnim(8);
            this.teamB[index].setAnim(9);
          }

          this.teamA[0].setAnim(8);
        }
      } else if (action == 15) {
        mode = 0;
        // The clamped copy keeps the ball position inside 0..mapWidth << 8 and 0..mapHeight << 8.
        // Actions 3 to 6 later place the thrower at clampedX, so it stays on the field even when
        // the ball has left it.
        clampedX = ballX;
        clampedY = ballY;
        if (clampedX < 0) {
          clampedX = 0;
        }

        if (clampedX > mapWidth << 8) {
          clampedX = mapWidth << 8;
        }

        if (clampedY < 0) {
          clampedY = 0;
        }

        if (clampedY > mapHeight << 8) {
          clampedY = mapHeight << 8;
        }

        // actionCode 20 counts for the home side and 21 for the away side. Any other code changes
        // neither count nor any animation, and it skips the camera aim below.
        if (actionCode == 20) {
          ++homeCountA;
        } else if (actionCode == 21) {
          ++awayCountA;
        }

        canvas.handleKey(actionCode, true);
        if (activeUnit != null) {
          activeSprite = activeUnit;
          beginTurn(ballX, ballY);
          this.activeUnit = null;
          this.attached = null;
        } else {
          activeSprite = attached;
        }

        int index;
        if (actionCode == 20) {
          for (index = 1; index < playerCount; ++index) {
            this.teamB[index].setAnim(8);
            this.teamA[index].setAnim(9);
          }

          this.teamB[0].setAnim(8);
        }

        if (actionCode == 21) {
          for (index = 1; index < playerCount; ++index) {
            this.teamA[index].setAnim(8);
            this.teamB[index].setAnim(9);
          }

          this.teamA[0].setAnim(8);
        }

        if ((actionCode == 20 || actionCode == 21)
            && activeSprite != null) {
          aimX = activeSprite.x;
          aimY = activeSprite.y;
          projectPoint(aimX, aimY, false);
          projectPoint(screenX - (canvas.runTimer << 7),
                       screenY - (canvas.startMenuLabel << 7), true);
          aimX = screenX;
          aimY = screenY;
        }
      } else if (action == 11 || action == 12) {
        exited = false;
        Player[] side = null;
        if (action == 11) {
          side = teamA;
        } else {
          side = teamB;
        }

        // The taker stands on the horizontal middle line, 1/75 of the pitch in from the left end
        // for 11 and from the right end for 12. For example, mapWidth 300 gives 76800 / 75 = 1024,
        // four map units.
        side[0].y = mapHeight << 7;
        if (action == 11) {
          side[0].x = (mapWidth << 8) / 75;
        } else {
          side[0].x = (mapWidth << 8) - (mapWidth << 8) / 75;
        }

        beginTurn(mapWidth << 7, mapHeight << 7);
        this.activeUnit = null;
        this.attached = null;
        side[0].setAnim(0);
        tryMove(side[0], true);
        if (action == 11) {
          // The ball goes 1/20 of the pitch in from the same end, 3840 for mapWidth 300.
          ballX = (mapWidth << 8) / 20;
        } else {
          ballX = (mapWidth << 8) - (mapWidth << 8) / 20;
        }

        grounded = true;
        // activeUnit was cleared just above and is dereferenced here. One of the calls in between
        // must have set it again, or this throws NullPointerException.
        chooseTarget((mapHeight * 3) >> 1, this.activeUnit.team,
               this.activeUnit);
      } else if (action == 9 || action == 10) {
        exited = false;
        attacking = false;
        ++awayCountG;

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        mode = 1;
        // The taker starts outside the pitch by 1/40 of its length: mapWidth 320 gives 81920 / 40
        // = 2048. Action 9 uses the top edge (negative y) and 10 the bottom edge.
        int margin = (mapWidth << 8) / 40;
        if (action == 9) {
          beginTurn(0, -margin);
        } else {
          beginTurn(0, margin + (mapHeight << 8));
        }

        syncUnits();

        int slot;
        // Scans down from the last slot for an in-play player. There is no lower bound, so a side
        // with nobody in play runs to index -1 and throws.
        for (slot = playerCount - 1; !this.teamB[slot].inPlay; --slot) {}

        this.teamB[slot].x = 0;
        if (action == 9) {
          this.teamB[slot].y = -margin;
        } else {
          this.teamB[slot].y = margin + (mapHeight << 8);
        }

        this.attached = null;
        this.activeUnit = null;
        this.teamB[slot].setAnim(0);
        tryMove(this.teamB[slot], true);
        chooseTarget((mapHeight * 3) >> 1, this.teamB,
               this.teamB[slot]);
        // The ball moves one margin back toward the pitch. The taker gets facing 7 at the top edge
        // and 6 at the bottom.
        if (action == 9) {
          ballY += margin;
          this.teamB[slot].facing = 7;
        } else {
          ballY -= margin;
          this.teamB[slot].facing = 6;
        }

        this.teamB[slot].applyMotion();
        marked = true;
      } else if (action == 7 || action == 8) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        ++homeCountG;
        mode = 1;
        int margin = (mapWidth << 8) / 40;
        if (action == 7) {
          beginTurn(mapWidth << 8, -margin);
        } else {
          beginTurn((mapWidth << 8), margin + (mapHeight << 8));
        }

        syncUnits();

        int slot;
        for (slot = playerCount - 1; !this.teamA[slot].inPlay;
             --slot) {}

        this.teamA[slot].x = mapWidth << 8;
        if (action == 7) {
          this.teamA[slot].y = -margin;
        } else {
          this.teamA[slot].y = margin + (mapHeight << 8);
        }

        this.attached = null;
        this.activeUnit = null;
        tryMove(this.teamA[slot], true);
        this.teamA[slot].setAnim(0);
        this.teamA[slot].applyMotion();
        chooseTarget((mapHeight * 3) >> 1, this.teamA,
               this.teamA[slot]);
        if (action == 7) {
          ballY += margin;
          this.teamA[slot].facing = 7;
        } else {
          ballY -= margin;
          this.teamA[slot].facing = 6;
        }

        marked = true;
      } else if (action == 6 || action == 5) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        mode = 1;
        Player[] side = null;
        if (action == 6) {
          side = teamB;
          ++awayCountH;
          // The team B variants use mode 2, while team A keeps mode 1.
          mode = 2;
        } else {
          side = teamA;
          ++homeCountH;
        }

        int slot;
        for (slot = playerCount - 1; !side[slot].inPlay;
             --slot) {}

        // The thrower takes the clamped x from the last action 15 and stands on the bottom line (y
        // = mapHeight << 8). The 3/4 branch uses the top line (y = 0).
        side[slot].x = clampedX;
        side[slot].y = mapHeight << 8;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[slot], true);
        side[slot].setAnim(4);
        chooseTarget(mapHeight >> 1, side,
               side[slot]);
      } else if (action == 3 || action == 4) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        mode = 1;
        Player[] side = null;
        if (action == 4) {
          side = teamB;
          ++awayCountH;
          mode = 2;
        } else {
          side = teamA;
          ++homeCountH;
        }

        int slot;
        for (slot = playerCount - 1; !side[slot].inPlay;
             --slot) {}

        side[slot].x = clampedX;
        side[slot].y = 0;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[slot], true);
        side[slot].setAnim(4);
        chooseTarget(mapHeight >> 1, side,
               side[slot]);
      } else if (action == 28) {
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        mode = 0;
        if (selectedSide == 1) {
          teamA[selectedIndex].setAnim(11);
        } else {
          teamB[selectedIndex].setAnim(11);
        }
      } else if (action == 27) {
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        mode = 0;

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].activeSprite = true;
          this.teamB[index].activeSprite = true;
          this.teamA[index].setAnim(11);
          this.teamB[index].setAnim(11);
        }
      } else if (action == 26) {
        isGoalScored = true;
        this.activeUnit = null;
        this.attached = null;
        exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        boolean teamAActive = false;
        if (teamA == activeTeam) {
          teamAActive = true;
        }

        loadFormation(awayMarkerIndex, awayMarkerType, teamAActive, true);
        loadFormation(clampX, clampY, !teamAActive, true);
        mode = 0;
        projectPoint(mapWidth >> 1, 0, false);
        projectPoint(screenX - (canvas.runTimer >> 1),
                     screenY - (canvas.startMenuLabel >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        int centerX = mapWidth << 7;
        // Rows start 50 map units above the pitch (-12800 / 256), and each later row is 10 units
        // higher (2560). Team A stands 4 units (1024) left of the centre and team B 4 units right.
        int rowY = -12800;

        // Both teams line up in columns above the pitch, one row per player
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].activeSprite = true;
          this.teamB[index].activeSprite = true;
          this.teamA[index].x = centerX - 1024;
          this.teamB[index].x = centerX + 1024;
          this.teamA[index].y = rowY;
          this.teamB[index].y = rowY;
          // Random start steps keep the walking animations out of step with each other.
          this.teamA[index].step = canvas.randomUpTo(8);
          this.teamB[index].step = canvas.randomUpTo(8);
          this.teamA[index].setAnim(10);
          this.teamB[index].setAnim(10);
          rowY -= 2560;
        }

        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 1 || action == 2) {
        int index;
        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
        }

        this.attacking = exited = false;
        beginTurn(mapWidth << 7, mapHeight << 7);
        boolean teamAActive = false;
        if (teamA == activeTeam) {
          teamAActive = true;
        }

        loadFormation(awayMarkerIndex, awayMarkerType, teamAActive, true);
        loadFormation(clampX, clampY, !teamAActive, true);
        projectPoint(mapWidth >> 1, mapHeight >> 1, false);
        projectPoint(screenX - (canvas.runTimer >> 1), screenY - (canvas.startMenuLabel >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        // Team A is pulled toward x = 0, to 13/16 of its formation x. Team B keeps the same
        // fraction of its distance from the far end. Each is then held 1/40 of the pitch short of
        // halfway. Example: width 81920, team A at 60000 goes to 48750, then to limitA = 40960 -
        // 2048 = 38912.
        int fieldWidth = mapWidth << 8;
        int limitA = (fieldWidth >> 1) - fieldWidth / 40;
        int limitB = (fieldWidth >> 1) + fieldWidth / 40;

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].activeSprite = false;
          this.teamB[index].activeSprite = false;
          this.teamA[index].x = (this.teamA[index].x * 13) / 16;
          if (this.teamA[index].x > limitA) {
            this.teamA[index].x = limitA;
          }

          this.teamB[index].x = fieldWidth
                                 - ((fieldWidth - this.teamB[index].x) * 13) / 16;
          if (this.teamB[index].x < limitB) {
            this.teamB[index].x = limitB;
          }

          this.teamA[index].step = this.teamB[index].step = 0;
          this.teamA[index].facing = getDirection(ballX
                                                        - this.teamA[index].x,
                                                 ballY
                                                        - this.teamA[index].y);
          this.teamB[index].facing = getDirection(ballX
                                                        - this.teamB[index].x,
                                                 ballY
                                                        - this.teamB[index].y);
        }

        // index is reused twice. First it finds the last in-play slot, which becomes the taker.
        // The next in-play slot below it becomes aimTarget. The kicking side needs at least two
        // players in play, or the do-while runs past slot 0.
        index = playerCount - 1;
        if (action == 2) {
          while (!this.teamB[index].inPlay) {
            --index;
          }

          // With mapWidth 320, (320 + 2) << 7 = 41216, one map unit right of the centre at 40960.
          this.teamB[index].x = (mapWidth + mapWidth / 160) << 7;
          this.teamB[index].y = (mapHeight - mapWidth / 90)
                                 << 7;
        } else {
          while (!this.teamA[index].inPlay) {
            --index;
          }

          this.teamA[index].x = (mapWidth - mapWidth / 120) << 7;
          this.teamA[index].y = (mapHeight + mapWidth / 50)
                                 << 7;
        }

        this.attached = null;
        this.activeUnit = null;
        if (action == 2) {
          tryMove(this.teamB[index], true);
        } else {
          tryMove(this.teamA[index], true);
        }

        if (action == 2) {
          this.teamB[index].facing = 7;
        } else {
          this.teamA[index].facing = 6;
        }

        Player[] side = action == 2 ? this.teamB : this.teamA;
        do {
          --index;
        } while (!side[index].inPlay);

        this.aimTarget = side[index];
        if (action == 2) {
          this.aimTarget.x = mapWidth << 7;
          this.aimTarget.y = (mapHeight + mapWidth / 35)
                               << 7;
          this.aimTarget.facing = 1;
        } else {
          this.aimTarget.x = (mapWidth - mapWidth / 80)
                               << 7;
          this.aimTarget.y = (mapHeight - mapWidth / 35)
                               << 7;
          this.aimTarget.facing = 7;
        }

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }

        mode = 3;
        isFoulCalled = false;
        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 31) {
        // The nested call clears attacking, so attacking is raised only after it returns. Actions
        // 31 and 32 are 29 and 30 with attacking set.
        setAction(29);
        attacking = true;
      } else if (action == 32) {
        setAction(30);
        attacking = true;
      } else if (action == 29 || action == 30) {
        attacking = exited = false;
        isGoalScored = true;
        // The restart row is the horizontal middle. startX sits ballSpeed in from the right end
        // for 29 and from the left end for 30.
        int rowY = mapHeight << 7;
        int startX;
        if (action == 29) {
          startX = (mapWidth << 8) - ballSpeed;
        } else {
          startX = ballSpeed;
        }

        beginTurn(startX, rowY);
        syncUnits();
        // Outfield players (slot 0 excluded) lying past edgeX, a further ballSpeed from startX,
        // are moved back by a random amount up to 3 * ballSpeed. Afterward none of them stands
        // nearer that end than edgeX.
        int edgeX = startX;
        if (action == 29) {
          edgeX -= ballSpeed;
        } else if (action == 29) {
          edgeX -= ballSpeed;
        } else {
          edgeX += ballSpeed;
        }

        int index;
        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].activeSprite = false;
          this.teamB[index].activeSprite = false;
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
          if (index > 0) {
            if (action == 29) {
              if (this.teamA[index].x > edgeX) {
                this.teamA[index].x = edgeX - canvas.randomUpTo(3
                                                                   * ballSpeed);
              }

              if (this.teamB[index].x > edgeX) {
                this.teamB[index].x = edgeX - canvas.randomUpTo(3
                                                                   * ballSpeed);
              }
            } else {
              if (this.teamA[index].x < edgeX) {
                this.teamA[index].x = edgeX
                                       + canvas.randomUpTo(3
                                                                     * ballSpeed);
              }

              if (this.teamB[index].x < edgeX) {
                this.teamB[index].x = edgeX
                                       + canvas.randomUpTo(3
                                                                     * ballSpeed);
              }
            }
          }

          this.teamA[index].step = this.teamB[index].step = 0;
          this.teamA[index].facing = getDirection(ballX
                                                        - this.teamA[index].x,
                                                 ballY
                                                        - this.teamA[index].y);
          this.teamB[index].facing = getDirection(ballX
                                                        - this.teamB[index].x,
                                                 ballY
                                                        - this.teamB[index].y);
        }

        Player[] side = this.teamA;
        if (action == 30) {
          side = this.teamB;
        }

        int leader;
        for (leader = playerCount - 1; !side[leader].inPlay; --leader) {}

        int leaderX;
        if (action == 29) {
          side[leader].facing = 3;
          // The taker stands a quarter of ballSpeed from the spot toward the pitch centre. It gets
          // facing 3 for 29 and 0 for 30.
          leaderX = startX - (ballSpeed >> 2);
        } else {
          side[leader].facing = 0;
          leaderX = startX + (ballSpeed >> 2);
        }

        side[leader].x = leaderX;
        side[leader].y = rowY;
        deathUnit = side[leader];
        projectPoint(leaderX >> 8, rowY >> 8, false);
        if (action == 29) {
          screenX += (canvas.runTimer >> 1)
                       - (canvas.runTimer >> 4);
          screenY -= canvas.startMenuLabel >> 4;
          this.teamB[0].setAnim(33);
        } else {
          screenX += -(canvas.runTimer >> 1)
                       + (canvas.runTimer >> 4);
          screenY += canvas.startMenuLabel >> 4;
          this.teamA[0].setAnim(33);
        }

        projectPoint(screenX - (canvas.runTimer >> 1),
                     screenY - (canvas.startMenuLabel >> 1), true);
        aimX = screenX << 8;
        aimY = screenY << 8;
        this.attached = null;
        this.activeUnit = null;
        tryMove(side[leader], true);

        for (index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }

        this.teamA[0].phase = this.teamB[0].phase = 1;
        mode = 3;
        isFoulCalled = true;
        foulTimer = 0;
        projectPoint(aimX >> 8, aimY >> 8, false);
        cameraX = screenX;
        cameraY = screenY;
      } else if (action == 0) {
        mode = 3;
        exited = false;
        this.activeUnit = null;
        this.attached = null;
        this.aimTarget = null;
        isFoulCalled = false;
      } else if (action == 38) {
        dropping = false;

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        // The spot's y is randomUpTo(3H/4) plus H/8, which keeps it in the middle three quarters
        // of the height. For example, mapHeight 200 gives 25 plus 0 up to about 150.
        clampedY = (canvas.randomUpTo(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        if (activeTeam == teamA) {
          // For 38, the spot lies a quarter of a half-pitch past halfway, plus up to a sixth more.
          // halfWidth 160 gives 200 to about 226 map units before the shift into position units.
          // When team A is active, the spot is in the right half and handled by action 13;
          // otherwise it is mirrored through 14.
          clampedX = (halfWidth + canvas.randomUpTo(halfWidth / 6)
                        + (halfWidth >> 2)) << 8;
          setAction(13);
        } else {
          clampedX = (halfWidth - canvas.randomUpTo(halfWidth / 6)
                        - (halfWidth >> 2)) << 8;
          setAction(14);
        }

        // This runs after the nested setAction, so a dropping flag raised by action 13 or 14 is
        // cleared again for 38.
        dropping = false;
      } else if (action == 36) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        clampedY = (canvas.randomUpTo(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        if (activeTeam == teamA) {
          // For 36 the spread is wider, from 1/16 to 9/16 of a half-pitch past halfway.
          clampedX = (halfWidth + canvas.randomUpTo(halfWidth >> 1)
                        + (halfWidth >> 4)) << 8;
          setAction(13);
        } else {
          clampedX = (halfWidth - canvas.randomUpTo(halfWidth >> 1)
                        - (halfWidth >> 4)) << 8;
          setAction(14);
        }
      } else if (action == 37) {
        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].clearMotion();
          this.teamB[index].clearMotion();
          this.teamA[index].setAnim(0);
          this.teamB[index].setAnim(0);
          this.teamA[index].blockedA = false;
          this.teamA[index].blockedB = false;
          this.teamA[index].blockedC = false;
          this.teamB[index].blockedA = false;
          this.teamB[index].blockedB = false;
          this.teamB[index].blockedC = false;
        }

        this.attacking = exited = false;
        int halfWidth = mapWidth >> 1;
        clampedY = (canvas.randomUpTo(mapHeight * 3 >> 2)
                    + (mapHeight >> 3)) << 8;
        // Action 37 is 36 with the sides swapped. When team A is active, the spot goes to the left
        // half and is handled by action 14.
        if (activeTeam == teamA) {
          clampedX = (halfWidth - canvas.randomUpTo(halfWidth >> 1)
                        - (halfWidth >> 4)) << 8;
          setAction(14);
        } else {
          clampedX = (halfWidth + canvas.randomUpTo(halfWidth >> 1)
                        + (halfWidth >> 4)) << 8;
          setAction(13);
        }
      } else if (action == 13) {
        for (int index = 0; index < playerCount; ++index) {
          if (this.teamA[index].animId == 20) {
            this.teamA[index].setAnim(0);
          }

          if (this.teamB[index].animId == 20) {
            this.teamB[index].setAnim(0);
          }
        }

        this.attacking = exited = false;
        mode = 1;
        // The kicker is placed at clampedX, 1/40 of the pitch left of the chosen spot. ballX is
        // moved right by the same amount once the kicker is placed.
        clampedX -= (mapWidth << 8) / 40;
        beginTurn(clampedX, clampedY);
        syncUnits();
        // dropping is raised only when the ball lies in the left half.
        if (ballX < mapWidth << 7) {
          dropping = true;
        }

        // Team B builds a wall only when the ball is past two thirds of the width. The wall sits
        // across the line from the ball to the right goal mouth at (mapWidth << 8, mapHeight <<
        // 7), halfway along it.
        if (ballX > (2 * mapWidth / 3) << 8) {
          int dx = (mapWidth << 8) - ballX;
          int dy = (mapHeight << 7) - ballY;
          dx >>= 1;
          dy >>= 1;
          // Shifting one factor down by 8 keeps the square smaller, so isqrt yields the length
          // divided by 16. With that, normX and normY come out about 4351 * 16 / 128 ≈ 544
          // position units long (about 2.1 map units), whatever the distance. When the length
          // rounds to zero, the normal is zero and every wall player stands on the midpoint.
          int lengthSq = dx * (dx >> 8) + dy * (dy >> 8);
          int scale = GameScreen.isqrt(lengthSq);
          // scale the half-offset to a fixed length for the wall spacing
          if (scale != 0) {
            scale = 4351 / scale;
          }

          int normX = (dx * scale) >> 7;
          int normY = (dy * scale) >> 7;
          int midX = dx + ballX;
          int midY = dy + ballY;
          // lineEnd is randomUpTo(3) + 4, held below playerCount. Slots 2 to lineEnd - 1 form the
          // wall, so slots 0 and 1 never join it. With 3 or fewer players there is no wall at all.
          int lineEnd = this.canvas.randomUpTo(3) + 4;
          if (lineEnd >= playerCount) {
            lineEnd = playerCount - 1;
          }

          // The wall runs across the ball-to-goal line, one normal length per player along
          // (-normY, normX). It starts (lineEnd - 4) / 2 steps to one side of the midpoint. Every
          // member faces back along the line toward the ball.
          int lineX = midX + ((normY * (lineEnd - 4)) >> 1);
          int lineY = midY - ((normX * (lineEnd - 4)) >> 1);
          int lineFacing = getDirection(-normX, -normY);

          for (int slot = 2; slot < lineEnd; ++slot) {
            this.teamB[slot].follower = true;
            this.teamB[slot].startX = lineX;
            this.teamB[slot].startY = lineY;
            this.teamB[slot].startDist = lineFacing;
            this.teamB[slot].x = lineX;
            this.teamB[slot].y = lineY;
            this.teamB[slot].facing = lineFacing;
            this.teamB[slot].blockedA = false;
            this.teamB[slot].blockedB = false;
            this.teamB[slot].blockedC = false;
            this.teamB[slot].setAnim(0);
            this.teamA[slot].setAnim(0);
            lineX -= normY;
            lineY += normX;
          }
        }

        int leader;
        for (leader = playerCount - 1; !this.teamA[leader].inPlay;
             --leader) {}

        this.teamA[leader].x = clampedX;
        this.teamA[leader].y = clampedY;
        this.attached = null;
        tryMove(this.teamA[leader], true);
        ballX += (mapWidth << 8) / 40;
        marked = true;
        chooseTarget((mapHeight * 3) >> 1, this.teamA,
               this.teamA[leader]);
        // The team A kicker gets facing 3 here; the team B kicker in action 14 gets facing 0.
        this.teamA[leader].facing = 3;
        this.teamA[leader].setAnim(0);

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }
      } else if (action == 14) {
        for (int index = 0; index < playerCount; ++index) {
          if (this.teamA[index].animId == 20) {
            this.teamA[index].setAnim(0);
          }

          if (this.teamB[index].animId == 20) {
            this.teamB[index].setAnim(0);
          }
        }

        this.attacking = exited = false;
        mode = 2;
        clampedX += (mapWidth << 8) / 40;
        beginTurn(clampedX, clampedY);
        syncUnits();
        if (ballX > mapWidth << 7) {
          dropping = true;
        }

        // This mirrors action 13 for team B. Team A walls off the left goal mouth at (0, mapHeight
        // << 7) when the ball lies within the first third of the width.
        if (ballX < (mapWidth / 3) << 8) {
          int dx = -ballX;
          int dy = (mapHeight << 7) - ballY;
          dx >>= 1;
          dy >>= 1;
          int lengthSq = dx * (dx >> 8) + dy * (dy >> 8);
          int scale = GameScreen.isqrt(lengthSq);
          // scale the half-offset to a fixed length for the wall spacing
          if (scale != 0) {
            scale = 4351 / scale;
          }

          int normX = (dx * scale) >> 7;
          int normY = (dy * scale) >> 7;
          int midX = dx + ballX;
          int midY = dy + ballY;
          int lineEnd = this.canvas.randomUpTo(3) + 4;
          if (lineEnd >= playerCount) {
            lineEnd = playerCount - 1;
          }

          int lineX = midX + ((normY * (lineEnd - 4)) >> 1);
          int lineY = midY - ((normX * (lineEnd - 4)) >> 1);
          int lineFacing = getDirection(-normX, -normY);

          for (int slot = 2; slot < lineEnd; ++slot) {
            this.teamA[slot].follower = true;
            this.teamA[slot].startX = lineX;
            this.teamA[slot].startY = lineY;
            this.teamA[slot].startDist = lineFacing;
            this.teamA[slot].x = lineX;
            this.teamA[slot].y = lineY;
            this.teamA[slot].facing = lineFacing;
            this.teamA[slot].blockedA = false;
            this.teamA[slot].blockedB = false;
            this.teamA[slot].blockedC = false;
            this.teamA[slot].setAnim(0);
            this.teamB[slot].setAnim(0);
            lineX -= normY;
            lineY += normX;
          }
        }

        int leader;
        for (leader = playerCount - 1; !this.teamB[leader].inPlay;
             --leader) {}

        this.teamB[leader].x = clampedX;
        this.teamB[leader].y = clampedY;
        this.attached = null;
        tryMove(this.teamB[leader], true);
        ballX -= (mapWidth << 8) / 40;
        marked = true;
        chooseTarget((mapHeight * 3) >> 1, this.teamB,
               this.teamB[leader]);
        this.teamB[leader].facing = 0;
        this.teamB[leader].setAnim(0);

        for (int index = 0; index < playerCount; ++index) {
          this.teamA[index].applyMotion();
          this.teamB[index].applyMotion();
        }
      }
    }
  }
}
