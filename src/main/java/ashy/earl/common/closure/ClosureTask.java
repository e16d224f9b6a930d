package ashy.earl.common.closure;

import ashy.earl.common.task.Task;

/**
 * The task form of a closure, so a closure can be posted to a MessageLoop.
 */
public abstract class ClosureTask extends Task {
}
