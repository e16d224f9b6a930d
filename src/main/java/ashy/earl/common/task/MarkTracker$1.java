/*
 * Declares an empty Runnable whose run method does nothing.
 */
package ashy.earl.common.task;

class MarkTracker$1 implements java.lang.Runnable {

    public void run() {
    }
}
