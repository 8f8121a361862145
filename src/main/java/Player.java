/**
 * One unit on the pitch, owned by a Board. Board reads and writes these fields directly while it
 * runs the match and draws it; the methods are the unit's own steps, which Board calls by name.
 * Positions and offsets carry 8 fractional bits, like the ball's, and directions are 0 to 7 as in
 * Board.getDirection.
 */
public final class Player {

    /** The board this unit plays on. */
    public Board board;
    /** The array of this unit's own team: Board.teamA or Board.teamB. */
    public Player[] team;
    /** 1 for the unit drawn with the goalkeeper sprite (slot 0 of each team). */
    public int kind;
    /** Rating 0 to 100; Board passes the team's 50 to 80 rating at construction. */
    public int skill;
    /** Formation role byte from the "P" table; role 1 plays as goalkeeper. */
    public int role;

    /** Position. */
    public int x;
    public int y;
    /** Position before the last move. */
    public int prevX;
    public int prevY;
    /** Draw offset subtracted from the position before projection and depth sorting. */
    public int offX;
    public int offY;
    /** Formation home spot. */
    public int homeX;
    public int homeY;
    /** Spot to run to when the team attacks, relative to the home spot. */
    public int attackOffsetX;
    public int attackOffsetY;
    /** Spot to run to when the team defends, relative to the home spot. */
    public int defendOffsetX;
    public int defendOffsetY;
    /** Spot a teammate passes toward when Board ranks pass candidates. */
    public int targetX;
    public int targetY;
    /** Reference point Board compares with the ball when it ranks the leader of a team. */
    public int ballX;
    public int ballY;

    /** Direction the unit moves or turns to, 0 to 7. */
    public int direction;
    /** Direction the unit faces, 0 to 7. */
    public int facing;
    /** Kind of the current move: 0 on its feet, 4 up for a header or volley, 32 a keeper diving. */
    public int moveType;
    /** How a goalkeeper holds the ball: 0 not held, 1 or 2 held. */
    public int holdMode;
    /** Frames the ball has been held; Board resets it to 0. */
    public int holdTime;
    /** Set once startSpecialMove has been called for the current move. */
    public boolean specialMove;

    /**
     * True while the unit is on the pitch. A sent-off unit is set false; only units on the pitch
     * take set pieces, get ranked and are drawn. GameScreen saves it per unit across half time.
     */
    public boolean inPlay = true;
    /** The unit a pass or kick is aimed at. */
    public boolean targeted;
    /** Set when the unit has touched the ball in the current contact. */
    public boolean contacted;
    /** Picked by the per-frame ranking as the unit that goes for the ball. */
    public boolean chosen;
    /** First of its team in the per-frame ranking on ballX/ballY. */
    public boolean leader;
    /**
     * Per-frame highlight, cleared every frame: set on the human side's chosen unit while it is
     * close enough to tackle the carrier, and drawn with a yellow bar.
     */
    public boolean marked;
    /** True while the unit takes part in a walk-on or celebration line-up (actions 26 and 27). */
    public boolean activeSprite;
    /** Per-action flags that Board clears when it lays out a set piece. */
    public boolean blockedA;
    public boolean blockedB;
    public boolean blockedC;
    /** Member of a free-kick wall. */
    public boolean follower;

    /** Current animation id; Board.draw maps it to an animation name. */
    public int animId;
    /** Bits 0 to 7: frame index of the animation; the bits above select the layer set. */
    public int packed;
    /** Wall position for a free kick. */
    public int startX;
    public int startY;
    /** Direction a wall member faces. */
    public int wallFacing;
    /** 1 for a goalkeeper facing a penalty. */
    public int phase;
    /** Animation step counter. */
    public int step;
    /** Spot on the goal line that a keeper facing a penalty picks for himself. */
    private int spot;
    /** Steps taken by a penalty taker on the way to the ball. */
    public int stepCount;
    /** Bookings; two lead to a sending-off. */
    public int energy;

