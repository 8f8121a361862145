import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The online ranking client. request(path) fetches the ranking server's base URL plus path on
 * a thread of its own and hands the reply to GameScreen.handleResponse, between two frames of
 * the game thread. The base URL and keys are the application properties Ranking-URL,
 * Ranking-Build, Ranking-Build-Key and Ranking-Game-Key.
 */
public final class Controller implements Runnable {

    /** The build name and the two keys of the score request. */
    public static final class Config {
        public String buildName;
        public String buildKey;
        public String gameKey;
    }

    public Thread thread;
    /** The absolute URL run() fetches. */
    public String url;
    public String response;
    public boolean completed;
    public boolean running;
    public final Config config = new Config();
    private final String baseUrl;
    private final GameScreen screen;

    public Controller(GameScreen screen) {
        this.screen = screen;
        baseUrl = screen.midlet.getAppProperty("Ranking-URL");
        config.buildName = screen.midlet.getAppProperty("Ranking-Build");
        config.buildKey = screen.midlet.getAppProperty("Ranking-Build-Key");
        config.gameKey = screen.midlet.getAppProperty("Ranking-Game-Key");
    }

    /**
     * Starts fetching the base URL plus path.
     */
    public void request(String path) {
        url = baseUrl + path;
        // Cleared so that nothing reads the previous reply while this request runs.
        response = "";
        completed = false;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Fetches url; a failed request answers null, which handleResponse turns back into the online
     * menu.
     */
    public void run() {
        StringBuffer body = null;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // A reply other than 200 leaves body null, the same as a failed request.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                body = new StringBuffer();
                InputStream in = connection.openInputStream();
                for (int ch; (ch = in.read()) != -1;) {
                    // Each byte becomes one char, so a multi-byte character arrives as several
                    // chars.
                    body.append((char) ch);
                }
                in.close();
            }
        } catch (Exception e) {
            body = null;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // Under frameLock, so that handleResponse never runs during an update or a render.
        synchronized (screen.frameLock) {
            response = body == null ? null : body.toString().trim();
            completed = true;
            running = false;
            screen.handleResponse(response);
        }
    }

    /**
     * Encodes text with key for a URL: each character is XORed with the key's characters in turn
     * and written as two hex digits. The server reverses it with the same key.
     */
    public static String encode(String text, String key) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // & 0xff keeps each value to two hex digits. 'A' (0x41) with key char 'B' (0x42) gives
            // "03", so the output is twice the length of the text.
            int value = (text.charAt(i) ^ key.charAt(i % key.length())) & 0xff;
            out.append("0123456789abcdef".charAt(value >> 4)).append("0123456789abcdef".charAt(value & 15));
        }
        return out.toString();
    }
}
