// Stand-in for the browser's privilege manager (a host, not part of SoundBite): outside a browser
// there is nothing to ask, so every privilege is granted and nothing is done.
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }

    public static void revertPrivilege(String target) {
    }
}