    /** Slot of the unit in its team. */
    public int index;
    /** Pace of the unit's move, in position units per frame. */
    public int speed;
    /** The unit's own action (setAction): 3 a sliding tackle, 20 booked, 0 none. */
    public int action;
    /** Frames left of a one-off move (kick, tackle, header, dive, fall); the unit does not steer. */
    public int busy;
    /** Number of frames of the current animation. */
    private int frameTotal = 1;

    /** Walking pace in position units per frame. */
    static final int WALK = 384;
    /** Frames each animation frame is shown. */
    static final int TICKS = 3;
    /** Step of 256 along each direction 0 to 7. */
    private static final int[] DX = {-256, -181, -181, 256, 181, 181, 0, 0};
    /**
     * 181 is 256 times the sine of 45 degrees, so a diagonal step is as long as a straight one:
     * 181² + 181² = 65522, about 256².
     */
    private static final int[] DY = {0, -181, 181, 0, -181, 181, -256, 256};
    /** Animation names by id as Board.draw plays them; null where draw keeps the previous one. */
    private static final String[] NAMES = {"P_WALK", "P_RUN", "P_THORAX", "P_WSLIZG", "P_AUT", "P_KICK", null, "P_NAWP",
        "P_NIEJA", "P_SAD1", "P_SAD2", "P_RAD1", "P_RAD2", "P_DRYB", "P_GLOW", "P_PRZE", "P_UPADEK"};
    /** A keeper's animation names by id after the GL_ or GR_ of its team; id 0 is G_WALK. */
    private static final String[] KEEPER = {null, null, null, null, null, "WYKOP", null, null, null, "SAD", null, null,
        null, null, null, null, null, "RAD", "GO", "WYRZUT", "JUMP", "JUMPD", "JUMPF", "JUMPU", "ROZG"};

    /**
     * Creates a unit of team. isGoalie is 1 for slot 0 and 0 otherwise; rating is 50 to 80;
     * index is the unit's slot in team.
     */
    public Player(Board board, Player[] team, int isGoalie, int rating, int index) {
        this.board = board;
        this.team = team;
        this.kind = isGoalie;
        this.skill = rating;
        this.index = index;
    }

    /**
     * Reacts to the ball as Board calls for it: 0 plain play, 6 has just taken the ball, 2 takes it
     * on the chest, 5 kicks it (a thrower-in throws it), 18 and 19 go up for a header or a volley
     * (moveType 4 until the move ends), 16 falls, 21 gets ready for a set-piece kick; a keeper
     * steps out with the ball at 1 and throws it at 31.
     */
    public void setState(int state) {
        // A header or volley under way is not restarted by a second call.
        if (moveType == 4 && (state == 18 || state == 19)) {
            return;
        }
        int anim = 0;
        switch (state) {
            case 1: anim = 18; break;
            case 2: anim = 2; break;
            // A thrower-in (animation 4) keeps its animation; everyone else plays the kick, 5.
            case 5: anim = animId == 4 ? 4 : 5; break;
            // A keeper has no name for id 13 and would keep its previous animation, so it walks
            // instead.
            case 6: anim = kind == 1 ? 0 : 13; break;
            case 16: anim = 16; break;
            case 18: anim = 14; break;
            case 19: anim = 15; break;
            case 31: anim = 19; break;
            default: break;
        }
        // Any other state ends the moveType 4 of a header or volley.
        moveType = state == 18 || state == 19 ? 4 : 0;
        step = 0;
        speed = 0;
        setAnim(anim);
        // Must follow setAnim, which sets frameTotal: an 8-frame move lasts 24 frames. States 0
        // and 6 are plain play and have no one-off move.
        busy = state == 0 || state == 6 ? 0 : frameTotal * TICKS;
    }

