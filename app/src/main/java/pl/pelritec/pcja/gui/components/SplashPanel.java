package pl.pelritec.pcja.gui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingx.JXImagePanel;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.Config;

/**
 * Splash screen panel with a progress bar and a message label.
 *
 */
public class SplashPanel extends JXImagePanel {

   private static final Logger logger = LoggerFactory.getLogger(SplashPanel.class);

   private int currentValue;
   private int maximum;

   JXPanel panel = new JXPanel();

   private JLabel copyrightLabel;
   private JProgressBar progressBar;
   private JXPanel copyrightPanel;
   private JLabel messageLabel;

   /** Creates a new instance of SplashPanel */
   public SplashPanel() {
      initComponents();
      // currentValue is still 0 at this point, so the bar's minimum is 0, the same value the
      // counter starts from.
      progressBar.setMinimum(currentValue);
   }

   void setMessageVisible(boolean visible) {
      messageLabel.setVisible(visible);
   }




   private void initComponents() {
      progressBar = new JProgressBar();
      copyrightPanel = new JXPanel();
      copyrightLabel = new JLabel();
      messageLabel = new JLabel();

      setImage(Config.getSplashImage());
      setPreferredSize(new Dimension(400, 300));
      setStyle(Style.CENTERED);
      copyrightPanel.setInheritAlpha(false);
      copyrightPanel.setOpaque(false);
      copyrightLabel.setForeground(new Color(153, 153, 153));
      copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
      // getBundle and getString throw MissingResourceException if the bundle or a key is absent,
      // which would abort construction.
      ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
      copyrightLabel.setText(bundle.getString("SplashPanel.copyrightLabel.text"));

      GroupLayout copyrightLayout = new GroupLayout(copyrightPanel);
      copyrightPanel.setLayout(copyrightLayout);
      // The label is fixed at 380 pixels, which fits the 400-pixel preferred width minus the
      // container gaps.
      copyrightLayout.setHorizontalGroup(
              copyrightLayout.createParallelGroup(GroupLayout.LEADING)
              .add(copyrightLabel, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE)
              );
      copyrightLayout.setVerticalGroup(
              copyrightLayout.createParallelGroup(GroupLayout.LEADING)
              .add(copyrightLabel)
              );

      messageLabel.setText(bundle.getString("SplashPanel.messageLabel.text"));
      // Top alignment keeps wrapped HTML text starting at the label's top edge whatever the number
      // of lines.
      messageLabel.setVerticalAlignment(SwingConstants.TOP);

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      layout.setHorizontalGroup(
              layout.createParallelGroup(GroupLayout.LEADING)
              .add(layout.createSequentialGroup()
              .addContainerGap()
              .add(layout.createParallelGroup(GroupLayout.LEADING)
              .add(copyrightPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .add(progressBar, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
              .add(messageLabel, GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE))
              .addContainerGap())
              );
      layout.setVerticalGroup(
              layout.createParallelGroup(GroupLayout.LEADING)
              .add(layout.createSequentialGroup()
              .addContainerGap(233, Short.MAX_VALUE)
              .add(messageLabel)
              .addPreferredGap(LayoutStyle.RELATED)
              .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addPreferredGap(LayoutStyle.RELATED)
              .add(copyrightPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
              .addContainerGap())
              );
   }

   /**
    * The counter is not reset here, so a new maximum applies to the count already reached.
    */
   public void setMaximum(int count) {
      progressBar.setMaximum(count);
      maximum = count;
   }

   /**
    * For example, with maximum 3 the calls return true (1), true (2), false (3), and later calls
    * stay at 3 and return false. If the counter is already above the maximum, nothing changes and
    * the result is true.
    */
   public boolean advance() {
      if (currentValue < maximum) {
         progressBar.setValue(++currentValue);
      }
      if (maximum == currentValue) {
         return false;
      }
      return true;
   }

   public int getCurrentValue() {
      return currentValue;
   }

   public void reset() {
      // Only the bar is filled; currentValue keeps its count, so getCurrentValue and advance are
      // unaffected.
      progressBar.setValue(maximum);
   }

   public void setMessage(String message) {
      // Wrapping in html makes the JLabel render the text as HTML, which wraps it inside the
      // label's 190-pixel width; markup inside the message is interpreted. Null clears the label.
      if (message != null) {
         StringBuilder sb = new StringBuilder();
         sb.append("<html>");
         sb.append(message);
         sb.append("</html>");

         messageLabel.setText(sb.toString());
      }
      else {
         messageLabel.setText("");
      }
   }
}
