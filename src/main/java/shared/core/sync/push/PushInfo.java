package shared.core.sync.push;

/**
 * A device token as registered for push, and whether push is on.
 */
public class PushInfo {
    public PushPlatform platform;
    public String token;
    public boolean enabled;
}
