/*
 * Evaluates MathExpression parse trees on BigDecimal and owns the shared tables of variables and
 * function definitions. The public evaluate sets up locals, walks the tree and, when asked, stores
 * the result under the line's name and ans. The tree walk handles each node as a number, a name, a
 * function call, a power chain or a sum or product chain, then applies the node's flags. Division
 * and non-integer powers fall back to 34-digit DECIMAL128, and every node visit checks for a
 * stopped ComputeThread.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ch.obermuhlner.math.big.BigDecimalMath;

/**
 * Single shared instance that evaluates parsed lines exactly on BigDecimal. It holds the variables
 * (with the last result under "ans") and the defined functions.
 */
public class Evaluator {
    private static final MathContext PRECISION = MathContext.DECIMAL128;
    private static final Evaluator instance = new Evaluator();
    private final Map<String, Number> varTable = new HashMap<>();
    /**
     * Each FuncInfo holds a parameter count, its definitions and a result cache; call uses the
     * first definition.
     */
    private final Map<String, FuncInfo> funcTable = new HashMap<>();

    public static Evaluator getInstance() {
        return instance;
    }

    public Map<String, Number> getVarTable() {
        return varTable;
    }

    public Map<String, FuncInfo> getFuncTable() {
        return funcTable;
    }

    /**
     * Evaluates a plain expression or the right side of a variable definition. With store, the
     * variable and ans take the result.
     */
    public Number evaluate(MathExpression eq, boolean store) {
        Map<String, Number> locals = new HashMap<>();
        // With the current-line option, ans in this line means equation 1 of the current graph,
        // evaluated fresh and bound as a local; it wins over the stored ans because names are
        // looked up in locals first.
        if (eq.alwaysUseCurrentLineEq && eq.isUsingPreviousEquation()) {
            MathExpression currentLineEq = FunctionManager.getInstance().getCurrentGraph().getEquation(1);
            if (currentLineEq != null) {
                locals.put("ans", evaluate(currentLineEq, false));
            }
        }
        BigDecimal result = evaluate(eq.root, locals);
        if (store) {
            // Every stored evaluation updates ans, plain expressions included; only variable
            // definitions also write their own name.
            if (eq.isVariable()) {
                varTable.put(eq.name, result);
            }
            varTable.put("ans", result);
        }
        return result;
    }

