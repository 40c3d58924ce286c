/*
 * Parses one line by recursive descent into a MathNode tree and classifies it. The constructor
 * splits the line on '=' and parses each side while collecting the bare names it uses. The shape
 * of the left side decides between a variable, a function or an equation. It then records which
 * used names are not parameters, the defined name, ans, or known variables and functions. With
 * define set, a function line is registered in the Evaluator's function table at once. The scanner
 * state in text and pos belongs to the side being parsed, so sides are parsed one at a time.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * One parsed line: a comment, a function definition "f(x, y) = expr", a variable definition
 * "name = expr", an equation with one '=', or a plain expression.
 */
public class MathExpression {
    static final byte SUM = '+';
    static final byte PRODUCT = '*';
    static final byte POWER = '^';
    static final byte CALL = ',';
    /**
     * The index order matters: flag() compares positions in this string with the order in which
     * Evaluator applies the flags.
     */
    private static final String FLAGS = "!%√-";

    private final String eqStr;
    /**
     * When not null, every bare name must appear in this list, or parsing fails.
     */
    private final ArrayList<String> validVariables;
    final boolean alwaysUseCurrentLineEq;
    /** The part that is evaluated: the expression, the right side of a definition, or left - right. */
    MathNode root;
    /** The defined variable or function name. */
    String name;
    final List<String> parameters = new ArrayList<>();
    private boolean function;
    private boolean variable;
    private boolean equation;
    private boolean usingPreviousEquation;
    private final ArrayList<String> newExpressionNames = new ArrayList<>();
    private String resultStr;

    private String text;
    private int pos;

