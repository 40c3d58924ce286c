/*
 * Unchecked, so it can travel up from deep inside evaluation to ComputeThread.run without being
 * declared.
 */
package soltevan.calculator.math;

/**
 * The user stopped the running computation. It ends the ComputeThread quietly.
 */
public class CancelException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