    /**
     * Throws CancelException once the running ComputeThread has been stopped.
     */
    static void checkCancel() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancelException();
        }
    }

    BigDecimal evaluate(MathNode node, Map<String, Number> locals) {
        // Checked at every node, so even a deep tree stops soon after an interrupt.
        checkCancel();
        ArrayList<MathNode> children = node.getChildren();
        ArrayList<Byte> operators = node.getOperators();
        BigDecimal value;
        if (node.getValue() != null) {
            // A number node already carries its BigDecimal from parsing.
            value = (BigDecimal) node.getValue();
        } else if (operators == null) {
            // For a bare name, function parameters and solver unknowns held in locals shadow the
            // global variables.
            Number number = locals.containsKey(node.getEquationStr()) ? locals.get(node.getEquationStr())
                    : varTable.get(node.getEquationStr());
            if (number == null) {
                throw new NAResultException(node.getEquationStr() + " is not defined");
            }
            value = (BigDecimal) number;
        } else if (operators.get(0) == MathExpression.CALL) {
            value = call(node, locals);
        } else if (operators.get(0) == MathExpression.POWER) {
            // Powers group from the right: 2^3^2 starts from 2, then 3^2 = 9, then 2^9 = 512.
            value = evaluate(children.get(children.size() - 1), locals);
            for (int i = children.size() - 2; i >= 0; i--) {
                value = power(evaluate(children.get(i), locals), value);
            }
        } else {
            // The first operator is SUM or PRODUCT, so starting from 0 or 1 lets the first child
            // go through the same switch: 8 - 3 is 0 + 8 - 3 = 5, and 6 / 4 is 1 * 6 / 4 = 1.5.
            value = operators.get(0) == MathExpression.SUM ? BigDecimal.ZERO : BigDecimal.ONE;
            for (int i = 0; i < children.size(); i++) {
                BigDecimal child = evaluate(children.get(i), locals);
                switch (operators.get(i)) {
                    case MathExpression.SUM -> value = value.add(child);
                    case '-' -> value = value.subtract(child);
                    case MathExpression.PRODUCT -> value = value.multiply(child);
                    default -> value = divide(value, child);
                }
            }
        }
        // Flags apply in a fixed order, factorial, percent, root and then negate, and
        // MathExpression.flag relies on this order when it nests nodes.
        if (node.isFactorial()) {
            value = factorial(value);
        }
        if (node.isPercentage()) {
            // Percent divides by 100 by moving the decimal point, so 5% becomes 0.05.
            value = value.movePointLeft(2);
        }
        if (node.isRoot()) {
            value = value.sqrt(PRECISION);
        }
        return node.isNegate() ? value.negate() : value;
    }

    private BigDecimal call(MathNode node, Map<String, Number> locals) {
        if (node.getFunctions() == null) {
            // The function is looked up once for each node and then kept on the node.
            node.setFunctions(funcTable.get(node.getEquationStr()));
        }
        FuncInfo funcInfo = node.getFunctions();
        if (funcInfo == null) {
            throw new NAResultException(node.getEquationStr() + " is not defined");
        }
        // A call with the wrong number of arguments fails before any argument is evaluated.
        if (funcInfo.getNumOfParameters() != node.getChildren().size()) {
            throw new IllegalArgumentException("Function " + node.getEquationStr() + " takes "
                    + funcInfo.getNumOfParameters() + " parameter(s)");
        }
        MathExpression function = funcInfo.getFunctions().get(0);
        Map<String, BigDecimal> params = new LinkedHashMap<>();
        for (int i = 0; i < function.parameters.size(); i++) {
            // Arguments are evaluated in the caller's locals and stored under their parameter
            // names in parameter order; this map is also the cache key.
            params.put(function.parameters.get(i), evaluate(node.getChildren().get(i), locals));
        }
        Number cached = funcInfo.getCache(params);
        if (cached != null) {
            return (BigDecimal) cached;
        }
        // The body sees only its parameters as locals, plus the global variables; the caller's
        // locals are not passed in.
        BigDecimal result = evaluate(function.root, new HashMap<>(params));
        funcInfo.addCache(params, result);
        return result;
    }

    /**
     * Exact where the quotient terminates, else 34 significant digits.
     */
    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        try {
            // The exact divide throws when the quotient does not terminate: 1 / 4 gives 0.25
            // exactly, while 1 / 3 falls back to 34 digits. Division by zero throws from both
            // attempts.
            return dividend.divide(divisor);
        } catch (ArithmeticException e) {
            return dividend.divide(divisor, PRECISION);
        }
    }

    private static BigDecimal power(BigDecimal base, BigDecimal exponent) {
        // Integer exponents, including ones written as 2.0, use the exact pow, and 2^-2 becomes 1
        // / 4 = 0.25; intValueExact throws ArithmeticException for exponents outside the int
        // range.
        if (exponent.stripTrailingZeros().scale() <= 0) {
            int n = exponent.intValueExact();
            return n >= 0 ? base.pow(n) : divide(BigDecimal.ONE, base.pow(-n));
        }
        return BigDecimalMath.pow(base, exponent, PRECISION);
    }

    private static BigDecimal factorial(BigDecimal value) {
        // 5.0 passes, since stripping its zeros gives scale 0; -1 and 2.5 are refused.
        if (value.signum() < 0 || value.stripTrailingZeros().scale() > 0) {
            throw new ArithmeticException("Factorial needs a non-negative integer");
        }
        BigInteger result = BigInteger.ONE;
        for (int i = value.intValueExact(); i > 1; i--) {
            // Large factorials take many multiplications, so the loop can be stopped at each one.
            checkCancel();
            result = result.multiply(BigInteger.valueOf(i));
        }
        return new BigDecimal(result);
    }
}
