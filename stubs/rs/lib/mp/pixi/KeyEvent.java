// Stand-in for the display tree and renderer (rs.lib.mp.pixi): a key press or release.
package rs.lib.mp.pixi;

public class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    /** 0 for a press, 1 for a release. */
    public int getAction() { return action; }

    public int getKeyCode() { return keyCode; }
}
