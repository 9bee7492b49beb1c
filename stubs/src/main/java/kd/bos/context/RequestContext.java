// Stand-in for the host platform: the context of the current request (its user).
package kd.bos.context;

/**
 * The one request context: the current user, none until one is set.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private Long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    /** The user's id, 0 when there is no user. */
    public long getCurrUserId() {
        return userId == null ? 0L : userId;
    }

    /** The user's id as text, null when there is no user (none set, or id 0). */
    public String getUserId() {
        return userId == null || userId == 0L ? null : String.valueOf(userId);
    }

    /** Logs a user in (the host's part); 0 logs the user out. */
    public void setCurrUserId(long userId) {
        this.userId = userId;
    }
}
