/*
 * Checks that GraphPanel.points gives the values of a defined function. Samples 0, 150 and 390
 * must equal 1/x at x = -10 + 0.05 i, and the sample at POINTS / 2 must be NaN.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import soltevan.calculator.math.FunctionManager;

class GraphPanelTest {
    @Test
    void pointsAreTheFunctionsValues() {
        FunctionManager.init();
        FunctionManager.getInstance().setResultTextArea(new JTextArea());
        EquationPanel line = new EquationPanel();
        line.getEqTextFieldCurrent().setText("f(x) = 1/x");
        FunctionManager.getInstance().getEqPanels().add(line);
        // Recalculating first puts f in the function table that points reads.
        FunctionManager.getInstance().calculateAll(false);
        double[] y = GraphPanel.points("f");
        for (int i : new int[]{0, 150, 390}) {
            // For example, i = 150 gives x = -2.5 and y = -0.4; i = 390 gives x = 9.5.
            assertEquals(1 / (-10 + i * 0.05), y[i], 1e-12);
        }
        assertTrue(Double.isNaN(y[GraphPanel.POINTS / 2]));
    }
}
