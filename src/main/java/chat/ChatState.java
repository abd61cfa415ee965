/*
 * One shared flag telling whether the game is in the background, kept current by
 * HelpchatterPlugin's onPause and onResume.
 */
package chat;

public class ChatState {
    public static final ChatState instance = new ChatState();
    private boolean inBackground;

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }
}
