/*
 * Possible verdicts of a build check, as returned by BuildCheck.getStatus.
 */
package plugin.siren.API;

public enum BuildStatus {
    UNKNOWN,
    OFFICIAL,
    UNOFFICIAL
}
