/**
 * Match state and per-frame logic. Ball and player positions carry 8 fractional bits: x runs from
 * 0 to mapWidth << 8 and y from 0 to mapHeight << 8. Aim rows (bobX, baseRow) and
 * boundaryX/boundaryYMin/boundaryYMax are whole map units and are shifted left by 8 wherever they
 * are compared or used as targets.
 */
public final class Board
{

	public GameScreen canvas;
	private int aimX;
	private int aimY;
	int mapWidth;
	int mapHeight;
	public int action;
	private int actionCode;
	private int frameCounter;
	public int screenX;
	public int screenY;
	public int mode;
	public Sprite frameSetA;
	public Sprite awayRunSprite;
	public Sprite effectSprite;
	private boolean active;
	private boolean charging;
	private int bobAmplitudeX;
	private int bobX;
	private boolean bobDirX;
	private int bobAmplitudeY;
	private int baseRow;
	private boolean bobDirY;
	public int ballX;
	public int ballY;
	private int ballXLast;
	private int ballYLast;
	/**
	 * Bits 0-1 and 2-3 are wrapping y and x movement counters, and bit 8 is a sprite flag, all set
	 * in stepFrame.
	 */
	private int drawFlags;
	public boolean showSprite;
	private int clampedX;
	private int clampedY;
	public int baseSpeed;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int energy;
	public int fatigue;
	public int damageDealt;
	private int shotDelay;
	public int distance;
	private boolean exited;
	public int aiPlanA;
	public int aiPlanB;
	public int animId;
	private Player currentPlayer;
	private int barValue;
	private int barMax;
	private boolean inShootingZone;
	public Player activeUnit;
	public Player attached;
	public Player aimTarget;
	private Player activeSprite;
	private int lastTouchTimer;
	public int direction;
	public boolean hidden;
	private int animFrame;
	/**
	 * Per-direction-group key windows, 0 to 6, driven in stepFrame.
	 */
	public int cooldownA2;
	public int cooldownB2;
	public int cooldownC;
	public int cooldownD;
	public int playerCount;
	public Player[] teamA;
	public Player[] teamB;
	public Player[] activeTeam;
	public Player[] defendingPlayers;
	/**
	 * Scratch arrays filled in parallel for ranking, each needing at least playerCount entries.
	 * After each sortUnits call the code reads allPlayers[0] as the best entry.
	 */
	private Player[] allPlayers;
	private int[] sortKeys;
	public Player[] waypoints;
	public int targetIndex;
	public int homeMarkerY;
	private int difficulty;
	public int attackCount;
	private int flankCountA;
	private int homeCountD;
	private int homeCountF;
	private int awayCountC;
	private int damageA;
	private int aimCount;
	private int leftBound;
	private int bottomBound;
	private boolean isKickoff;
	private int cameraX;
	private int cameraY;
	public boolean dropping;
	public boolean isGoalScored;
	public boolean alerted;
	private int ballSpeed;
	/**
	 * While true, the camera offset is zeroed. It is cleared when the action 29/30 kick starts.
	 */
	private boolean cameraLocked;
	public boolean isFoulCalled;
	private int foulTimer;
	private Player deathUnit;
	private int refereeTimer;
	public int pendingAction;
	public int selectedIndex;
	public int selectedSide;
	public int boundaryX;
	public int boundaryYMin;
	public int boundaryYMax;
	public boolean ballInFlight;
	public int extraDelay;

