public final class Board
{
  private int            baseStrength;
  public GameScreen      canvas;
  int                    mapWidth, mapHeight;
  public int             action;
  private int            lastCommand;
  private int            actionCode;
  private int            frameCounter;
  private DataReader     dataReader;
  public int             mode;
  public Sprite          frameSetA;
  private boolean        facingFlagB;
  private int            bobX, baseRow;
  public int             ballX, ballY, ballZ;
  public int             velX, velY, accelX, accelY;
  private int            impulseX, impulseY;
  public int             damageDealt;
  private int            dribbleRange;
  public int             distance;
  private int            shotCountA;
  private int            rangeLimit;
  private int            attackPower;
  private int            costFactor, baseCost, peakCost, minDistance, maxDistance;
  private int            bounceTimer, bounceDuration, bounceAmp;
  private int            alpha;
  public int             aiPlanA, aiPlanB;
  private int            cooldownA, cooldownB;
  public int             animId;
  private Player         currentPlayer;
  private int            barValue;
  public Player          activeUnit;
  public Player          attached;
  private int            cooldown;
  public int             direction;
  public boolean         hidden;
  private int            animFrame;
  public int             cooldownD;
  public int             playerCount;
  public Player[]        teamA;
  public Player[]        teamB;
  public Player[]        activeTeam;
  private Player[]       allPlayers;
  private int[]          sortKeys;
  public Player[]        waypoints;
  public int             waypointCount;
  public int             targetIndex;
  public int             homeScore;
  public int             awayScore;
  public int             attackCount;
  public int             contactType;
  private int            homeShotCount;
  private int            homeCountE;
  protected int          homeColor;
  protected int          awayColor;
  private int            awayShotCount;
  private int            awayCountE;
  private boolean        isKickoff;
  public boolean         faceAllies;
  public boolean         alerted;
  public boolean         isFoulCalled;
  public int             boundaryX;
  public boolean         marked;
  public boolean         attacking;

  private void syncUnits()
  {
    // Both teams need at least playerCount entries. Setting prev equal to home makes the current
    // and previous positions start the same.
    for (int i = 0; i < playerCount; i++) 
    {
      teamA[i].reset();
      teamA[i].x = teamA[i].homeX;
      teamA[i].prevX = teamA[i].homeX;
      teamA[i].y = teamA[i].homeY;
      teamA[i].prevY = teamA[i].homeY;
      teamB[i].reset();
      teamB[i].x = teamB[i].homeX;
      teamB[i].prevX = teamB[i].homeX;
      teamB[i].y = teamB[i].homeY;
      teamB[i].prevY = teamB[i].homeY;
    }
  }

