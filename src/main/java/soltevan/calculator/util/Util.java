/*
 * Holds static helpers for formatting results, changing a combo box without firing its listeners,
 * reporting errors, and applying the stored Config to the start-up entry and the tray icon.
 * updateDecimalFormatter builds the single shared DecimalFormat from Config's number format and
 * the current default locale. roundCalResult formats through it and builds it on first use.
 * resetAllSettings writes every default to Config and then reapplies them in a fixed order:
 * locale, formatter, start-up entry, tray icon, recalculation of all lines, and the settings
 * panel.
 */
package soltevan.calculator.util;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import soltevan.calculator.MainPanel;
import soltevan.calculator.math.FunctionManager;

public class Util {
    public static final boolean DEBUG = false;
    /** The locale the JVM started with, before any Locale.setDefault. */
    private static final Locale defaultLocale = Locale.getDefault();
    /**
     * Precision used only for values with a fraction. For example, 1/3 at 34 digits becomes
     * 0.333333333333333.
     */
    private static final MathContext SIGNIFICANT_DIGITS = new MathContext(15);
    /**
     * Nothing rebuilds this automatically when the locale or the number format changes. Callers
     * must run updateDecimalFormatter afterwards, as resetAllSettings and UtilTest do.
     */
    private static DecimalFormat formatter = null;
    /**
     * Null while there is no icon in the tray. processTaskbarIcon uses it to add the icon only
     * once and to know what to remove.
     */
    private static TrayIcon trayIcon = null;

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static DecimalFormat getFormatter() {
        if (formatter == null) {
            updateDecimalFormatter();
        }
        return formatter;
    }

