/*
 * Runs stubs/RankingServer.java as a child Java process on port 8103 and drives the game's online
 * menu against it. add() seeds scores as the game does: the query is encoded with the build key
 * inside a payload, which is encoded with the game key and fetched from add.php. The game's own
 * requests run on Controller's thread, and answer() waits for them. The port is probed before each
 * test, which is skipped when the port is taken, and any server process is destroyed and reaped
 * after it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The online ranking against the stand-in server stubs/RankingServer.java, started by the test
 * on the port of Ranking-URL in game.jad.
 */
class OnlineTest {

    private static final int PORT = 8103;
    private Process server;

    @BeforeEach
    void portIsFree() {
        // Binding the loopback port with a backlog of 1 and closing it at once shows that it is
        // free; a failure skips the test through assumeTrue instead of failing it.
        try (ServerSocket socket = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            // free
        } catch (Exception e) {
            assumeTrue(false, "port " + PORT + " of game.jad is taken");
        }
    }

    @AfterEach
    void stopServer() throws Exception {
        if (server != null) {
            // waitFor after destroy lets the process end, so the port is free for the next test's
            // probe.
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void sendGetsItsRankFromTheServer() throws Exception {
        startServer();
        // One score of 300 goes in first, so the user's 120 points rank second, and the reply must
        // end in " 2".
        add("ZED  ", 300);
        GameScreen screen = toOnlineMenu(120);
        enterNameAndPhone(screen);
        Game.press(screen, -6);
        answer(screen);
        assertEquals(8, screen.dialog.mode, "the reply shows as a message");
        assertEquals(screen.getText(140) + " 2", String.join(" ", screen.dialog.helpLines).trim());
        Game.press(screen, -6);
        assertEquals(500, screen.dialog.mode, "the message returns to the online menu");
    }

    @Test
    void topListShowsWhatWasSent() throws Exception {
        startServer();
        // The scores go in lowest first, and the top list must come back highest first, names and
        // points in step.
        add("CAB  ", 120);
        add("ZED  ", 300);
        GameScreen screen = toOnlineMenu(0);
        Game.choose(screen, 502);
        assertEquals(8, screen.dialog.mode, "the question comes first");
        Game.press(screen, -6);
        answer(screen);
        assertEquals(503, screen.dialog.mode);
        assertArrayEquals(new String[] {"ZED  ", "CAB  "}, screen.itemNames);
        assertArrayEquals(new int[] {300, 120}, screen.itemCounts);
    }

    @Test
    void nicknameAndPhoneAreKeptAfterANewStart() {
        // No server runs here; the question is answered with -7, and the new screen must load the
        // nickname and phone from the record store.
        GameScreen screen = toOnlineMenu(120);
        enterNameAndPhone(screen);
        Game.press(screen, -7);
        GameScreen again = Game.restart();
        Game.until(again, () -> again.gameState == 5 && again.ready);
        assertEquals("CAB  ", again.itemText);
        assertEquals("01234567890", again.labelText);
    }

    @Test
    void failedRequestEndsInTheOnlineMenu() {
        // With no server listening the request fails, and both the dialog and the state must end
        // at 500, the online menu.
        GameScreen screen = toOnlineMenu(0);
        Game.choose(screen, 502);
        Game.press(screen, -6);
        answer(screen);
        assertEquals(500, screen.dialog.mode);
        assertEquals(500, screen.gameState);
    }

    /** Starts the stand-in server and waits until it listens. */
    private void startServer() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // The java launcher runs the server as a single source file with the port and the jad
        // path; stderr is merged, so the first line read is its start message.
        server = new ProcessBuilder(java, "stubs/RankingServer.java", String.valueOf(PORT), "game.jad")
                .redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, which must say it is listening.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), "the stand-in server starts: " + line);
    }

    /** Sends a score to the server as the game encodes it. */
    private static void add(String name, int points) throws Exception {
        GameScreen screen = Game.start();
        Controller client = screen.app;
        // The query holds the points, the name, the phone used in every test and an empty t, which
        // the payload then carries as d beside the build name.
        String query = "p=" + points + "&n=" + name + "&pn=01234567890&t=";
        String payload = "b=" + client.config.buildName + "&d=" + Controller.encode(query, client.config.buildKey);
        new URL(screen.midlet.getAppProperty("Ranking-URL") + "add.php?g=103&d="
                + Controller.encode(payload, client.config.gameKey)).openStream().close();
    }

    /** From a new start, with a profile and the given ranking points, opens the online menu. */
    private static GameScreen toOnlineMenu(int points) {
        GameScreen screen = Game.toMainMenu();
        // Profile flag 7 and ranking points 441 are written straight into the screen's state, and
        // changeState(7) shows the menu again with them.
        screen.stateValues[7] = 1;
        screen.stateValues[441] = points;
        screen.changeState(7);
        Game.until(screen, () -> screen.gameState == 7 && screen.ready);
        Game.choose(screen, 500);
        Game.until(screen, () -> screen.gameState == 500 && screen.ready);
        return screen;
    }

    /** Sends: types the nickname CAB and the phone 01234567890, up to the question. */
    private static void enterNameAndPhone(GameScreen screen) {
        Game.choose(screen, 501);
        assertEquals(507, screen.dialog.mode, "no nickname yet: the nickname entry");
        Game.press(screen, -6);
        // The nickname starts blank, and -6 on a blank first letter leaves the entry open.
        assertEquals(507, screen.dialog.mode, "a blank first letter is refused");
        int up = screen.getKeyCode(Canvas.UP);
        int right = screen.getKeyCode(Canvas.RIGHT);
        // Each letter is stepped up from blank with UP, then RIGHT moves on: three ups give C, one
        // A and two B, so the name is CAB padded to five with spaces.
        for (String letters : new String[] {"CCC", "A", "BB"}) {
            for (int i = 0; i < letters.length(); i++) {
                Game.press(screen, up);
            }
            Game.press(screen, right);
        }
        Game.press(screen, -6);
        assertEquals(506, screen.dialog.mode, "the phone entry follows");
        // Digits 0 to 9 and then 0 make eleven; before the eleventh, -6 must be refused, and ten
        // frames after each digit let the entry move on.
        for (int i = 0; i < 11; i++) {
            if (i == 10) {
                Game.press(screen, -6);
                assertEquals(506, screen.dialog.mode, "ten digits are not enough");
            }
            Game.press(screen, Canvas.KEY_NUM0 + i % 10);
            Game.frames(screen, 10);
        }
        Game.press(screen, -6);
        assertEquals(8, screen.dialog.mode, "the question");
        assertEquals("CAB  ", screen.itemText);
        assertEquals("01234567890", screen.labelText);
    }

    /** Runs frames until the request starts (the reply waits for the frame lock), then waits for it. */
    private static void answer(GameScreen screen) {
        // The lock is held only while frames run, so the new request thread blocks on it and is
        // released before the join, which waits up to 20 seconds and requires completed.
        Thread before = screen.app.thread;
        synchronized (screen.frameLock) {
            assertTrue(Game.until(screen, () -> screen.app.thread != before), "the request starts");
        }
        try {
            screen.app.thread.join(20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertTrue(screen.app.completed, "the request ends");
    }
}
