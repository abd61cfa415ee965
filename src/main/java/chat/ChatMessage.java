/*
 * Immutable id and content of one message; the photo viewer names a saved photo after the id.
 */
package chat;

/**
 * One chat message; a photo's content is a data URL such as "data:image/png;base64,...".
 */
public class ChatMessage {
    public final long id;
    public final String content;

    public ChatMessage(long id, String content) {
        this.id = id;
        this.content = content;
    }
}
