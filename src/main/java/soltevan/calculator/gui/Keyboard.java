/*
 * A row of buttons that type symbols into the current equation line, plus a drop-down of the
 * evaluator's variables whose selection types the variable's name. None of these controls takes
 * focus, so the caret of the line being edited stays where it was. updateVarList takes a snapshot
 * of the variable table and rebuilds the drop-down on the Swing thread.
 */
package soltevan.calculator.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;

/**
 * Buttons that type into the current line, and the list of defined variables.
 */
public class Keyboard extends JPanel {
  private static final long serialVersionUID = 1L;

  private JComboBox<String> varComboBox = null;

  public Keyboard() {
    for (String key : new String[]{"√", "^", "!", "%", "(", ")", "ans"}) {
      JButton button = new JButton(key);
      // Not focusable, so the current line keeps its caret.
      button.setFocusable(false);
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // key is a new variable on each pass of the loop, so each button inserts its own text.
          insert(key);
        }
      });
      add(button);
    }
    add(getVarComboBox());
  }

  private void insert(String text) {
    // There is no current line until some field has gained focus or taken Enter; until then the
    // keys do nothing.
    if (FunctionManager.getInstance().getCurrentEqPanel() != null) {
      JTextField field = FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent();
      // Replaces any selected text; with no selection it inserts at the caret.
      field.replaceSelection(text);
      field.requestFocusInWindow();
    }
  }

  private JComboBox<String> getVarComboBox() {
    if (varComboBox == null) {
      varComboBox = new JComboBox<>();
      varComboBox.setFocusable(false);
      // Only sets the width of the closed combo box, so that a text this long fits.
      varComboBox.setPrototypeDisplayValue("variable = 1,234,567.89");
      varComboBox.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          String item = (String) varComboBox.getSelectedItem();
          if (item != null) {
            // Items are built as "name = value", so the text before the first " = " is the name.
            insert(item.substring(0, item.indexOf(" = ")));
          }
        }
      });
    }
    return varComboBox;
  }

  /**
   * Lists the variables of the evaluator as "name = value".
   */
  public void updateVarList() {
    // The table is copied into a TreeMap on the calling thread, so the list is sorted by name and
    // the later rebuild on the Swing thread does not read the live table.
    Map<String, Number> variables = new TreeMap<>(Evaluator.getInstance().getVarTable());
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        Util.doWithoutTriggeringListeners(getVarComboBox(), new Runnable() {
          @Override
          public void run() {
            getVarComboBox().removeAllItems();
            for (Map.Entry<String, Number> variable : variables.entrySet()) {
              getVarComboBox().addItem(variable.getKey() + " = " + Util.roundCalResult(variable.getValue()));
            }
          }
        });
      }
    });
  }
}