  public final boolean tryMove(Player target, boolean force)
  {
    if (!target.selectable) 
    {
      return false;
    }
    // A unit that was just deflected off is refused until cooldown runs out, unless forced.
    if (target == attached && cooldown > 0 && !force) 
    {
      return false;
    } 
    else if (attacking && target.role != 1) 
    {
      return false;
    } 
    else 
    {
      int dist = distance;
      // Keeps the per-side maximum of attackCount before it is reset.
      if (activeUnit != null) 
      {
        if (activeUnit.team == teamA) 
        {
          if (attackCount > homeCountE) 
          {
            homeCountE = attackCount;
          }
        } 
        else if (attackCount > awayCountE) 
        {
          awayCountE = attackCount;
        }
      }
      attackCount = 0;
      // Beyond 16640 an unforced move fails. Below 532480 the target still reacts with state 18.
      if (!force && dist > 16640) 
      {
        if (dist < 532480) 
        {
          target.setState(18);
        }
        return false;
      } 
      else 
      {
        alpha = 127;
        // velX and velY are downscaled by 10 bits before measuring.
        int cell = distanceBetween(velX >> 10, velY >> 10);
        animId = -1;
        facingFlagB = false;
        marked = false;
        if (cell > 7 && !force) 
        {
          if (target.role == 1) 
          {
            if (target.team == teamA) 
            {
              if (attached != null && attached.team == teamB) 
              {
                alerted = false;
                canvas.handleKey(22, true);
              }
            } 
            else if (attached != null && attached.team == teamA) 
            {
              alerted = false;
              canvas.handleKey(23, true);
            }
          }
          // Hard contacts reverse all motion at one eighth. Milder ones, with cell 8 or 9, only
          // halve it.
          if (cell > 9) 
          {
            accelX = -accelX >> 3;
            accelY = -accelY >> 3;
            velX = -velX >> 3;
            velY = -velY >> 3;
            impulseX = -impulseX >> 3;
            impulseY = -impulseY >> 3;
          } 
          else 
          {
            accelX >>= 1;
            accelY >>= 1;
            velX >>= 1;
            velY >>= 1;
            impulseX >>= 1;
            impulseY >>= 1;
          }
          // Recording the deflecting unit with cooldown 15 blocks an immediate retake, as checked
          // above.
          attached = target;
          cooldown = 15;
          lastCommand = -1;
          return false;
        } 
        else 
        {
          for (int i = 0; i < playerCount; i++) 
          {
            teamA[i].targeted = false;
            teamB[i].targeted = false;
          }
          int pass = 0;
          // A pass is counted only from action 0 to a different unit, never to an opponent, and
          // never when lastCommand is in 3..10.
          if (action == 0 && attached != target && isKickoff) 
          {
            pass = 1;
            if (attached != null && attached.team != target.team) 
            {
              pass = 0;
            }
            if (lastCommand >= 3 && lastCommand <= 10)
            {
              pass = 0;
            }
          }
          lastCommand = -1;
          if (activeUnit != null) 
          {
            activeUnit.holdTime = 0;
          }
          damageDealt = 0;
          // Each skill point below 100 lowers the range, by 28 at skill 0.
          dribbleRange = 30 + canvas.random(30) - (100 - target.skill) * 28 / 100;
          // The previous holder is kept so the side-change signals below compare against it after
          // attached is overwritten.
          Player previousTarget = attached;
          attached = activeUnit;
          activeUnit = target;
          cooldown = 0;
          shotCountA = 184320;
          distance = 0;
          direction = 0;
          hidden = false;
          animFrame = 0;
          isFoulCalled = false;
          barValue = 0;
          if (activeUnit.role == 1) 
          {
            frameCounter = 0;
            damageDealt = 0;
            if (activeUnit.team == teamA) 
            {
              mode = 1;
              action = 11;
              if (previousTarget != null && previousTarget.team == teamB) 
              {
                alerted = true;
                canvas.handleKey(22, true);
              }
            } 
            else 
            {
              mode = 2;
              action = 12;
              if (previousTarget != null && previousTarget.team == teamA) 
              {
                alerted = true;
                canvas.handleKey(23, true);
              }
            }
            if (activeUnit.moveType == 32) 
            {
              activeUnit.holdMode = 2;
            } 
            else 
            {
              activeUnit.holdMode = 1;
            }
            chooseTarget(mapHeight * 3 >> 1, activeUnit.team, activeUnit);
            isKickoff = true;
            contactType = 0;
            return true;
          } 
          else 
          {
            contactType = 0;
            int j;
            if (pass == 1) 
            {
              if (activeUnit.team == teamA) 
              {
                int ballXNow = ballX;
                // The subtraction happens before the shift, so the limit is (mapWidth - boundaryX)
                // in fixed point.
                int limit = mapWidth - boundaryX << 8;
                if (ballXNow > limit) 
                {
                  pass = 0;
                  // Index 0 is left out of the search. If nobody is further forward than the
                  // receiver, the pass ends with actionCode 24.
                  for (j = 1; j < playerCount; j++)
                  {
                    if (teamA[j].x > activeUnit.x) 
                    {
                      if (teamA[j] != activeUnit) 
                      {
                        pass = 1;
                        break;
                      }
                    }
                    if (teamB[j].x > activeUnit.x) 
                    {
                      pass = 1;
                      break;
                    }
                  }
                  if (pass == 0) 
                  {
                    actionCode = 24;
                    setAction(15);
                    return false;
                  }
                }
              } 
              else if (ballX < boundaryX << 8) 
              {
                pass = 0;
                for (j = 1; j < playerCount; j++)
                {
                  if (teamB[j].x < activeUnit.x) 
                  {
                    if (teamB[j] != activeUnit) 
                    {
                      pass = 1;
                      break;
                    }
                  }
                  if (teamA[j].x < activeUnit.x) 
                  {
                    pass = 1;
                    break;
                  }
                }
                if (pass == 0) 
                {
                  actionCode = 25;
                  setAction(15);
                  return false;
                }
              }
            }
            // 6400 and above bounces the ball off the receiver. 9216 and above also aims it at
            // goal or at a waypoint.
            if (dist >= 6400) 
            {
              if (dist >= 9216) 
              {
                aimAtGoal:
                {
                  if (target.team == teamA) 
                  {
                    int ballXNow = ballX;
                    int limitX = mapWidth << 8;
                    if (ballXNow > limitX - (mapWidth << 6)) 
                    {
                      homeShotCount++;
                      setTarget(mapWidth << 8, baseRow << 8, 544, 3, 0, false);
                      // The first call launches at once and moves activeUnit into attached. This
                      // call then sees activeUnit null, so its speed skips team scaling, and it
                      // leaves a pending plan that launches when animId counts down from 2.
                      setTarget(mapWidth << 8, baseRow << 8, 544, 3, 2, false);
                      // Breaking out skips the waypoint fallback below.
                      break aimAtGoal;
                    }
                  }

                  if (target.team == teamB) 
                  {
                    int ballXNow = ballX;
                    if (ballXNow < mapWidth << 6) 
                    {
                      awayShotCount++;
                      setTarget(0, bobX << 8, 544, 3, 0, false);
                      setTarget(0, bobX << 8, 544, 3, 2, false);
                      break aimAtGoal;
                    }
                  }

                  chooseTarget(mapHeight, target.team, target);
                  setTarget(waypoints[0].x, waypoints[0].y, 272, 3, 0, false);
                  setTarget(waypoints[0].x, waypoints[0].y, 272, 3, 2, false);
                }

                target.direction = getDirection(aiPlanA - target.x, aiPlanB - target.y);
                if (canvas.random(100) < 50) 
                {
                  target.setState(18);
                } 
                else 
                {
                  target.setState(19);
                }
              } 
              else 
              {
                target.direction = getDirection(-velX, -velY);
                target.setState(2);
              }
            } 
            else if (currentPlayer != null) 
            {
              int pass_strength;
              if (currentPlayer.team == activeUnit.team) 
              {
                if (currentPlayer.team == activeTeam) 
                {
                  if (canvas.passPending) 
                  {
                    currentPlayer.targeted = true;
                    setTarget(currentPlayer.x, currentPlayer.y, 384, 0, 0, false);
                    canvas.passPending = false;
                  }
                } 
                else 
                {
                  pass_strength = canvas.random(256);
                  if (pass_strength < 60) 
                  {
                    currentPlayer.targeted = true;
                    setTarget(currentPlayer.x, currentPlayer.y, 384, 0, 0, false);
                  }
                }
              }
              currentPlayer = null;
            } 
            else if (action == 0) 
            {
              if (target.team == teamA) 
              {
                target.direction = 3;
              } 
              else 
              {
                target.direction = 0;
              }
              target.facing = target.direction;
              target.setState(6);
            }
            isKickoff = true;
            return true;
          }
        }
      }
    }
  }

