// Stand-in for the host's threads (threading): finds the main thread, which runs on the stage's
// frame clock.
package threading;

import rs.lib.mp.pixi.Stage;

public final class ThreadUtil {
    private static MainThread main;
    private static Stage mainStage;

    private ThreadUtil() {}

    public static MainThread mainThread() {
        Stage stage = Stage.getInstance();
        if (main == null || mainStage != stage) {
            main = new MainThread(stage.getTicker());
            mainStage = stage;
        }
        return main;
    }

    public static MainThread currentThread() { return mainThread(); }
}