    /**
     * Number formats 0 to 3 use the separators of SettingPanel's list; -1 those of the default locale.
     */
    public static void updateDecimalFormatter() {
        int numberFormat = Config.getInstance().getNumberFormat();
        // Read at call time, so format -1 follows whatever default locale is set now. With German
        // as the default, 1234567.89 is written 1.234.567,89.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        if (numberFormat >= 0) {
            // Both strings are indexed by the format number. 0 gives '.' and ','; 1 gives '.' and
            // a no-break space; 2 gives ',' and a no-break space; 3 gives ',' and '.'. A value
            // above 3 falls outside the strings, and charAt throws.
            symbols.setDecimalSeparator("..,,".charAt(numberFormat));
            symbols.setGroupingSeparator(",\u00a0\u00a0.".charAt(numberFormat));
        }
        // The pattern groups digits by three and keeps at least one integer digit. Fraction digits
        // are unlimited, so all rounding is left to roundCalResult.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0", symbols);
        decimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        formatter = decimalFormat;
    }

    /**
     * Integers are written exactly and in full, other values rounded to 15 significant digits.
     */
    public static String roundCalResult(Number number) {
        // Goes through toString so that any Number type works. Stripping zeros first gives
        // integers a scale of 0 or below. For example, -12345678901234567890.000 is not rounded
        // and keeps all 20 digits.
        BigDecimal value = new BigDecimal(number.toString()).stripTrailingZeros();
        if (value.scale() > 0) {
            // Stripped again because rounding can leave zeros behind: 0.1000000000000004 rounds to
            // 0.100000000000000, which becomes 0.1.
            value = value.round(SIGNIFICANT_DIGITS).stripTrailingZeros();
        }
        return getFormatter().format(value);
    }

    /**
     * Runs change with the combo box's action listeners taken off, then puts them back.
     */
    public static void doWithoutTriggeringListeners(JComboBox<?> comboBox, Runnable change) {
        // The array is copied before the listeners are removed, so the same listeners go back in
        // the same order. The finally block restores them even if change throws.
        ActionListener[] listeners = comboBox.getActionListeners();
        for (ActionListener listener : listeners) {
            comboBox.removeActionListener(listener);
        }
        try {
            change.run();
        } finally {
            for (ActionListener listener : listeners) {
                comboBox.addActionListener(listener);
            }
        }
    }

    /**
     * The main window, or null before it is shown.
     */
    public static JFrame getDialogOwner() {
        // getWindowAncestor returns null while the panel is in no window, which is why
        // getDialogOwner gives null before the window is shown.
        return (JFrame) SwingUtilities.getWindowAncestor(MainPanel.getInstance());
    }

    public static void reportError(Throwable e) {
        e.printStackTrace();
        // The stack trace is always printed, but the dialog appears only where a display exists,
        // so headless runs such as tests are not blocked.
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(getDialogOwner(), e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Writes the start-up entry that starts this program at log-in while auto-start is on, and
     * deletes it when off. Windows only.
     */
    public static void processStartup() throws IOException {
        Path entry = Paths.get(System.getenv("APPDATA"), "Microsoft", "Windows", "Start Menu", "Programs",
                "Startup", "Calculator.bat");
        if (Config.getInstance().isAutoStart()) {
            try {
                // The code source location is where this class was loaded from, normally the
                // running jar. Its URISyntaxException is wrapped so that callers see only
                // IOException.
                File jar = new File(Util.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                Path javaw = Paths.get(System.getProperty("java.home"), "bin", "javaw");
                Files.createDirectories(entry.getParent());
                // Overwrites any earlier entry. The empty "" is the window title for start, so the
                // quoted javaw path is not taken as the title. javaw starts Java without a console
                // window.
                Files.writeString(entry, "@start \"\" \"" + javaw + "\" -jar \"" + jar + "\"\r\n");
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        } else {
            // deleteIfExists makes turning auto-start off harmless when no entry was ever written.
            Files.deleteIfExists(entry);
        }
    }

    /**
     * Taskbar mode 0 has no tray icon; 1 a tray icon, and the window hides when minimised; 2 a
     * tray icon and the window in the taskbar. Closing the window only hides it while auto-start
     * is on and the icon shows.
     */
    public static void processTaskbarIcon() throws Exception {
        // Read once. The click listener below keeps this frame for as long as the icon lives.
        JFrame frame = getDialogOwner();
        if (Config.getInstance().getTaskbar() == 0) {
            if (trayIcon != null) {
                SystemTray.getSystemTray().remove(trayIcon);
                trayIcon = null;
            }
        } else if (trayIcon == null) {
            // Thrown before any icon exists, so trayIcon stays null and a later call tries again.
            // UtilTest expects the taskbar mode to end at 0 when this happens.
            if (!SystemTray.isSupported()) {
                throw new UnsupportedOperationException("The system tray is not supported on this system.");
            }
            // The 16-by-16 icon is drawn in code: a blue rounded square with two white bars.
            // setImageAutoSize scales it to the tray's size.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(40, 90, 160));
            graphics.fillRoundRect(0, 0, 16, 16, 4, 4);
            graphics.setColor(Color.WHITE);
            graphics.fillRect(3, 4, 10, 2);
            graphics.fillRect(3, 10, 10, 2);
            graphics.dispose();
            trayIcon = new TrayIcon(image, "Calculator");
            trayIcon.setImageAutoSize(true);
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // setVisible brings back a hidden window, NORMAL undoes minimising, and
                    // toFront raises the window above others.
                    frame.setVisible(true);
                    frame.setExtendedState(Frame.NORMAL);
                    frame.toFront();
                }
            });
            SystemTray.getSystemTray().add(trayIcon);
        }
        if (frame != null) {
            // HIDE_ON_CLOSE is only chosen when trayIcon is non-null, so a window hidden on close
            // always has an icon to bring it back. Otherwise closing exits.
            frame.setDefaultCloseOperation(Config.getInstance().isAutoStart() && trayIcon != null
                    ? JFrame.HIDE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);
        }
    }

    /**
     * Asks, then restores and applies the default settings.
     */
    public static void resetAllSettings() {
        // Any answer but Yes, including closing the dialog, returns before anything is changed.
        if (JOptionPane.showConfirmDialog(getDialogOwner(), "Reset all settings to their defaults?",
                "Reset All Settings", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        Config config = Config.getInstance();
        config.setLanguage(defaultLocale.getDisplayLanguage(Locale.ENGLISH));
        config.setNumberFormat(-1);
        config.setAutoStart(false);
        // Also records the current mode as the previous one, through setTaskbar.
        config.setTaskbar(0);
        config.setMultipleInstance(false);
        // Must come before updateDecimalFormatter, because the formatter reads Locale.getDefault()
        // for number format -1.
        Locale.setDefault(defaultLocale);
        updateDecimalFormatter();
        try {
            // processStartup writes a Windows path, so it is skipped on Linux. With auto-start now
            // off, the call deletes any existing entry.
            if (!License.isLinuxOS()) {
                processStartup();
            }
            processTaskbarIcon();
        } catch (Exception e) {
            // Errors are reported, not rethrown, so the lines are still recalculated and the
            // settings panel still refreshes.
            reportError(e);
        }
        // Recalculates every line so that results appear in the restored number format.
        FunctionManager.getInstance().calculateAll(true, false, false);
        MainPanel.getInstance().getSettingPanel().init();
    }
}
