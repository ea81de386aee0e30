/*
 * Modal progress window that background work drives through the TaskProgress calls, while
 * startProgress blocks its caller until stopProgress hides the dialog. Each update goes through
 * onEdt, so it runs at once on the event thread or is queued there from any other thread. The
 * cancel button calls requestCancel on the SwingWorker set with setWorker, and the worker must
 * check that flag itself. The stopped flag links stopProgress and startProgress, so a dialog
 * stopped before it is shown is never shown, and the modal startProgress returns only after
 * stopProgress runs.
 */
package pl.pelritec.swing;

import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Modalne okno postepu operacji na wielu plikach: komunikat staly, komunikat biezacego kroku,
 * pasek postepu i przycisk przerwania, ktory prosi przypisana prace w tle o przerwanie.
 * Metody mozna wolac z dowolnego watku; zmiany komponentow ida przez watek zdarzen.
 */
public class MultiInfoProgressDialog extends JDialog implements TaskProgress {

    private static final long serialVersionUID = 1L;
    /**
     * Loaded once when the class initialises. A missing bundle makes class initialisation fail,
     * and a missing key throws MissingResourceException.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private JLabel staticMessageLabel;
    private JLabel stepMessageLabel;
    private JProgressBar progressBar;
    private JButton cancelButton;

    /**
     * Volatile because it is set from the caller's thread and read on the event thread when cancel
     * is pressed. When it is null, the button changes only its own state.
     */
    private volatile SwingWorker<?, ?> worker;
    /**
     * Written by stopProgress on any thread and read by startProgress. Once true it stays true, so
     * this dialog cannot be shown again.
     */
    private volatile boolean stopped;

    public MultiInfoProgressDialog(Frame parent) {
        // Passing true makes the dialog modal, which is what makes startProgress block.
        super(parent, true);
        initComponents();
        // The window's close button is ignored, so the dialog closes only through stopProgress and
        // startProgress stays blocked until the work ends.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Called after initComponents, so pack has already given the dialog the size used for
        // centring.
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        staticMessageLabel = new JLabel();
        stepMessageLabel = new JLabel();
        progressBar = new JProgressBar();
        cancelButton = new JButton();

        setResizable(false);
        // A single space keeps each label at text height in the packed layout, where empty text
        // would give the row almost no height.
        staticMessageLabel.setText(" ");
        stepMessageLabel.setText(" ");
        progressBar.setStringPainted(true);
        cancelButton.setText(BUNDLE.getString("MultiInfoProgressDialog.cancelButton.text"));
        // The button stays disabled until prepare enables it for cancelable work.
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        // Stacks the controls vertically: labels and bar stretch from a preferred width of 420,
        // and the button sits at the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(staticMessageLabel, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(stepMessageLabel, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(progressBar, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, cancelButton))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(staticMessageLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(stepMessageLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(cancelButton)
                .addContainerGap())
        );
        // pack fixes the size once; because setResizable(false) is set, longer messages set later
        // are cut off instead of growing the window.
        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Copied into a local, so a concurrent setWorker cannot change it between the null check
        // and the call.
        SwingWorker<?, ?> w = worker;
        if (w != null) {
            w.requestCancel();
        }
        // Disabled so that a second press does nothing. The label then shows the cancelling text
        // until the next updateMessage or nextStep with a message replaces it.
        cancelButton.setEnabled(false);
        stepMessageLabel.setText(BUNDLE.getString("MultiInfoProgressDialog.cancelling"));
    }

    /**
     * Runs r directly on the event thread, otherwise posts it to that thread. Calls from a
     * background thread therefore return before the change is applied, but queued changes keep
     * their order.
     */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /** Przypisuje prace w tle, ktora przycisk przerwania prosi o przerwanie. */
    public void setWorker(SwingWorker<?, ?> worker) {
        this.worker = worker;
    }

    /** Ustawia zakres krokow, tryb nieokreslony i dostepnosc przerwania. */
    public void prepare(final int min, final int max, final boolean indeterminate, final boolean cancelable) {
        // Resets the value to min, so calling prepare again restarts the count.
        onEdt(new Runnable() {
            public void run() {
                progressBar.setMinimum(min);
                progressBar.setMaximum(max);
                progressBar.setValue(min);
                progressBar.setIndeterminate(indeterminate);
                // The percentage text is hidden in indeterminate mode and shown otherwise.
                progressBar.setStringPainted(indeterminate == false);
                cancelButton.setEnabled(cancelable);
            }
        });
    }

    public void setStaticMessage(final String message) {
        onEdt(new Runnable() {
            public void run() {
                staticMessageLabel.setText(message);
            }
        });
    }

    public void updateMessage(final String message) {
        onEdt(new Runnable() {
            public void run() {
                stepMessageLabel.setText(message);
            }
        });
    }

    /**
     * Pokazuje okno (modalne: wywolanie wraca po stopProgress()). Okno zamkniete juz wczesniej
     * nie jest pokazywane.
     */
    public void startProgress(String message) {
        // Set directly rather than through onEdt, before the dialog becomes visible.
        staticMessageLabel.setText(message);
        startProgress();
    }

    public void startProgress() {
        // If stopProgress has already run, for example because fast work finished before this
        // call, showing the modal dialog would block with nothing left to close it.
        if (stopped) {
            return;
        }
        // For this modal dialog, setVisible blocks until stopProgress hides it; Swing keeps
        // dispatching events in the meantime.
        setVisible(true);
    }

    public void stopProgress() {
        // Set before the hide is queued, so any startProgress call after this point returns
        // without showing the dialog.
        stopped = true;
        onEdt(new Runnable() {
            public void run() {
                setVisible(false);
                // dispose releases the native window. Together with the stopped flag, this makes
                // the dialog single-use.
                dispose();
            }
        });
    }

    public void nextStep() {
        nextStep(null);
    }

    public void nextStep(final String msg) {
        onEdt(new Runnable() {
            public void run() {
                // Adds one to the current value. The bar's model clamps values past the maximum,
                // so with min 0 and max 3 a fourth step leaves the bar at 3.
                progressBar.setValue(progressBar.getValue() + 1);
                if (msg != null) {
                    stepMessageLabel.setText(msg);
                }
            }
        });
    }

    /**
     * Sets an absolute position within the range set by prepare, instead of counting steps; the
     * bar's model clamps values outside that range.
     */
    public void setStepValue(final int value) {
        onEdt(new Runnable() {
            public void run() {
                progressBar.setValue(value);
            }
        });
    }

    /** Ostatni krok: pasek pelny, przerwanie niedostepne. */
    public void finalStep(final String msg) {
        onEdt(new Runnable() {
            public void run() {
                progressBar.setIndeterminate(false);
                // Indeterminate mode is switched off first so the full bar is actually drawn. For
                // example, with a range of 0..10 the bar shows 10 whatever number of steps was
                // counted.
                progressBar.setValue(progressBar.getMaximum());
                cancelButton.setEnabled(false);
                if (msg != null) {
                    stepMessageLabel.setText(msg);
                }
            }
        });
    }

    public void finalStep() {
        finalStep(null);
    }
}