  private void beginTurn(int x, int y)
  {
    this.ballX = x;
    ballY = y;
    // -1 marks that no range limit is set until the next launch.
    rangeLimit = -1;
    distance = 0;
    bounceTimer = 0;
    bounceDuration = 0;
    impulseX = 0;
    velX = 0;
    impulseY = 0;
    velY = 0;
    alpha = 127;
    animId = -1;
    facingFlagB = false;
    teamA[0].holdMode = 0;
    teamB[0].holdMode = 0;
    contactType = 0;
    faceAllies = false;
  }

  public final void setTarget(int targetX, int targetY, int speed, int kind, int animType, boolean keepCurrent)
  {
    if (activeUnit != null)
    {
      int scale;
      if (activeUnit.role == 1) 
      {
        // Role 1 gets a third more before team scaling. Example: 384 becomes 512, and with
        // homeColor 192 that gives 512*192>>8 = 384.
        speed += speed / 3;
      }
      if (activeUnit.team == teamA) 
      {
        scale = speed * homeColor;
      } 
      else 
      {
        scale = speed * awayColor;
      }
      speed = scale >> 8;
    }
    aiPlanA = targetX;
    aiPlanB = targetY;
    cooldownA = speed;
    cooldownB = kind;
    animId = animType;
    if (keepCurrent) 
    {
      // currentPlayer is read and cleared by tryMove when a pass is handled.
      currentPlayer = activeUnit;
    } 
    else 
    {
      currentPlayer = null;
    }
    stepMovement();
  }

