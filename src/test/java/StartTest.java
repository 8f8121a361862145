/*
 * Drives a fresh game from launch through the sound question and the intro to the main menu,
 * waiting on each screen state and dialog mode in turn. It then checks the menu's items against
 * seven screen texts in a fixed order.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startsThroughSoundQuestionAndIntroToMainMenu() {
        GameScreen screen = Game.start();
        assertTrue(Game.waitFor(() -> screen.gameState == 5 && screen.dialog != null && screen.dialog.mode == 8),
                "the sound question shows");
        Game.key(screen, -7);
        assertTrue(Game.waitFor(() -> screen.dialog.mode == 6), "the intro follows the answer");
        assertTrue(Game.waitFor(() -> screen.dialog.mode == 7 && screen.gameState == 7), "the main menu follows");
        // The expected order is not ascending by text index: 6 sits between 3 and 4.
        String[] expected = {screen.getText(3), screen.getText(6), screen.getText(4), screen.getText(7),
            screen.getText(8), screen.getText(9), screen.getText(10)};
        assertArrayEquals(expected, screen.dialog.items);
    }
}
