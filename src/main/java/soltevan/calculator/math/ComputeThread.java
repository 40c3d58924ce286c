/*
 * Queues background computations as a chain: each new thread records the one added before it and
 * joins it before computing, so the work runs in order. A static pointer to the newest thread,
 * guarded by the class lock, decides when Draw and Go are restored: only when that newest thread
 * ends. cancel interrupts the whole chain, and evaluation code notices the interrupt through
 * Evaluator.checkCancel.
 */
package soltevan.calculator.math;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import soltevan.calculator.MainPanel;

/**
 * Runs compute() on a background thread, then done() on the Swing thread. Threads run one after
 * another in the order they were added. While any runs, Draw is disabled and Go reads "Stop".
 */
public abstract class ComputeThread extends Thread {
    /**
     * The newest queued thread, or null when nothing is queued or running.
     */
    private static ComputeThread last = null;
    /**
     * Cleared on the Swing thread when this thread ends, which cuts the chain behind it.
     */
    private ComputeThread previous;
    private final JButton drawButton;
    private final JButton go;

    public ComputeThread(MainPanel mainPanel, JButton drawButton, JButton go) {
        this.drawButton = drawButton;
        this.go = go;
    }

    protected abstract void compute();

    protected void done() {
    }

    public static synchronized void addNewThread(ComputeThread thread) {
        thread.previous = last;
        last = thread;
        thread.drawButton.setEnabled(false);
        thread.go.setText("Stop");
        // Started only after being linked, so run already sees previous.
        thread.start();
    }

    /**
     * Stops every thread that has not finished. Returns false when none was running.
     */
    public static synchronized boolean cancel() {
        boolean running = false;
        for (ComputeThread thread = last; thread != null; thread = thread.previous) {
            // interrupt also reaches threads still waiting in join, which then end with
            // InterruptedException.
            running |= thread.isAlive();
            thread.interrupt();
        }
        return running;
    }

    @Override
    public void run() {
        boolean completed = false;
        try {
            if (previous != null) {
                previous.join();
            }
            compute();
            // compute may return normally after an interrupt, so the flag is read again; a stopped
            // thread never gets done().
            completed = !isInterrupted();
        } catch (CancelException | InterruptedException e) {
            System.out.println("Computation stopped.");
        } finally {
            boolean finished = completed;
            SwingUtilities.invokeLater(() -> {
                synchronized (ComputeThread.class) {
                    previous = null;
                    // A thread that is not the newest leaves the buttons as they are, because
                    // newer work is still queued.
                    if (last == this) {
                        last = null;
                        drawButton.setEnabled(true);
                        go.setText("Go");
                    }
                }
                if (finished) {
                    done();
                }
            });
        }
    }
}
