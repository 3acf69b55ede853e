package com.ibm.ws.cem;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Gives the CEM plug-in its logger and the texts of its messages bundle.
 */
public class MessageHelper {

    /**
     * The bundle that holds the message texts, beside this class.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ibm.ws.cem.Messages");

    /**
     * Get the java.util.logging Logger of the CEM plug-in.
     *
     * @return the plug-in's logger.
     */
    public static Logger getCEMLogger() {
        // The same Logger instance comes back for this name on every call.
        return Logger.getLogger("com.ibm.websphere.cem");
    }

    /**
     * Get the text of a message, with its placeholders filled in.
     *
     * @param key the message key in the bundle.
     * @param args the values for {0}, {1} and so on.
     * @return the formatted message text.
     */
    public String getMessage(String key, Object... args) {
        // An unknown key throws MissingResourceException. MessageFormat treats a single quote as
        // quoting, so a literal quote in a bundle text must be written twice.
        return MessageFormat.format(MESSAGES.getString(key), args);
    }
}
