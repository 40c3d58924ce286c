/*
 * Drives the main window end to end. Each test types into the last line, fires Enter, waits for
 * the background computation to finish, then checks the results, the added or inserted lines and
 * the Go/Stop and Draw button states. All tests share the FunctionManager's line list, so each one
 * enters its text on whatever line is last at the time.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.FunctionManager;

class MainPanelTest {
    /**
     * Read again after each entry; the tests expect this list to grow as lines are added or
     * inserted.
     */
    private final List<EquationPanel> lines = FunctionManager.getInstance().getEqPanels();

    @BeforeAll
    static void start() {
        FunctionManager.init();
        // Runs after init, which the result area is set on.
        FunctionManager.getInstance().setResultTextArea(MainPanel.getInstance().getResultTextArea());
    }

    /** Types text into the last line and presses Enter there. */
    private EquationPanel enter(String text) {
        EquationPanel line = lines.get(lines.size() - 1);
        line.getEqTextFieldCurrent().setText(text);
        // postActionEvent fires the field's action listeners just as pressing Enter does.
        line.getEqTextFieldCurrent().postActionEvent();
        return line;
    }

    private static void waitForComputation() throws Exception {
        // The button reads "Stop" while a computation runs and "Go" once it ends. The empty
        // invokeAndWait then lets events queued before it run, so the fields are updated before
        // the asserts.
        while (!MainPanel.getInstance().getGo().getText().equals("Go")) {
            Thread.sleep(10);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void enterCalculatesTheLineAndAddsAnEmptyOne() throws Exception {
        EquationPanel line = enter("1+2*3");
        waitForComputation();
        assertEquals("7", line.getEqResultTextField().getText());
        assertEquals("7", MainPanel.getInstance().getResultTextArea().getText());
        // The new empty line comes right after the entered one and is now the last line.
        assertEquals(lines.indexOf(line) + 1, lines.size() - 1);
        assertEquals("", lines.get(lines.size() - 1).getEqTextFieldCurrent().getText());
    }

    @Test
    void undefinedNameInsertsItsLine() throws Exception {
        EquationPanel line = enter("b*2");
        waitForComputation();
        assertEquals("n/a", line.getEqResultTextField().getText());
        // The missing name gets a "b = " line inserted just above the line that uses it. The next
        // assert checks that the list order matches the container's components.
        assertEquals("b = ", lines.get(lines.indexOf(line) - 1).getEqTextFieldCurrent().getText());
        assertEquals(lines, List.of(MainPanel.getInstance().getEqContainer().getComponents()));
    }

    @Test
    void stopCancelsTheComputation() throws Exception {
        // 200000! takes long enough that the computation is still running when the asserts below
        // check for Stop.
        EquationPanel line = enter("200000!");
        assertEquals("Stop", MainPanel.getInstance().getGo().getText());
        assertFalse(MainPanel.getInstance().getDrawButton().isEnabled());
        MainPanel.getInstance().getGo().doClick();
        waitForComputation();
        assertTrue(MainPanel.getInstance().getDrawButton().isEnabled());
        // A cancelled computation leaves the line's result empty.
        assertEquals("", line.getEqResultTextField().getText());
    }
}
