/*
 * A single shared instance holding a pause flag that HelpchatterPlugin.onPause sets and isPaused
 * reports.
 */
package chat;

/**
 * Refreshes the chat while it is shown; paused while the game is in the background.
 */
public class ChatRefresher {
    public static final ChatRefresher instance = new ChatRefresher();
    private boolean paused;

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }
}