    /** Starts the animation with the given id, as Board.draw maps ids to names. */
    public void setAnim(int anim) {
        animId = anim;
        // Outfield ids from 17 up and keeper ids without a KEEPER name leave the sprite as it was.
        String name = kind != 1 ? (anim < NAMES.length ? NAMES[anim] : null) : anim == 0 ? "G_WALK" : null;
        if (kind == 1 && anim < KEEPER.length && KEEPER[anim] != null) {
            // The team is told by reference: the teamA array gets GL_, the other GR_.
            name = (team == board.teamA ? "GL_" : "GR_") + KEEPER[anim];
        }
        // The sprite is shared by all units of its kind. frameCount is read right after play,
        // while it still belongs to this animation.
        Sprite sprite = kind == 1 ? board.effectSprite : board.frameSetA;
        // 8 frames when nothing plays. A count of 0 becomes 1, since animate takes the frame
        // modulo frameTotal.
        frameTotal = 8;
        if (name != null) {
            sprite.play(name);
            frameTotal = sprite.frameCount > 0 ? sprite.frameCount : 1;
        }
    }

    /**
     * Starts the unit's own action: 3 a sliding tackle at the carrier, 20 booked (it stands), 0
     * none; other values are only kept.
     */
    public void setAction(int action) {
        this.action = action;
        // A tackle needs a carrier; without one the action is only stored.
        if (action == 3 && board.activeUnit != null) {
            // Both are set, so the slide heads straight at the carrier instead of turning over
            // several frames.
            direction = facing = Board.getDirection(board.activeUnit.x - x, board.activeUnit.y - y);
            contacted = false;
            step = 0;
            setAnim(3);
            // 1024 is 4 units per frame; stopMoving takes an eighth off it each frame.
            speed = 1024;
            // After setAnim, so the length is the tackle animation's.
            busy = frameTotal * TICKS;
        } else if (action == 20) {
            setAnim(20);
        }
    }

    /** Turns facing toward direction, gradually as Board.adjustDirection does. */
    public void updateFacing() {
        facing = board.adjustDirection(facing, direction);
    }

    /** Drops any move under way (pace, one-off move, action, wall place) before a set piece. */
    public void clearMotion() {
        speed = busy = moveType = action = 0;
        follower = false;
    }

    /**
     * Takes the place and facing a set piece gave the unit as its motion: it has not moved from
     * there, heads the way it faces and walks when Board steps it (a penalty taker).
     */
    public void applyMotion() {
        prevX = x;
        prevY = y;
        direction = facing;
        // WALK is 1.5 units per frame.
        speed = WALK;
    }

    /** Puts the unit back into its starting state; Board then places it on its home spot. */
    public void reset() {
        clearMotion();
        activeSprite = false;
        phase = 0;
        // setAnim(0) also resets frameTotal for the next move.
        setAnim(0);
    }

    /** Plays the header or volley of a special kick (moveType 4) from its first frame. */
    public void startSpecialMove() {
        step = 0;
        // frameTotal is the current animation's, so the move lasts as long as the animation last
        // set.
        busy = frameTotal * TICKS;
    }

