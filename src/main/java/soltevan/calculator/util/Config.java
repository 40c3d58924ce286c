/*
 * Keeps the user's settings in the Preferences node of this package. Each getter reads its key
 * again on every call and falls back to a default when the key is absent. Each setter writes
 * through store, which flushes at once. languageMap links the English language names offered to
 * their locales, and getLanguage always returns one of those names. setTaskbar also keeps the mode
 * it replaces, in memory only, so a caller can go back to it.
 */
package soltevan.calculator.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Single shared instance of the user's settings, kept in the Preferences of this package so that
 * they survive a restart. Every setter stores at once.
 */
public class Config {
    /** English language name to its locale. */
    public static final Map<String, Locale> languageMap = new HashMap<>();

    static {
        // The key is each locale's English display name, such as "French" for "fr", because
        // getLanguage and setLanguage deal in those names.
        for (String language : new String[]{"en", "fr", "de", "it", "es", "pt", "nl", "ru", "pl"}) {
            Locale locale = new Locale(language);
            languageMap.put(locale.getDisplayLanguage(Locale.ENGLISH), locale);
        }
        // The system's own language is always offered, so the stored default always has a locale.
        languageMap.putIfAbsent(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH), Util.getDefaultLocale());
    }

    /**
     * Created on the first getInstance call and shared from then on, so every caller reads and
     * writes the same Preferences node.
     */
    private static Config instance = null;
    private final Preferences preferences = Preferences.userNodeForPackage(Config.class);
    /**
     * Not written to Preferences: it starts at 0 on each run and only changes through setTaskbar.
     */
    private int taskbarPrevious;

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Every value is stored as its toString text, and the typed getters parse it back. A failed
     * flush is reported to the user rather than thrown, so the setter still returns.
     */
    private void store(String key, Object value) {
        preferences.put(key, value.toString());
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            Util.reportError(e);
        }
    }

    public String getLanguage() {
        // The default is the system language's English name, which the static block always adds to
        // languageMap, so a lookup by this value never misses.
        return preferences.get("language", Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
    }

    public void setLanguage(String language) {
        store("language", language);
    }

    public boolean isEnglishLanguage() {
        return getLanguage().equals("English");
    }

    public boolean isLocalLanguage() {
        return getLanguage().equals(Util.getDefaultLocale().getDisplayLanguage(Locale.ENGLISH));
    }

    /**
     * -1 is the language default, 0 to 3 an index into SettingPanel's number format list.
     */
    public int getNumberFormat() {
        // -1 means the language default; Util.updateDecimalFormatter only overrides the separators
        // for values of 0 or more.
        return preferences.getInt("numberFormat", -1);
    }

    public void setNumberFormat(int numberFormat) {
        store("numberFormat", numberFormat);
    }

    public boolean isAutoStart() {
        return preferences.getBoolean("autoStart", false);
    }

    public void setAutoStart(boolean autoStart) {
        store("autoStart", autoStart);
    }

    /**
     * 0 = taskbar, 1 = system tray, 2 = both.
     */
    public int getTaskbar() {
        return preferences.getInt("taskbar", 0);
    }

    public void setTaskbar(int taskbar) {
        // Read before store so that it holds the mode being replaced. For example, setTaskbar(2)
        // and then setTaskbar(1) leaves 2 here.
        taskbarPrevious = getTaskbar();
        store("taskbar", taskbar);
    }

    /**
     * The value before the last setTaskbar.
     */
    public int getTaskbarPrevious() {
        return taskbarPrevious;
    }

    public boolean isMultipleInstance() {
        return preferences.getBoolean("multipleInstance", false);
    }

    public void setMultipleInstance(boolean multipleInstance) {
        store("multipleInstance", multipleInstance);
    }
}
