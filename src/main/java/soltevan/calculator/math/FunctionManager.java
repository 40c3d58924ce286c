/*
 * Keeps a process-wide registry mapping each EquationPanel to its Function and drives parsing,
 * evaluation and solving of the panels' text. The per-panel calculate resolves the Function and
 * clears results for blank text. Otherwise it delegates to the text-field calculate, which builds
 * a MathExpression, evaluates it or passes it to EquationSolver, then writes the result or error
 * into the result field, the shared text area and the expression. calculateAll clears the
 * Evaluator's variable and function tables and recomputes each checked panel in eqPanels order;
 * the three-flag variant does this inside a ComputeThread. init must run before getInstance
 * returns non-null.
 */
package soltevan.calculator.math;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class FunctionManager {
    public static final String FUNC_DEFINED = "Function Defined.";
    /**
     * Singleton set by init; it is null until then.
     */
    protected static FunctionManager instance = null;
    /**
     * Filled lazily by get, so size counts only panels that have been looked up or added.
     */
    protected Map<EquationPanel,Function> functions = new HashMap<>();
    /**
     * Panel order used by calculateAll and for finding the row after the current one; the map
     * above keeps no order.
     */
    protected ArrayList<EquationPanel> eqPanels = new ArrayList<>();
    protected EquationPanel currentEqPanel = null;
    /**
     * Passed unchanged to each new MathExpression by newExpression.
     */
    protected ArrayList<String> validVariables = null;
    /**
     * Output area used by the no-argument calculateAll and by the threaded recompute.
     */
    protected JTextArea resultTextArea;

    public static void init() {
        instance = new FunctionManager();
    }

    public static FunctionManager getInstance() {
        return instance;
    }

    protected FunctionManager() {
    }

    /*
    If specified equation not found, returns default newly initialized equation instead of null.
     */
    public Function get(EquationPanel eqPanel) {
        // Creating the Function also stores it, so later calls for the same panel return the same
        // object; a null panel is a valid HashMap key and gets its own entry.
        Function function = functions.get(eqPanel);
        if (function == null) {
            function = new Function(eqPanel);
            functions.put(eqPanel, function);
        }
        return function;
    }

    public int size() {
        return functions.size();
    }

    public void add(EquationPanel key, Function function) {
        functions.put(key, function);
    }

    public void remove(EquationPanel key) {
        functions.remove(key);
    }

    public void clear() {
        functions.clear();
    }

    /**
     * Returns the map's live values view, so removing through it changes the registry.
     */
    public Collection<Function> getAll() {
        return functions.values();
    }

    public EquationPanel getCurrentEqPanel() {
        return currentEqPanel;
    }

    /**
     * With no current panel, this builds and stores a Function under a null key.
     */
    public Function getCurrentGraph() {
        return get(currentEqPanel);
    }

    public void setCurrentEqPanel(EquationPanel currentEqPanel) {
        this.currentEqPanel = currentEqPanel;
    }

    public void calculate(EquationPanel eqPanel, boolean isUserInput, JTextArea resultTextArea) {
        // Always evaluates the panel's first text field.
        calculate(eqPanel, 1, isUserInput, resultTextArea);
    }

    /**
     * Returns true here; subclasses can override it to hide the result field.
     */
    protected boolean isShowEqResult(EquationPanel eqPanel) {
        return true;
    }

    /*
    If not user input, called from recompute due to variable change.
     */
    public void calculate(EquationPanel eqPanel, int currentTextFieldIndex, boolean isUserInput, JTextArea resultTextArea) {
        Function graph = get(eqPanel);
        JTextField eqResultTextField = eqPanel.getEqResultTextField();

        JTextField eqTextField = eqPanel.getEqTextField(currentTextFieldIndex);
        // The shared text area changes only when this panel is current and the field is its
        // focused one, so other rows update without touching it.
        boolean isCurrentEqTextField = eqTextField == eqPanel.getEqTextFieldCurrent();
        boolean updateTextArea = eqPanel == getCurrentEqPanel() && isCurrentEqTextField;
        // Blank or whitespace-only text clears the stored expression and the visible results
        // instead of being parsed.
        if (eqTextField.getText().trim().equals("")) {
            graph.setEquation(currentTextFieldIndex, null);
            if (isCurrentEqTextField) {
                eqResultTextField.setText("");
            }
            if (updateTextArea) {
                resultTextArea.setText("");
            }
        } else {
            // Targets that must not change are passed as null, and the inner calculate skips null
            // targets.
            MathExpression eq = calculate(eqTextField,
                    isCurrentEqTextField ? eqResultTextField : null,
                    updateTextArea ? resultTextArea : null,
                    isUserInput, null, graph, false);
            graph.setEquation(currentTextFieldIndex, eq);

            // In License.isSMC mode, function definitions and comment lines hide the result field;
            // other lines follow isShowEqResult.
            if (License.isSMC() && eq != null) {
                if (eq.isFunction() || MathExpression.isComment(eqTextField.getText())) {
                    eqPanel.setEqResultVisible(false);
                } else {
                    eqPanel.setEqResultVisible(isShowEqResult(eqPanel));
                }
            }
        }
    }

    /*
    Calculate. If not user input, called from recompute due to variable change.
     */
    public MathExpression calculate(JTextField eqTextField, JTextField eqResultTextField, JTextArea resultTextArea,
                                    boolean isUserInput, String eqStr, Function graph, boolean newExpressionAlwaysUseCurrentLineEq) {
        MathExpression eq = null;
        // A caller may pass eqStr to parse text other than the field's own; null falls back to the
        // field.
        if (eqStr == null) {
            eqStr = eqTextField.getText();
        }
        String errorMessage = null;
        String resultStr = null;
        try {
            // Shows "..." as a placeholder while parsing and evaluating.
            initEqResult(eqResultTextField, resultTextArea, "...");
            eq = newExpression(graph, eqStr, newExpressionAlwaysUseCurrentLineEq);
            eqTextField.setForeground(Color.BLACK);
            eqTextField.setToolTipText(null);
            // Function definitions are not evaluated; their result is the fixed FUNC_DEFINED text.
            if (eq.isFunction()) {
                resultStr = FUNC_DEFINED;
            } else if (graph == null || graph.isEvaluate()) {
                resultStr = "n/a";
                try {
                    // Plain expressions are evaluated, while comment lines skip evaluation and
                    // keep "n/a".
                    if (!eq.isEquation()) {
                        if (!MathExpression.isComment(eqStr)) {
                            Number result = Evaluator.getInstance().evaluate(eq, true);
                            if (result != null) {
                                resultStr = Util.roundCalResult(result);
                            }
                        }
                    } else {
                        // An equation is solved only when it has exactly one new name; zero or
                        // several names give a message instead.
                        ArrayList<String> newExpressionNames = eq.getNewExpressionNames();
                        if (newExpressionNames.size() == 0) {
                            resultStr = "No variable in equation to solve for.";
                        } else if (newExpressionNames.size() > 1) {
                            resultStr = "Too many variables in equation. Can only solve for one variable.";
                        } else {
                            String varToSolve = newExpressionNames.get(0);
                            newExpressionNames.remove(0);
                            // An empty solution collection yields the no-solution text; otherwise
                            // the text is read back from eq.getResultStr().
                            if (EquationSolver.getInstance().solve(eq, varToSolve, eqResultTextField, resultTextArea).isEmpty()) {
                                resultStr = "No solution in this range";
                            } else {
                                resultStr = eq.getResultStr();
                            }
                        }
                    }
                } catch (NAResultException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // The result is copied into eq here only when a result field exists; the finally block
            // sets it again in every case.
            if (resultStr != null) {
                if (eqResultTextField != null) {
                    eqResultTextField.setText(resultStr);
                    eqResultTextField.setCaretPosition(0);
                    eqResultTextField.setToolTipText(resultStr);
                    eq.setResultText(resultStr);
                }
            }
            System.out.println("Parse: " + eqTextField.getText() + " -> " + resultStr);
        } catch (CancelException e) {
            resultStr = "";
            throw e;
        } catch (OutOfMemoryError e) {
            System.err.println("FunctionManager.java - " + e.getMessage());
            errorMessage = "Out of Memory!";
        } catch (StackOverflowError e) {
            System.err.println("FunctionManager.java - " + e.getMessage());
            errorMessage = "Out of Memory!";
        } catch (Exception e) {
            System.err.println("FunctionManager.java - " + e.getMessage());
            errorMessage = e.getMessage();
            if (Util.DEBUG) {
                e.printStackTrace();
            }
            // Exceptions without a message still produce visible error text.
            if (errorMessage == null) {
                errorMessage = "Invalid Operation!";
            }
        } finally {
            // On error the field gets the message as its tooltip, which Function.getResultStr
            // later prefers over any stored result; the text turns red only when the row is being
            // evaluated.
            if (errorMessage != null) {
                eqTextField.setToolTipText(errorMessage);
                if (graph == null || graph.getEqPanel().getEqCheckBox().isSelected()) {
                    eqTextField.setForeground(Color.RED);
                } else {
                    eqTextField.setForeground(Color.BLACK);
                }
                if (eqResultTextField != null) {
                    eqResultTextField.setText(errorMessage);
                    eqResultTextField.setToolTipText(errorMessage);
                    eqResultTextField.setCaretPosition(0);
                }
                resultStr = errorMessage;
                // Only user-triggered calculations open a dialog; recomputes stay silent.
                if (isUserInput) {
                    JOptionPane.showMessageDialog(Util.getDialogOwner(), errorMessage, "Invalid Input", JOptionPane.WARNING_MESSAGE);
                }
            }
            if (eq != null) {
                eq.setResultText(resultStr);
            }
            // Runs last so the result field and text area always end with the final text,
            // replacing the "..." placeholder.
            initEqResult(eqResultTextField, resultTextArea, resultStr);
        }
        // Null when parsing threw, and callers then store null as the panel's expression.
        return eq;
    }

    /**
     * Subclasses can override this to build expressions differently.
     */
    protected MathExpression newExpression(Function graph, String eqStr, boolean newExpressionAlwaysUseCurrentLineEq) {
        return new MathExpression(eqStr, validVariables, newExpressionAlwaysUseCurrentLineEq, true);
    }

    private void initEqResult(JTextField eqResultTextField, JTextArea resultTextArea, String message) {
        if (eqResultTextField != null) {
            eqResultTextField.setText(message);
            eqResultTextField.setCaretPosition(0);
        }
        if (resultTextArea != null) {
            // Text of 100000 characters or more turns off wrapping. If the divider then sits
            // within 60 pixels of the split pane's bottom, it is moved up; for example, a height
            // of 500 gives 440, so a divider at 470 moves to 440.
            boolean lineWrap = message == null || message.length() < 100000;
            resultTextArea.setLineWrap(lineWrap);
            if (!lineWrap) {
                JSplitPane resultSplitPane = MainPanel.getInstance().getResultSplitPane();
                int minimumDimension = resultSplitPane.getSize().height - 60;
                if (resultSplitPane.getDividerLocation() > minimumDimension) {
                    resultSplitPane.setDividerLocation(minimumDimension);
                }
            }
            resultTextArea.setText(message);
            resultTextArea.setCaretPosition(0);
            resultTextArea.repaint();
        }
    }

    public void calculateAll(boolean isUserInput) {
        // Delete previous solved variable/function entries when recomputing all.
        Evaluator.getInstance().getVarTable().clear();
        Evaluator.getInstance().getFuncTable().clear();
        // Only checked panels are recomputed, in eqPanels order, and only the current one counts
        // as user input, so only it can raise an error dialog.
        for (int i = 0; i < eqPanels.size(); i++) {
            EquationPanel eqPanel = eqPanels.get(i);
            if (eqPanel.getEqCheckBox().isSelected()) {
                if (isUserInput && eqPanel == currentEqPanel) {
                    calculate(eqPanel, true, resultTextArea);
                } else {
                    calculate(eqPanel, false, resultTextArea);
                }
            }
        }
    }

    public void calculateAll(boolean recomputeAll, boolean insertAllVariables, boolean showErrorAndInsertVariablesForCurrentEquation) {
        // compute performs the recalculation and variable insertion; done adjusts focus afterward.
        ComputeThread.addNewThread(new ComputeThread(MainPanel.getInstance(), MainPanel.getInstance().getDrawButton(), MainPanel.getInstance().getGo()) {
            @Override
            protected void compute() {
                // Runs a full pass, or just the current panel followed by a full pass when other
                // rows may depend on it.
                if (recomputeAll) {
                    calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                }
                else {
                    calculate(currentEqPanel, showErrorAndInsertVariablesForCurrentEquation, resultTextArea);
                    // Recompute everything when other equations may depend on the current one.
                    MathExpression equation = getCurrentGraph().getEquation(1);
                    // A variable or function definition, or a chain into the next row, can change
                    // other rows' results.
                    if (equation != null && (equation.isVariable() || equation.isFunction()
                            || isNextEquationUsingCurrentEquation())) {
                        calculateAll(showErrorAndInsertVariablesForCurrentEquation);
                    }
                }
                EquationPanel eqPanel = getCurrentEqPanel();
                // insertAllVariables targets the current panel; failing that, the current-equation
                // flag inserts variables through the no-argument call.
                if (insertAllVariables && eqPanel != null) {
                    MainPanel.getInstance().getEqContainer().addEquationVariables(eqPanel);
                }
                else if (showErrorAndInsertVariablesForCurrentEquation) {
                    MainPanel.getInstance().getEqContainer().addEquationVariables();
                }
                MainPanel.getInstance().getKeyboard().updateVarList();
            }

            @Override
            protected void done() {
                String result = MainPanel.getInstance().getResultTextArea().getText();
                // Focus leaves the current field only when errors are shown and the text looks
                // like a success, meaning it starts with a digit or minus sign or equals
                // FUNC_DEFINED. So "-3.5" moves focus, while "Out of Memory!" keeps it.
                if (!result.isEmpty()) {
                    char firstChar = result.charAt(0);
                    if (!showErrorAndInsertVariablesForCurrentEquation || !(Character.isDigit(firstChar) || firstChar == '-' || result.equals(FUNC_DEFINED))) {
                        return;
                    }

                    getCurrentEqPanel().getEqTextFieldCurrent().transferFocus();
                }
            }
        });
    }

    private boolean isNextEquationUsingCurrentEquation() {
        // True when the current row uses its predecessor's result, or when the row right after it
        // does.
        if (getCurrentGraph().isUsingPreviousEquation()) {
            return true;
        }
        // If the current panel is last, nextIndex equals the size and only the check above
        // applies; if it is absent, indexOf gives -1 and panel 0 is checked.
        int currentIndex = eqPanels.indexOf(currentEqPanel);
        int nextIndex = currentIndex + 1;
        if (nextIndex < eqPanels.size()) {
            EquationPanel nextPanel = eqPanels.get(nextIndex);
            Function nextGraph = get(nextPanel);
            return nextGraph.isUsingPreviousEquation();
        }
        return false;
    }

    public ArrayList<EquationPanel> getEqPanels() {
        return eqPanels;
    }

    public JTextArea getResultTextArea() {
        return resultTextArea;
    }

    public void setResultTextArea(JTextArea resultTextArea) {
        this.resultTextArea = resultTextArea;
    }

    /**
     * Returns the list itself, so changes by callers affect later expressions.
     */
    public ArrayList<String> getValidVariables() {
        return validVariables;
    }
}
