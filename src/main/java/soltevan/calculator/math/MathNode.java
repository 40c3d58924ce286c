/*
 * Represents one node of a parsed expression tree. It holds its source text, negate, root,
 * percentage and factorial flags, an optional preset numeric value, and child nodes each paired
 * with an operator byte. addChild keeps children and operators at matching indexes, so operator i
 * goes with child i. A FuncInfo may also be attached.
 */
package soltevan.calculator.math;

import java.util.ArrayList;

public class MathNode {
    private final String equationStr;
    private boolean negate;
    private boolean root;
    private boolean percentage;
    private boolean factorial;
    /**
     * Always present and starts with capacity 3; it stays empty for leaf nodes.
     */
    private final ArrayList<MathNode> children = new ArrayList<>(3);

    /**
     * Created on the first addChild, so it is null for nodes without children, and callers must
     * check before using it.
     */
    private ArrayList<Byte> operators = null;

    private FuncInfo functions = null;
    /**
     * Fixed at construction; it is null when either shorter constructor is used.
     */
    private final Number bigValue;

    public MathNode(String equationStr) {
        this(equationStr, false, false, false, false);
    }

    public MathNode(String equationStr, boolean negate, boolean root, boolean percentage, boolean factorial) {
        this(equationStr, negate, root, percentage, factorial, null);
    }

    public MathNode(String equationStr, boolean negate, boolean root, boolean percentage, boolean factorial, Number bigValue) {
        this.equationStr = equationStr;
        this.negate = negate;
        this.root = root;
        this.percentage = percentage;
        this.factorial = factorial;
        this.bigValue = bigValue;
    }

    public String getEquationStr() {
        return equationStr;
    }

    public boolean isNegate() {
        return negate;
    }
    public void setNegate(boolean negate) {
        this.negate = negate;
    }

    public boolean isPercentage() {
        return percentage;
    }

    public FuncInfo getFunctions() {
        return functions;
    }
    public void setFunctions(FuncInfo functions) {
        this.functions = functions;
    }

    public void addChild(MathNode child, Byte operator) {
        if (operators == null) {
            operators = new ArrayList<>(3);
        }
        children.add(child);
        operators.add(operator);
    }

    @Override
    public String toString() {
        return equationStr;
    }

    public boolean isFactorial() {
        return factorial;
    }

    public ArrayList<MathNode> getChildren() {
        return children;
    }

    public Number getValue() {
        return bigValue;
    }

    public ArrayList<Byte> getOperators() {
        return operators;
    }

    public void setPercentage(boolean percentage) {
        this.percentage = percentage;
    }

    public void setFactorial(boolean factorial) {
        this.factorial = factorial;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }
}