  private void stepMovement()
  {
    // animId counts frames down to a launch at 0, and -1 means idle. While attacking with a role 1
    // unit the countdown is frozen.
    if (animId > 0) 
    {
      if (attacking && activeUnit.role == 1) 
      {
        return;
      } 
      else 
      {
        animId--;
        if (activeUnit != null) 
        {
          if (marked)
          {
            if (animId == 40) 
            {
              activeUnit.setState(21);
              return;
            }
          } 
          else 
          {
            if (activeUnit.role == 1 && animId == 9) 
            {
              activeUnit.setState(1);
            }
            if (activeUnit.role == 1 && animId == 1) 
            {
              // A hold-mode-2 unit close to its aim, within mapWidth/16 cells, enters state 31
              // instead of state 5.
              int cell = distanceBetween(aiPlanA - ballX >> 10, aiPlanB - ballY >> 10);
              int limit = mapWidth >> 4;
              if (activeUnit.holdMode == 2) 
              {
                if (cell < limit) 
                {
                  activeUnit.setState(31);
                  return;
                }
              }
              activeUnit.setState(5);
            }
          }
        }
      }
    } 
    else 
    {
      if (animId != 0) 
      {
        return;
      }
      // Actions from 1 to 49 and negative ones end with the move. Values 50 and above survive.
      if (action != 0 && action < 50) 
      {
        action = 0;
      }
      animId = -1;
      marked = false;
      int speed = cooldownA;
      int kind = cooldownB;
      boolean special = false;
      if (activeUnit != null) 
      {
        activeUnit.holdTime = 0;
        if (activeUnit.moveType == 4) 
        {
          special = true;
          if (speed > 256) 
          {
            speed = 256;
          }
          // For moveType 4 the aim snaps to the chosen waypoint, but only when targetIndex is
          // within the array.
          if (targetIndex != -1 && targetIndex < waypoints.length) 
          {
            waypoints[targetIndex].targeted = true;
            aiPlanA = waypoints[targetIndex].x;
            aiPlanB = waypoints[targetIndex].y;
          }
        }
      }
      if (activeUnit != null) 
      {
        if (activeUnit.team == teamA) 
        {
          if (attackCount > homeCountE) 
          {
            homeCountE = attackCount;
          }
        } 
        else if (attackCount > awayCountE) 
        {
          awayCountE = attackCount;
        }
      }
      attackCount = 0;
      alpha = 127;
      teamA[0].holdMode = 0;
      teamB[0].holdMode = 0;
      int dx = aiPlanA - ballX;
      int dy = aiPlanB - ballY;
      // Positions carry 8 fractional bits and speed 256 means full speed, so dx2 is the scaled
      // offset and fx is whole units. Example: dx 2560 at speed 128 gives dx2 1280 and fx 5.
      int scaledX = dx * speed;
      int scaledY = dy * speed;
      int dx2 = scaledX >> 8;
      int dy2 = scaledY >> 8;
      int fx = dx2 >> 8;
      int fy = dy2 >> 8;
      cooldown = 15;
      for (int cnt = 0; cnt < playerCount; ++cnt) 
      {
        teamA[cnt].contacted = false;
        teamB[cnt].contacted = false;
      }
      int lengthSq = fx * fx + fy * fy;
      int quarterSq = lengthSq >> 2;
      // length of the move vector, from the square root of a quarter of its square
      int dist2 = GameScreen.isqrt(quarterSq) << 1;
      // Forced to 1 so the rescaling divisions below never divide by zero.
      if (dist2 == 0) 
      {
        dist2 = 1;
      }
      costFactor = baseCost;
      if (dist2 > minDistance) 
      {
        if (dist2 >= maxDistance) 
        {
          if (dist2 >= maxDistance && kind != 0 && !special) 
          {
            // The + binds tighter than >>, so this is the average of peakCost and baseCost.
            costFactor = peakCost + baseCost >> 1;
          } 
          else 
          {
            costFactor = peakCost;
          }
          if (dist2 >= maxDistance) 
          {
            // Rescales the vector to length maxDistance, keeping its direction. The shorter branch
            // below stretches it to minDistance the same way.
            dx2 = dx2 * maxDistance / dist2;
            dy2 = dy2 * maxDistance / dist2;
            dist2 = maxDistance;
          }
        } 
        else 
        {
          int over = dist2 - minDistance;
          // Linear interpolation between baseCost and peakCost. Example: base 4, peak 12, min 10,
          // max 50, dist2 30 gives 4 + 8*20/40 = 8. This branch is reached only when minDistance <
          // dist2 < maxDistance, so the divisor is positive.
          costFactor += (peakCost - baseCost) * over / (maxDistance - minDistance);
        }
      } 
      else 
      {
        dx2 = dx2 * minDistance / dist2;
        dy2 = dy2 * minDistance / dist2;
        dist2 = minDistance;
      }
      // costFactor is at least baseCost and at most peakCost here, so both must be nonzero or this
      // divides by zero. Example: dist2 30 with costFactor 8 gives bounceTimer 3.
      bounceTimer = dist2 / costFactor;
      if (bounceTimer < 1) 
      {
        bounceTimer = 1;
      }
      bounceDuration = bounceTimer;
      int unitX = dx2 / bounceTimer;
      int unitY = dy2 / bounceTimer;
      velX = unitX;
      velY = unitY;
      accelX = unitX;
      accelY = unitY;
      // The impulse opposes the velocity at one eighth of its size and is forced to at least 1.
      // Example: velX 20 gives -3. velX -5 gives 0, so 1 is used. A zero velocity also gets 1.
      impulseX = -velX >> 3;
      if (impulseX == 0) 
      {
        if (velX > 0) 
        {
          impulseX = -1;
        } 
        else 
        {
          impulseX = 1;
        }
      }

      impulseY = -velY >> 3;
      if (impulseY == 0) 
      {
        if (velY > 0) 
        {
          impulseY = -1;
        } 
        else 
        {
          impulseY = 1;
        }
      }

      if (kind == 3) 
      {
        attackPower = baseStrength << 6;
        bounceAmp = 32;
        shotCountA = 23040;
        rangeLimit = 102400 / bounceTimer;
      } 
      else if (kind == 0) 
      {
        // Loft grows with length, from 128 for a zero move up to 384 at maxDistance.
        bounceAmp = 128 + (dist2 << 8) / maxDistance;
        attackPower = dist2 << 1;
        shotCountA = 2560;
        rangeLimit = 102400 / bounceTimer;
      }
      else
      {
        if (kind == 1) 
        {
          attackPower = dist2 * 10;
        } 
        else 
        {
          attackPower = dist2 << 4;
        }
        bounceAmp = 32;
        shotCountA = 2560;
        rangeLimit = 102400 / bounceTimer;
        if (dist2 >= maxDistance) 
        {
          rangeLimit = 97280 / bounceTimer;
          bounceAmp = 32;
          attackPower += attackPower >> 2;
          rangeLimit += rangeLimit >> 2;
          shotCountA += shotCountA >> 2;
        }
        // Both halvings apply below a quarter of maxDistance, so power there is quartered.
        if (dist2 < maxDistance / 4) 
        {
          attackPower >>= 1;
        }
        if (dist2 < maxDistance / 3) 
        {
          attackPower >>= 1;
        }
      }
      barValue = 0;
      mode = 3;
      if (activeUnit != null && activeUnit.moveType == 0) 
      {
        activeUnit.direction = getDirection(unitX, unitY);
        if (activeUnit.role != 1) 
        {
          activeUnit.setState(5);
        }
      }
      if (special) 
      {
        activeUnit.specialMove = true;
        activeUnit.direction = getDirection(unitX, unitY);
        activeUnit.startSpecialMove();
        rangeLimit = 92160 / bounceTimer;
        if (dist2 < maxDistance / 3) 
        {
          attackPower = 5120;
          shotCountA = 10240;
        } 
        else 
        {
          attackPower = 12800;
          shotCountA = 5120;
        }
      }
      // Launching hands the unit over to attached, so activeUnit is null until tryMove picks a new
      // one.
      attached = activeUnit;
      activeUnit = null;
    }
  }

  private void sortUnits(int count)
  {
    for (int outer = count - 2; outer >= 0; --outer) 
    {
      int inner = outer;
      int key = sortKeys[outer];
      Player player = allPlayers[outer];
      for (; inner < count - 1 && key > sortKeys[inner + 1]; ++inner) 
      {
        sortKeys[inner] = sortKeys[inner + 1];
        allPlayers[inner] = allPlayers[inner + 1];
      }
      sortKeys[inner] = key;
      allPlayers[inner] = player;
    }
  }
}
