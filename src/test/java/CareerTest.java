import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The career jobs: the profile (modes 128 and 120), the trophies (127) and the tournament (140,
 * 141) with its matches, played through the real GameScreen, Dialog and Board.
 */
class CareerTest {

    @Test
    void profileIsPickedConfirmedKeptAfterRestartAndWipedOnlyAfterAsking() {
        GameScreen s = Game.toMainMenu();
        Game.choose(s, 120);
        assertTrue(Game.until(s, () -> s.gameState == 128 && s.ready), "no profile yet: the team grid");
        Game.press(s, '5');
        assertEquals(8, s.dialog.mode, "team 0 is not among the 16 of DEFGR");
        assertArrayEquals(s.wrapText(s.getText(213), s.width - 36, 1), s.dialog.helpLines);
        Game.press(s, -6);
        // Right, down and FIRE pick team 5 of the grid, as stateValues[8] then shows.
        Game.press(s, '6');
        Game.press(s, '8');
        Game.press(s, '5');
        assertTrue(Game.until(s, () -> s.gameState == 120 && s.ready), "the picked team is shown in my team");
        // stateValues[7] reads -1 while the picked profile is unconfirmed, 1 once it is confirmed
        // and 0 after the wipe.
        assertEquals(-1, s.stateValues[7]);
        assertEquals(5, s.stateValues[8]);
        assertEquals(s.getText(245), s.leftHint);
        Game.press(s, '6');
        Game.press(s, '6');
        Game.press(s, '8');
        Game.press(s, '4');
        Game.press(s, -6);
        assertTrue(Game.until(s, () -> s.gameState == 7 && s.ready), "the left soft key confirms");
        assertEquals(1, s.stateValues[7]);

        GameScreen t = toMenu(Game.restart());
        Game.choose(t, 120);
        assertEquals(8, t.dialog.mode, "a profile exists: asks first");
        Game.press(t, -7);
        assertTrue(Game.until(t, () -> t.gameState == 120 && t.ready));
        assertEquals(5, t.playerIcon);
        assertEquals(2, t.upgradeLevelA, "formation kept");
        assertEquals(6, t.upgradeLevelB, "tactic kept");
        Game.press(t, -7);
        assertTrue(Game.until(t, () -> t.gameState == 7 && t.ready));
        Game.choose(t, 120);
        Game.press(t, -6);
        assertTrue(Game.until(t, () -> t.gameState == 128 && t.ready));
        assertEquals(0, t.stateValues[7], "the old profile is wiped");
    }

    @Test
    void trophiesShowTheNoTrophiesMessageOrTheWonTrophy() {
        GameScreen s = profile();
        Game.choose(s, 120);
        Game.press(s, -7);
        Game.until(s, () -> s.gameState == 120 && s.ready);
        Game.press(s, '8');
        Game.press(s, '8');
        Game.press(s, '5');
        assertEquals(8, s.dialog.mode);
        String text = s.getText(204);
        assertArrayEquals(s.wrapText(text.substring(text.indexOf('*') + 1), s.width - 36, 1), s.dialog.helpLines);
        Game.press(s, -6);
        // The trophy bit is set by hand here; the champion run sets it through play and checks it.
        s.stateValues[52] |= 1;
        Game.press(s, '8');
        Game.press(s, '8');
        Game.press(s, '5');
        assertTrue(Game.until(s, () -> s.gameState == 127 && s.ready));
        assertArrayEquals(s.wrapText(s.getText(72), s.dialog.boxWidth2 - 16, 0), s.dialog.helpLines);
    }

