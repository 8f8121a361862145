/*
 * Walks the main menu's items through open(), which checks that the item is listed, moves to it
 * with Game.choose and waits until gameState equals the item's mode. Options are changed with left
 * and right on rows picked with down. The kept-options test reads them back on a new screen made
 * by Game.restart over the same record store, then times the match clock against real time. The
 * match tests reach a friendly from the options through the main menu, the team pick and the
 * line-up.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Help, options, about and exit from the main menu, and the options kept in the record store.
 * "Yes" to the exit question ends the MIDlet that the whole test run shares, so it is checked in
 * the window only.
 */
class MenusTest {

    @Test
    void helpScrollsAndGoesBack() {
        GameScreen screen = Game.toMainMenu();
        // Mode 150 is the help item, and its first line must open the text with id 201.
        open(screen, 150);
        assertTrue(screen.getText(201).startsWith(screen.dialog.helpLines[0]), "the help text shows");
        Game.press(screen, '8');
        Game.press(screen, '8');
        // cursor counts the lines scrolled, so two downs give 2 and one up takes it back to 1.
        assertEquals(2, screen.dialog.cursor, "down scrolls the text");
        Game.press(screen, '2');
        assertEquals(1, screen.dialog.cursor, "up scrolls it back");
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.ready), "back returns to the menu");
    }

    @Test
    void optionsShowSoundAndControls() throws Exception {
        GameScreen screen = Game.toMainMenu();
        open(screen, 160);
        // The rows are walked down with '8': level, match length, sound, and then the controls
        // entry, opened with '5'.
        Game.press(screen, '6');
        assertEquals(2, screen.level, "right on the level row shows the next level");
        Game.press(screen, '8');
        Game.press(screen, '4');
        assertEquals(3, screen.difficulty, "left on the match length row goes from 5 to 3 minutes");
        Game.press(screen, '8');
        Game.press(screen, '6');
        assertEquals(0, Game.field(screen, "trackIndex"), "sound on starts the menu music");
        Game.press(screen, '4');
        assertEquals(-1, Game.field(screen, "trackIndex"), "sound off stops it");
        Game.press(screen, '8');
        Game.press(screen, '5');
        assertTrue(Game.until(screen, () -> screen.dialog.mode == 166 && screen.ready), "the controls open");
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.dialog.mode == 160 && screen.ready), "back returns to the options");
        // On return the options cursor must still be on the controls entry, mode 166.
        assertEquals(166, screen.dialog.commands[screen.dialog.commandIndex]);
    }

    @Test
    void keptOptionsAreReadAfterARestartAndSetTheMatchClock() throws Exception {
        GameScreen first = Game.toMainMenu();
        open(first, 160);
        // A left on the level row and a left on the match length row give level 0 and 3 minutes,
        // values the restarted screen must read from the record store.
        Game.press(first, '4');
        Game.press(first, '8');
        Game.press(first, '4');

        // restart, unlike fresh, keeps the record store, so the sound question is answered again
        // to reach the menu.
        GameScreen screen = Game.restart();
        assertTrue(Game.until(screen, () -> screen.gameState == 5 && screen.dialog != null && screen.dialog.mode == 8));
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.ready));
        open(screen, 160);
        assertEquals(0, screen.level, "the level is kept");
        assertEquals(3, screen.difficulty, "the match length is kept");

        friendlyFromOptions(screen);
        // Once the match starts, '5' is pressed up to 400 times while inputReleased stays true.
        for (int i = 0; i < 400 && (Boolean) Game.field(screen, "inputReleased"); i++) {
            Game.press(screen, '5');
        }
        // lastTick is not cleared here, so the 15 frames each wait one real frame time and the
        // clock runs at its own speed.
        int start = matchSeconds(screen);
        for (int i = 0; i < 15; i++) {
            Game.frames(screen, 1);
            Game.pause(1);
        }
        // 3 minutes for 90 make 33 ms a match second: about two seconds a frame.
        assertTrue(matchSeconds(screen) - start > 22, "the clock runs at the speed of a 3-minute match");
    }

    @Test
    void theLevelOfTheOptionsStillStrengthensTheOpponentAfterHalfTime() {
        GameScreen screen = Game.toMainMenu();
        open(screen, 160);
        Game.press(screen, '6');
        friendlyFromOptions(screen);
        Board board = (Board) Game.field(screen, "board");
        Object home = Game.field(board, "homeRating");
        Object away = Game.field(board, "awayRating");
        // The same loop as MatchTest's play: lastTick is cleared every frame and FIRE is pressed
        // at kick-off until half time, screenState 216.
        for (int i = 0; i < 20000 && screen.screenState != 216; i++) {
            Game.set(screen, "lastTick", 0L);
            if (board.action == 1 || board.action == 2) {
                Game.press(screen, '5');
            } else {
                Game.frames(screen, 1);
            }
        }
        // Seventeen frames of walk-off, then one FIRE for the statistics and one for the second
        // half.
        Game.frames(screen, 17);
        Game.press(screen, '5');
        Game.press(screen, '5');
        assertEquals(200, screen.screenState, "the second half");
        // Each rating must move with its side, so home and away swap.
        assertEquals(away, Game.field(board, "homeRating"), "the sides change, each with its rating");
        assertEquals(home, Game.field(board, "awayRating"));
    }

    @Test
    void aboutShowsTheVersion() {
        GameScreen screen = Game.toMainMenu();
        open(screen, 170);
        // The version comes from the MIDlet-Version property of game.jad, which restart copies
        // into screen.version.
        assertTrue(String.join(" ", screen.dialog.helpLines).contains("Version 1.0.0"), "the version of game.jad shows");
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.ready), "back returns to the menu");
    }

    @Test
    void exitAsksAndNoReturnsToTheMenu() {
        GameScreen screen = Game.toMainMenu();
        open(screen, 180);
        // Mode 8 is the yes/no question, and -7 answers no.
        assertEquals(8, screen.dialog.mode, "the question shows");
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.dialog.mode == 7 && screen.ready),
                "no returns to the menu");
    }

    /** From the main menu, moves to the item that leads to mode, selects it and waits until its screen has opened. */
    /** From the options back to the main menu, then through the team pick and the line-up into a friendly. */
    private static void friendlyFromOptions(GameScreen screen) {
        Game.press(screen, -7);
        assertTrue(Game.until(screen, () -> screen.gameState == 7 && screen.ready));
        open(screen, 190);
        Game.press(screen, '5');
        Game.press(screen, '6');
        Game.press(screen, '5');
        assertTrue(Game.until(screen, () -> screen.dialog.mode == 191 && screen.ready));
        Game.press(screen, '5');
        assertTrue(Game.until(screen, () -> screen.gameState == 200 && screen.ready), "the match starts");
    }

    /**
     * Game.choose scans commands until it finds mode, so the item is first checked to be there.
     */
    private static void open(GameScreen screen, int mode) {
        assertTrue(java.util.Arrays.stream(screen.dialog.commands).anyMatch(command -> command == mode), "the menu holds the item");
        Game.choose(screen, mode);
        // The screen is open when gameState equals the item's mode, ready is set and the flashing
        // has ended.
        assertTrue(Game.until(screen, () -> screen.gameState == mode && screen.ready && !screen.flashing));
    }

    /**
     * Match minutes are held in hourCounter, so minutes times 60 plus seconds gives match seconds;
     * 12:30 gives 750.
     */
    private static int matchSeconds(GameScreen screen) throws Exception {
        return (Integer) Game.field(screen, "hourCounter") * 60 + (Integer) Game.field(screen, "secondCounter");
    }
}
