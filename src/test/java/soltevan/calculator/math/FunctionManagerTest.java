/*
 * Checks FunctionManager's calculation of lines on real EquationPanels. It covers arithmetic and
 * its formatted results, variables, user functions and their cache, equation solving, comments,
 * ans, error messages and colours, and the new names MathExpression reports. Each case starts from
 * init, which rebuilds the manager and empties the Evaluator's variable and function tables, so
 * names from one case cannot leak into the next. The lines helper appends panels and runs
 * calculateAll(false), and the tests then read each panel's result field.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;

class FunctionManagerTest {
    private FunctionManager manager;

    @BeforeEach
    void init() {
        FunctionManager.init();
        manager = FunctionManager.getInstance();
        manager.setResultTextArea(new JTextArea());
        // The Evaluator's tables are not emptied by FunctionManager.init, so they are cleared
        // here.
        Evaluator.getInstance().getVarTable().clear();
        Evaluator.getInstance().getFuncTable().clear();
    }

    /** Puts the lines on real panels and recalculates them all, as the program does. */
    private List<EquationPanel> lines(String... texts) {
        for (String text : texts) {
            EquationPanel eqPanel = new EquationPanel();
            eqPanel.getEqTextFieldCurrent().setText(text);
            manager.getEqPanels().add(eqPanel);
        }
        manager.calculateAll(false);
        return manager.getEqPanels();
    }

    /** The result of the last of the lines. */
    private String result(String... texts) {
        List<EquationPanel> eqPanels = lines(texts);
        return eqPanels.get(eqPanels.size() - 1).getEqResultTextField().getText();
    }

    @Test
    void calculatesALine() {
        // Results use the default number format: grouping commas, 1/3 cut to 15 significant
        // digits, and the integer 30! written out in full.
        String[][] cases = {{"1+2*3", "7"}, {"2^10", "1,024"}, {"-(3-5)", "2"}, {"√16", "4"}, {"50%", "0.5"},
                {"5!", "120"}, {"1/3", "0.333333333333333"}, {"0.1+0.2", "0.3"},
                {"30!", "265,252,859,812,191,058,636,308,480,000,000"}};
        for (String[] c : cases) {
            // Runs before each case, so result reads the one line of that case.
            init();
            assertEquals(c[1], result(c[0]), c[0]);
        }
        // Only the 30! line is left after the loop. Making it current and recalculating copies its
        // result into the result text area.
        manager.setCurrentEqPanel(manager.getEqPanels().get(0));
        manager.calculateAll(false);
        assertEquals("265,252,859,812,191,058,636,308,480,000,000", manager.getResultTextArea().getText());
    }

    @Test
    void variablesAreUsedAndRecomputed() {
        List<EquationPanel> eqPanels = lines("a = 5", "a*2");
        assertEquals("5", eqPanels.get(0).getEqResultTextField().getText());
        assertEquals("10", eqPanels.get(1).getEqResultTextField().getText());
        eqPanels.get(0).getEqTextFieldCurrent().setText("a = 6");
        // Recalculating after the edit carries the new a = 6 into the line below, giving 12.
        manager.calculateAll(false);
        assertEquals("12", eqPanels.get(1).getEqResultTextField().getText());
    }

    @Test
    void functionsAreDefinedCalledAndCached() {
        List<EquationPanel> eqPanels = lines("f(x) = x^2+1", "f(3)", "g(x, y) = x*y", "g(2, 3)");
        // A function definition gets FUNC_DEFINED as its result, with the field hidden because
        // isSMC is true.
        assertEquals(FunctionManager.FUNC_DEFINED, eqPanels.get(0).getEqResultTextField().getText());
        assertFalse(eqPanels.get(0).getEqResultTextField().isVisible());
        assertEquals("10", eqPanels.get(1).getEqResultTextField().getText());
        assertEquals("6", eqPanels.get(3).getEqResultTextField().getText());
        FuncInfo f = Evaluator.getInstance().getFuncTable().get("f");
        // The cache is keyed by a map from parameter name to argument value, and the call f(3) on
        // the second line filled it with 10.
        assertEquals(10, f.getCache(java.util.Map.of("x", new java.math.BigDecimal(3))).intValue());
    }

    @Test
    void solvesEquations() {
        List<EquationPanel> eqPanels = lines("2*y+3 = 11", "y*3");
        // A solved equation shows "y = 4" and also defines y for the lines below it, so y*3 gives
        // 12.
        assertEquals("y = 4", eqPanels.get(0).getEqResultTextField().getText());
        assertEquals("12", eqPanels.get(1).getEqResultTextField().getText());
        // Both roots of y^2 = 4 are listed, smallest first; the other cases cover no variable, too
        // many variables and no real root.
        String[][] cases = {{"y^2 = 4", "y = -2, y = 2"}, {"3 = 3", "No variable in equation to solve for."},
                {"p+q = 1", "Too many variables in equation. Can only solve for one variable."},
                {"z^2 = -1", "No solution in this range"}, {"1/y = 0", "No solution in this range"}};
        for (String[] c : cases) {
            init();
            assertEquals(c[1], result(c[0]), c[0]);
        }
    }

    @Test
    void commentsGiveNoResult() {
        // Leading spaces before # still make the line a comment.
        EquationPanel comment = lines("  # a note").get(0);
        assertEquals("n/a", comment.getEqResultTextField().getText());
        assertFalse(comment.getEqResultTextField().isVisible());
    }

    @Test
    void ansIsThePreviousResult() {
        // ans skips the comment line and takes 7 from 3+4, so ans*2 gives 14.
        assertEquals("14", result("3+4", "# comment", "ans*2"));
        init();
        assertEquals("n/a", result("ans+1"));
        // With no earlier result, ans is n/a, yet the line is still marked as using the previous
        // equation.
        assertTrue(manager.get(manager.getEqPanels().get(0)).isUsingPreviousEquation());
    }

    @Test
    void errorsShowInTheLine() {
        EquationPanel syntax = lines("2+*3").get(0);
        assertEquals("Syntax error at '*'", syntax.getEqResultTextField().getText());
        assertEquals("Syntax error at '*'", syntax.getEqTextFieldCurrent().getToolTipText());
        assertEquals(Color.RED, syntax.getEqTextFieldCurrent().getForeground());
        init();
        assertEquals("Division by zero", result("1/0"));
        init();
        // A definition that calls itself with no stopping case ends with this message.
        assertEquals("Out of Memory!", result("f(x) = f(x-1)", "f(1)"));
        init();
        EquationPanel unchecked = new EquationPanel();
        unchecked.getEqCheckBox().setSelected(false);
        unchecked.getEqTextFieldCurrent().setText("2+*3");
        // The unchecked panel is not added to the list; it is calculated directly and shows
        // neither the error colour nor a result.
        manager.calculate(unchecked, false, manager.getResultTextArea());
        assertEquals(Color.BLACK, unchecked.getEqTextFieldCurrent().getForeground());
        unchecked.getEqTextFieldCurrent().setText("5");
        manager.calculate(unchecked, false, manager.getResultTextArea());
        assertEquals("", unchecked.getEqResultTextField().getText());
    }

    @Test
    void undefinedNamesAreNotAvailable() {
        EquationPanel line = lines("b*2").get(0);
        assertEquals("n/a", line.getEqResultTextField().getText());
        assertEquals(List.of("b"), manager.get(line).getEquation(1).getNewExpressionNames());
    }

    @Test
    void precedenceAndFlags() {
        // The expected values pin down the rules: -2^2 = -4, so power binds tighter than unary
        // minus. 2^3^2 = 2^9, so power groups to the right. 10-4-3 = 3, so subtraction groups to
        // the left. 3!% = 6% = 0.06, so the postfix operators apply left to right.
        String[][] cases = {{"-2^2", "-4"}, {"2^3^2", "512"}, {"2^-1", "0.5"}, {"10-4-3", "3"}, {"12/3/2", "2"},
                {"3!%", "0.06"}, {"-√16", "-4"}, {"(2+3)!", "120"}, {"2*-3", "-6"}, {"4^0.5", "2"}};
        for (String[] c : cases) {
            init();
            assertEquals(c[1], result(c[0]), c[0]);
        }
    }

    @Test
    void kindsOfLineAndNewNames() {
        // With a already defined, only d is new, and d is listed once although it appears twice.
        Evaluator.getInstance().getVarTable().put("a", java.math.BigDecimal.ONE);
        MathExpression variable = new MathExpression("c = a + d + d", null, false, false);
        assertTrue(variable.isVariable());
        assertEquals(List.of("d"), variable.getNewExpressionNames());
        // The parameters x and y are not new names; only k is. Building the expression does not
        // register h.
        MathExpression function = new MathExpression("h(x, y) = x*y*k", null, false, false);
        assertTrue(function.isFunction());
        assertEquals(List.of("k"), function.getNewExpressionNames());
        assertFalse(Evaluator.getInstance().getFuncTable().containsKey("h"));
        // y on both sides makes this an equation rather than a variable assignment.
        MathExpression equation = new MathExpression("y = y^2 - 2", null, false, false);
        assertTrue(equation.isEquation());
        assertEquals(List.of("y"), equation.getNewExpressionNames());
        assertTrue(MathExpression.isComment(" #x = 1"));
        assertThrows(IllegalArgumentException.class, () -> new MathExpression("a = b = 1", null, false, false));
        assertThrows(IllegalArgumentException.class, () -> new MathExpression("e", new java.util.ArrayList<>(List.of("a")), false, false));
    }

    @Test
    void errorPaths() {
        String[][] cases = {{"(-1)!", "Factorial needs a non-negative integer"}, {"2.5!", "Factorial needs a non-negative integer"},
                {"(1+2", "Syntax error at end of input"}, {"2 3", "Syntax error at '3'"}, {"1..2", "Syntax error at '1'"}};
        for (String[] c : cases) {
            init();
            assertEquals(c[1], result(c[0]), c[0]);
        }
        init();
        // Calling a function with the wrong number of arguments reports the arity.
        assertEquals("Function g takes 2 parameter(s)", result("g(x, y) = x+y", "g(1)"));
    }
}
