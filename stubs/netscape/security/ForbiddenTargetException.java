// Stand-in for the browser's privilege manager (a host, not part of SoundBite): what
// enablePrivilege throws when the user denies a privilege.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
}
