package galvedex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings that survive a restart, such as the last source and destination folders, kept in a
 * properties file in the working directory.
 */
public class ConfigManager {

    private static final String CONFIG_FILE = "config.properties";
    private static ConfigManager m_instance;

    private Properties m_properties = new Properties();

    private ConfigManager() {
        try (InputStream in = new FileInputStream(CONFIG_FILE)) {
            m_properties.load(in);
        } catch (IOException ex) {
            // No settings saved yet: every key reads as null.
        }
    }

    public static synchronized ConfigManager instance() {
        if (m_instance == null) {
            m_instance = new ConfigManager();
        }
        return m_instance;
    }

    /**
     * @return the stored value, or null when the key was never written
     */
    public synchronized String readConfig(String key) {
        return m_properties.getProperty(key);
    }

    public synchronized void writeConfig(String key, String value) {
        m_properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(CONFIG_FILE)) {
            m_properties.store(out, null);
        } catch (IOException ex) {
            Logger.getLogger(ConfigManager.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
