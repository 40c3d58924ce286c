/*
 * One equation line, laid out as checkbox on the left, equation field stretched in the centre and
 * read-only result on the right. The field marks its line as FunctionManager's current line when
 * it gains focus or the user presses Enter. Keyboard types into that line, and EquationContainer
 * adds variables for it. Pressing Enter and clicking the checkbox both recalculate all lines.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import soltevan.calculator.math.FunctionManager;

/**
 * One equation line: the evaluate checkbox, the equation field and the result field.
 */
public class EquationPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private JCheckBox eqCheckBox = null;
  private JTextField eqTextField = null;
  private JTextField eqResultTextField = null;

  public EquationPanel() {
    super(new BorderLayout());
    add(getEqCheckBox(), BorderLayout.WEST);
    add(getEqTextFieldCurrent(), BorderLayout.CENTER);
    add(getEqResultTextField(), BorderLayout.EAST);
  }

  public JCheckBox getEqCheckBox() {
    if (eqCheckBox == null) {
      eqCheckBox = new JCheckBox();
      // New lines start checked, so they are included in calculation and drawing.
      eqCheckBox.setSelected(true);
      // Not focusable, so that focus leaving a field lands on the next line's field.
      eqCheckBox.setFocusable(false);
      eqCheckBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Toggling this box recalculates every line, not only this one.
          FunctionManager.getInstance().calculateAll(true, false, false);
        }
      });
    }
    return eqCheckBox;
  }

  public JTextField getEqTextFieldCurrent() {
    if (eqTextField == null) {
      eqTextField = new JTextField(30);
      eqTextField.addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
          FunctionManager.getInstance().setCurrentEqPanel(EquationPanel.this);
          // The rectangle starts at this panel's own origin and has its full size, so the
          // enclosing scroll pane scrolls the whole line into view.
          scrollRectToVisible(new Rectangle(getSize()));
        }
      });
      eqTextField.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Marks this line current before calculating, as gaining focus does.
          FunctionManager.getInstance().setCurrentEqPanel(EquationPanel.this);
          FunctionManager.getInstance().calculateAll(false, false, true);
        }
      });
    }
    return eqTextField;
  }

  /**
   * A line has one equation field, whatever the index.
   */
  public JTextField getEqTextField(int index) {
    return getEqTextFieldCurrent();
  }

  public JTextField getEqResultTextField() {
    if (eqResultTextField == null) {
      eqResultTextField = new JTextField(15);
      eqResultTextField.setEditable(false);
      // Not focusable, so Tab from an equation field skips the result and goes to the next line's
      // field.
      eqResultTextField.setFocusable(false);
    }
    return eqResultTextField;
  }

  public void setEqResultVisible(boolean visible) {
    getEqResultTextField().setVisible(visible);
    // Hiding the east field lets the centre field take its width once the layout is redone.
    revalidate();
  }
}
