/*
 * Shows a modal, non-resizable dialog with a message above a progress bar and drives it through
 * the TaskProgress calls: startProgress sets the text and shows the dialog, updateMessage changes
 * the text while it is up, and stopProgress hides it. Every constructor makes the dialog modal, so
 * showing it blocks the caller until some other event hides it. The three step-based calls always
 * throw.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.TaskProgress;

public class TaskProgressImpl extends JDialog implements TaskProgress {

    /**
     * Owner used by setVisible to re-center the dialog; each constructor sets it.
     */
    private JFrame parentFrame;
    protected JLabel messageLabel;
    protected JProgressBar progressBar;

    public TaskProgressImpl() {
        // The owner comes from Dialogs' global parent; unlike the other constructors, this one
        // keeps the default close operation and does not center.
        super(Dialogs.getInstance().getGlobalParent(), true);
        initComponents();
        parentFrame = Dialogs.getInstance().getGlobalParent();
    }

    public TaskProgressImpl(JFrame parent) {
        super(parent, true);
        initComponents();
        parentFrame = parent;
        // Title-bar close is ignored, so only stopProgress or setVisible(false) removes the
        // dialog.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.pack();
        JFCUtils.centerOnParent(parent, this);
    }

    public TaskProgressImpl(JFrame parent, String message) {
        super(parent, true);
        parentFrame = parent;
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        initComponents();
        setMessage(message);
        // Packed after the message is set, so the height fits the wrapped text before centering.
        this.pack();
        JFCUtils.centerOnParent(parent, this);
    }

    public void setVisible(boolean b) {
        // Ties the animation to visibility: showing turns indeterminate mode on, which overrides
        // the false set just before in startProgress.
        progressBar.setIndeterminate(b);
        // For this modal dialog, super.setVisible(true) returns only once the dialog is hidden.
        super.setVisible(b);
        JFCUtils.centerOnParent(parentFrame, this);
    }

    public void setMessage(String message) {
        // The html wrapper makes the JLabel wrap long text to its width and interpret any markup
        // in message; concatenation turns a null message into the text "null".
        messageLabel.setText("<html>" + message + "</html>");
    }

    private void initComponents() {

        progressBar = new JProgressBar();
        messageLabel = new JLabel();

        setResizable(false);

        messageLabel.setText("jLabel1");
        messageLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        messageLabel.setOpaque(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Label and bar share one column, each preferring 383 pixels and free to widen, with
        // container gaps at both sides.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, messageLabel, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
                    .add(GroupLayout.LEADING, progressBar, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE))
                .addContainerGap())
        );
        // The label prefers 64 pixels of height and can stretch; the bar keeps its preferred
        // height below a related gap.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(messageLabel, GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        this.pack();
    }

    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new TaskProgressImpl(new JFrame()).setVisible(true);
            }
        });
    }

    public void startProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(false);
        setVisible(true);
    }

    public void startProgress(String message) {
        progressBar.setIndeterminate(false);
        progressBar.setStringPainted(false);
        setMessage(message);
        setVisible(true);
    }

    public void updateMessage(String message) {
        setMessage(message);
    }

    public void stopProgress() {
        setVisible(false);
    }

    public void nextStep() {
        // Step-wise progress is not offered; callers may use only the start, update and stop
        // calls.
        throw new UnsupportedOperationException("Will not be implemented");
    }

    public void nextStep(String msg) {
        throw new UnsupportedOperationException("Will not be implemented");
    }

    public void setStepValue(int value) {
        throw new UnsupportedOperationException("Will not be implemented");
    }
}