    /**
     * The unit's frame. Board calls it for every unit on each frame of open play, set pieces and
     * pauses; only while a kick-off waits and while a penalty taker walks up (Board steps the taker
     * itself) it does not. A unit sent off (not inPlay) stays off. A unit in a one-off move
     * finishes it (a tackle may win the ball or foul, a diving keeper may reach the ball); units
     * walk on (activeSprite) to their home spot and off (animation 11) to the tunnel, celebrate
     * and stand booked; a wall member holds its place until the kick. The carrier
     * (Board.activeUnit) runs toward the goal it attacks, or on the human side (Board.activeTeam)
     * with the keys, faster while Board.hidden, and only turns while it takes a set piece. Keepers
     * keep their line. The human side's chosen unit runs with the keys while any is down; the
     * chosen, leader and targeted units run to the ball and the others to their formation spot:
     * home plus the attack offsets while their side has the ball, plus the defend offsets
     * otherwise (kept in ballX/ballY and targetX/targetY, which Board ranks).
     */
    public void stopMoving() {
        if (!inPlay) {
            return;
        }
        Board b = board;
        GameScreen c = b.canvas;
        Player carrier = b.activeUnit;
        // While the ball is loose, the last unit it was attached to decides attack or defence.
        Player last = carrier != null ? carrier : b.attached;
        boolean own = last != null && last.team == team;
        // Rewritten every frame; Board ranks these values afterwards.
        ballX = targetX = homeX + (own ? attackOffsetX : defendOffsetX);
        ballY = targetY = homeY + (own ? attackOffsetY : defendOffsetY);
        // With stamina 256 the pace is 512 + 3 * skill: skill 60 gives 692, about 2.7 units per
        // frame.
        int run = (512 + skill * 3) * (team == b.teamA ? b.homeStamina : b.awayStamina) >> 8;
        // A diagonal key counts on both axes: 9 gives sx 1 and sy 1.
        int sx = (c.rightPressed || c.rightHeld || c.keyUpRight || c.keyDownRight ? 1 : 0)
                - (c.leftPressed || c.leftHeld || c.keyUpLeft || c.keyDownLeft ? 1 : 0);
        int sy = (c.downPressed || c.downHeld || c.keyDownLeft || c.keyDownRight ? 1 : 0)
                - (c.upPressed || c.upHeld || c.keyUpLeft || c.keyUpRight ? 1 : 0);
        // The keys follow the screen: Board.projectPoint turns the pitch 45 degrees.
        int kx = sx - sy;
        // Right alone gives kx 1, ky 1; up alone gives kx 1, ky -1.
        int ky = sx + sy;
        // Only the human side steers with the keys.
        boolean steer = team == b.activeTeam && (kx != 0 || ky != 0);
        // A wall breaks up once Board has no action running.
        if (b.action == 0) {
            follower = false;
        }
        if (busy > 0) {
            // contacted limits a slide to one tackle; it must reach within 12 units of the
            // carrier.
            if (action == 3 && !contacted && carrier != null && carrier.team != team
                    && near(carrier.x, carrier.y, 12)) {
                tackle(carrier);
            }
            // A diving keeper takes a loose ball within 16 units.
            if (moveType == 32 && carrier == null && b.action == 0 && near(b.ballX, b.ballY, 16)) {
                b.tryMove(this, false);
            }
            // Once the keeper holds the ball, busy 1 lets clearFlags end the dive this frame.
            if (moveType == 32 && b.activeUnit == this) {
                busy = 1;
            }
            // The pace loses an eighth each frame: 1024, 896, 784 and so on.
            speed -= speed >> 3;
            // Tackles and dives move; other one-off moves play on the spot.
            if (action == 3 || moveType == 32) {
                step();
            } else {
                animate(false);
            }
        } else if (animId == 11) {
            // Half the pitch width across, 64 units beyond the top edge.
            moveTo(b.mapWidth << 7, -16384, run, 11);
        } else if (activeSprite) {
            moveTo(homeX, homeY, run, 10);
        } else if (animId == 8 || animId == 9 || animId == 20 || follower) {
            if (follower) {
                direction = facing = wallFacing;
            }
            animate(false);
        } else if (carrier == this) {
            phase = 0;
            // Outside mode 3 the carrier only turns; it runs only in mode 3.
            if (b.mode != 3) {
                if (steer) {
                    direction = Board.getDirection(kx, ky);
                    updateFacing();
                }
                animate(false);
            } else if (team == b.activeTeam) {
                // Aims 64 units ahead in the key direction, so the target is never reached. It
                // runs 64 slower than without the ball, 128 faster while hidden, and stands with
                // no key down.
                moveTo(x + (kx << 14), y + (ky << 14), steer ? run - 64 + (b.hidden ? 128 : 0) : 0, kind == 1 ? 0 : 13);
            } else {
                // Runs at the middle of the far goal line: x mapWidth for teamA, x 0 for teamB.
                moveTo(team == b.teamA ? b.mapWidth << 8 : 0, b.mapHeight << 7, run - 64, kind == 1 ? 0 : 13);
            }
        } else if (role == 1) {
            keep(run, ky);
        } else if (chosen && steer) {
            // Within 40 units the chosen unit walks 128 slower, staying close enough to tackle.
            boolean close = near(b.ballX, b.ballY, 40);
            moveTo(x + (kx << 14), y + (ky << 14), close ? run - 128 : run, close ? 0 : 1);
        } else if (chosen || leader || targeted) {
            moveTo(b.ballX, b.ballY, run, -1);
        } else {
            moveTo(ballX, ballY, run, -1);
        }
        // Runs on every frame, so busy counts down in every branch.
        clearFlags();
    }