    @Test
    void aTournamentMatchQuitToTheMenuResumesWithItsScoreAndMinuteAfterARestart() {
        GameScreen s = profile();
        startTournament(s);
        Game.press(s, '5');
        Game.press(s, '5');
        Game.press(s, '5');
        assertTrue(Game.until(s, () -> s.gameState == 200 && s.ready), "pairings, line-up, match");
        // On a timeout the message shows the clock the match reached.
        assertTrue(play(s, () -> Game.field(s, "timeText").equals("10:00")), "" + Game.field(s, "timeText"));
        Object score = Game.field(s, "scoreText");
        int opponent = s.selectedB;
        Game.press(s, -7);
        for (int i = 0; i < 5; i++) {
            Game.press(s, '8');
        }
        Game.press(s, '5');
        assertEquals(209, s.gameState);
        Game.press(s, -6);
        assertTrue(Game.until(s, () -> s.gameState == 7 && s.ready));

        GameScreen t = toMenu(Game.restart());
        Game.choose(t, 140);
        Game.until(t, () -> t.gameState == 140 && t.ready);
        Game.choose(t, 141);
        assertEquals(8, t.dialog.mode, "continue?");
        Game.press(t, -6);
        assertTrue(Game.until(t, () -> t.gameState == 200 && t.ready));
        assertEquals("10:00", Game.field(t, "timeText"));
        assertEquals(score, Game.field(t, "scoreText"));
        assertEquals(opponent, t.selectedB);
    }

    /** A match of mode 145 keeps its saved match in the block at 420, like the tournament's, and not in the table. */
    @Test
    void aMode145MatchLeavesTheTableAsItWasAndClearsItsSavedMatch() {
        GameScreen s = profile();
        startTournament(s);
        matchEnds(s, 2, 1);
        toMatch(s);
        // Mode 145 and a set first int at 420 are put in by hand; the match must clear 420 and
        // leave the 48 table ints as they were.
        s.stateValues[60] = 145;
        s.stateValues[420] = 1;
        int[] table = java.util.Arrays.copyOfRange(s.stateValues, 100, 148);
        assertTrue(play(s, () -> s.screenState == 214), "full time");
        for (int i = 0; i < 20 && s.gameState == 200; i++) {
            Game.frames(s, 20);
            Game.press(s, -6);
        }
        assertEquals(0, s.stateValues[420], "the finished match is not kept to be resumed");
        assertArrayEquals(table, java.util.Arrays.copyOfRange(s.stateValues, 100, 148), "the table");
    }

    @Test
    void aTournamentIsDrawnARoundIsPlayedAndTheTableHoldsTheCountedResults() {
        GameScreen s = profile();
        startTournament(s);
        assertEquals(300, s.dialog.nextMode, "the group table");
        assertEquals(1, s.dialog.cursor, "team 5 plays in group B");
        Game.press(s, '6');
        assertEquals(2, s.dialog.cursor, "right: group C");
        Game.press(s, '4');
        toMatch(s);
        assertTrue(play(s, () -> s.screenState == 214), "full time");
        int a = s.scoreA;
        int b = s.scoreB;
        assertTrue(afterMatch(s), "the result screen leads back to the tournament");
        assertEquals(303, s.dialog.nextMode, "the results of the round");
        // The expected row follows the played score: a 2:1 win gives {5, 1, 0, 0, 2, 1, 3}.
        assertArrayEquals(new int[] {5, a > b ? 1 : 0, a == b ? 1 : 0, a < b ? 1 : 0, a, b, a > b ? 3 : a == b ? 1 : 0}, row(s, 5));
        for (int k = 0; k < 16; k++) {
            int[] row = row(s, packed(s, k));
            assertEquals(1, row[1] + row[2] + row[3], "every team played once");
        }
        Game.press(s, '5');
        assertEquals(300, s.dialog.nextMode);
        assertEquals(2, s.stateValues[77], "the second round is next");
    }

