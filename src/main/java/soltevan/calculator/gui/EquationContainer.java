/*
 * Keeps the visible equation lines and FunctionManager's panel list in step, because every line is
 * inserted at the same index in both. After a line is calculated, addEquationVariables adds a
 * "name = " line above it for each undefined name its equation uses. It also keeps one empty line
 * at the end and moves focus to the first line it added.
 */
package soltevan.calculator.gui;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;

/**
 * The equation lines, in the same order as FunctionManager.getEqPanels(). There is always an empty
 * line after the last calculated one.
 */
public class EquationContainer extends JPanel {
  private static final long serialVersionUID = 1L;

  public EquationContainer() {
    // One column with any number of rows, so every line gets the same height.
    super(new GridLayout(0, 1));
    addLine(0, "");
  }

  /**
   * Inserting into both lists at one index keeps the component order equal to the getEqPanels
   * order; revalidate then lays the panel out again.
   */
  private EquationPanel addLine(int index, String text) {
    EquationPanel eqPanel = new EquationPanel();
    eqPanel.getEqTextFieldCurrent().setText(text);
    FunctionManager.getInstance().getEqPanels().add(index, eqPanel);
    add(eqPanel, index);
    revalidate();
    return eqPanel;
  }

  public void addEquationVariables() {
    addEquationVariables(FunctionManager.getInstance().getCurrentEqPanel());
  }

  /**
   * Inserts before eqPanel a line "name = " for each new name of its equation that no line defines
   * yet, and focuses the first of them. Appends an empty line when the last one has text.
   */
  public void addEquationVariables(EquationPanel eqPanel) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        // A null panel or a null equation leaves the name loop below empty.
        MathExpression eq = eqPanel == null ? null : FunctionManager.getInstance().get(eqPanel).getEquation(1);
        JTextField first = null;
        for (String name : eq == null ? new ArrayList<String>() : eq.getNewExpressionNames()) {
          boolean defined = false;
          for (EquationPanel line : eqPanels) {
            // Spaces are removed before the prefix test, so a line "a = 5" counts as defining a.
            defined |= line.getEqTextFieldCurrent().getText().replace(" ", "").startsWith(name + "=");
          }
          if (!defined) {
            // indexOf is read again for each name because every insert pushes eqPanel down one
            // place: for "a + b = 3" at index 0, "a = " goes to 0, then "b = " to 1, and the
            // equation ends up at 2.
            JTextField field = addLine(eqPanels.indexOf(eqPanel), name + " = ").getEqTextFieldCurrent();
            first = first == null ? field : first;
          }
        }
        // Whenever the last line has text, a fresh empty line is added so that one always follows
        // it.
        if (!eqPanels.get(eqPanels.size() - 1).getEqTextFieldCurrent().getText().trim().isEmpty()) {
          addLine(eqPanels.size(), "");
        }
        // Lay the new lines out now: focus moves to the next line by position, before the next
        // repaint would lay them out.
        RepaintManager.currentManager(EquationContainer.this).validateInvalidComponents();
        if (first != null) {
          first.requestFocusInWindow();
          // Puts the caret after "name = ", ready for the value.
          first.setCaretPosition(first.getText().length());
        }
      }
    });
  }
}