    public MathExpression(String eqStr, ArrayList<String> validVariables, boolean alwaysUseCurrentLineEq, boolean define) {
        this.eqStr = eqStr;
        this.validVariables = validVariables;
        this.alwaysUseCurrentLineEq = alwaysUseCurrentLineEq;
        // Comment lines keep root null and every flag false.
        if (isComment(eqStr)) {
            return;
        }
        // The -1 limit keeps empty trailing parts, so "x = " has two sides and its blank right
        // side fails to parse instead of the line becoming a plain expression; "a = b = c" gives
        // three parts and is refused.
        String[] sides = eqStr.split("=", -1);
        if (sides.length > 2) {
            throw new IllegalArgumentException("Syntax error at '='");
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        LinkedHashSet<String> rightNames = new LinkedHashSet<>();
        MathNode left = parse(sides[0], names);
        if (sides.length == 1) {
            root = left;
        } else {
            MathNode right = parse(sides[1], rightNames);
            // A bare name on the left becomes a variable only when the right side does not use it:
            // "x = 2*x - 3" becomes an equation, whose root 0 + x - (2*x - 3) is zero at x = 3.
            if (isName(left) && !rightNames.contains(left.getEquationStr())) {
                variable = true;
                name = left.getEquationStr();
                root = right;
            } else if (isFunctionHead(left)) {
                function = true;
                name = left.getEquationStr();
                for (MathNode parameter : left.getChildren()) {
                    parameters.add(parameter.getEquationStr());
                }
                root = right;
            } else {
                equation = true;
                root = new MathNode(eqStr);
                // SUM followed by '-' makes Evaluator compute 0 + left - right.
                root.addChild(left, SUM);
                root.addChild(right, (byte) '-');
            }
            names.addAll(rightNames);
        }
        // Checked after both sides are merged, so ans on either side counts.
        usingPreviousEquation = names.contains("ans");
        Map<String, Number> varTable = Evaluator.getInstance().getVarTable();
        Map<String, FuncInfo> funcTable = Evaluator.getInstance().getFuncTable();
        // Names keep the order of first use, left side first: "a + b = 3" with neither defined
        // gives a, then b.
        for (String used : names) {
            if (!parameters.contains(used) && !used.equals(name) && !used.equals("ans")
                    && !varTable.containsKey(used) && !funcTable.containsKey(used)) {
                newExpressionNames.add(used);
            }
        }
        if (function && define) {
            // Registered with this expression as its only definition, replacing any earlier entry
            // of the same name.
            FuncInfo funcInfo = new FuncInfo(parameters.size());
            funcInfo.getFunctions().add(this);
            funcTable.put(name, funcInfo);
        }
    }

    /**
     * A line whose first non-blank character is '#'.
     */
    public static boolean isComment(String eqStr) {
        // Leading blanks are ignored, so "  # note" is a comment.
        return eqStr.trim().startsWith("#");
    }

    private static boolean hasFlag(MathNode node) {
        return node.isNegate() || node.isRoot() || node.isPercentage() || node.isFactorial();
    }

    private static boolean isName(MathNode node) {
        // A plain name node has no number value, no operators and no flags, so -x and x! are not
        // names.
        return node.getValue() == null && node.getOperators() == null && !hasFlag(node);
    }

    private static boolean isFunctionHead(MathNode node) {
        // Flags on the head, as in -f(x), rule out a definition.
        if (node.getOperators() == null || node.getOperators().get(0) != CALL || hasFlag(node)) {
            return false;
        }
        for (MathNode child : node.getChildren()) {
            if (!isName(child)) {
                return false;
            }
        }
        return true;
    }

    private MathNode parse(String side, LinkedHashSet<String> names) {
        text = side;
        pos = 0;
        MathNode node = chain(0, names);
        // Anything left after a complete expression, such as the ')' in "2)", is an error.
        if (peek() != 0) {
            throw syntaxError();
        }
        return node;
    }

    private char peek() {
        // Skips blanks and returns the next character without consuming it, or 0 at the end of the
        // text.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private IllegalArgumentException syntaxError() {
        // Reports the character at pos, after peek has skipped the blanks.
        return new IllegalArgumentException(peek() == 0 ? "Syntax error at end of input"
                : "Syntax error at '" + text.charAt(pos) + "'");
    }

    /**
     * Level 0 is "+ -" over products, level 1 is "* /" over unary terms, level 2 is the
     * right-associative "^" over postfix terms (its exponents are unary terms).
     */
    private MathNode chain(int level, LinkedHashSet<String> names) {
        String ops = level == 0 ? "+-" : level == 1 ? "*/" : "^";
        int start = pos;
        ArrayList<MathNode> children = new ArrayList<>();
        ArrayList<Byte> operators = new ArrayList<>();
        // The first operand at each level; later "^" operands come from unary, so exponents such
        // as 2^-1 may be negative.
        children.add(level == 0 ? chain(1, names) : level == 1 ? unary(names) : postfix(names));
        // The first child gets the level's first operator, '+', '*' or '^', which tells Evaluator
        // how to start the chain.
        operators.add((byte) ops.charAt(0));
        while (ops.indexOf(peek()) >= 0) {
            operators.add((byte) text.charAt(pos++));
            // Every further operand at levels 1 and 2 comes from unary, so a second "^" is handled
            // inside it and powers nest to the right.
            children.add(level == 0 ? chain(1, names) : unary(names));
        }
        // A single operand is returned as it is, so plain terms get no one-child nodes.
        if (children.size() == 1) {
            return children.get(0);
        }
        // The node's text is the trimmed source span it covers.
        MathNode node = new MathNode(text.substring(start, pos).trim());
        for (int i = 0; i < children.size(); i++) {
            node.addChild(children.get(i), operators.get(i));
        }
        return node;
    }

    private MathNode unary(LinkedHashSet<String> names) {
        char c = peek();
        if (c == '-' || c == '√') {
            pos++;
            // Prefix signs bind more loosely than "^" and the postfix marks: -2^2 is -(2^2) and
            // √9! is √(9!).
            return flag(unary(names), c);
        }
        return chain(2, names);
    }

    private MathNode postfix(LinkedHashSet<String> names) {
        MathNode node = primary(names);
        // Several marks can stack: 3!! is (3!)!, because flag wraps the node before setting a flag
        // it already has.
        for (char c = peek(); c == '!' || c == '%'; c = peek()) {
            pos++;
            node = flag(node, c);
        }
        return node;
    }

    /**
     * Flags are applied in the order of FLAGS, so a node that already has the same or a later flag
     * is wrapped in a one-child node first.
     */
    private static MathNode flag(MathNode node, char c) {
        // The flags already set, in the same order as FLAGS.
        boolean[] set = {node.isFactorial(), node.isPercentage(), node.isRoot(), node.isNegate()};
        // A flag already set at this position or later forces a wrapper: for (-3)!, '!' meets a
        // negated node, so the factorial goes on a new node around -3 and then fails for -3
        // instead of the value becoming -(3!).
        for (int i = FLAGS.indexOf(c); i < set.length; i++) {
            if (set[i]) {
                MathNode wrapper = new MathNode(node.getEquationStr());
                // A single child under SUM evaluates to the child's value, as 0 + child.
                wrapper.addChild(node, SUM);
                node = wrapper;
                break;
            }
        }
        switch (c) {
            case '!' -> node.setFactorial(true);
            case '%' -> node.setPercentage(true);
            case '√' -> node.setRoot(true);
            default -> node.setNegate(true);
        }
        return node;
    }

    private MathNode primary(LinkedHashSet<String> names) {
        char c = peek();
        int start = pos;
        if (c == '(') {
            pos++;
            MathNode node = chain(0, names);
            expect(')');
            return node;
        }
        if (Character.isDigit(c) || c == '.') {
            // Digits and dots are taken greedily; "1.2.3" fails in BigDecimal and the error is
            // reported at its first character.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            String number = text.substring(start, pos);
            try {
                return new MathNode(number, false, false, false, false, new BigDecimal(number));
            } catch (NumberFormatException e) {
                pos = start;
                throw syntaxError();
            }
        }
        // Names start with a letter and continue with letters, digits or '_'.
        if (!Character.isLetter(c)) {
            throw syntaxError();
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        MathNode node = new MathNode(text.substring(start, pos));
        // A name followed by '(' is a call with one or more comma-separated arguments; f() fails
        // because at least one argument is required.
        if (peek() == '(') {
            pos++;
            node.addChild(chain(0, names), CALL);
            while (peek() == ',') {
                pos++;
                node.addChild(chain(0, names), CALL);
            }
            expect(')');
        } else {
            // Call names are neither checked against validVariables nor added to names; only bare
            // names are.
            if (validVariables != null && !validVariables.contains(node.getEquationStr())) {
                throw new IllegalArgumentException("Unknown name '" + node.getEquationStr() + "'");
            }
            names.add(node.getEquationStr());
        }
        return node;
    }

    private void expect(char c) {
        if (peek() != c) {
            throw syntaxError();
        }
        pos++;
    }

    public boolean isFunction() {
        return function;
    }

    public boolean isEquation() {
        return equation;
    }

    public boolean isVariable() {
        return variable;
    }

    /**
     * Live list: FunctionManager removes the name it solves for.
     */
    public ArrayList<String> getNewExpressionNames() {
        return newExpressionNames;
    }

    public String getResultStr() {
        return resultStr;
    }

    public void setResultText(String resultStr) {
        this.resultStr = resultStr;
    }

    /**
     * True when the line uses ans.
     */
    public boolean isUsingPreviousEquation() {
        return usingPreviousEquation;
    }

    @Override
    public String toString() {
        return eqStr;
    }
}