    /**
     * The quarter-final goes to extra time and the shoot-out (see shootOut). The user only kicks,
     * with FIRE at changing moments: the penalties are all on target, so the shoot-out ends
     * through the keepers' saves.
     */
    @Test
    void aDrawnKnockoutMatchGoesToExtraTimeAndTheShootOutAndHasAWinner() {
        GameScreen s = shootOut();
        // Waits of 5 to 94 frames, moving by 37 modulo 90 each turn (42, 79, 26, ...), so FIRE
        // lands at different moments of each kick.
        for (int i = 0; i < 400 && s.screenState == 220; i++) {
            Game.frames(s, 5 + i * 37 % 90);
            Game.press(s, '5');
        }
        assertEquals(214, s.screenState, "the shoot-out ends");
        int a = s.scoreA;
        int b = s.scoreB;
        assertTrue(a != b, "the shoot-out has a winner");
        assertTrue(afterMatch(s));
        assertEquals(303, s.dialog.nextMode);
        // Team 5, first of group B, plays in slot 35 of the pair 34 and 35, whose winner goes to
        // slot 41; finding 5 in slot 40 or 41 means it went on.
        int winner = packed(s, 40) == 5 || packed(s, 41) == 5 ? 5 : s.selectedB;
        assertEquals(a > b ? 5 : s.selectedB, winner, "the winner of the shoot-out goes on");
    }

    /**
     * In the shoot-out the user's keeper is moved with the keys, first up his line, then along it
     * after the computer's aim; he saves the kick and the turn counts as missed.
     */
    @Test
    void theUsersKeeperMovedIntoThePathOfTheKickSavesIt() {
        GameScreen s = shootOut();
        Board board = (Board) Game.field(s, "board");
        // FIRE is pressed until an action 29 or 30 is led by a unit outside activeTeam, or the
        // shoot-out ends; which of the two actions it is picks the keeper and the aim field.
        for (int i = 0; i < 400 && (board.action == 29 || board.action == 30 ? board.activeUnit.team == board.activeTeam : s.screenState == 220); i++) {
            Game.press(s, '5');
        }
        Player keeper = board.action == 29 ? board.teamB[0] : board.teamA[0];
        String row = board.action == 29 ? "baseRow" : "bobX";
        int mid = keeper.y;
        int stage = (Integer) Game.field(s, "stageCount");
        s.keyPressed('2');
        Game.frames(s, 8);
        assertTrue(keeper.y < mid - 2048, "up moves the keeper along his line");
        int held = '2';
        for (int i = 0; i < 400 && board.action != 0; i++) {
            // The aim field is in whole units and keeper.y carries 8 more bits, so 40 there is
            // 10240. The dead zone of 512, two units, keeps the key from flipping every frame.
            int gap = ((Integer) Game.field(board, row) << 8) - keeper.y;
            int key = gap > 512 ? '8' : gap < -512 ? '2' : 0;
            // Release comes before press, and only on a change, so at most one direction key is
            // held.
            if (key != held && held != 0) {
                s.keyReleased(held);
            }
            if (key != held && key != 0) {
                s.keyPressed(key);
            }
            held = key;
            Game.frames(s, 1);
        }
        if (held != 0) {
            s.keyReleased(held);
        }
        boolean caught = false;
        // The turn is over once stageCount moves; the keeper only has to hold the ball on some
        // frame before that.
        for (int i = 0; i < 400 && (Integer) Game.field(s, "stageCount") == stage; i++) {
            caught |= board.activeUnit == keeper;
            Game.frames(s, 1);
        }
        assertTrue(caught, "the keeper has the ball");
        // markers is indexed by the turn number read before the kick.
        assertTrue(!((boolean[]) Game.field(s, "markers"))[stage], "the turn counts as missed");
    }

    @Test
    void eliminationEndsTheTournamentWithItsMessage() {
        GameScreen s = profile();
        startTournament(s);
        for (int round = 1; round <= 3; round++) {
            matchEnds(s, 0, 5);
        }
        assertEquals(100, s.stateValues[77], "last of its group: out");
        assertEquals(8, s.dialog.mode);
        assertArrayEquals(s.wrapText(s.getText(227), s.width - 36, 1), s.dialog.helpLines);
        Game.press(s, -6);
        assertTrue(Game.until(s, () -> s.gameState == 140 && s.ready));
        assertEquals(0, s.stateValues[58], "no tournament runs");
    }

