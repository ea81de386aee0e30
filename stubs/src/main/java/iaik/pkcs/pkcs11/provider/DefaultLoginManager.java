/* Stand-in for IAIK's iaik.pkcs.pkcs11.provider.DefaultLoginManager (not served by any registry): gives the
   PIN when a token key is used without a login: the code's own secret.defaultPIN system property (headless
   runs and tests), else a Swing password prompt with DEFAULT_PROMPT_MESSAGE_PREFIX. */
package iaik.pkcs.pkcs11.provider;

import java.awt.GraphicsEnvironment;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class DefaultLoginManager {

    private final Properties properties;

    public DefaultLoginManager(Properties properties) {
        this.properties = properties;
    }

    char[] getPIN(TokenManager tokenManager) {
        String pin = System.getProperty("secret.defaultPIN");
        if (pin != null) {
            return pin.toCharArray();
        }
        if (GraphicsEnvironment.isHeadless()) {
            throw new IAIKPkcs11AuthenticationException("CKR_USER_NOT_LOGGED_IN: no PIN (headless)", null);
        }
        String prompt = properties.getProperty("DEFAULT_PROMPT_MESSAGE_PREFIX", "PIN");
        String label = "";
        try {
            label = tokenManager.getToken().getTokenInfo().getLabel();
        } catch (Exception e) {
            // the label only decorates the prompt
        }
        JPasswordField field = new JPasswordField(16);
        int answer = JOptionPane.showConfirmDialog(null, new Object[] { prompt + " (" + label + ")", field }, prompt,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) {
            throw new IAIKPkcs11AuthenticationException("PIN entry cancelled", null);
        }
        return field.getPassword();
    }
}
