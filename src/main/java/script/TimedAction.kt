package script

/** An action that lasts a given number of milliseconds. */
typealias TimedAction = action.WaitCmd