	/**
	 * Advances the match by one frame: aim swing, camera, the current action's state handling,
	 * player ranking, carrier decisions, key windows and ball bounds, then the draw flags. Returns
	 * false on the branches that consume a press, take a player off or start a restart, and true
	 * otherwise. The early returns skip the draw-flag packing at the end.
	 */
	public final boolean stepFrame()
	{
	    boolean result = true;
	    // The previous ball position is taken before anything moves the ball, so the draw flags
	    // see the whole frame's movement.
	    ballXLast = ballX;
	    ballYLast = ballY;
	    showSprite = true;
	    pendingAction = 0;
	    if(currentPlayer != null && !canvas.marked)
	        currentPlayer = null;
	    frameCounter++;
	    energy = 0;
	    fatigue = 0;
	    projectPoint(aimX, aimY, false);
	    projectPoint(screenX + (canvas.runTimer << 7), screenY + (canvas.startMenuLabel << 7), true);
	    int curCamX = screenX;
	    int curCamY = screenY;
	    int camMoveX = ballX - curCamX;
	    int camMoveY = ballY - curCamY;
	    if(activeUnit != null)
	    {
	        // Ball progress toward x = 0 on a 0..255 scale, equal to 256 - ballX / mapWidth. With
	        // mapWidth 100, ballX 12800 (mid-width) gives 128, and ballX 0 gives 256, which is
	        // capped to 255.
	        int attackProg = ((mapWidth << 8) - ballX) / mapWidth;
	        if(attackProg < 0)
	            attackProg = 0;
	        if(attackProg > 255)
	            attackProg = 255;
	        // wideControl is 96 while attackProg is at most 128 (right half) and falls to 0 once
	        // attackProg reaches 224 (the last eighth near x = 0).
	        int wideControl = attackProg - 128;
	        if(wideControl < 0)
	            wideControl = 0;
	        wideControl = 128 - wideControl;
	        wideControl -= 32;
	        if(wideControl < 0)
	            wideControl = 0;
	        // Swing amplitude of bobX, the aim row for kicks at x = 0. It never drops below
	        // extraDelay and grows with difficulty while the ball is far from that end. With
	        // extraDelay 10, difficulty 50 and wideControl 96 the result is 10 + (10 * 768 >> 8) =
	        // 40.
	        bobAmplitudeX = extraDelay + (extraDelay * difficulty / 50 * (wideControl << 3) >> 8);
	        // Mirror image for baseRow, the aim row for kicks at mapWidth << 8. The term is 96
	        // anywhere in the left half and 0 in the last eighth at the right end.
	        if(attackProg > 128)
	            attackProg = 128;
	        attackProg -= 32;
	        if(attackProg < 0)
	            attackProg = 0;
	        bobAmplitudeY = extraDelay + (extraDelay * difficulty / 50 * (attackProg << 3) >> 8);
	    }
	    // During actions 13 and 14 while dropping, canvas.active is cleared.
	    if((action == 13 || action == 14) && canvas.active && dropping)
	    {
	        canvas.active = false;
	    }
	    if(!canvas.active)
	    {
	        // Swing the aim points up and down around the middle of the goal
	        int restX = mapHeight >> 1;
	        // Each frame moves the row by a twelfth of the amplitude, turns it around once past a
	        // bound and then clamps it into mid-height ± amplitude. An amplitude below 12 gives a
	        // step of 0, so the row stands still. The swing runs only while canvas.active is
	        // false.
	        if(bobDirX)
	        {
	            bobX += bobAmplitudeX / 12;
	            if(bobX > restX + bobAmplitudeX)
	                bobDirX = false;
	        } else
	        {
	            bobX -= bobAmplitudeX / 12;
	            if(bobX < restX - bobAmplitudeX)
	                bobDirX = true;
	        }
	        if(bobX > restX + bobAmplitudeX)
	            bobX = restX + bobAmplitudeX;
	        if(bobX < restX - bobAmplitudeX)
	            bobX = restX - bobAmplitudeX;
	        int restY = mapHeight >> 1;
	        if(bobDirY)
	        {
	            baseRow += bobAmplitudeY / 12;
	            if(baseRow > restY + bobAmplitudeY)
	                bobDirY = false;
	        } else
	        {
	            baseRow -= bobAmplitudeY / 12;
	            if(baseRow < restY - bobAmplitudeY)
	                bobDirY = true;
	        }
	        if(baseRow > restY + bobAmplitudeY)
	            baseRow = restY + bobAmplitudeY;
	        if(baseRow < restY - bobAmplitudeY)
	            baseRow = restY - bobAmplitudeY;
	    }
	    // In modes 1 and 2, with activeTeam on the ball and no charge running, the first press
	    // starts the waypoint sequence at index 0 and is consumed.
	    if((mode == 1 || mode == 2) && activeUnit != null && activeUnit.team == activeTeam && barValue == 0)
	    {
	        if(targetIndex != -1)
	        {
	            if(aimTarget != null && animId == -1)
	            {
	                int camMoveX2 = aimTarget.x;
	                int camMoveY2 = aimTarget.y;
	                camMoveX2 -= curCamX;
	                camMoveY2 -= curCamY;
	                // Follows the planned target at a quarter of the offset instead of the ball.
	                camMoveX = camMoveX2 >> 2;
	                camMoveY = camMoveY2 >> 2;
	            }
	        } else
	        if(canvas.marked)
	        {
	            canvas.marked = false;
	            targetIndex = 0;
	        }
	    }
	    // Every player's marked flag is cleared each frame; only the nearest challenger is marked
	    // again below.
	    for(int i = 0; i < playerCount; i++)
	    {
	        teamA[i].marked = false;
	        teamB[i].marked = false;
	    }
	    // Action 28 tracks the selected player at half the offset. Action 27 drifts toward x =
	    // mapWidth << 7, y = 0 at a sixteenth. A locked camera stays still. Each replaces the
	    // ball-follow offsets.
	    if(action == 28)
	    {
	        int camMoveSX = 0;
	        int camMoveSY = 0;
	        if(selectedSide == 1)
	        {
	            camMoveSX = teamA[selectedIndex].x;
	            camMoveSY = teamA[selectedIndex].y;
	        } else
	        {
	            camMoveSX = teamB[selectedIndex].x;
	            camMoveSY = teamB[selectedIndex].y;
	        }
	        camMoveSX -= curCamX;
	        camMoveSY -= curCamY;
	        camMoveX = camMoveSX >> 1;
	        camMoveY = camMoveSY >> 1;
	    } else
	    if(action == 27)
	    {
	        int toMidX = mapWidth << 7;
	        int toMidY = 0;
	        toMidX -= curCamX;
	        toMidY -= curCamY;
	        camMoveX = toMidX >> 4;
	        camMoveY = toMidY >> 4;
	    } else
	    if(cameraLocked)
	    {
	        camMoveX = 0;
	        camMoveY = 0;
	    }
	    // Camera dead zone: offsets of up to 16 either way leave aimX/aimY alone. Larger ones move
	    // half the offset, so an offset of 100 moves 50.
	    if(camMoveX > 16)
	        aimX += camMoveX >> 1;
	    else
	    if(camMoveX < -16)
	        aimX += camMoveX >> 1;
	    if(camMoveY > 16)
	        aimY += camMoveY >> 1;
	    else
	    if(camMoveY < -16)
	        aimY += camMoveY >> 1;
	    projectPoint(aimX >> 8, aimY >> 8, false);
	    int camLimitX = screenX;
	    int camLimitY = screenY;
	    // The same as assigning screenX and screenY, so cameraX/cameraY match the projection from
	    // here on.
	    cameraX += camLimitX - cameraX;
	    cameraY += camLimitY - cameraY;
	    stepMovement();
	    if(action == 22 || action == 23 || action == 24 || action == 25)
	    {
	        // Everyone is deselected and stopped while this state lasts. teamA, teamB, activeTeam
	        // and defendingPlayers must each hold at least playerCount entries.
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        // Waits until frameCounter passes 2 and screenState is not 220, then moves 22, 23, 24
	        // and 25 on to 11, 12, 14 and 13.
	        if(frameCounter > 2 && canvas.screenState != 220)
	        {
	            dropping = false;
	            if(action == 22)
	                setAction(11);
	            else
	            if(action == 23)
	                setAction(12);
	            else
	            if(action == 24)
	                setAction(14);
	            else
	            if(action == 25)
	                setAction(13);
	        }
	    } else
	    if(action == 20 || action == 21)
	    {
	        if(activeSprite != null)
	        {
	            // Recentre the view on the followed player
	            aimX = activeSprite.x;
	            aimY = activeSprite.y;
	            projectPoint(aimX, aimY, false);
	            projectPoint(screenX - (canvas.runTimer << 7), screenY - (canvas.startMenuLabel << 7), true);
	            aimX = screenX;
	            aimY = screenY;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        // Moves 20 on to 2 and 21 on to 1 once frameCounter passes 22.
	        if(frameCounter > 22 && canvas.screenState != 220)
	        {
	            if(action == 20)
	                setAction(2);
	            if(action == 21)
	                setAction(1);
	        }
	    } else
	    if(action == 1 || action == 2)
	    {
	        // A press in action 1 or 2 passes to aimTarget, which must then be non-null.
	        if(canvas.marked)
	        {
	            result = false;
	            aimTarget.targeted = true;
	            setTarget(aimTarget.x, aimTarget.y, 256, 0, 0, false);
	            canvas.handleKey(35, true);
	        }
	    } else
	    if(action == 29 || action == 30)
	    {
	        aimTarget = null;
	        // First phase. It waits for a press or 250 frames when deathUnit is on activeTeam,
	        // otherwise for 30 frames plus nextRandom(20). On starting, it records the current aim
	        // row (baseRow for 29, bobX for 30), so the later kick keeps that height whatever the
	        // row does afterwards.
	        if(foulTimer == 0)
	        {
	            if(action == 29)
	                teamB[0].stopMoving();
	            else
	                teamA[0].stopMoving();
	            if(deathUnit.team == activeTeam)
	            {
	                if(canvas.marked || frameCounter > 250)
	                {
	                    result = false;
	                    cameraLocked = false;
	                    foulTimer = 1;
	                    if(action == 29)
	                        refereeTimer = baseRow << 8;
	                    else
	                        refereeTimer = bobX << 8;
	                }
	            } else
	            if(frameCounter > 30 + canvas.nextRandom(20))
	            {
	                cameraLocked = false;
	                foulTimer = 1;
	                if(action == 29)
	                    refereeTimer = baseRow << 8;
	                else
	                    refereeTimer = bobX << 8;
	            }
	        } else
	        {
	            // Second phase: deathUnit walks toward x = mapWidth << 8 (direction 3) for 29, or
	            // toward x = 0 (direction 0) for 30, until it is within ballSpeed of that end.
	            boolean isDeathBossNear = false;
	            if(action == 29)
	            {
	                deathUnit.direction = 3;
	                if(deathUnit.x >= (mapWidth << 8) - ballSpeed)
	                    isDeathBossNear = true;
	            } else
	            {
	                deathUnit.direction = 0;
	                if(deathUnit.x <= ballSpeed)
	                    isDeathBossNear = true;
	            }
	            if(isDeathBossNear)
	            {
	                int lm1 = refereeTimer;
	                int lm2;
	                if(action == 29)
	                    lm2 = mapWidth << 8;
	                else
	                    lm2 = 0;
	                // action is assigned directly rather than through setAction before the kick at
	                // the recorded row is set up at speed 1056. activeUnit must be non-null here.
	                action = 0;
	                if(activeUnit.team == teamA)
	                    flankCountA++;
	                else
	                    awayCountC++;
	                int tactic = 1;
	                // tactic is 0 for 132 out of 256, otherwise 1.
	                if(canvas.nextRandom(256) < 132)
	                    tactic = 0;
	                setTarget(lm2, lm1, 1056, tactic, 0, false);
	            } else
	            {
	                deathUnit.stepCount++;
	                deathUnit.step();
	                deathUnit.clearFlags();
	            }
	        }
	    } else
	    if(action == 28 || action == 16 || action == 17 || action == 18 || action == 19)
	    {
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        if(action == 28)
	        {
	            if(selectedSide == 1)
	            {
	                // The selected player leaves once it is more than 12800 (50 map units) past y
	                // = 0, or on a press. If the clamped ball spot lies at x < boundaryX << 8 with
	                // y strictly between boundaryYMin << 8 and boundaryYMax << 8, the restart is
	                // 30; otherwise the ball is placed at that spot for 14.
	                if(teamA[selectedIndex].y < -12800 || canvas.marked)
	                {
	                    teamA[selectedIndex].onField = false;
	                    teamA[selectedIndex].setAction(0);
	                    result = false;
	                    if(clampedX < boundaryX << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                    {
	                        canvas.handleKey(30, true);
	                        setAction(30);
	                    } else
	                    {
	                        ballX = clampedX;
	                        ballY = clampedY;
	                        setAction(14);
	                    }
	                }
	            } else
	            if(teamB[selectedIndex].y < -12800 || canvas.marked)
	            {
	                teamB[selectedIndex].onField = false;
	                teamB[selectedIndex].setAction(0);
	                result = false;
	                // Mirror of the side-1 case: the zone is x > (mapWidth - boundaryX) << 8 and
	                // the restart is 29, otherwise 13.
	                if(clampedX > (mapWidth - boundaryX) << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(29, true);
	                    setAction(29);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(13);
	                }
	            }
	        } else
	        if(action == 16)
	        {
	            if(frameCounter > 50)
	            {
	                // After 50 frames, a selected teamB player whose energy has reached 2 moves on
	                // to 18 through the pause state 15. Otherwise the restart follows the same
	                // zone rule as action 28.
	                if(teamB[selectedIndex].energy >= 2)
	                {
	                    actionCode = 18;
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(15);
	                } else
	                if(clampedX > (mapWidth - boundaryX) << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(29, true);
	                    setAction(29);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(13);
	                }
	            }
	        } else
	        if(action == 17)
	        {
	            if(frameCounter > 50)
	            {
	                // Mirror for teamA, moving on to 19 or restarting as 30 or 14.
	                if(teamA[selectedIndex].energy >= 2)
	                {
	                    actionCode = 19;
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(15);
	                } else
	                if(clampedX < boundaryX << 8 && clampedY > boundaryYMin << 8 && clampedY < boundaryYMax << 8)
	                {
	                    canvas.handleKey(30, true);
	                    setAction(30);
	                } else
	                {
	                    ballX = clampedX;
	                    ballY = clampedY;
	                    setAction(14);
	                }
	            }
	        } else
	        if((action == 18 || action == 19) && frameCounter > 50)
	        {
	            setAction(28);
	        }
	    } else
	    if(action == 33 || action == 34)
	    {
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	    } else
	    if(action == 15)
	    {
	        if((actionCode == 20 || actionCode == 21) && activeSprite != null)
	        {
	            aimX = activeSprite.x;
	            aimY = activeSprite.y;
	            projectPoint(aimX, aimY, false);
	            projectPoint(screenX - (canvas.runTimer << 7), screenY - (canvas.startMenuLabel << 7), true);
	            aimX = screenX;
	            aimY = screenY;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].chosen = false;
	            activeTeam[i].leader = false;
	            activeTeam[i].targeted = false;
	            defendingPlayers[i].chosen = false;
	            defendingPlayers[i].leader = false;
	            defendingPlayers[i].targeted = false;
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        update(false);
	        // Pause state: actionCode must already hold the next state. After 90 frames, or 22 for
	        // actionCodes 3 to 6, the code is sent to handleKey and entered.
	        int limit = 90;
	        if(actionCode == 3 || actionCode == 4 || actionCode == 5 || actionCode == 6)
	            limit = 22;
	        if(frameCounter > limit)
	        {
	            canvas.handleKey(actionCode, false);
	            setAction(actionCode);
	        }
	    } else
	    {
	        // switchDirection is true when teamA should be re-ranked: nobody carries the ball, or
	        // the carrier is neither on teamA nor role 1. It is never true during actions 3 to 14.
	        boolean switchDirection = false;
	        if(activeUnit == null)
	            switchDirection = true;
	        else
	        {
	            // With screenState 220 and a role-1 carrier, both press flags are cleared every
	            // frame.
	            if(canvas.screenState == 220 && activeUnit.role == 1)
	            {
	                canvas.marked = false;
	                canvas.active = false;
	            }
	            // damageDealt counts frames with a carrier. It is compared against 60 and 250
	            // below and reset when a decision is forced.
	            damageDealt++;
	            if(mode == 3)
	            {
	                // In mode 3 a pending attention request is consumed by sending the carrier to
	                // action 17. attackCount and a per-side counter tick every frame.
	                if(canvas.pendingAttention)
	                {
	                    canvas.pendingAttention = false;
	                    activeUnit.setAction(17);
	                }
	                attackCount++;
	                if(activeUnit.team == teamA)
	                {
	                    homeCountD++;
	                } else
	                {
	                    damageA++;
	                }
	            }
	            if(activeUnit.team != teamA && activeUnit.role != 1)
	                switchDirection = true;
	        }
	        if(action >= 3 && action <= 14)
	            switchDirection = false;
	        if(switchDirection && (mode == 3 || mode == 1))
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                // The first ranking uses each player's own ballX/ballY. The subtraction
	                // happens before the >> 10. Players whose ballX lies right of the ball, and
	                // index 0, get mapWidth added; off-field players get mapWidth << 4, so they
	                // sort last.
	                sortKeys[i] = distanceBetween(ballX - teamA[i].ballX >> 10, ballY - teamA[i].ballY >> 10);
	                if(ballX - teamA[i].ballX < 0 || i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamA[i];
	                if(!allPlayers[i].onField)
	                    sortKeys[i] += mapWidth << 4;
	                allPlayers[i].chosen = false;
	            }
	            sortUnits(playerCount);
	            // Only the top entry of the first ranking becomes leader.
	            for(int i = 0; i < 1; i++)
	                allPlayers[i].leader = true;
	            for(int i = 1; i < playerCount; i++)
	                allPlayers[i].leader = false;
	            for(int i = 0; i < playerCount; i++)
	            {
	                // The second ranking, on x/y, picks the chosen player. Only index 0 and
	                // off-field players are penalised here.
	                sortKeys[i] = distanceBetween(ballX - teamA[i].x >> 10, ballY - teamA[i].y >> 10);
	                if(i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamA[i];
	                if(!allPlayers[i].onField)
	                    sortKeys[i] += mapWidth << 4;
	            }
	            sortUnits(playerCount);
	            // The nearest player is passed over for the second while it is the attached player
	            // and lastTouchTimer is running, or during actions 14 and 15. The second is chosen
	            // only if it is not such an attached player either.
	            if(allPlayers[0] == attached && lastTouchTimer != 0 || action == 15 || action == 14)
	            {
	                if(allPlayers.length > 1 && (allPlayers[1] != attached || lastTouchTimer == 0))
	                    allPlayers[1].chosen = true;
	            } else
	            {
	                allPlayers[0].chosen = true;
	            }
	            // Recomputed at the finer >> 8 scale, so 12 here means an offset of about 12 << 8
	            // = 3072. Within 12 of a loose ball, the player tries to take it. Within 25 of an
	            // opposing carrier with animId 0, it is marked if on activeTeam, and set to action
	            // 3 if defending or if on activeTeam with a press.
	            sortKeys[0] = distanceBetween(ballX - allPlayers[0].x >> 8, ballY - allPlayers[0].y >> 8);
	            if(sortKeys[0] <= 12 && activeUnit == null)
	            {
	                tryMove(allPlayers[0], false);
	            } else
	            if(sortKeys[0] < 25 && activeUnit != null && activeUnit.team != allPlayers[0].team && allPlayers[0].animId == 0)
	            {
	                if(allPlayers[0].team == activeTeam)
	                    allPlayers[0].marked = true;
	                if(allPlayers[0].team == defendingPlayers || canvas.marked && allPlayers[0].team == activeTeam)
	                    allPlayers[0].setAction(3);
	            }
	        } else
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                teamA[i].chosen = false;
	                teamA[i].leader = false;
	            }
	        }
	        switchDirection = false;
	        if(activeUnit == null)
	            switchDirection = true;
	        else
	        if(activeUnit.team != teamB && activeUnit.role != 1)
	            switchDirection = true;
	        if(action >= 3 && action <= 14)
	            switchDirection = false;
	        // teamB is ranked in modes 3 and 2, teamA in modes 3 and 1.
	        if(switchDirection && (mode == 3 || mode == 2))
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                // Same as the teamA ranking with the sign reversed: teamB players whose ballX
	                // lies left of the ball get the penalty.
	                sortKeys[i] = distanceBetween(ballX - teamB[i].ballX >> 10, ballY - teamB[i].ballY >> 10);
	                if(ballX - teamB[i].ballX > 0 || i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamB[i];
	                if(!allPlayers[i].onField)
	                    sortKeys[i] += mapWidth << 4;
	                allPlayers[i].chosen = false;
	            }
	            sortUnits(playerCount);
	            for(int i = 0; i < 1; i++)
	                allPlayers[i].leader = true;
	            for(int i = 1; i < playerCount; i++)
	                allPlayers[i].leader = false;
	            for(int i = 0; i < playerCount; i++)
	            {
	                sortKeys[i] = distanceBetween(ballX - teamB[i].x >> 10, ballY - teamB[i].y >> 10);
	                if(i == 0)
	                    sortKeys[i] += mapWidth;
	                allPlayers[i] = teamB[i];
	                if(!allPlayers[i].onField)
	                    sortKeys[i] += mapWidth << 4;
	            }
	            sortUnits(playerCount);
	            if(allPlayers[0] == attached && lastTouchTimer != 0 || action == 15 || action == 14)
	            {
	                if(allPlayers.length > 1 && (allPlayers[1] != attached || lastTouchTimer == 0))
	                    allPlayers[1].chosen = true;
	            } else
	            {
	                allPlayers[0].chosen = true;
	            }
	            sortKeys[0] = distanceBetween(ballX - allPlayers[0].x >> 8, ballY - allPlayers[0].y >> 8);
	            if(sortKeys[0] <= 12 && activeUnit == null)
	            {
	                tryMove(allPlayers[0], false);
	            } else
	            if(sortKeys[0] < 25 && activeUnit != null && activeUnit.team != allPlayers[0].team && allPlayers[0].animId == 0)
	            {
	                if(allPlayers[0].team == activeTeam)
	                    allPlayers[0].marked = true;
	                if(allPlayers[0].team == defendingPlayers || canvas.marked && allPlayers[0].team == activeTeam)
	                    allPlayers[0].setAction(3);
	            }
	        } else
	        {
	            for(int i = 0; i < playerCount; i++)
	            {
	                teamB[i].leader = false;
	                teamB[i].chosen = false;
	            }
	        }
	        if(activeUnit != null && mode != 0)
	        {
	            Player attPlayers[] = activeUnit.team;
	            if(barValue == 0)
	            {
	                int aRow = activeUnit.x;
	                int aCol = activeUnit.y;
	                int aFld = activeUnit.direction;
	                int targetSelCnt = 0;
	                int sortOff = mapHeight << 7;
	                int dRow;
	                // dRow is the x of the end this team kicks at (see the shot targets below): 0
	                // for teamB and mapWidth << 8 for teamA. sortOff is mid-height.
	                if(attPlayers == teamB)
	                    dRow = 0;
	                else
	                    dRow = mapWidth << 8;
	                // Rate team mates lying in the carrier's facing direction as pass targets
	                for(int i = 0; i < playerCount; i++)
	                {
	                    if(attPlayers[i] == activeUnit || !attPlayers[i].onField || action == 14 || action == 15)
	                        continue;
	                    camMoveX = attPlayers[i].x - aRow;
	                    int dir = getDirection(camMoveX, attPlayers[i].y - aCol);
	                    int w = 0;
	                    // w weights a teammate by where it lies relative to the carrier's facing.
	                    // 3 means straight ahead or a team-specific favoured side, 2 and 1 mean
	                    // neighbouring directions, and 0 drops the teammate.
	                    if(aFld == dir)
	                        w = 3;
	                    else
	                    if(aFld == 0)
	                    {
	                        if(attPlayers == teamA && (dir == 6 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 1 || dir == 2)
	                            w = 2;
	                        else
	                        if(dir == 6 || dir == 7)
	                            w = 1;
	                    } else
	                    if(aFld == 1)
	                    {
	                        if(attPlayers == teamA && (dir == 6 || dir == 4))
	                            w = 3;
	                        else
	                        if(dir == 6 || dir == 0)
	                            w = 2;
	                        else
	                        if(dir == 2 || dir == 4)
	                            w = 1;
	                    } else
	                    if(aFld == 2)
	                    {
	                        if(attPlayers == teamA && (dir == 5 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 0 || dir == 7)
	                            w = 2;
	                        else
	                        if(dir == 1 || dir == 5)
	                            w = 1;
	                    } else
	                    if(aFld == 3)
	                    {
	                        if(attPlayers == teamB && (dir == 6 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 5 || dir == 4)
	                            w = 2;
	                        else
	                        if(dir == 6 || dir == 7)
	                            w = 1;
	                    } else
	                    if(aFld == 4)
	                    {
	                        if(attPlayers == teamB && (dir == 1 || dir == 6))
	                            w = 3;
	                        else
	                        if(dir == 3 || dir == 6)
	                            w = 2;
	                        else
	                        if(dir == 1 || dir == 5)
	                            w = 1;
	                    } else
	                    if(aFld == 5)
	                    {
	                        if(attPlayers == teamB && (dir == 2 || dir == 7))
	                            w = 3;
	                        else
	                        if(dir == 7 || dir == 3)
	                            w = 2;
	                        else
	                        if(dir == 4 || dir == 2)
	                            w = 1;
	                    } else
	                    if(aFld == 6)
	                    {
	                        if(attPlayers == teamA && (dir == 4 || dir == 3))
	                            w = 3;
	                        else
	                        if(attPlayers == teamB && (dir == 1 || dir == 0))
	                            w = 3;
	                        else
	                        if(dir == 4 || dir == 1)
	                            w = 2;
	                        else
	                        if(dir == 0 || dir == 3)
	                            w = 1;
	                    } else
	                    if(aFld == 7)
	                    {
	                        if(attPlayers == teamA && (dir == 4 || dir == 3))
	                            w = 3;
	                        else
	                        if(attPlayers == teamB && (dir == 1 || dir == 0))
	                            w = 3;
	                        else
	                        if(dir == 2 || dir == 5)
	                            w = 2;
	                        else
	                        if(dir == 0 || dir == 3)
	                            w = 1;
	                    }
	                    if(w <= 0)
	                        continue;
	                    int nearDist = distanceBetween(aRow - attPlayers[i].x >> 11, aCol - attPlayers[i].y >> 11);
	                    int goalDist = distanceBetween(dRow - attPlayers[i].x >> 12, sortOff - attPlayers[i].y >> 12);
	                    // Lower scores are better: distance to the carrier (>> 11) plus distance
	                    // to the target end (>> 12) divided by w. With nearDist 4 and goalDist 12,
	                    // w 3 scores 8 and w 1 scores 16.
	                    sortKeys[targetSelCnt] = nearDist + goalDist / w;
	                    allPlayers[targetSelCnt] = attPlayers[i];
	                    targetSelCnt++;
	                }
	                if(targetSelCnt > 0)
	                {
	                    sortUnits(targetSelCnt);
	                    aimTarget = allPlayers[0];
	                } else
	                {
	                    aimTarget = null;
	                }
	                if(targetIndex != -1 && (mode == 1 || mode == 2))
	                    aimTarget = waypoints[targetIndex];
	                inShootingZone = false;
	                // The shooting zone reaches 5/16 of the width from the target end. mapWidth
	                // 160 gives 40960 / 4 + 40960 / 16 = 12800. The zone is halved for the side in
	                // defendingPlayers.
	                int passDist = (mapWidth << 8) / 4 + (mapWidth << 8) / 16;
	                if(attPlayers == defendingPlayers)
	                    passDist >>= 1;
	                // Skipped while dropping during actions 13 and 14, which leaves inShootingZone
	                // false.
	                if(!(action == 13 || action == 14) || !dropping)
	                {
	                    if(attPlayers == teamA)
	                    {
	                        if(ballX > (mapWidth << 8) - passDist)
	                        {
	                            if(action < 3 || action > 14)
	                            {
	                                if(ballY < mapHeight << 7)
	                                {
	                                    // Facing values follow the kick offsets below: 0 is -x, 1
	                                    // is -x-y, 2 is -x+y, 3 is +x, 4 is +x-y, 5 is +x+y, 6 is
	                                    // -y and 7 is +y. In the upper half, a teamA carrier
	                                    // facing 3, 4, 5 or 7 drops its pass target and kicks at
	                                    // the end. In the lower half, 6 takes the place of 7.
	                                    if(aFld == 3 || aFld == 5 || aFld == 4 || aFld == 7)
	                                        aimTarget = null;
	                                    if(attPlayers == defendingPlayers)
	                                        aimTarget = null;
	                                    inShootingZone = true;
	                                } else
	                                {
	                                    if(aFld == 3 || aFld == 5 || aFld == 4 || aFld == 6)
	                                        aimTarget = null;
	                                    if(attPlayers == defendingPlayers)
	                                        aimTarget = null;
	                                    inShootingZone = true;
	                                }
	                            } else
	                            if(action >= 13 && targetIndex == -1)
	                                inShootingZone = true;
	                        }
	                    } else
	                    if(ballX < passDist)
	                    {
	                        if(action < 3 || action > 14)
	                        {
	                            if(ballY < mapHeight << 7)
	                            {
	                                // Mirror for the x = 0 end: facing 0, 1 or 2, plus 7 in the
	                                // upper half or 6 in the lower half, drops the pass target.
	                                if(aFld == 0 || aFld == 1 || aFld == 2 || aFld == 7)
	                                    aimTarget = null;
	                                if(attPlayers == defendingPlayers)
	                                    aimTarget = null;
	                                inShootingZone = true;
	                            } else
	                            {
	                                if(aFld == 0 || aFld == 1 || aFld == 2 || aFld == 6)
	                                    aimTarget = null;
	                                if(attPlayers == defendingPlayers)
	                                    aimTarget = null;
	                                inShootingZone = true;
	                            }
	                        } else
	                        if(action >= 13 && targetIndex == -1)
	                            inShootingZone = true;
	                    }
	                }
	                if(!inShootingZone)
	                    canvas.active = false;
	                if(activeUnit.team == activeTeam)
	                {
	                    // After 250 frames of possession outside mode 3, the first time starts the
	                    // waypoint sequence and later times force a press.
	                    if(mode != 3 && damageDealt > 250)
	                    {
	                        if(targetIndex == -1)
	                        {
	                            targetIndex = 0;
	                            if(mode == 1 || mode == 2)
	                                aimTarget = waypoints[targetIndex];
	                            animId = -1;
	                        } else
	                        {
	                            canvas.marked = true;
	                        }
	                        damageDealt = 0;
	                    }
	                    // Read as (!active && !marked && damageDealt <= 250) || role != 1 || mode
	                    // != 3 || inShootingZone. Only a role-1 carrier in mode 3 outside the
	                    // zone, with a press or over 250 frames, takes the else branch. That
	                    // branch switches to mode 1 or 2 and passes 1.5 * mapHeight to
	                    // chooseTarget (150 for a height of 100).
	                    if(!canvas.active && !canvas.marked && damageDealt <= 250 || activeUnit.role != 1 || mode != 3 || inShootingZone)
	                    {
	                        if(canvas.marked)
	                        {
	                            // Chances are out of 256: type 0 for 76, type 1 for 80 and type 2
	                            // for the remaining 100.
	                            int passType = 2;
	                            int passSpeed = 288;
	                            int rndA = canvas.nextRandom(256);
	                            if(rndA < 76)
	                                passType = 0;
	                            else
	                            if(rndA < 156)
	                                passType = 1;
	                            int destX;
	                            int destY;
	                            if(aimTarget != null)
	                            {
	                                if(action < 3 || action > 14)
	                                    aimTarget.targeted = true;
	                                destX = aimTarget.x;
	                                destY = aimTarget.y;
	                            } else
	                            if(!inShootingZone)
	                            {
	                                // Kick ahead of the carrier in the direction it faces
	                                int passDist2 = ((mapWidth + mapHeight << 8) / 3) * (4 + canvas.nextRandom(4)) / 20;
	                                // Kick length is a third of (mapWidth + mapHeight) << 8, times
	                                // (4 + nextRandom(4)) / 20. The diagonal parts use 7/10 of it,
	                                // so diagonal kicks cover about the same distance. With width
	                                // 160, height 100 and a random 2: 66560 / 3 = 22186, then * 6
	                                // / 20 = 6655, with a diagonal of 4658.
	                                int passDist3 = passDist2 * 7 / 10;
	                                destX = aRow;
	                                destY = aCol;
	                                if(aFld == 0)
	                                    destX -= passDist2;
	                                else
	                                if(aFld == 1)
	                                {
	                                    destX -= passDist3;
	                                    destY -= passDist3;
	                                } else
	                                if(aFld == 2)
	                                {
	                                    destX -= passDist3;
	                                    destY += passDist3;
	                                } else
	                                if(aFld == 3)
	                                    destX += passDist2;
	                                else
	                                if(aFld == 4)
	                                {
	                                    destX += passDist3;
	                                    destY -= passDist3;
	                                } else
	                                if(aFld == 5)
	                                {
	                                    destX += passDist3;
	                                    destY += passDist3;
	                                } else
	                                if(aFld == 6)
	                                    destY -= passDist2;
	                                else
	                                if(aFld == 7)
	                                    destY += passDist2;
	                            } else
	                            {
	                                if(attPlayers == teamA)
	                                {
	                                    // Kicks at the target end aim at the current swinging row
	                                    // at speed 384, use type 0 for 152 out of 256, and are
	                                    // counted per side.
	                                    destX = mapWidth << 8;
	                                    destY = baseRow << 8;
	                                } else
	                                {
	                                    destX = 0;
	                                    destY = bobX << 8;
	                                }
	                                passSpeed = 384;
	                                if(canvas.nextRandom(256) < 152)
	                                    passType = 0;
	                                if(activeUnit.team == teamA)
	                                    flankCountA++;
	                                else
	                                    awayCountC++;
	                            }
	                            if(action >= 7 && action <= 14)
	                            {
	                                passType = 2;
	                                if(canvas.nextRandom(256) < 80)
	                                    passType = 1;
	                                passSpeed = 512;
	                            }
	                            // A role-1 carrier uses type 1 at speed 416. A teamA carrier
	                            // switches to type 2 when destX is beyond mapWidth << 8 / 3; any
	                            // other carrier switches when destX is below (mapWidth << 9) / 3,
	                            // two thirds of the width.
	                            if(activeUnit.role == 1)
	                            {
	                                passType = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(destX > (mapWidth << 8) / 3)
	                                        passType = 2;
	                                } else
	                                if(destX < (mapWidth << 9) / 3)
	                                    passType = 2;
	                                passSpeed = 416;
	                            }
	                            // Set pieces (actions 3 to 14) call setTarget only while animId is
	                            // negative, pass 60 and false, and clear both presses. Open play
	                            // passes 0 and true.
	                            if(action >= 3 && action <= 14)
	                            {
	                                if(animId < 0)
	                                    setTarget(destX, destY, passSpeed, passType, 60, false);
	                                canvas.marked = false;
	                                canvas.active = false;
	                            } else
	                            {
	                                setTarget(destX, destY, passSpeed, passType, 0, true);
	                            }
	                        } else
	                        if(canvas.active || canvas.marked)
	                        {
	                            // Reached only with canvas.active set and canvas.marked clear.
	                            // Both flags are set, and if animId is -1 a 12-step charge starts
	                            // at 1.
	                            canvas.active = true;
	                            canvas.marked = true;
	                            if(animId == -1)
	                            {
	                                barValue = 1;
	                                charging = true;
	                                barMax = 12;
	                            }
	                        }
	                    } else
	                    {
	                        damageDealt = 0;
	                        canvas.active = false;
	                        canvas.marked = false;
	                        if(activeUnit.team == teamA)
	                            mode = 1;
	                        else
	                            mode = 2;
	                        chooseTarget(mapHeight * 3 >> 1, activeUnit.team, activeUnit);
	                    }
	                } else
	                {
	                    // Outside mode 3, 60 frames of possession force a pass or kick.
	                    int kickGoal = 0;
	                    int shootPower = 0;
	                    if(mode != 3 && damageDealt > 60)
	                        kickGoal = 1;
	                    // For a carrier not on activeTeam in mode 3, the kick comes once
	                    // damageDealt passes shotDelay. In the zone there is a 50 out of 256
	                    // chance each frame to cut that limit to 1. With no pass target outside
	                    // the zone the limit is 16 times longer (shotDelay 20 gives 320).
	                    if(mode == 3)
	                    {
	                        int thrDis = shotDelay;
	                        if(inShootingZone)
	                        {
	                            if(canvas.nextRandom(256) < 50)
	                                thrDis = 1;
	                        } else
	                        if(aimTarget == null)
	                            thrDis <<= 4;
	                        if(damageDealt > thrDis)
	                        {
	                            if(!inShootingZone)
	                                kickGoal = 1;
	                            else
	                                shootPower = 1;
	                        }
	                    }
	                    // Parsed like the test for activeTeam. Role-1 carriers in mode 3 past the
	                    // limits switch to mode 1 or 2 instead.
	                    if(kickGoal != 1 && shootPower != 1 && damageDealt <= 60 || activeUnit.role != 1 || mode != 3)
	                    {
	                        if(kickGoal == 1 && aimTarget != null)
	                        {
	                            // Type 0 for 96, type 1 for 90 and type 2 for 70 out of 256.
	                            int passType4 = 2;
	                            int passSpeed3 = 288;
	                            int rndC = canvas.nextRandom(256);
	                            if(rndC < 96)
	                                passType4 = 0;
	                            else
	                            if(rndC < 186)
	                                passType4 = 1;
	                            if(action >= 7 && action <= 14)
	                            {
	                                passType4 = 2;
	                                if(canvas.nextRandom(256) < 80)
	                                    passType4 = 1;
	                                passSpeed3 = 512;
	                            }
	                            int passMode = 0;
	                            if(activeUnit.role == 1)
	                            {
	                                passType4 = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(aimTarget.x > (mapWidth << 8) / 3)
	                                        passType4 = 2;
	                                } else
	                                if(camMoveX < (mapWidth << 9) / 3)
	                                    passType4 = 2;
	                                passMode = 60;
	                                passSpeed3 = 416;
	                            }
	                            if(action >= 3 && action <= 14)
	                                passMode = 60;
	                            if(animId < 0)
	                            {
	                                if(passMode == 0)
	                                    aimTarget.targeted = true;
	                                setTarget(aimTarget.x, aimTarget.y, passSpeed3, passType4, passMode, true);
	                            }
	                        } else
	                        if(kickGoal == 1 || shootPower == 1)
	                        {
	                            int passSpeed2 = 288;
	                            int destX;
	                            int destY;
	                            if(!inShootingZone)
	                            {
	                                int passDist4 = ((mapWidth + mapHeight << 8) / 3) * (4 + canvas.nextRandom(4)) / 20;
	                                int passDist5 = passDist4 * 7 / 10;
	                                destX = aRow;
	                                destY = aCol;
	                                if(aFld == 0)
	                                    destX -= passDist4;
	                                else
	                                if(aFld == 1)
	                                {
	                                    destX -= passDist5;
	                                    destY -= passDist5;
	                                } else
	                                if(aFld == 2)
	                                {
	                                    destX -= passDist5;
	                                    destY += passDist5;
	                                } else
	                                if(aFld == 3)
	                                    destX += passDist4;
	                                else
	                                if(aFld == 4)
	                                {
	                                    destX += passDist5;
	                                    destY -= passDist5;
	                                } else
	                                if(aFld == 5)
	                                {
	                                    destX += passDist5;
	                                    destY += passDist5;
	                                } else
	                                if(aFld == 6)
	                                    destY -= passDist4;
	                                else
	                                if(aFld == 7)
	                                    destY += passDist4;
	                            } else
	                            {
	                                if(attPlayers == teamA)
	                                {
	                                    destX = mapWidth << 8;
	                                    destY = baseRow << 8;
	                                } else
	                                {
	                                    destX = 0;
	                                    destY = bobX << 8;
	                                }
	                                // Kicks at the end go at 640 and other long kicks at 288. The
	                                // type is 2 for 96 out of 256, else 0, and in the zone an even
	                                // split of 0 and 1. barValue is cleared afterwards.
	                                passSpeed2 = 640;
	                                if(activeUnit.team == teamA)
	                                    flankCountA++;
	                                else
	                                    awayCountC++;
	                            }
	                            int passType3 = 0;
	                            if(canvas.nextRandom(256) < 96)
	                                passType3 = 2;
	                            if(inShootingZone)
	                            {
	                                if(canvas.nextRandom(256) < 128)
	                                    passType3 = 0;
	                                else
	                                    passType3 = 1;
	                            }
	                            int passMode = 0;
	                            if(activeUnit.role == 1)
	                            {
	                                passType3 = 1;
	                                if(activeUnit.team == teamA)
	                                {
	                                    if(destX > (mapWidth << 8) / 3)
	                                        passType3 = 2;
	                                } else
	                                if(destX < (mapWidth << 9) / 3)
	                                    passType3 = 2;
	                                passMode = 60;
	                            }
	                            if(animId < 0)
	                                setTarget(destX, destY, passSpeed2, passType3, passMode, false);
	                            barValue = 0;
	                        }
	                    } else
	                    {
	                        damageDealt = 0;
	                        if(activeUnit.team == teamA)
	                            mode = 1;
	                        else
	                            mode = 2;
	                    }
	                }
	            } else
	            if(canvas.active && canvas.marked && barValue < barMax)
	            {
	                // The charge grows one step per frame while both flags hold, up to barMax.
	                barValue++;
	            } else
	            {
	                // Release the charged kick
	                int aim = 544 * barValue / barMax;
	                int destX;
	                int destY;
	                if(!inShootingZone)
	                {
	                    int dft = activeUnit.direction;
	                    int div2 = (mapWidth + mapHeight << 8) / 3;
	                    // Reach scales with the charge but never drops below a third of the full
	                    // reach. Width 160 and height 100 give 22186 at full charge and at least
	                    // 7395.
	                    int minReach = div2 / 3;
	                    int div1 = div2 * barValue / barMax;
	                    if(div1 < minReach)
	                        div1 = minReach;
	                    int diag = div1 * 7 / 10;
	                    int offX = 0;
	                    int offY = 0;
	                    if(dft == 0)
	                        offX = -diag;
	                    else
	                    if(dft == 1)
	                    {
	                        offX = -diag;
	                        offY = -diag;
	                    } else
	                    if(dft == 2)
	                    {
	                        offX = -diag;
	                        offY = diag;
	                    } else
	                    if(dft == 3)
	                        offX = diag;
	                    else
	                    if(dft == 4)
	                    {
	                        offX = diag;
	                        offY = -diag;
	                    } else
	                    if(dft == 5)
	                    {
	                        offX = diag;
	                        offY = diag;
	                    } else
	                    if(dft == 6)
	                        offY = -diag;
	                    else
	                    if(dft == 7)
	                        offY = diag;
	                    destX = offX + ballX;
	                    destY = offY + ballY;
	                } else
	                {
	                    if(attPlayers == teamA)
	                    {
	                        destX = mapWidth << 8;
	                        destY = baseRow << 8;
	                    } else
	                    {
	                        destX = 0;
	                        destY = bobX << 8;
	                    }
	                    aim += 288;
	                    if(activeUnit.team == teamA)
	                        flankCountA++;
	                    else
	                        awayCountC++;
	                }
	                int rndH = 1;
	                if(canvas.nextRandom(256) < 132)
	                    rndH = 0;
	                int sg2 = 0;
	                if(activeUnit.role == 1)
	                {
	                    rndH = 1;
	                    if(activeUnit.team == teamA)
	                    {
	                        if(destX > (mapWidth << 8) / 3)
	                            rndH = 2;
	                    } else
	                    if(destX < (mapWidth << 9) / 3)
	                        rndH = 2;
	                    sg2 = 60;
	                }
	                // barValue is halved after aim has been computed, so the halving does not
	                // change this kick's power.
	                if(action >= 3 && action <= 6)
	                    barValue >>= 1;
	                if(action >= 3 && action <= 14)
	                    sg2 = 60;
	                if(animId < 0)
	                    setTarget(destX, destY, aim, rndH, sg2, false);
	                canvas.marked = false;
	                canvas.active = false;
	            }
	        } else
	        {
	            aimTarget = null;
	        }
	        for(int i = 0; i < playerCount; i++)
	        {
	            activeTeam[i].stopMoving();
	            defendingPlayers[i].stopMoving();
	        }
	        if(mode == 0)
	        {
	            cooldownA2 = 0;
	            cooldownB2 = 0;
	            cooldownC = 0;
	            cooldownD = 0;
	        } else
	        {
	            // Each direction group stays at 6 while any of its keys is held, and counts down
	            // to 0 after release. Pressing again while the count is 1 to 5, within five frames
	            // of letting go, sets hidden.
	            if(canvas.keyUp || canvas.keyUpLeft || canvas.keyUpAlt || canvas.keyUpRight)
	            {
	                if(cooldownA2 > 0 && cooldownA2 < 6 && !hidden)
	                    hidden = true;
	                cooldownA2 = 6;
	            } else
	            {
	                cooldownA2--;
	                if(cooldownA2 < 0)
	                    cooldownA2 = 0;
	            }
	            if(canvas.keyDown || canvas.keyDownLeft || canvas.keyDownAlt || canvas.keyDownRight)
	            {
	                if(cooldownB2 > 0 && cooldownB2 < 6 && !hidden)
	                    hidden = true;
	                cooldownB2 = 6;
	            } else
	            {
	                cooldownB2--;
	                if(cooldownB2 < 0)
	                    cooldownB2 = 0;
	            }
	            if(canvas.keyLeft || canvas.keyUpLeft || canvas.keyLeftAlt || canvas.keyDownLeft)
	            {
	                if(cooldownC > 0 && cooldownC < 6 && !hidden)
	                    hidden = true;
	                cooldownC = 6;
	            } else
	            {
	                cooldownC--;
	                if(cooldownC < 0)
	                    cooldownC = 0;
	            }
	            if(canvas.keyRight || canvas.keyUpRight || canvas.keyRightAlt || canvas.keyDownRight)
	            {
	                if(cooldownD > 0 && cooldownD < 6 && !hidden)
	                    hidden = true;
	                cooldownD = 6;
	            } else
	            {
	                cooldownD--;
	                if(cooldownD < 0)
	                    cooldownD = 0;
	            }
	            // animFrame counts frames in which any group is still counting. Over 50 sets
	            // hidden; all four reaching 0 clears hidden and animFrame.
	            if(cooldownD == 0 && cooldownC == 0 && cooldownA2 == 0 && cooldownB2 == 0)
	            {
	                hidden = false;
	                animFrame = 0;
	            } else
	            {
	                animFrame++;
	                if(animFrame > 50)
	                    hidden = true;
	            }
	        }
	        if(activeUnit != null)
	        {
	            if(mode != 0)
	            {
	                // direction rises by one per frame, to at most 150, while one of the four
	                // plain direction keys is held, and falls back toward 0 otherwise.
	                if(!canvas.keyUp && !canvas.keyDown && !canvas.keyLeft && !canvas.keyRight)
	                {
	                    direction--;
	                    if(direction < 0)
	                        direction = 0;
	                } else
	                {
	                    direction++;
	                    if(direction > 150)
	                        direction = 150;
	                }
	            }
	            // The ball rides on the carrier unless ballInFlight.
	            if(!ballInFlight)
	            {
	                ballX = activeUnit.x;
	                ballY = activeUnit.y;
	            }
	        } else
	        {
	            update(true);
	        }
	        // Leaving the field is handled only in open play (action 0).
	        if(action == 0)
	        {
	            if(ballX < 0)
	            {
	                // Within 512 of leftBound or bottomBound the ball bounces off x = 0. x
	                // velocity and acceleration are reversed and quartered, y ones quartered.
	                if(ballY >= leftBound - 512 && ballY <= leftBound + 512)
	                {
	                    ballX = 0;
	                    velY >>= 2;
	                    velX = -velX >> 2;
	                    accelY >>= 2;
	                    accelX = -accelX >> 2;
	                    isKickoff = false;
	                } else
	                if(ballY >= bottomBound - 512 && ballY <= bottomBound + 512)
	                {
	                    ballX = 0;
	                    velY >>= 2;
	                    velX = -velX >> 2;
	                    accelY >>= 2;
	                    accelX = -accelX >> 2;
	                    isKickoff = false;
	                } else
	                if(ballY <= leftBound || ballY >= bottomBound)
	                {
	                    actionCode = 22;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 9;
	                            else
	                                actionCode = 10;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamA)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 9;
	                        else
	                            actionCode = 10;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                if(distance < 12800)
	                {
	                    exited = true;
	                    actionCode = 21;
	                    isGoalScored = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                            isGoalScored = true;
	                    } else
	                    if(attached != null && attached.team == teamA)
	                        isGoalScored = true;
	                    setAction(15);
	                    return false;
	                } else
	                if(distance >= 12800)
	                {
	                    alerted = false;
	                    actionCode = 22;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamA)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 9;
	                            else
	                                actionCode = 10;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamA)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 9;
	                        else
	                            actionCode = 10;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                {
	                    ballX = 0;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                }
	            } else
	            if(ballX > mapWidth << 8)
	            {
	                if(ballY >= leftBound - 512 && ballY <= leftBound + 512)
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                } else
	                if(ballY >= bottomBound - 512 && ballY <= bottomBound + 512)
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                } else
	                if(ballY <= leftBound || ballY >= bottomBound)
	                {
	                    actionCode = 23;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 7;
	                            else
	                                actionCode = 8;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamB)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 7;
	                        else
	                            actionCode = 8;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                if(distance < 12800)
	                {
	                    exited = true;
	                    actionCode = 20;
	                    isGoalScored = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                            isGoalScored = true;
	                    } else
	                    if(attached != null && attached.team == teamB)
	                        isGoalScored = true;
	                    setAction(15);
	                    return false;
	                } else
	                if(distance >= 12800)
	                {
	                    actionCode = 23;
	                    alerted = false;
	                    if(activeUnit != null)
	                    {
	                        if(activeUnit.team == teamB)
	                        {
	                            if(ballY < mapHeight << 7)
	                                actionCode = 7;
	                            else
	                                actionCode = 8;
	                        }
	                    } else
	                    if(attached != null && attached.team == teamB)
	                    {
	                        if(ballY < mapHeight << 7)
	                            actionCode = 7;
	                        else
	                            actionCode = 8;
	                    }
	                    setAction(15);
	                    return false;
	                } else
	                {
	                    ballX = mapWidth << 8;
	                    velX = -velX >> 2;
	                    velY >>= 2;
	                    accelX = -accelX >> 2;
	                    accelY >>= 2;
	                    isKickoff = false;
	                }
	            } else
	            if(ballY <= 0)
	            {
	                // Over the y = 0 line, the clamped spot is saved and the restart is 4 if teamA
	                // had the ball, else 3. With no carrier, attached must be non-null. This path
	                // enters state 15 without returning, so the pendingAction check and the draw
	                // flags still run.
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                if(activeUnit != null)
	                {
	                    if(activeUnit.team == teamA)
	                        actionCode = 4;
	                    else
	                        actionCode = 3;
	                } else
	                if(attached.team == teamA)
	                    actionCode = 4;
	                else
	                    actionCode = 3;
	                setAction(15);
	            } else
	            if(ballY >= mapHeight << 8)
	            {
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                if(activeUnit != null)
	                {
	                    if(activeUnit.team == teamA)
	                        actionCode = 6;
	                    else
	                        actionCode = 5;
	                } else
	                if(attached.team == teamA)
	                    actionCode = 6;
	                else
	                    actionCode = 5;
	                setAction(15);
	            }
	            if(pendingAction != 0)
	            {
	                // pendingAction is reset at the top of the frame, so only a value set during
	                // this frame reaches here. The restart spot is clamped into 0..mapWidth << 8
	                // by 0..mapHeight << 8.
	                clampedX = ballX;
	                clampedY = ballY;
	                if(clampedX < 0)
	                    clampedX = 0;
	                if(clampedX > mapWidth << 8)
	                    clampedX = mapWidth << 8;
	                if(clampedY < 0)
	                    clampedY = 0;
	                if(clampedY > mapHeight << 8)
	                    clampedY = mapHeight << 8;
	                // pendingAction 2 concerns the selected teamB player; any other non-zero value
	                // concerns the teamA one. For 48 out of 256, the player's energy is
	                // incremented and it is set to 20, and the next state is 18 or 19 for 24 out
	                // of 256, else 16 or 17. Otherwise the zone rule picks 29/30 or 13/14, tested
	                // on the unclamped ball position.
	                if(pendingAction == 2)
	                {
	                    aimCount++;
	                    if(canvas.nextRandom(256) < 48)
	                    {
	                        teamB[selectedIndex].energy++;
	                        teamB[selectedIndex].setAction(20);
	                        if(canvas.nextRandom(256) < 24)
	                            actionCode = 18;
	                        else
	                            actionCode = 16;
	                    } else
	                    if(ballX > (mapWidth - boundaryX) << 8 && ballY > boundaryYMin << 8 && ballY < boundaryYMax << 8)
	                        actionCode = 29;
	                    else
	                        actionCode = 13;
	                } else
	                {
	                    homeCountF++;
	                    if(canvas.nextRandom(256) < 48)
	                    {
	                        teamA[selectedIndex].energy++;
	                        teamA[selectedIndex].setAction(20);
	                        if(canvas.nextRandom(256) < 24)
	                            actionCode = 19;
	                        else
	                            actionCode = 17;
	                    } else
	                    if(ballX < boundaryX << 8 && ballY > boundaryYMin << 8 && ballY < boundaryYMax << 8)
	                        actionCode = 30;
	                    else
	                        actionCode = 14;
	                }
	                setAction(15);
	                return false;
	            }
	        }
	    }
	    // Pack the clamped per-frame ball movement into the draw flags
	    int dx = ballX - ballXLast;
	    // x moves are counted in steps of 512 (>> 9) and y moves in steps of 1024 (>> 10). Each is
	    // clamped to -2..2 and added to the stored 2-bit value modulo 4. For example, an x move of
	    // 1100 gives 2, which added to a stored 3 makes 5, kept as 1. A move of -600 gives -2,
	    // because the shift rounds toward negative infinity.
	    dx = dx >> 9;
	    if(dx > 2)
	        dx = 2;
	    if(dx < -2)
	        dx = -2;
	    dx += drawFlags >> 2 & 3;
	    // Bits 2-3 hold the x counter and bits 0-1 the y counter.
	    drawFlags &= 3;
	    drawFlags |= (dx << 2) & 0xc;
	    dx = ballY - ballYLast;
	    dx = dx >> 10;
	    if(dx > 2)
	        dx = 2;
	    if(dx < -2)
	        dx = -2;
	    dx += drawFlags & 3;
	    drawFlags &= 0xc;
	    drawFlags |= dx & 3;
	    // Drops last frame's bit 8 so that it reflects only this frame.
	    drawFlags &= 255;
	    // Bit 8 is set outside actions 3 to 6, and only while showSprite, set true at the top of
	    // the frame, is still true.
	    if((action < 3 || action > 6) && showSprite)
	        drawFlags |= 256;
	    return result;
	}

}