    /**
     * A keeper's frame: it takes a loose ball within reach, dives (moveType 32) at a ball an
     * opponent played toward its goal, comes out for the ball in its box unless it faces a penalty
     * (phase 1), and otherwise keeps its line level with the ball between the posts. Facing a
     * penalty, during the run-up the human side's keeper moves along its line with the keys (ky)
     * and the other goes to a spot it picks as the penalty is laid out (animation 33).
     */
    private void keep(int run, int ky) {
        Board b = board;
        boolean left = team == b.teamA;
        // A loose ball means no carrier, no Board action, and mode 3.
        boolean loose = b.activeUnit == null && b.action == 0 && b.mode == 3;
        // tryMove answers whether the keeper took the ball.
        if (loose && near(b.ballX, b.ballY, 12) && b.tryMove(this, false)) {
            return;
        }
        // (velX < 0) == left: the ball moves toward this keeper's goal, which is at x 0 for teamA.
        if (loose && b.attached != null && b.attached.team != team && b.velX != 0 && b.velX < 0 == left
                && near(b.ballX, b.ballY, 56)) {
            direction = Board.getDirection(b.ballX - x, b.ballY - y);
            step = 0;
            // Picks the dive: one animation when the ball is more than 40 units away; otherwise by
            // whether it is more than 8 units above, more than 8 below, or level.
            setAnim(b.distance > 10240 ? 23 : b.ballY < y - 2048 ? 20 : b.ballY > y + 2048 ? 21 : 22);
            moveType = 32;
            speed = 768;
            busy = frameTotal * TICKS;
            step();
            return;
        }
        // The boundaries are in whole units; the shift makes them position units.
        int box = b.boundaryX << 8;
        int mid = b.mapHeight << 7;
        // Comes out only while nobody or an opponent has the ball.
        if (phase == 0 && (left ? b.ballX < box : b.ballX > (b.mapWidth << 8) - box) && b.ballY > b.boundaryYMin << 8
                && b.ballY < b.boundaryYMax << 8 && (b.activeUnit == null || b.activeUnit.team != team)) {
            moveTo(b.ballX, b.ballY, run, -1);
        } else {
            if (animId == 33) {
                // A spot from 32 units above to 32 below the middle; animation 33 is dropped, so
                // the spot is picked once.
                spot = mid + (b.canvas.nextRandom(65) - 32 << 8);
                setAnim(0);
            }
            // Actions 29 and 30 are the penalty run-up; otherwise the keeper stays level with the
            // ball.
            int ty = b.action != 29 && b.action != 30 ? b.ballY : team == b.activeTeam ? y + (ky << 14) : spot;
            // Clamped to 32 units (8192) either side of the middle.
            moveTo(homeX, ty < mid - 8192 ? mid - 8192 : ty > mid + 8192 ? mid + 8192 : ty, run, -1);
        }
    }