    @Test
    void comingBackOffersToContinueOrToStartAnew() {
        GameScreen s = profile();
        startTournament(s);
        matchEnds(s, 1, 0);
        Game.press(s, -7);
        assertTrue(Game.until(s, () -> s.gameState == 140 && s.ready));
        Game.choose(s, 141);
        assertArrayEquals(s.wrapText(s.getText(42), s.width - 36, 1), s.dialog.helpLines, "continue?");
        Game.press(s, -6);
        assertTrue(Game.until(s, () -> s.gameState == 141 && s.ready));
        assertEquals(2, s.stateValues[77], "continued after the first round");
        Game.press(s, -7);
        assertTrue(Game.until(s, () -> s.gameState == 140 && s.ready));
        Game.choose(s, 141);
        Game.press(s, -7);
        assertArrayEquals(s.wrapText(s.getText(209), s.width - 36, 1), s.dialog.helpLines, "start anew?");
        Game.press(s, -6);
        assertTrue(Game.until(s, () -> s.gameState == 141 && s.ready));
        assertEquals(1, s.stateValues[77], "a new draw");
        assertArrayEquals(new int[] {5, 0, 0, 0, 0, 0, 0}, row(s, 5));
    }

    @Test
    void eachGroupTableIsOrderedByPointsThenGoalDifferenceThenGoals() {
        GameScreen s = profile();
        startTournament(s);
        int[][] results = {{2, 0}, {1, 1}, {0, 3}};
        for (int round = 1; round <= 3; round++) {
            matchEnds(s, results[round - 1][0], results[round - 1][1]);
            for (int group = 0; group < 4; group++) {
                int goals = 0;
                for (int place = 0; place < 4; place++) {
                    int[] row = row(s, packed(s, group * 4 + place));
                    assertEquals(round, row[1] + row[2] + row[3], "each team played each round");
                    assertEquals(3 * row[1] + row[2], row[6], "3 points a win, 1 a draw");
                    goals += row[4] - row[5];
                    if (place > 0) {
                        int[] above = row(s, packed(s, group * 4 + place - 1));
                        // Points weigh most, then goal difference, then goals for, each scaled so
                        // it outweighs the next while differences and goals stay under 100: 4
                        // points, difference -1 and 3 goals give 39903.
                        long key = row[6] * 10000L + (row[4] - row[5]) * 100 + row[4];
                        long keyAbove = above[6] * 10000L + (above[4] - above[5]) * 100 + above[4];
                        assertTrue(keyAbove >= key, "round " + round + ", group " + group + ", place " + place);
                    }
                }
                // Each match adds its goals to one team's difference and takes them from the
                // other's, so a group sums to zero.
                assertEquals(0, goals, "the goals of a group are scored and conceded in it");
            }
        }
        int[] own = row(s, 5);
        // 2:0, 1:1 and 0:3 give one win, one draw and one loss, 3 goals for, 4 against and 3 + 1 =
        // 4 points.
        assertArrayEquals(new int[] {5, 1, 1, 1, 3, 4, 4}, own, "the played results are counted");
    }

