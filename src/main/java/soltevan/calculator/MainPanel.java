/*
 * Builds the calculator window's content and starts the program. main sets the locale and number
 * format from the configuration and initialises FunctionManager. It then creates the frame on the
 * Swing thread around the single MainPanel and hands the panel's result area to FunctionManager.
 * Each part of the panel is created by its getter on first use and kept in a field, so the
 * constructor and later callers share the same components. Go and Draw both work through
 * ComputeThread: Draw queues a curve computation, and Go stops whatever is queued or, when nothing
 * runs, recalculates all lines.
 */
package soltevan.calculator;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import soltevan.calculator.gui.EquationContainer;
import soltevan.calculator.gui.GraphPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.gui.SettingPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * The main window's content: the buttons, the equation lines above the result area, and the
 * keyboard. Single shared instance; FunctionManager.init() must run before it is built.
 */
public class MainPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Created by the first getInstance call, which main makes inside invokeLater.
   */
  private static MainPanel instance = null;

  private JSplitPane resultSplitPane = null;
  private JButton go = null;
  private JButton drawButton = null;
  private JButton settingsButton = null;
  private EquationContainer eqContainer = null;
  private Keyboard keyboard = null;
  private JTextArea resultTextArea = null;
  private SettingPanel settingPanel = null;
  private GraphPanel graphPanel = null;
  private JFrame graphFrame = null;

  /**
   * Not synchronized, so whichever thread calls this first builds the panel.
   */
  public static MainPanel getInstance() {
    if (instance == null) {
      instance = new MainPanel();
    }
    return instance;
  }

  private MainPanel() {
    super(new BorderLayout());
    JPanel buttons = new JPanel();
    buttons.add(getGo());
    buttons.add(getDrawButton());
    buttons.add(getSettingsButton());
    add(buttons, BorderLayout.NORTH);
    add(getResultSplitPane(), BorderLayout.CENTER);
    add(getKeyboard(), BorderLayout.SOUTH);
  }

  public JSplitPane getResultSplitPane() {
    if (resultSplitPane == null) {
      // The lines sit in the NORTH of a BorderLayout, so they keep their preferred height and
      // stack at the top of the scroll pane instead of stretching to fill it.
      JPanel lines = new JPanel(new BorderLayout());
      lines.add(getEqContainer(), BorderLayout.NORTH);
      resultSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(lines),
          new JScrollPane(getResultTextArea()));
      // The equation lines get 70% of any extra height and the result area gets 30%.
      resultSplitPane.setResizeWeight(0.7);
    }
    return resultSplitPane;
  }

  public JButton getGo() {
    if (go == null) {
      go = new JButton("Go");
      go.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // While a computation runs the button reads "Stop" and stops it.
          if (!ComputeThread.cancel()) {
            // ComputeThread.cancel returns false only when no queued thread was alive, so a click
            // starts a recalculation only when nothing is running.
            FunctionManager.getInstance().calculateAll(false, false, true);
          }
        }
      });
    }
    return go;
  }

  public JButton getDrawButton() {
    if (drawButton == null) {
      drawButton = new JButton("Draw");
      drawButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The new thread joins any earlier queued thread before computing, so the curves are
          // built after pending work ends; Draw stays disabled until the last queued thread ends.
          ComputeThread.addNewThread(new ComputeThread(MainPanel.this, drawButton, getGo()) {
            @Override
            protected void compute() {
              // Runs off the Swing thread; GraphPanel swaps in the finished curve list only at the
              // end.
              getGraphPanel().computeCurves();
            }

            @Override
            protected void done() {
              // done runs on the Swing thread and only when compute finished uninterrupted, so a
              // stopped draw never opens the window; the frame itself is built here on first use.
              getGraphFrame().setVisible(true);
              getGraphPanel().repaint();
            }
          });
        }
      });
    }
    return drawButton;
  }

  private JButton getSettingsButton() {
    if (settingsButton == null) {
      settingsButton = new JButton("Settings");
      settingsButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // init runs before every showing of the same SettingPanel instance; showMessageDialog is
          // modal and returns when the dialog closes.
          getSettingPanel().init();
          JOptionPane.showMessageDialog(MainPanel.this, getSettingPanel(), "Settings", JOptionPane.PLAIN_MESSAGE);
        }
      });
    }
    return settingsButton;
  }

  public SettingPanel getSettingPanel() {
    if (settingPanel == null) {
      settingPanel = new SettingPanel();
    }
    return settingPanel;
  }

  private GraphPanel getGraphPanel() {
    if (graphPanel == null) {
      graphPanel = new GraphPanel();
    }
    return graphPanel;
  }

  private JFrame getGraphFrame() {
    if (graphFrame == null) {
      graphFrame = new JFrame("Draw");
      graphFrame.add(getGraphPanel());
      // pack sizes the frame to GraphPanel's preferred size of 500 by 500.
      graphFrame.pack();
    }
    return graphFrame;
  }

  public EquationContainer getEqContainer() {
    if (eqContainer == null) {
      eqContainer = new EquationContainer();
    }
    return eqContainer;
  }

  public Keyboard getKeyboard() {
    if (keyboard == null) {
      keyboard = new Keyboard();
    }
    return keyboard;
  }

  public JTextArea getResultTextArea() {
    if (resultTextArea == null) {
      // 5 rows by 40 columns is only the preferred size; the split pane decides the height
      // actually shown.
      resultTextArea = new JTextArea(5, 40);
      resultTextArea.setEditable(false);
      resultTextArea.setLineWrap(true);
    }
    return resultTextArea;
  }

  public static void main(String[] args) {
    // The configured language is looked up in Config.languageMap, and the default locale is set
    // before the formatter update and before any component is built on the Swing thread.
    Locale.setDefault(Config.languageMap.get(Config.getInstance().getLanguage()));
    Util.updateDecimalFormatter();
    // Must come before the panel is built, because EquationContainer's constructor already adds a
    // line to FunctionManager's list.
    FunctionManager.init();
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame("Calculator");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(getInstance());
        // Links FunctionManager to the same result area the panel shows, before the frame becomes
        // visible.
        FunctionManager.getInstance().setResultTextArea(getInstance().getResultTextArea());
        // In System Tray mode the minimised window leaves the taskbar; its tray icon brings it back.
        frame.addWindowStateListener(new WindowAdapter() {
          @Override
          public void windowStateChanged(WindowEvent e) {
            // getNewState is a bit mask, so the ICONIFIED bit is tested on its own and a
            // maximised, iconified window hides as well.
            if (Config.getInstance().getTaskbar() == 1 && (e.getNewState() & Frame.ICONIFIED) != 0) {
              frame.setVisible(false);
            }
          }
        });
        frame.setSize(640, 480);
        // Null centres the frame on the screen.
        frame.setLocationRelativeTo(null);
        // A failure while setting up the taskbar icon is reported, but the window still opens.
        try {
          Util.processTaskbarIcon();
        } catch (Exception e) {
          Util.reportError(e);
        }
        frame.setVisible(true);
      }
    });
  }
}
