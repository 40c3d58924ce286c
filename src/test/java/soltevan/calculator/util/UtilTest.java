/*
 * Checks result formatting under every stored number format and under a German default locale. It
 * also checks that Config reads back stored settings, including the previous taskbar mode, and
 * that choosing the system tray where it is unsupported leaves the taskbar mode at 0. Settings
 * persist in Preferences between runs, so restoreDefaults writes the defaults back after each test
 * and resets the default locale that the formatter reads.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.Locale;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.gui.SettingPanel;

/** The settings live under target/ during tests (see pom.xml); each test puts back the defaults. */
class UtilTest {
    private final Config config = Config.getInstance();

    @AfterEach
    void restoreDefaults() {
        config.setNumberFormat(-1);
        config.setTaskbar(0);
        config.setMultipleInstance(false);
        config.setLanguage(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
        Locale.setDefault(Util.getDefaultLocale());
    }

    @Test
    void roundCalResultFollowsTheNumberFormat() {
        // With English, format -1 gives a comma for grouping and a dot for decimals.
        // expected[format + 1] maps formats -1 to 3 onto indexes 0 to 4.
        Locale.setDefault(Locale.ENGLISH);
        String[] expected = {"1,234,567.89", "1,234,567.89", "1\u00a0234\u00a0567.89", "1\u00a0234\u00a0567,89", "1.234.567,89"};
        for (int format = -1; format <= 3; format++) {
            config.setNumberFormat(format);
            // Needed after each setNumberFormat, because the formatter is not rebuilt otherwise.
            Util.updateDecimalFormatter();
            assertEquals(expected[format + 1], Util.roundCalResult(new BigDecimal("1234567.89")));
        }
        config.setNumberFormat(-1);
        // languageMap is keyed by English names. Format -1 now follows the German locale.
        Locale.setDefault(Config.languageMap.get("German"));
        Util.updateDecimalFormatter();
        assertEquals("1.234.567,89", Util.roundCalResult(new BigDecimal("1234567.89")));
        // A 34-digit third is rounded to 15 significant digits and written with the German comma.
        assertEquals("0,333333333333333", Util.roundCalResult(BigDecimal.ONE.divide(new BigDecimal(3), java.math.MathContext.DECIMAL128)));
        // Trailing zeros are stripped, so this integer is not rounded and all 20 digits are kept.
        assertEquals("-12.345.678.901.234.567.890", Util.roundCalResult(new BigDecimal("-12345678901234567890.000")));
    }

    @Test
    void settingsAreStored() throws Exception {
        config.setLanguage("French");
        config.setNumberFormat(3);
        config.setMultipleInstance(true);
        config.setTaskbar(2);
        // Two calls in a row, so that the previous mode is 2.
        config.setTaskbar(1);
        // Forces the node to be synchronised with its store before the getters read it back.
        java.util.prefs.Preferences.userNodeForPackage(Config.class).sync();
        assertEquals("French", config.getLanguage());
        assertFalse(config.isEnglishLanguage());
        assertEquals(3, config.getNumberFormat());
        assertTrue(config.isMultipleInstance());
        assertEquals(1, config.getTaskbar());
        assertEquals(2, config.getTaskbarPrevious());
    }

    @Test
    void unsupportedSystemTrayRestoresTheTaskbarMode() {
        SettingPanel settingPanel = new SettingPanel();
        settingPanel.init();
        // Where the tray is unsupported, as this test expects, the mode returns to 0 and the
        // Taskbar button is selected again.
        find(settingPanel, "System Tray").doClick();
        assertEquals(0, config.getTaskbar());
        assertTrue(find(settingPanel, "Taskbar").isSelected());
    }

    /**
     * Searches depth first in component order, returns the first button whose text matches
     * exactly, and returns null if none does.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof Container child && find(child, text) != null) {
                return find(child, text);
            }
        }
        return null;
    }
}
