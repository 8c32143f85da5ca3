package shared.core.sync.push;

public enum PushPlatform {
    GCM
}
