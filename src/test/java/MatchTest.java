/*
 * Drives friendly matches through Game's frame helpers, and reads and moves the private Board
 * through reflection. kickOff() goes from the main menu through the team pick and the line-up to
 * kick-off. Each test then places units and the ball and runs frames until a board action or
 * screen state shows the outcome. play() speeds the clock by clearing lastTick before every frame
 * and presses FIRE whenever the board waits in action 1 or 2. take() and kick() hand the ball over
 * through Board.tryMove and setTarget, so the board itself records possession and the kick.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/**
 * The friendly match as a user plays it, from the main menu to its result, the pause list, and the
 * rules of play the match rests on. GameScreen keeps its board and clock private; the test reads
 * them, and runs the clock on (one match second or more a frame) by moving its last tick back.
 */
class MatchTest {

    /**
     * The game's action key: a short press passes and a held press shoots, as the run, pass and
     * shot test checks.
     */
    private static final int FIRE = '5';

    @Test
    void friendlyPlaysToHalfTimeAndTheResultAndReturnsToTheMainMenu() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        Player[] human = board.activeTeam;
        // Half time is screenState 216, and the clock shown must stop at exactly 45:00, not a
        // second past it.
        assertTrue(play(screen, () -> screen.screenState == 216), "half time comes");
        assertEquals("45:00", Game.field(screen, "timeText"));
        assertEquals(27, board.action, "the teams walk off");
        // Seventeen frames let the walk-off run before FIRE is taken; the first press shows the
        // statistics and the second starts the second half.
        Game.frames(screen, 17);
        Game.press(screen, FIRE);
        assertTrue((Boolean) Game.field(screen, "menuOpened"), "the statistics show");
        Game.press(screen, FIRE);
        // The second half keeps the same Board object, and only activeTeam moves to the other
        // array, which is how the change of sides shows.
        assertSame(board, board(screen));
        assertNotSame(human, board.activeTeam, "the sides change");
        assertTrue(play(screen, () -> screen.screenState == 214), "full time comes");
        assertEquals("90:00", Game.field(screen, "timeText"));
        // scoreA and scoreB must equal the board's count(5, …) for true and false, so the shown
        // score and the board's tally can never differ.
        assertEquals(board.count(5, true), screen.scoreA, "the result is the goals the board counted");
        assertEquals(board.count(5, false), screen.scoreB);
        assertTrue(board.count(2, true) > 0 && board.count(2, false) > 0, "possession was counted for both sides");
        assertTrue(Game.until(screen, () -> (Boolean) Game.field(screen, "menuOpened")), "the statistics show");
        Game.press(screen, FIRE);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.ready), "back to the main menu");
    }

    @Test
    void addedTimeDrawnToStartAt45_00StartsOnceAndHalfTimeFollowsIt() {
        GameScreen screen = kickOff();
        // Added time is set to begin at 45:00 exactly; half time must still come, and the clock
        // must still read 45:00 when it does.
        Game.set(screen, "targetHour", 45);
        Game.set(screen, "targetMinute", 0);
        assertTrue(play(screen, () -> screen.screenState == 216), "half time comes");
        assertEquals("45:00", Game.field(screen, "timeText"));
    }

    @Test
    void pauseListChangesOfFormationAndTacticReachTheBoard() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        // The expected values are the next formation and the next style, wrapping at 10 and 7;
        // tokenA 9, for example, expects formation 0.
        int formation = (screen.tokenA + 1) % 10;
        int style = (screen.tokenStyle + 1) % 7;
        // -7 opens the pause list, state 202; two downs and a right change one row, one more down
        // and a right change the next, and -7 closes the list.
        Game.press(screen, -7);
        assertEquals(202, screen.gameState, "the pause list opens");
        Game.press(screen, '8');
        Game.press(screen, '8');
        Game.press(screen, '6');
        Game.press(screen, '8');
        Game.press(screen, '6');
        Game.press(screen, -7);
        assertEquals(200, screen.gameState, "back to the match");
        assertEquals(style, board.activeTeam == board.teamA ? board.teamAStyle : board.teamBStyle);
        // Table P holds 77 bytes per formation and 3 per unit. The first byte of a unit is taken
        // as hundredths of the pitch height and shifted into 8-bit fixed point: a byte of 40 on a
        // mapHeight of 500 gives 200 << 8.
        DataReader table = screen.openReader("P");
        for (int i = 0; i < board.playerCount; i++) {
            table.position = formation * 77 + i * 3;
            assertEquals(table.readByte() * board.mapHeight / 100 << 8, board.activeTeam[i].homeY, "home of unit " + i);
        }
    }

    @Test
    void theUserRunsWithTheKeysPassesWithATapAndShootsWithAHold() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        Player unit = board.activeTeam[7];
        // Positions are fixed point with 8 fraction bits; team A attacks the goal at x = mapWidth
        // << 8 and team B the one at 0.
        int goal = board.activeTeam == board.teamA ? board.mapWidth << 8 : 0;
        for (int i = 0; i < board.playerCount; i++) {
            // Every defender is put on the far side of the pitch from that goal, so none can reach
            // the run, the pass or the shot.
            board.defendingPlayers[i].x = goal == 0 ? 900 << 8 : 50 << 8;
        }
        take(board, unit, 475 << 8, 100 << 8);
        // Three frames settle the unit on the ball before its start position is noted.
        Game.frames(screen, 3);
        int x = unit.x;
        int y = unit.y;
        screen.keyPressed('6');
        Game.frames(screen, 20);
        screen.keyReleased('6');
        assertSame(unit, board.activeUnit, "the unit keeps the ball");
        // Holding right for 20 frames must raise both x and y, since screen right runs diagonally
        // across the pitch axes.
        assertTrue(unit.x > x && unit.y > y, "right on the screen runs along both pitch axes");
        Game.press(screen, FIRE);
        // After a tap the passer stays recorded in attached while control has moved to another
        // unit.
        assertSame(unit, board.attached, "a tap passes");
        assertNotSame(unit, board.activeUnit);
        // The unit gets the ball again 150 pitch units in front of the goal it attacks, halfway
        // up, as mapHeight << 7 is half of mapHeight << 8.
        take(board, unit, goal == 0 ? 150 << 8 : (board.mapWidth - 150) << 8, board.mapHeight << 7);
        int shots = board.count(4, true);
        // FIRE held for 16 frames must shoot, not pass: count(4, true) rises by one and velX
        // points toward the goal.
        screen.keyPressed(FIRE);
        Game.frames(screen, 16);
        screen.keyReleased(FIRE);
        Game.frames(screen, 3);
        assertEquals(shots + 1, board.count(4, true), "holding FIRE near the goal shoots");
        assertTrue(goal == 0 ? board.velX < 0 : board.velX > 0, "at the goal");
    }

    @Test
    void aPassAcrossAnOpponentChangesPossession() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        Player passer = board.activeTeam[6];
        Player opponent = board.defendingPlayers[6];
        // The opponent stands at x 500 on the line y 200, between the passer at 460 and the target
        // at 600, so the low ball runs straight into it.
        int y = 200 << 8;
        opponent.x = 500 << 8;
        opponent.y = y;
        kick(screen, passer, 460 << 8, y, 600 << 8, y);
        assertTrue(Game.until(screen, () -> board.activeUnit != null), "someone takes the ball");
        assertSame(opponent, board.activeUnit, "the opponent in the way takes it");
        int counted = board.count(2, false);
        Game.frames(screen, 10);
        assertTrue(board.count(2, false) > counted, "possession time goes to the other side");
    }

    @Test
    void aShotIntoTheLeftGoalCountsForTeamBAndTeamAKicksOff() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        for (int i = 0; i < board.playerCount; i++) {
            board.teamA[i].x = 800 << 8;
        }
        // own is true exactly when the user plays team B; count(5, own) is read before the shot
        // and must be one higher after it.
        boolean own = board.activeTeam == board.teamB;
        int goals = board.count(5, own);
        int y = board.mapHeight << 7;
        kick(screen, board.teamB[9], 140 << 8, y, 0, y);
        assertTrue(Game.until(screen, () -> board.action == 15), "the ball goes in");
        // After the ball goes in, action 15, the board must show actionCode 21 and the celebration
        // flag, then go back to action 1 for the restart.
        assertEquals(21, board.actionCode);
        assertEquals(goals + 1, board.count(5, own), "team B scores");
        assertEquals(board.count(5, true), screen.scoreA, "the score shows it");
        assertTrue((Boolean) Game.field(screen, "buttonHeld"), "the goal is celebrated");
        assertTrue(Game.until(screen, () -> board.action == 1), "team A kicks off");
    }

    @Test
    void theBallOutGivesTheRestartToTheSideThatDidNotPlayItLast() {
        GameScreen screen = kickOff();
        Board board = board(screen);
        int top = 0;
        int right = board.mapWidth << 8;
        // The kick crosses the top line at y 0 with team A last on the ball, so team B must take
        // the throw-in on that line.
        kick(screen, board.teamA[5], 400 << 8, 6 << 8, 420 << 8, -100 << 8);
        assertTrue(Game.until(screen, () -> board.action == 4), "a throw-in");
        assertSame(board.teamB, board.activeUnit.team, "for team B");
        assertEquals(top, board.activeUnit.y, "on the top line");
        // Each restart has to be taken before the next kick is set up, or the board would still be
        // in the dead-ball action.
        playOn(screen);
        // Over the right line, the same kick by team A must give team B's keeper a goal kick, and
        // by team B a corner for team A from x = mapWidth << 8.
        kick(screen, board.teamA[9], 800 << 8, 20 << 8, right + (100 << 8), 20 << 8);
        assertTrue(Game.until(screen, () -> board.action == 12), "a goal kick");
        assertSame(board.teamB[0], board.activeUnit, "taken by team B's keeper");
        playOn(screen);
        kick(screen, board.teamB[5], 800 << 8, 20 << 8, right + (100 << 8), 20 << 8);
        assertTrue(Game.until(screen, () -> board.action == 7), "a corner");
        assertSame(board.teamA, board.activeUnit.team, "for team A");
        assertEquals(right, board.activeUnit.x, "from the corner");
    }

    @Test
    void theComputersKeeperChoosesTheGoalKickByTheTeammateItGoesTo() {
        GameScreen screen = kickOff();
        // Kick-off is repeated until the user has team A, so team B is the computer's side.
        while (board(screen).activeTeam != board(screen).teamA) {
            screen = kickOff();
        }
        Board board = board(screen);
        int right = board.mapWidth << 8;
        kick(screen, board.teamA[9], 800 << 8, 20 << 8, right + (100 << 8), 20 << 8);
        assertTrue(Game.until(screen, () -> board.action == 12), "a goal kick for the computer's team B");
        // Until the keeper starts a kick animation, each frame holds team B's outfield units, 1
        // and up, at x 850, for at most 100 frames.
        for (int i = 0; i < 100 && board.animId < 0; i++) {
            for (int j = 1; j < board.playerCount; j++) {
                board.teamB[j].x = 850 << 8;
            }
            Game.frames(screen, 1);
        }
        assertTrue(board.animId >= 0, "the keeper kicks");
        assertTrue(board.aimTarget.x > right * 2 / 3, "to a teammate in his own third");
        // cooldownB 1 is the kick type this board stores for a near teammate.
        assertEquals(1, Game.field(board, "cooldownB"), "the kick type for a near teammate");
    }

    /** From the main menu through the team pick and the line-up into a match, after its kick-off. */
    private static GameScreen kickOff() {
        GameScreen screen = Game.toMainMenu();
        Game.press(screen, FIRE);
        assertTrue(Game.until(screen, () -> screen.gameState == 190 && screen.ready && !screen.flashing), "team pick");
        Game.press(screen, FIRE);
        Game.frames(screen, 8);
        Game.press(screen, FIRE);
        assertTrue(Game.until(screen, () -> screen.dialog.mode == 191), "line-up");
        // FIRE is pressed every 8 frames until state 200, however many line-up steps there are.
        while (screen.gameState != 200) {
            Game.press(screen, FIRE);
            Game.frames(screen, 8);
        }
        assertTrue(Game.until(screen, () -> board(screen).action == 1 || board(screen).action == 2),
                "the teams walk on");
        // In action 1 or 2 the board waits for the user's kick-off; one FIRE must start open play,
        // action 0.
        Game.press(screen, FIRE);
        assertTrue(Game.until(screen, () -> board(screen).action == 0), "kick-off");
        return screen;
    }

    /** Plays frames with the clock running until the condition holds; the user kicks off. */
    private static boolean play(GameScreen screen, BooleanSupplier condition) {
        // At most 20000 frames; clearing lastTick makes each frame see a long gap, so the clock
        // runs at least one match second.
        for (int i = 0; i < 20000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Game.set(screen, "lastTick", 0L);
            Board board = board(screen);
            // Here the board waits for the user's kick-off, so FIRE is pressed in place of a plain
            // frame.
            if (board.action == 1 || board.action == 2) {
                Game.press(screen, FIRE);
            } else {
                Game.frames(screen, 1);
            }
        }
        return false;
    }

    /** Plays until the match is in open play again, tapping FIRE now and then for the user. */
    private static void playOn(GameScreen screen) {
        // Each round is 29 frames plus the two frames of press, 31 in all, for at most 1000
        // rounds.
        for (int i = 0; i < 1000 && board(screen).action != 0; i++) {
            Game.frames(screen, 29);
            Game.press(screen, FIRE);
        }
    }

    /** Puts the ball at unit's feet at (x, y) and has it kick a low ball toward (tx, ty). */
    private static void kick(GameScreen screen, Player unit, int x, int y, int tx, int ty) {
        Board board = board(screen);
        take(board, unit, x, y);
        // The same fixed arguments are used in every test, so only the positions differ between
        // scenarios.
        board.setTarget(tx, ty, 384, 2, 0, false);
    }

    /** Gives unit the ball at its feet at (x, y). */
    private static void take(Board board, Player unit, int x, int y) {
        unit.x = board.ballX = x;
        unit.y = board.ballY = y;
        // distance is cleared and tryMove runs with true, so the board's own move check settles
        // the ball on unit.
        board.distance = 0;
        board.tryMove(unit, true);
    }

    /**
     * The board is private to GameScreen and is read through Game.field on each call.
     */
    private static Board board(GameScreen screen) {
        return (Board) Game.field(screen, "board");
    }
}