    /**
     * A sliding tackle reaches the carrier: from in front (Board.canPassTo) it wins the ball as
     * often as the tackler's skill says; from the side or behind it is a foul four times in ten,
     * which Board turns into a free kick or a penalty (pendingAction, selectedSide, selectedIndex).
     * A carrier who loses the ball or is fouled falls, facing the tackler.
     */
    private void tackle(Player carrier) {
        Board b = board;
        contacted = true;
        // Front or not depends on the tackler's direction against the carrier's facing.
        boolean front = b.canPassTo(direction, carrier.facing, this);
        int roll = b.canvas.nextRandom(100);
        // From the front a skill of 70 wins 70 times in 100; a failed roll leaves the slide
        // running.
        if (front ? roll < skill : roll < 40) {
            carrier.setState(16);
            carrier.facing = Board.mirrorDirection(direction);
            if (front) {
                b.tryMove(this, true);
            } else {
                // Both are set to the tackler's side: 1 for teamA, 2 for teamB.
                b.pendingAction = b.selectedSide = team == b.teamA ? 1 : 2;
                b.selectedIndex = index;
            }
        }
    }

    /**
     * Runs toward (tx, ty) at pace with animation anim; with anim -1 it runs (1) while farther
     * than 40 units and goes half a unit slower walking (0) nearer, so that it can tackle. With no
     * pace, or within 4 units, it stands; unless it has the ball it then faces the ball.
     */
    private void moveTo(int tx, int ty, int pace, int anim) {
        if (anim < 0) {
            // Within 40 units it walks, at 128 (half a unit) slower.
            anim = near(tx, ty, 40) ? 0 : 1;
            pace -= anim == 0 ? 128 : 0;
        }
        // Within 4 units counts as arrived, so the unit does not jitter around its target.
        if (pace > 0 && !near(tx, ty, 4)) {
            direction = Board.getDirection(tx - x, ty - y);
            speed = pace;
            if (animId != anim) {
                setAnim(anim);
            }
            step();
        } else {
            // The carrier keeps the way it faces.
            if (board.activeUnit != this) {
                direction = Board.getDirection(board.ballX - x, board.ballY - y);
            }
            // Only the run stops; other animations play on while it stands.
            if (animId == 1) {
                setAnim(0);
            }
            updateFacing();
            animate(false);
        }
    }

    /** True while (px, py) lies within units whole units of the unit on both axes. */
    private boolean near(int px, int py, int units) {
        int r = units << 8;
        // A square, not a circle. The bounds are strict: exactly units away is not near.
        return px - x < r && x - px < r && py - y < r && y - py < r;
    }

    /**
     * Advances the animation (a walk or run only while the unit moves) and packs the frame with
     * the layer set that shows the ball in the unit's hands or at its feet while it has it.
     */
    private void animate(boolean moving) {
        // Walking (0), running (1) and animations 10, 11 and 13 advance only while the unit moves;
        // the rest always advance.
        if (moving || busy > 0 || animId > 1 && animId != 10 && animId != 11 && animId != 13) {
            step++;
        }
        // Step 7 gives frame 7 / 3 % 8 = 2. A keeper carrying the ball adds layer 2 << 8, giving
        // 514.
        packed = step / TICKS % frameTotal | (board.activeUnit == this ? kind + 1 : 0) << 8;
    }

    /** Moves the unit one frame along direction at speed, turns it and advances its animation. */
    public void step() {
        // The previous position is kept for Board.
        prevX = x;
        prevY = y;
        // At speed 384, direction 3 moves 384, and a diagonal moves 181 * 384 >> 8 = 271.
        x += DX[direction] * speed >> 8;
        y += DY[direction] * speed >> 8;
        updateFacing();
        animate(true);
    }

    /**
     * Ends the unit's step: once a one-off move has run out, the unit is back in plain play
     * (moveType 0, no tackle, animation 0).
     */
    public void clearFlags() {
        // busy 0 is left alone; the frame that brings it to 0 ends the move.
        if (busy > 0 && --busy == 0) {
            moveType = 0;
            // Only a tackle ends here; a booking (20) stays.
            if (action == 3) {
                action = 0;
            }
            setAnim(0);
        }
    }
}
