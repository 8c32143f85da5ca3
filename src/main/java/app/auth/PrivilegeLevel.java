package app.auth;

public enum PrivilegeLevel {
    GENERAL,
    ADMIN,
    MANAGER,
    AGENT,
    CONSULTANT,
    SYSADMIN,
    SYSDIRECTOR

}
