package app.auth;

public enum AssignStatus {
    REQUEST,
    ASSIGN,
    PROHIBIT,
    REJECT
}
