/*
 * Links one EquationPanel to the MathExpression parsed from it and reads or writes that row's
 * result text. Reading prefers an error tooltip on the panel's current field, then the stored
 * expression's text, then the panel's result field when no expression is set.
 */
package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

public class Function {
    protected MathExpression equation;
    protected EquationPanel eqPanel;

    public Function(EquationPanel eqPanel) {
        this.eqPanel = eqPanel;
    }

    /**
     * The index argument is ignored; only one expression is held per panel.
     */
    public MathExpression getEquation(int index) {
        return equation;
    }

    public void setEquation(int index, MathExpression equation) {
        this.equation = equation;
    }

    public EquationPanel getEqPanel() {
        return eqPanel;
    }

    public String getResultStr() {
        String errorText = eqPanel.getEqTextFieldCurrent().getToolTipText();
        if (errorText != null && !errorText.isEmpty()) {
            return errorText;
        }
        if (equation == null) {
            return eqPanel.getEqResultTextField().getText();
        }

        return equation.getResultStr();
    }

    /**
     * Writes go to the result field only while no expression is stored.
     */
    public void setResultStr(String text) {
        if (equation == null) {
            eqPanel.getEqResultTextField().setText(text);
        }
        else {
            equation.setResultText(text);
        }
    }

    public boolean isUsingPreviousEquation() {
        return equation != null && equation.isUsingPreviousEquation();
    }

    public boolean isEvaluate() {
        return eqPanel.getEqCheckBox().isSelected();
    }
}
