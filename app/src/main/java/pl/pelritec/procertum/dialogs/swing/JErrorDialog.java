/*
 * A modal error dialog that shows a message next to the look-and-feel error icon and, when a
 * Throwable is given, its full cause chain as text in a panel that starts hidden. The static show
 * methods pick an owner from the parent, fill in the title, message and trace, then pack and
 * display the dialog. setStackTrace turns the Throwable into text through dumpStackTrace, caps the
 * visible rows and hides the details toggle when there is no trace. The toggle's item listener
 * shows or hides the trace panel and repacks the window, and ToggleButtonArrowIcon reads the same
 * selected state to draw an up or down arrow.
 */
package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.UIManager;

public class JErrorDialog extends javax.swing.JDialog {

    /**
     * Upper bound on the preferred row count of the trace area, so a long trace scrolls instead of
     * making the packed dialog taller than this many lines.
     */
    private static final int LINES_TO_SHOW = 15;
    /**
     * The Throwable last passed to setStackTrace, kept so getStackTrace can return the object
     * itself rather than the formatted text; null when no trace was given.
     */
    private Throwable originalStackTrace;

    /** Creates new form JErrorDialog */
    public JErrorDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }
    
    public JErrorDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jTextComponentPopupMenu1 = new pl.pelritec.procertum.dialogs.swing.JTextComponentPopupMenu();
        mainPanel = new javax.swing.JPanel();
        buttonPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        // Makes Enter in the dialog activate the close button.
        getRootPane().setDefaultButton(closeButton);
        detailsToggleButton = new javax.swing.JToggleButton();
        messagePanel = new javax.swing.JPanel();
        errorIconLabel = new javax.swing.JLabel();
        messageTextArea = new javax.swing.JTextArea();
        stackTracePanel = new javax.swing.JPanel();
        stackTraceScrollPane = new javax.swing.JScrollPane();
        stackTraceTextArea = new javax.swing.JTextArea();
        coptStackTraceButton = new javax.swing.JButton();

        jTextComponentPopupMenu1.setName("jTextComponentPopupMenu1"); // NOI18N

        // Closing by the window frame disposes the dialog, the same as the close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N
        // The content pane holds only mainPanel, so the overlay layout just sizes that single
        // panel to the pane.
        getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.GridBagLayout());

        buttonPanel.setName("buttonPanel"); // NOI18N
        buttonPanel.setLayout(new java.awt.GridBagLayout());

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/swing/Bundle"); // NOI18N
        closeButton.setText(bundle.getString("JErrorDialog.closeButton.text")); // NOI18N
        closeButton.setName("closeButton"); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // Equal horizontal weights split the button row in half, and the anchors push the details
        // toggle to the left edge and the close button to the right.
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        buttonPanel.add(closeButton, gridBagConstraints);

        detailsToggleButton.setIcon(new ToggleButtonArrowIcon());
        detailsToggleButton.setText(bundle.getString("JErrorDialog.detailsToggleButton.text")); // NOI18N
        detailsToggleButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        detailsToggleButton.setName("detailsToggleButton"); // NOI18N
        detailsToggleButton.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                detailsToggleButtonItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        buttonPanel.add(detailsToggleButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        mainPanel.add(buttonPanel, gridBagConstraints);

        messagePanel.setName("messagePanel"); // NOI18N
        messagePanel.setLayout(new java.awt.GridBagLayout());

        // The icon comes from the current look and feel, which is why main sets the look and feel
        // before any dialog is built.
        errorIconLabel.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        errorIconLabel.setName("errorIconLabel"); // NOI18N
        errorIconLabel.setOpaque(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        messagePanel.add(errorIconLabel, gridBagConstraints);

        messageTextArea.setEditable(false);
        messageTextArea.setColumns(40);
        messageTextArea.setFont(UIManager.getFont("TextField.font")
        );
        messageTextArea.setLineWrap(true);
        messageTextArea.setWrapStyleWord(true);
        messageTextArea.setName("messageTextArea"); // NOI18N
        // A read-only, transparent, word-wrapped area lets the message read like a label while
        // still wrapping long text; 40 columns sets its preferred width.
        messageTextArea.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        messagePanel.add(messageTextArea, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        // The tiny vertical weight, against 1.0 on the trace panel, sends nearly all extra height
        // to the trace panel when it is shown.
        gridBagConstraints.weighty = 0.001;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 10);
        mainPanel.add(messagePanel, gridBagConstraints);

        stackTracePanel.setName("stackTracePanel"); // NOI18N
        stackTracePanel.setLayout(new java.awt.GridBagLayout());

        stackTraceScrollPane.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("JErrorDialog.stackTraceScrollPane.border.title"))); // NOI18N
        stackTraceScrollPane.setName("stackTraceScrollPane"); // NOI18N

        stackTraceTextArea.setEditable(false);
        stackTraceTextArea.setColumns(20);
        stackTraceTextArea.setFont(UIManager.getFont("TextField.font")
        );
        stackTraceTextArea.setRows(5);
        // The shared popup menu enables only copy and select all here, since the area is not
        // editable.
        stackTraceTextArea.setComponentPopupMenu(jTextComponentPopupMenu1);
        stackTraceTextArea.setMargin(new java.awt.Insets(5, 10, 5, 10));
        stackTraceTextArea.setName("stackTraceTextArea"); // NOI18N
        stackTraceTextArea.setOpaque(false);
        stackTraceScrollPane.setViewportView(stackTraceTextArea);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        stackTracePanel.add(stackTraceScrollPane, gridBagConstraints);

        coptStackTraceButton.setText(bundle.getString("JErrorDialog.coptStackTraceButton.text")); // NOI18N
        coptStackTraceButton.setName("coptStackTraceButton"); // NOI18N
        coptStackTraceButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                coptStackTraceButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        stackTracePanel.add(coptStackTraceButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
        mainPanel.add(stackTracePanel, gridBagConstraints);
        // Starts hidden to match the unselected details toggle; the item listener is what reveals
        // it.
        stackTracePanel.setVisible(false);

        getContentPane().add(mainPanel);

        // Sizes the dialog for empty texts; show packs again after the texts and row count are
        // set.
        pack();
    }//GEN-END:initComponents

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void detailsToggleButtonItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_detailsToggleButtonItemStateChanged
        // SELECTED shows the trace panel and DESELECTED hides it, so the panel always follows the
        // toggle state.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            stackTracePanel.setVisible(true);
        } else {
            stackTracePanel.setVisible(false);
        }
        
        // Repacking grows or shrinks the window to fit the panel that was just shown or hidden.
        pack();
    }//GEN-LAST:event_detailsToggleButtonItemStateChanged

    private void coptStackTraceButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_coptStackTraceButtonActionPerformed
        // Selecting everything first makes copy put the whole trace on the system clipboard; copy
        // works even though the area is read-only, and the selection stays afterwards.
        stackTraceTextArea.selectAll();
        stackTraceTextArea.copy();
    }//GEN-LAST:event_coptStackTraceButtonActionPerformed

    /**
      * @param args the command line arguments
      */
    public static void main(String args[]) {
        // Demo entry point; the work runs on the event dispatch thread, where Swing components
        // must be created.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                try {
                    // Applied before any dialog is constructed so the icon and fonts read from
                    // UIManager come from the system look and feel.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    
                    class Test {
                        FileInputStream is = null;
                        
                        /**
                         * The constructor calls temp with i+1 and temp builds another Test, so the
                         * call chain grows one level at a time; once i passes 10 it opens a file
                         * by a fixed name, and the FileNotFoundException thrown when that file
                         * does not exist ends the chain with a deep stack trace.
                         */
                        public Test(int i) throws Exception {
                            temp(i+1);
                        }
                        
                        private void temp(int i) throws Exception {
                            if (i > 10) {
                                is = new FileInputStream(new File("tego pliku tu nie matego pliku tu nie matego pliku tu nie ma.abc"));
                                is.read();
                            }
                            new Test(i);
                        }
                    }
                    
                    new Test(0);

                    
                } catch (Throwable ex) {
                    // Each show call blocks until its modal dialog is closed, so these dialogs
                    // appear one after another; the first three have no Throwable and therefore no
                    // details toggle.
                    JErrorDialog.show(null, "title", "errorMessage");
                    JErrorDialog.show(null, "title", "errorMessageerrorMessageerrorMessageerrorMessageerrorMessage");
                    JErrorDialog.show(null, "Błąd", "asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd");
                    JErrorDialog.show(null, "Błąd", ex.getLocalizedMessage(), ex);
                    JErrorDialog.show(null, "Błąd", ex.getLocalizedMessage()+ex.getLocalizedMessage(), ex);
                    JErrorDialog.show(null, "Błąd", "asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd   ", ex);
                    JErrorDialog.show(null, "Błąd", "ab c",   ex);
                    JErrorDialog.show(null, "Błąd", "asd  asd  asd \n asd  asd \n asd  asd  asd  asd  asd  asd  asd asd \n asd \n asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd \n asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd  asd   ", ex);
                    // Wrapping the caught exception as a cause gives a two-level chain, so the
                    // trace text shows both exceptions one after the other.
                    JErrorDialog.show(null, "Błąd", ex.getLocalizedMessage(), new UnsupportedOperationException(ex));
                }
            }
            
        });

    }
    
    public void setErrorMessage(String message) {
        messageTextArea.setText(message);
    }
    
    public String getErrorMessage() {
        return messageTextArea.getText();
    }
    
    /**
     * Rebuilds the trace text and decides whether the details toggle is visible; a null argument
     * hides the toggle but does not clear text set by an earlier call.
     */
    public void setStackTrace(Throwable stackTrace) {
        this.originalStackTrace = stackTrace;
        String message = dumpStackTrace(stackTrace);
        if (message != null) {
            stackTraceTextArea.setText(message);
            // Moves the caret back to the start so the scroll pane opens at the first line of the
            // trace rather than at the end of the inserted text.
            stackTraceTextArea.setCaretPosition(0);
            // For example, a 40-line trace gets 15 rows and scrolls, while an 8-line trace gets
            // exactly 8 rows and no empty space.
            int lines = stackTraceTextArea.getLineCount();
            if (lines > LINES_TO_SHOW) {
                stackTraceTextArea.setRows(LINES_TO_SHOW);
            } else {
                stackTraceTextArea.setRows(lines);
            }
            
            detailsToggleButton.setVisible(true);
        } else {
            detailsToggleButton.setVisible(false);
        }
    }

    /**
     * Returns null only for null input, which setStackTrace uses to hide the details; otherwise it
     * returns a string, possibly with only header lines when no frames were recorded.
     */
    protected String dumpStackTrace(Throwable stackTrace) {
        if (stackTrace == null) {
            return null;
        }
        String message = "";
        while (stackTrace != null) {
            StackTraceElement[] elements = stackTrace.getStackTrace();
            
            // The header is the result of Class.toString, so it reads for example "class
            // java.io.FileNotFoundException: " followed by the localized message, or "null" when
            // there is no message.
            message += stackTrace.getClass() + ": " + stackTrace.getLocalizedMessage();
            for (int i=0; i<elements.length; i++) {
                // Each frame goes on its own line indented by four spaces; an exception with two
                // frames and a cause with one frame yields five lines in total.
                message += "\n    " + elements[i].toString();
            }
            // Walks the cause chain, adding a newline only between exceptions so the text never
            // ends with an empty line.
            stackTrace = stackTrace.getCause();
            if (stackTrace != null) {
                message += "\n";
            }
        }
        return message;
    }

    public Throwable getStackTrace() {
        return originalStackTrace;
    }

    /**
     * Returns the text currently shown, which is empty if setStackTrace was never called with a
     * non-null Throwable.
     */
    public String getStackTraceAsString() {
        return stackTraceTextArea.getText();
    }
    
    /**
     * Convenience form with no Throwable, so the details toggle stays hidden.
     */
    public static void show(java.awt.Component parent, String title, String errorMessage) {
        show(parent, title, errorMessage, null);
    }
    
    public static void show(java.awt.Component parent, String title, String errorMessage, Throwable stackTrace) {
        JErrorDialog dialog = null;
        // Only a Frame or Dialog can become the owner; any other parent, such as a panel inside a
        // frame, yields an ownerless dialog that is still placed relative to that parent.
        if (parent instanceof Frame) {
            dialog = new JErrorDialog((Frame) parent, true);
        } else if (parent instanceof Dialog) {
            dialog = new JErrorDialog((Dialog) parent, true);
        } else {
            dialog = new JErrorDialog((Frame) null, true);
        }
        dialog.setTitle(title);
        dialog.setErrorMessage(errorMessage);
        dialog.setStackTrace(stackTrace);
        
        // A null parent centers the dialog on the screen.
        dialog.setLocationRelativeTo(parent);
        
        // Packs again so the final size reflects the message length and the capped trace row
        // count.
        dialog.pack();
        // The dialog is modal, so this call blocks until the user closes it and show returns only
        // afterwards.
        dialog.setVisible(true);
    }
    
    /**
     * A 16 by 16 arrow icon for the details toggle: pointing down when the toggle is not selected
     * and up when it is.
     */
    private class ToggleButtonArrowIcon implements Icon, Serializable {
        private final int width = 16;
        private final int height = 16;

        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The selected state is needed to choose the arrow direction, so any component that is
            // not a button is rejected.
            if (!(c instanceof AbstractButton)) {
                throw new IllegalArgumentException("Icon could be used only with AbstractButtons");
            }
            AbstractButton button = (AbstractButton) c;
            
            Graphics2D g2 = (Graphics2D) g;
            
            // Drawing in the button's foreground color makes the arrow match the button text.
            g2.setColor(c.getForeground());
            
            // The previous hints are saved here and restored after filling, so the antialiasing
            // switched on below does not carry over to later painting on the same Graphics.
            java.awt.RenderingHints old = g2.getRenderingHints();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            final int margin = 4;
            
            Polygon polygon = new Polygon();
            // With x and y at 0 and the margin of 4, the up arrow's tip is at (8,4) and its base
            // corners at (4,12) and (12,12).
            if (button.isSelected()) {
                // ^
                polygon.addPoint(x+margin, y+this.height-margin);
                polygon.addPoint(x+this.width/2, y+margin);
                polygon.addPoint(x+this.width/2, y+margin);
                polygon.addPoint(x+this.width-margin, y+this.height-margin);
                
                // These six points close the shape along a base that sits one pixel lower and
                // reaches one pixel further out at each corner than the triangle's own base.
                polygon.addPoint(x+this.width-3, y+this.height-3);
                polygon.addPoint(x+this.width-4, y+this.height-3);
                polygon.addPoint(x+this.width-6, y+this.height-4);
                polygon.addPoint(x+6, y+this.height-4);
                polygon.addPoint(x+4, y+this.height-3);
                polygon.addPoint(x+3, y+this.height-3);
            } else {
                // v
                polygon.addPoint(x+margin, y+margin);
                // Mirror of the up arrow: with x and y at 0 the tip is at (8,12) and the top
                // corners at (4,4) and (12,4), followed by a matching top edge one pixel higher.
                polygon.addPoint(x+this.width/2, y+this.height-margin);
                polygon.addPoint(x+this.width/2, y+this.height-margin);
                polygon.addPoint(x+this.width-margin, y+margin);
                
                polygon.addPoint(x+this.width-3, y+3);
                polygon.addPoint(x+this.width-4, y+3);
                polygon.addPoint(x+this.width-6, y+4);
                polygon.addPoint(x+6, y+4);
                polygon.addPoint(x+4, y+3);
                polygon.addPoint(x+3, y+3);
            }
            g2.fillPolygon(polygon);
            
            g2.setRenderingHints(old);
        }

        public int getIconWidth() {
            return this.width;
        }

        public int getIconHeight() {
            return this.height;
        }
    }
    
    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton coptStackTraceButton;
    private javax.swing.JToggleButton detailsToggleButton;
    private javax.swing.JLabel errorIconLabel;
    private pl.pelritec.procertum.dialogs.swing.JTextComponentPopupMenu jTextComponentPopupMenu1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel messagePanel;
    private javax.swing.JTextArea messageTextArea;
    private javax.swing.JPanel stackTracePanel;
    private javax.swing.JScrollPane stackTraceScrollPane;
    private javax.swing.JTextArea stackTraceTextArea;
    // End of variables declaration//GEN-END:variables
    
}