    @Test
    void theBracketIsFilledByTheWinnersUpToTheChampion() {
        GameScreen s = groupWinner();
        assertEquals(4, s.stateValues[77], "group winner: on to the quarter-finals");
        // Group times 4 plus place, in bracket order: 0 is A1, 5 is B2, 1 is A2, 4 is B1 and so
        // on, for slots 32 to 39.
        int[] firsts = {0, 5, 1, 4, 8, 13, 9, 12};
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(packed(s, firsts[slot]), packed(s, 32 + slot), "A1-B2, A2-B1, C1-D2, C2-D1");
        }
        int[] wins = new int[56];
        for (int stage = 5; stage <= 8; stage++) {
            for (int slot = 32; slot < 46; slot++) {
                int team = packed(s, slot);
                // Only bytes from 0 to 55 are looked up, so row is never asked for a negative
                // byte.
                if (team >= 0 && team < 56) {
                    // Wins are taken before the match, so the winner can be checked to have
                    // exactly one more afterwards.
                    wins[team] = row(s, team)[1];
                }
            }
            matchEnds(s, 2, 1);
            assertEquals(stage == 6 ? 7 : stage, s.stateValues[77]);
            // Quarter-finals pair slots 32 to 39 and send their winners to 40 to 43; semi-finals
            // pair 40 to 43 into 44 and 45. The final, stage 8, gets no pair check.
            int from = stage == 5 ? 32 : 40;
            for (int pair = 0; stage < 8 && from + 2 * pair < (stage == 5 ? 40 : 44); pair++) {
                int winner = packed(s, (stage == 5 ? 40 : 44) + pair);
                int a = packed(s, from + 2 * pair);
                int b = packed(s, from + 2 * pair + 1);
                assertTrue(winner == a || winner == b, "stage " + stage + ": the winner of its pair goes on");
                assertEquals(wins[winner] + 1, row(s, winner)[1], "stage " + stage + ": the winner won");
            }
            // Skipping 7 makes the three passes the quarter-final, the semi-final and the final;
            // after the semi-final stateValues[77] already reads 7.
            if (stage == 6) {
                stage++;
            }
        }
        assertEquals(301, s.dialog.nextMode);
        Game.press(s, '5');
        assertEquals(304, s.dialog.nextMode, "the champion screen");
        int points = s.stateValues[441];
        Game.press(s, '5');
        assertTrue(Game.until(s, () -> s.gameState == 140 && s.ready));
        assertEquals(1, s.stateValues[52] & 1, "the trophy");
        // Winning the final adds 750 to stateValues[441].
        assertEquals(points + 750, s.stateValues[441]);
        assertEquals(0, s.stateValues[58], "the tournament is over");
    }

    /**
     * While slot 58 holds 146, teams 6, 7 and 52 to 55 take no part: team 6 put in as the winner
     * of group C gives its quarter-final to the second of group D, and the tournament goes on.
     */
    @Test
    void anExcludedTeamInTheKnockoutGivesItsMatchToItsOpponent() {
        GameScreen s = groupWinner();
        s.stateValues[58] = 146;
        // Byte 0 of int 322 is k 8, the winner of group C, and byte 0 of int 329 is k 36, its
        // quarter-final slot; both become team 6 while the other bytes are kept.
        s.stateValues[322] = s.stateValues[322] & ~0xff | 6;
        s.stateValues[329] = s.stateValues[329] & ~0xff | 6;
        // k 13 is the second of group D, paired with the winner of group C in slots 36 and 37; the
        // winner of that pair lands in slot 42.
        int opponent = packed(s, 13);
        matchEnds(s, 2, 1);
        assertEquals(opponent, packed(s, 42), "D2 goes on to the semi-final");
        matchEnds(s, 2, 1);
        matchEnds(s, 2, 1);
        assertEquals(8, s.stateValues[77], "the final is played");
    }

    @Test
    void theTournamentSurvivesAnExitAtTheResultsAndANewStart() {
        GameScreen s = profile();
        startTournament(s);
        toMatch(s);
        s.scoreA = 1;
        s.scoreB = 0;
        // This is the shortcut of matchEnds, but the results of the round are left unconfirmed
        // when the game restarts; the restart must not count the round a second time.
        s.resetPending = true;
        s.changeState(s.stateValues[60]);
        assertTrue(Game.until(s, () -> s.gameState == 141 && s.ready && s.dialog.nextMode == 303));
        int[] table = java.util.Arrays.copyOfRange(s.stateValues, 100, 148);

        GameScreen t = toMenu(Game.restart());
        Game.choose(t, 140);
        Game.until(t, () -> t.gameState == 140 && t.ready);
        Game.choose(t, 141);
        Game.press(t, -6);
        assertTrue(Game.until(t, () -> t.gameState == 141 && t.ready));
        assertEquals(300, t.dialog.nextMode);
        assertEquals(2, t.stateValues[77], "the round is played once");
        assertArrayEquals(table, java.util.Arrays.copyOfRange(t.stateValues, 100, 148));
    }

    /**
     * From a fresh start, a tournament whose quarter-final is played with the score held level
     * from the last minute of each period on, and the opponent's tactic prompt falling due on the
     * final whistle: extra time, then the penalty shoot-out.
     */
    static GameScreen shootOut() {
        GameScreen s = groupWinner();
        toMatch(s);
        // level always returns true and is called for its effect: from minute 89 on the score goes
        // back to 0:0, so full time at minute 90 finds the match drawn.
        assertTrue(play(s, () -> level(s, 89) && (Integer) Game.field(s, "hourCounter") == 90 && s.screenState != 200), "full time");
        assertEquals(221, s.screenState, "a knockout draw: extra time");
        Game.set(s, "pendingTick", true);
        Game.set(s, "lastPromptMinute", 0);
        s.cursorCol = 0;
        // From minute 119 extra time is held level too, so the match must reach the shoot-out,
        // screen 220.
        assertTrue(play(s, () -> level(s, 119) && s.screenState == 220), "still level: the penalty shoot-out");
        return s;
    }

    /** From a fresh start, a tournament whose three group matches the profile's team has won 5:0. */
    static GameScreen groupWinner() {
        GameScreen s = profile();
        startTournament(s);
        for (int round = 1; round <= 3; round++) {
            matchEnds(s, 5, 0);
        }
        return s;
    }

    /** From a fresh start, a confirmed profile with team 5 (one of DEFGR), back at the main menu. */
    static GameScreen profile() {
        GameScreen s = Game.toMainMenu();
        Game.choose(s, 120);
        Game.until(s, () -> s.gameState == 128 && s.ready);
        Game.press(s, '6');
        Game.press(s, '8');
        Game.press(s, '5');
        Game.until(s, () -> s.gameState == 120 && s.ready);
        Game.press(s, -6);
        Game.until(s, () -> s.gameState == 7 && s.ready);
        return s;
    }

    /** From the main menu, a new tournament: its group table. */
    static void startTournament(GameScreen s) {
        Game.choose(s, 140);
        Game.until(s, () -> s.gameState == 140 && s.ready);
        Game.choose(s, 141);
        Game.until(s, () -> s.gameState == 141 && s.ready);
    }

    /**
     * From the group table or the bracket, the next match of the tournament through the pairings
     * and the line-up; the match is left at once as the result screen leaves it, with the score
     * a:b, and the results of the round are shown.
     */
    static void matchEnds(GameScreen s, int a, int b) {
        toMatch(s);
        s.scoreA = a;
        s.scoreB = b;
        s.resetPending = true;
        s.changeState(s.stateValues[60]);
        assertTrue(Game.until(s, () -> s.gameState == 141 && s.ready && s.dialog.nextMode == 303));
        Game.press(s, '5');
    }

    /** From the group table or the bracket on through the pairings and the line-up to the match. */
    static void toMatch(GameScreen s) {
        for (int i = 0; i < 4 && s.gameState != 200; i++) {
            Game.press(s, '5');
        }
        assertTrue(Game.until(s, () -> s.gameState == 200 && s.ready));
    }

    /** The standings row of a team, unpacked from stateValues 100 to 147: id, W, D, L, GF, GA, points. */
    static int[] row(GameScreen s, int team) {
        // Sixteen rows of three ints fill 100 to 147; a team without a row fails the test rather
        // than reading as zeros.
        for (int i = 100; i < 148; i += 3) {
            int a = s.stateValues[i];
            if ((a & 0xff) == team) {
                int b = s.stateValues[i + 1];
                // First int: id in bits 0-7, wins 8-15, draws 16-23, losses 24-31, with the
                // unsigned shift so the top byte never reads negative. Second int: goals for as a
                // signed short in the low half, goals against in the high half. Third int: points.
                // For example 0x01000205 is team 5 with 2 wins, 0 draws and 1 loss.
                return new int[] {team, a >> 8 & 0xff, a >> 16 & 0xff, a >>> 24, (short) b, b >> 16, s.stateValues[i + 2]};
            }
        }
        throw new AssertionError("team " + team + " is not in the tournament");
    }

    /**
     * Byte k of the groups and the bracket packed from stateValues 320: k &lt; 16 is group k / 4,
     * place k % 4; 16 + n is slot n of the bracket, where the quarter-finals take slots 16 to 23,
     * the semi-finals 24 to 27 and the final 28 and 29.
     */
    static int packed(GameScreen s, int k) {
        // Four bytes per int, lowest first: k 13 is byte 1 of stateValues[323]. The byte cast
        // sign-extends, so a 0xff byte reads as -1.
        return (byte) (s.stateValues[320 + k / 4] >> k % 4 * 8);
    }

    /** A restarted game answered through the sound question to the main menu. */
    static GameScreen toMenu(GameScreen s) {
        Game.until(s, () -> s.gameState == 5 && s.dialog != null && s.dialog.mode == 8);
        Game.press(s, -7);
        Game.until(s, () -> s.gameState == 7 && s.ready);
        return s;
    }

    /**
     * Runs match frames until the condition holds, false after 40000 frames. The match clock counts
     * one match second per tickDelay milliseconds of wall time; before each frame its last tick is
     * set back by that much, so that each frame counts one match second. The controlled side stays
     * idle: the only keys are the left soft key every 100 frames through the breaks and FIRE for a
     * kick-off the clock waits for.
     */
    static boolean play(GameScreen s, java.util.function.BooleanSupplier condition) {
        int waiting = 0;
        for (int i = 0; i < 40000; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Putting lastTick back by tickDelay + 1 ms makes the next frame see more than
            // tickDelay elapsed, so it counts one match second.
            Game.set(s, "lastTick", System.currentTimeMillis() - (Integer) Game.field(s, "tickDelay") - 1);
            Game.frames(s, 1);
            // Counts the frames with input released outside the shoot-out; a frame with input held
            // resets the count. On every 100th such frame FIRE is pressed on screen 200 and the
            // left soft key elsewhere.
            waiting = (Boolean) Game.field(s, "inputReleased") && s.screenState != 220 ? waiting + 1 : 0;
            if (waiting % 100 == 99) {
                Game.press(s, s.screenState == 200 ? '5' : -6);
            }
        }
        System.out.println("play: stopped at " + Game.field(s, "timeText") + " " + Game.field(s, "scoreText") + ", state "
                + s.gameState + "/" + s.screenState + ", overlay " + Game.field(s, "activeScreen") + ", scrolling "
                + Game.field(s, "scrolling"));
        return false;
    }

    /**
     * From the given minute on, sets the score of the match back to 0:0, as if no goal had been
     * scored; always true.
     */
    static boolean level(GameScreen s, int minute) {
        if ((Integer) Game.field(s, "hourCounter") >= minute) {
            Board board = (Board) Game.field(s, "board");
            s.scoreA = 0;
            s.scoreB = 0;
            board.setCount(5, true, 0);
            board.setCount(5, false, 0);
        }
        return true;
    }

    /** From the result screen, the left soft key through the statistics back to the tournament. */
    static boolean afterMatch(GameScreen s) {
        for (int i = 0; i < 20 && s.gameState == 200; i++) {
            Game.frames(s, 20);
            Game.press(s, -6);
        }
        return Game.until(s, () -> s.gameState == 141 && s.ready);
    }
}
