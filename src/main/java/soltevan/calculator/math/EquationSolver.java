/*
 * Solves a parsed equation line for one unknown by evaluating its root, left minus right, with the
 * unknown bound as a local. solve walks 20001 grid points from -1000 to 1000, records exact zeros
 * and passes each sign change to bisect. It then stores the smallest solution as a variable and
 * sets the line's result text. Both loops call Evaluator.checkCancel, so a stopped ComputeThread
 * ends the search with CancelException.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.util.Util;

/**
 * Finds the zeros of (left side - right side) in one unknown between -1000 and 1000: a scan in
 * steps of 0.1, then bisection of each sign change.
 */
public class EquationSolver {
    private static final BigDecimal START = BigDecimal.valueOf(-1000);
    private static final BigDecimal STEP = new BigDecimal("0.1");
    /**
     * 20000 steps of 0.1 from -1000 end exactly at 1000.
     */
    private static final int STEPS = 20000;
    /**
     * Narrowing a 0.1 interval to at most 1e-25 takes about 80 halvings, since 2^80 is about
     * 1.2e24.
     */
    private static final BigDecimal TOLERANCE = new BigDecimal("1e-25");
    /** A sign change whose midpoint stays farther from zero than this is a jump, not a zero. */
    private static final BigDecimal MAX_RESIDUAL = new BigDecimal("1e-9");
    private static final BigDecimal TWO = BigDecimal.valueOf(2);
    private static final EquationSolver instance = new EquationSolver();

    public static EquationSolver getInstance() {
        return instance;
    }

    /**
     * Returns the solutions in ascending order, stores the first under name and writes them as the
     * equation's result text.
     */
    public List<BigDecimal> solve(MathExpression eq, String name, JTextField resultField, JTextArea resultArea) {
        if (resultField != null) {
            resultField.setText("Solving...");
        }
        if (resultArea != null) {
            resultArea.setText("Solving...");
        }
        List<BigDecimal> solutions = new ArrayList<>();
        BigDecimal previousX = null;
        BigDecimal previousY = null;
        for (int i = 0; i <= STEPS; i++) {
            Evaluator.checkCancel();
            BigDecimal x = START.add(STEP.multiply(BigDecimal.valueOf(i)));
            BigDecimal y = valueAt(eq, name, x);
            // A grid point where the value is exactly 0 is a solution; its signum of 0 makes the
            // product with the next value 0, so bisection does not find it a second time.
            if (y != null && y.signum() == 0) {
                solutions.add(x);
            } else if (y != null && previousY != null && previousY.signum() * y.signum() < 0) {
                BigDecimal zero = bisect(eq, name, previousX, x, previousY.signum());
                if (zero != null) {
                    solutions.add(zero);
                }
            }
            previousX = x;
            previousY = y;
        }
        if (!solutions.isEmpty()) {
            // Points are scanned in rising x and each bisected zero lies inside its own step, so
            // the list is ascending and get(0) is the smallest.
            Evaluator.getInstance().getVarTable().put(name, solutions.get(0));
            StringBuilder result = new StringBuilder();
            for (BigDecimal solution : solutions) {
                // Two solutions give text such as "x = 1, x = 2".
                result.append(result.length() == 0 ? "" : ", ").append(name).append(" = ").append(Util.roundCalResult(solution));
            }
            eq.setResultText(result.toString());
        }
        return solutions;
    }

    private static BigDecimal valueAt(MathExpression eq, String name, BigDecimal x) {
        Map<String, Number> locals = new HashMap<>();
        locals.put(name, x);
        try {
            return Evaluator.getInstance().evaluate(eq.root, locals);
        } catch (ArithmeticException | NAResultException e) {
            return null;
        }
    }

    private static BigDecimal bisect(MathExpression eq, String name, BigDecimal low, BigDecimal high, int lowSign) {
        BigDecimal middle = low;
        BigDecimal y = null;
        while (high.subtract(low).compareTo(TOLERANCE) > 0) {
            Evaluator.checkCancel();
            // Dividing by two always terminates, so the exact divide cannot throw.
            middle = low.add(high).divide(TWO);
            y = valueAt(eq, name, middle);
            if (y == null) {
                return null;
            }
            if (y.signum() == 0) {
                return middle;
            }
            // low moves when the midpoint has the low side's sign and high moves otherwise, so the
            // sign change stays inside [low, high].
            if (y.signum() == lowSign) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // A sign change across a jump such as 1/(x - 0.03) narrows onto the pole, where the value
        // grows instead of shrinking, so it fails this check.
        return y != null && y.abs().compareTo(MAX_RESIDUAL) < 0 ? middle : null;
    }
}
