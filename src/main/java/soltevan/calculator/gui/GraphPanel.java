/*
 * Draws one-parameter functions as lines over a fixed window of -10 to 10 on both axes.
 * computeCurves runs on a ComputeThread and samples each checked function line at 401 evenly
 * spaced x values through the shared Evaluator. It then replaces the curve list in a single
 * assignment. paintComponent, on the Swing thread, maps the samples to pixels and joins
 * neighbouring points that both lie inside the window.
 */
package soltevan.calculator.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;

/**
 * Plots the checked lines that define a one-parameter function, for x and y from -10 to 10.
 */
public class GraphPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  /** Points are computed for x = -10 + i * 0.05, i = 0 to POINTS. */
  static final int POINTS = 400;
  private static final double RANGE = 10;

  /**
   * Replaced, never modified, so painting sees either the old list or the complete new one.
   */
  private List<double[]> curves = new ArrayList<>();

  public GraphPanel() {
    setBackground(Color.WHITE);
    setPreferredSize(new Dimension(500, 500));
  }

  /**
   * Runs in a ComputeThread; the panel shows the new curves when repainted.
   */
  public void computeCurves() {
    List<double[]> result = new ArrayList<>();
    FunctionManager functionManager = FunctionManager.getInstance();
    for (EquationPanel eqPanel : functionManager.getEqPanels()) {
      MathExpression eq = functionManager.get(eqPanel).getEquation(1);
      // Unchecked lines, lines without an equation and anything other than a function definition
      // are skipped.
      if (!eqPanel.getEqCheckBox().isSelected() || eq == null || !eq.isFunction()) {
        continue;
      }
      // The function's name is found by scanning funcTable for a one-parameter entry whose
      // definitions include this line's expression.
      for (Map.Entry<String, FuncInfo> function : Evaluator.getInstance().getFuncTable().entrySet()) {
        if (function.getValue().getNumOfParameters() == 1 && function.getValue().getFunctions().contains(eq)) {
          result.add(points(function.getKey()));
        }
      }
    }
    curves = result;
  }

  /**
   * The values of the function at each x; NaN where it fails.
   */
  static double[] points(String name) {
    double[] y = new double[POINTS + 1];
    for (int i = 0; i <= POINTS; i++) {
      // BigDecimal.valueOf(5 * i - 1000, 2) is (5i - 1000) / 100, so i = 0 gives "-10.00", i = 200
      // gives "0.00" and i = 400 gives "10.00"; the call is built as text such as f(-10.00).
      String call = name + "(" + BigDecimal.valueOf(5L * i - 1000, 2).toPlainString() + ")";
      try {
        y[i] = Evaluator.getInstance().evaluate(new MathExpression(call, null, false, false), false).doubleValue();
      } catch (CancelException e) {
        throw e;
      } catch (RuntimeException e) {
        // Undefined or failing points become gaps in the curve.
        y[i] = Double.NaN;
      }
    }
    return y;
  }

  private static boolean inRange(double y) {
    // NaN fails this test, because every comparison with NaN is false.
    return Math.abs(y) <= RANGE;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int width = getWidth();
    int height = getHeight();
    g.setColor(Color.GRAY);
    g.drawLine(0, height / 2, width, height / 2);
    g.drawLine(width / 2, 0, width / 2, height);
    g.setColor(Color.BLUE);
    for (double[] y : curves) {
      for (int i = 0; i < POINTS; i++) {
        // A segment is drawn only when both ends are in range, which also skips any segment that
        // touches a NaN point.
        if (inRange(y[i]) && inRange(y[i + 1])) {
          // The x pixel is i * width / 400 and the y pixel is (10 - y) * height / 20, so with a
          // height of 500, y = 10 maps to 0, y = 0 to 250 and y = -10 to 500.
          g.drawLine(i * width / POINTS, (int) ((RANGE - y[i]) * height / (2 * RANGE)),
              (i + 1) * width / POINTS, (int) ((RANGE - y[i + 1]) * height / (2 * RANGE)));
        }
      }
    }
  }
}
