/*
 * Builds a Swing settings panel that reads and edits the shared Config singleton: auto-start,
 * where the program stays (taskbar, system tray or both), language, number format and
 * multi-instance opening. Each control's listener writes the new value to Config and then calls
 * Util to apply it (startup, taskbar icon or decimal formatter); language and format changes also
 * ask FunctionManager to recalculate everything. updateGUI and updateLanguageGUI go the other way
 * and copy Config back into the controls. Controls are built lazily by their getters, so
 * initialize can add panels first and group the same radio button instances afterwards.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SettingPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Zero-sized dimension returned as preferred and minimum size while the panel is hidden, so a
   * surrounding layout gives it no space.
   */
  private final Dimension dimension = new Dimension();

  private JCheckBox startupCheckBox = null;
  private JButton resetButton = null;
  private JRadioButton englishRadioButton = null;
  private JRadioButton localeRadioButton = null;

  private JPanel taskbarPanel;
  private JRadioButton taskbar;
  private JRadioButton systemTray;
  private JRadioButton both;
  private JPanel autostartPanel;
  private JComboBox<String> languageComboBox;
  private JRadioButton otherLanguageRadioButton;
  private JPanel languagePanel;
  private JPanel numberPanel;
  private JRadioButton autoFormatRadioButton;
  private JRadioButton otherFormatRadioButton;
  private JComboBox<String> numberFormatComboBox;
  private JCheckBox multipleInstanceCheckBox;

  /**
   * This is the default constructor
   */
  public SettingPanel() {
    super();
    initialize();
  }

  /**
   * The constructor only runs updateGUI, so the language and number-format controls match Config
   * only after this method or a listener has called updateLanguageGUI.
   */
  public void init() {
    updateLanguageGUI();
    updateGUI();
  }

  public void updateLanguageGUI() {
    Config config = Config.getInstance();
    englishRadioButton.setSelected(config.isEnglishLanguage());
    // localeRadioButton stays null when the default locale's language is "en", because
    // getLanguagePanel never creates it then.
    if (localeRadioButton != null) {
      localeRadioButton.setSelected(config.isLocalLanguage());
    }
    // "Other" is selected when neither English nor Local is the configured language, that is, when
    // the language came from the combo box.
    otherLanguageRadioButton.setSelected(!config.isEnglishLanguage() && !config.isLocalLanguage());

    // A number format of -1 means language default; any other value is an index into the number
    // format combo box.
    autoFormatRadioButton.setSelected(config.getNumberFormat() == -1);
    otherFormatRadioButton.setSelected(config.getNumberFormat() != -1);

    // The combo index comes from the formatter's actual symbols, not from Config, so in auto mode
    // it shows what the language produces. For example, decimal ',' with grouping '.' gives 3
    // ("1.234.567,89"). Any pair not listed, including '.' with ',', gives 0. The checks look for
    // a non-breaking space as the grouping separator.
    DecimalFormatSymbols symbols = Util.getFormatter().getDecimalFormatSymbols();

    // index into the number format combo box matching the current separators
    int format;
    if (symbols.getDecimalSeparator() == '.' && symbols.getGroupingSeparator() == '\u00a0') {
      format = 1;
    } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '\u00a0') {
      format = 2;
    } else if (symbols.getDecimalSeparator() == ',' && symbols.getGroupingSeparator() == '.') {
      format = 3;
    } else {
      format = 0;
    }

    // The combo listeners write Config and call this method again, so selection changes here go
    // through Util.doWithoutTriggeringListeners.
    Util.doWithoutTriggeringListeners(languageComboBox,
        () -> languageComboBox.setSelectedItem(config.getLanguage()));

    Util.doWithoutTriggeringListeners(numberFormatComboBox,
        () -> numberFormatComboBox.setSelectedIndex(format));


  }

  @Override
  public Dimension getPreferredSize() {
    if (isVisible()) {
      return super.getPreferredSize();
    } else {
      return dimension;
    }
  }

  @Override
  public Dimension getMinimumSize() {
    if (isVisible()) {
      return super.getMinimumSize();
    } else {
      return dimension;
    }
  }

  private void initialize() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(getAutostartPanel());
    add(getTaskbarPanel());
    add(getLanguagePanel());
    add(getNumberPanel());
    add(getMultiInstancePanel());
    add(getResetButton());
    ButtonGroup languageGroup = new ButtonGroup();
    languageGroup.add(getEnglishRadioButton());
    // Only grouped when getLanguagePanel created the Local button.
    if (localeRadioButton != null) {
      languageGroup.add(getLocaleRadioButton());
    }
    languageGroup.add(getOtherLanguageRadioButton());

    ButtonGroup taskbarGroup = new ButtonGroup();
    taskbarGroup.add(getSystemTray());
    taskbarGroup.add(getTaskbar());
    taskbarGroup.add(getBoth());

    ButtonGroup numberFormatGroup = new ButtonGroup();
    numberFormatGroup.add(getAutoFormatRadioButton());
    numberFormatGroup.add(getOtherFormatRadioButton());

    // updateGUI uses multipleInstanceCheckBox, which exists only because getMultiInstancePanel ran
    // earlier in this method.
    updateGUI();
  }

  public JCheckBox getStartupCheckBox() {
    if (startupCheckBox == null) {
      startupCheckBox = new JCheckBox("Auto-start and keep running in background");
      // On Linux the checkbox is disabled and never gets a listener, and updateGUI leaves it
      // untouched.
      if (License.isLinuxOS()) {
        startupCheckBox.setEnabled(false);
      } else {
        startupCheckBox.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            boolean val = startupCheckBox.isSelected();
            try {
              Config.getInstance().setAutoStart(val);
              Util.processStartup();

              // Turning auto-start on switches to mode 2 (both), and turning it off switches to
              // mode 0 (taskbar). This matters because updateGUI disables the tray and both
              // choices whenever auto-start is off.
              setTaskbar(val ? 2 : 0);
              updateGUI();
            } catch (Throwable ex) {
              // On failure the checkbox and Config are both set back to the old value. The taskbar
              // mode set above is not rolled back here.
              Util.reportError(ex);
              startupCheckBox.setSelected(!val);
              Config.getInstance().setAutoStart(!val);
            }
          }
        });

      }
    }
    return startupCheckBox;
  }

  private JButton getResetButton() {
    if (resetButton == null) {
      resetButton = new JButton("Reset All Settings...");
      resetButton.setAlignmentX(Component.CENTER_ALIGNMENT);
      resetButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          Util.resetAllSettings();
        }
      });
    }
    return resetButton;
  }

  private JRadioButton getEnglishRadioButton() {
    if (englishRadioButton == null) {
      englishRadioButton = new JRadioButton();
      englishRadioButton.setText("English");
      englishRadioButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          Locale.setDefault(Locale.ENGLISH);

          // Keeps the combo box showing the same language that is written to Config below.
          languageComboBox.setSelectedItem("English");

          Config.getInstance().setLanguage("English");

          Util.updateDecimalFormatter();
          FunctionManager.getInstance().calculateAll(true, false, false);
        }
      });
    }
    return englishRadioButton;
  }

  private JRadioButton getLocaleRadioButton() {
    if (localeRadioButton == null) {
      localeRadioButton = new JRadioButton();
      localeRadioButton.setText("Local");
      localeRadioButton.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          // The English display name of the default locale's language becomes the stored language
          // name. For a German default locale that is "German", and updateLanguageGUI then selects
          // that name in the combo.
          Locale.setDefault(Util.getDefaultLocale());
          Config.getInstance().setLanguage(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
          Util.updateDecimalFormatter();
          FunctionManager.getInstance().calculateAll(true, false, false);
          updateLanguageGUI();
        }
      });
    }
    return localeRadioButton;
  }

  private JPanel getTaskbarPanel() {
    if (taskbarPanel == null) {
      taskbarPanel = new JPanel();
      taskbarPanel.setBorder(new TitledBorder(null, "Keep program in", TitledBorder.LEADING, TitledBorder.TOP, null, null));
      taskbarPanel.add(getTaskbar());
      taskbarPanel.add(getSystemTray());
      taskbarPanel.add(getBoth());
    }
    return taskbarPanel;
  }

  private JRadioButton getTaskbar() {
    if (taskbar == null) {
      taskbar = new JRadioButton("Taskbar");
      taskbar.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setTaskbar(0);
        }
      });
    }
    return taskbar;
  }

  private JRadioButton getSystemTray() {
    if (systemTray == null) {
      systemTray = new JRadioButton("System Tray");
      systemTray.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setTaskbar(1);
        }
      });
    }
    return systemTray;
  }

  private JRadioButton getBoth() {
    if (both == null) {
      both = new JRadioButton("Both");
      both.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          setTaskbar(2);
        }
      });
    }
    return both;
  }

  /**
   * Modes are 0 taskbar, 1 system tray and 2 both, matching the three radio button listeners. If
   * applying the icon throws, Config gets back the value it reports as previous, and updateGUI
   * reselects the matching button.
   */
  private void setTaskbar(int val) {
    try {
      Config.getInstance().setTaskbar(val);
      Util.processTaskbarIcon();
    } catch (Throwable ex) {
      Util.reportError(ex);
      Config config = Config.getInstance();
      config.setTaskbar(config.getTaskbarPrevious());
      updateGUI();
    }
  }

  public void updateGUI() {
    boolean autostart = Config.getInstance().isAutoStart();
    if (!License.isLinuxOS()) {
      getStartupCheckBox().setSelected(autostart);
      // The tray-only and both modes can be chosen only while auto-start is on.
      getSystemTray().setEnabled(autostart);
      getBoth().setEnabled(autostart);
    }

    int taskbar = Config.getInstance().getTaskbar();
    // Any value other than 0 or 1 selects Both.
    if (taskbar == 0) {
      getTaskbar().setSelected(true);
    } else if (taskbar == 1) {
      getSystemTray().setSelected(true);
    } else {
      getBoth().setSelected(true);
    }

    // This checkbox is not created lazily, so the method must not run before
    // getMultiInstancePanel.
    multipleInstanceCheckBox.setSelected(Config.getInstance().isMultipleInstance());
  }

  private JPanel getAutostartPanel() {
    if (autostartPanel == null) {
      autostartPanel = new JPanel();
      // JPanel starts with a FlowLayout, which is why this cast holds. The checkbox is aligned to
      // the left.
      var layout = (FlowLayout) autostartPanel.getLayout();
      layout.setAlignment(FlowLayout.LEFT);
      autostartPanel.add(getStartupCheckBox());
    }
    return autostartPanel;
  }

  private JComboBox<String> getLanguageComboBox() {
    if (languageComboBox == null) {
      // The choices are the keys of Config.languageMap in alphabetical order. The listener maps
      // the chosen name back to its Locale.
      String[] languages = Config.languageMap.keySet().toArray(new String[0]);
      Arrays.sort(languages);
      languageComboBox = new JComboBox<>(languages);
      languageComboBox.setSelectedItem(Config.getInstance().getLanguage());
      languageComboBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String item = (String) languageComboBox.getSelectedItem();
          // The locale and Config are set before the formatter is rebuilt, and the formatter is
          // rebuilt before calculateAll, so the recalculation uses the new separators.
          Locale.setDefault(Config.languageMap.get(item));
          Config.getInstance().setLanguage(item);
          Util.updateDecimalFormatter();
          FunctionManager.getInstance().calculateAll(true, false, false);
          updateLanguageGUI();
        }
      });
    }
    return languageComboBox;
  }

  private JRadioButton getOtherLanguageRadioButton() {
    if (otherLanguageRadioButton == null) {
      // This button has no text and no listener. It only shows that the combo's choice is neither
      // English nor Local.
      otherLanguageRadioButton = new JRadioButton("");
    }
    return otherLanguageRadioButton;
  }

  private JPanel getLanguagePanel() {
    if (languagePanel == null) {
      languagePanel = new JPanel();
      languagePanel.setBorder(new TitledBorder(null, "Language", TitledBorder.LEADING, TitledBorder.TOP, null, null));
      languagePanel.add(getEnglishRadioButton());
      // Local is offered only when the default locale is not English, since it would duplicate the
      // English button otherwise.
      if (!Util.getDefaultLocale().getLanguage().equals("en")) {
        languagePanel.add(getLocaleRadioButton());
      }
      languagePanel.add(getOtherLanguageRadioButton());
      languagePanel.add(getLanguageComboBox());
    }
    return languagePanel;
  }

  private JPanel getNumberPanel() {
    if (numberPanel == null) {
      numberPanel = new JPanel();
      numberPanel.setBorder(new TitledBorder(null, "Number Format", TitledBorder.LEADING, TitledBorder.TOP, null, null));
      numberPanel.add(getAutoFormatRadioButton());
      numberPanel.add(getOtherFormatRadioButton());
      numberPanel.add(getNumberFormatComboBox());
    }
    return numberPanel;
  }

  private JRadioButton getAutoFormatRadioButton() {
    if (autoFormatRadioButton == null) {
      autoFormatRadioButton = new JRadioButton("Language default");
      autoFormatRadioButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // -1 switches back to the language's own separators. updateLanguageGUI then moves the
          // combo to whatever index those separators match.
          Config.getInstance().setNumberFormat(-1);
          Util.updateDecimalFormatter();
          FunctionManager.getInstance().calculateAll(true, false, false);
          updateLanguageGUI();
        }
      });
    }
    return autoFormatRadioButton;
  }

  private JRadioButton getOtherFormatRadioButton() {
    if (otherFormatRadioButton == null) {
      // This button has no listener. It becomes selected when a combo pick stores a format other
      // than -1.
      otherFormatRadioButton = new JRadioButton("");
    }
    return otherFormatRadioButton;
  }

  private JComboBox<String> getNumberFormatComboBox() {
    if (numberFormatComboBox == null) {
      numberFormatComboBox = new JComboBox<String>();
      // The order of these items matters. The selected index is what gets stored as the number
      // format, and updateLanguageGUI maps separators back to these same indexes.
      numberFormatComboBox.setModel(new DefaultComboBoxModel<>(new String[]{
          "1,234,567.89",
          "1 234 567.89",
          "1 234 567,89",
          "1.234.567,89"}));
      numberFormatComboBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Picking any item, even the first, stores a value other than -1. That turns off the
          // language-default mode.
          int val = numberFormatComboBox.getSelectedIndex();
          Config.getInstance().setNumberFormat(val);
          Util.updateDecimalFormatter();
          FunctionManager.getInstance().calculateAll(true, false, false);
          updateLanguageGUI();
        }
      });
    }
    return numberFormatComboBox;
  }

  /**
   * Unlike the other getters, this builds a new panel and checkbox on every call and reassigns the
   * field. initialize calls it once.
   */
  private Component getMultiInstancePanel() {
    JPanel result = new JPanel();
    result.setBorder(new TitledBorder(null, "Multi-Instance", TitledBorder.LEADING, TitledBorder.TOP, null, null));

    multipleInstanceCheckBox = new JCheckBox("Allow multiple windows when opening files");
    multipleInstanceCheckBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The choice is only written to Config. Nothing here applies it right away.
        Config.getInstance().setMultipleInstance(multipleInstanceCheckBox.isSelected());
      }
    });
    result.add(multipleInstanceCheckBox);
    return result;
  }

}
