/*
 * Shows details of a PKCS#11 token in a given slot and runs one of three credential operations on
 * it: changing the user PIN, resetting the user PIN after an SO login, or changing the SO
 * credential, which the bundle keys call the PUK. The three-argument constructor stores the
 * window, slot, token and operation, then calls refresh, which fills the info labels from the slot
 * and module. Depending on the token's lock and final-try flags, refresh either installs an action
 * on the approve button or hides it and shows a red warning card. The installed action opens a
 * read-write session, logs in and calls setPIN or initPIN. It then logs out, closes the session,
 * clears the three shared password fields and calls refresh again. The host window must be set for
 * refresh, cancel and the actions, since all three call pack, validate or dispose on it.
 */
package pl.pelritec.pcja.gui.components;

import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.CardLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.swing.Dialogs;

/**
 * Stacks three rows on a GridBagLayout: the info grid with the warning cards at row 0, the
 * password fields at row 1 and the buttons at row 2.
 */
public class ChangePinPanel extends javax.swing.JPanel {

    private static final Logger logger = LoggerFactory.getLogger(ChangePinPanel.class);
    /**
     * Shared with the inner action classes for their labels, titles and messages; initComponents
     * loads its own local copy of the same bundle name.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    /**
     * Only the three-argument constructor sets this; onCancel and a completed action dispose it,
     * and refresh packs and validates it.
     */
    private Window parentWindow;
    /**
     * Taken from the slot once in the constructor; the actions open their sessions on this
     * instance, while refresh asks the slot for its token again each time.
     */
    private Token token;
    private Dialogs dialogs;
    private Slot slot;
    /**
     * Chooses which credential's lock flags refresh checks, which action it installs and therefore
     * which login and PIN call runs.
     */
    private PinOperation operation;

    /**
     * SET_PIN logs in as user and calls setPIN, UNBLOCK_PIN logs in as SO and calls initPIN,
     * SET_PUK logs in as SO and calls setPIN through PukChangeAction.
     */
    public static enum PinOperation {

        SET_PIN, UNBLOCK_PIN, SET_PUK
    }

    /**
     * Builds the form only; with no slot, refresh is not run, so the value labels keep their
     * placeholder text and the approve button has no action.
     */
    public ChangePinPanel() {
        initComponents();
        dialogs = Dialogs.getInstance();
    }

    /**
     * The null check runs before the form is built, so no components are created for a null slot.
     * Every field is assigned before refresh, because refresh reads slot, operation and
     * parentWindow.
     */
    public ChangePinPanel(Window parent, final Slot slot, PinOperation option) {
        if (slot == null) {
            throw new IllegalArgumentException("slot is null");
        }
        initComponents();
        try {
            parentWindow = parent;
            this.slot = slot;
            this.dialogs = Dialogs.getInstance();
            // Kept hidden until showCard makes it visible for a locked or final-try state.
            cardPanel.setVisible(false);
            this.operation = option;
            // If getToken throws, refresh is skipped and the failure is only logged at debug
            // level. The panel then shows placeholder labels and an approve button with no action.
            token = slot.getToken();
            refresh();
        } catch (TokenException ex) {
            logger.debug("", ex);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Reused for every component; each block replaces it with a fresh instance so no setting
        // carries over to the next component.
        java.awt.GridBagConstraints gridBagConstraints;

        contentPanel = new javax.swing.JPanel();
        infoPanel = new javax.swing.JPanel();
        cardNameLabel = new javax.swing.JLabel();
        tokenLabelValue = new javax.swing.JLabel();
        readerNameLabel = new javax.swing.JLabel();
        readerNameValue = new javax.swing.JLabel();
        manufacturerLabel = new javax.swing.JLabel();
        libraryVersionValue = new javax.swing.JLabel();
        libraryVersionLabel = new javax.swing.JLabel();
        manufacturerValue = new javax.swing.JLabel();
        triesCountLabel = new javax.swing.JLabel();
        triesCountValue = new javax.swing.JLabel();
        cardPanel = new javax.swing.JPanel();
        finalTryCard = new javax.swing.JPanel();
        finalTryLabel = new javax.swing.JLabel();
        lockedCard = new javax.swing.JPanel();
        lockedLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        approveButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        pinPanel = new javax.swing.JPanel();
        oldPinLabel = new javax.swing.JLabel();
        oldPinField = new javax.swing.JPasswordField();
        newPinLabel = new javax.swing.JLabel();
        newPinField = new javax.swing.JPasswordField();
        reEnterLabel = new javax.swing.JLabel();
        reEnterPinField = new javax.swing.JPasswordField();

        setLayout(new java.awt.GridBagLayout());

        contentPanel.setLayout(new java.awt.GridBagLayout());

        infoPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        infoPanel.setLayout(new java.awt.GridBagLayout());

        // ORing BOLD into the current style keeps any existing italic flag while making each
        // caption bold.
        cardNameLabel.setFont(cardNameLabel.getFont().deriveFont(cardNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        // Local variable with the same bundle name as the static field, shadowing it inside this
        // method.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        cardNameLabel.setText(bundle.getString("ChangePinPanel.cardNameLabel.text")); // NOI18N
        // gridx and gridy stay RELATIVE, so the caption starts row 0 and tokenLabelValue, also
        // relative, lands beside it in the same row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 5);
        infoPanel.add(cardNameLabel, gridBagConstraints);

        tokenLabelValue.setFont(tokenLabelValue.getFont());
        // Placeholder text that refresh replaces with the token label.
        tokenLabelValue.setText("Label"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        infoPanel.add(tokenLabelValue, gridBagConstraints);

        readerNameLabel.setFont(readerNameLabel.getFont().deriveFont(readerNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
        readerNameLabel.setText(bundle.getString("ChangePinPanel.readerNameLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 5);
        infoPanel.add(readerNameLabel, gridBagConstraints);

        readerNameValue.setFont(readerNameValue.getFont());
        readerNameValue.setText("Label"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 10);
        infoPanel.add(readerNameValue, gridBagConstraints);

        manufacturerLabel.setFont(manufacturerLabel.getFont().deriveFont(manufacturerLabel.getFont().getStyle() | java.awt.Font.BOLD));
        manufacturerLabel.setText(bundle.getString("ChangePinPanel.manufacturerLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 5);
        infoPanel.add(manufacturerLabel, gridBagConstraints);

        // Declared before its caption, but gridy 3 puts the library version row below the
        // manufacturer row at gridy 2. Grid position comes only from gridx and gridy, not from the
        // order of the add calls.
        libraryVersionValue.setFont(libraryVersionValue.getFont());
        libraryVersionValue.setText("Label"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 10);
        infoPanel.add(libraryVersionValue, gridBagConstraints);

        libraryVersionLabel.setFont(libraryVersionLabel.getFont().deriveFont(libraryVersionLabel.getFont().getStyle() | java.awt.Font.BOLD));
        libraryVersionLabel.setText(bundle.getString("ChangePinPanel.libraryVersionLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 0, 5);
        infoPanel.add(libraryVersionLabel, gridBagConstraints);

        manufacturerValue.setFont(manufacturerValue.getFont());
        manufacturerValue.setText("Label"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 10);
        infoPanel.add(manufacturerValue, gridBagConstraints);

        triesCountLabel.setFont(triesCountLabel.getFont().deriveFont(triesCountLabel.getFont().getStyle() | java.awt.Font.BOLD));
        triesCountLabel.setText(bundle.getString("ChangePinPanel.tryesCountLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 5);
        infoPanel.add(triesCountLabel, gridBagConstraints);

        triesCountValue.setFont(triesCountValue.getFont());
        triesCountValue.setText("Label"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 10, 10);
        infoPanel.add(triesCountValue, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        contentPanel.add(infoPanel, gridBagConstraints);

        // The red shows through both cards because they are set non-opaque; the black matte border
        // is 3 pixels on each side.
        cardPanel.setBackground(java.awt.Color.red);
        cardPanel.setBorder(javax.swing.BorderFactory.createMatteBorder(3, 3, 3, 3, new java.awt.Color(0, 0, 0)));
        // The two cards are registered under "FINAL_TRY" and "LOCKED"; showCard passes these same
        // strings, so renaming one side breaks the switch.
        cardPanel.setLayout(new java.awt.CardLayout());

        finalTryCard.setOpaque(false);
        finalTryCard.setLayout(new java.awt.GridBagLayout());

        // Style value 1 is Font.BOLD; white text is used on the red background.
        finalTryLabel.setFont(new java.awt.Font("Arial", 1, 12));
        finalTryLabel.setForeground(new java.awt.Color(255, 255, 255));
        finalTryLabel.setText(bundle.getString("ChangePinPanel.finalTryLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        finalTryCard.add(finalTryLabel, gridBagConstraints);

        cardPanel.add(finalTryCard, "FINAL_TRY");

        lockedCard.setOpaque(false);
        lockedCard.setLayout(new java.awt.GridBagLayout());

        lockedLabel.setFont(new java.awt.Font("Arial", 1, 12));
        lockedLabel.setForeground(new java.awt.Color(255, 255, 255));
        lockedLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lockedLabel.setText(bundle.getString("ChangePinPanel.lockedLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        lockedCard.add(lockedLabel, gridBagConstraints);

        cardPanel.add(lockedCard, "LOCKED");

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 10, 10);
        contentPanel.add(cardPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(contentPanel, gridBagConstraints);

        // No listener is attached here; refresh installs an Action with setAction, which also
        // replaces this text with the action's name.
        approveButton.setText(bundle.getString("ChangePinPanel.approveButton.text")); // NOI18N
        approveButton.setPreferredSize(new java.awt.Dimension(96, 24));
        buttonPanel.add(approveButton);

        cancelButton.setText(bundle.getString("ChangePinPanel.cancelButton.text")); // NOI18N
        cancelButton.setPreferredSize(new java.awt.Dimension(96, 24));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            @SuppressWarnings("synthetic-access")
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });
        buttonPanel.add(cancelButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(buttonPanel, gridBagConstraints);

        pinPanel.setLayout(new java.awt.GridBagLayout());

        oldPinLabel.setFont(oldPinLabel.getFont().deriveFont(oldPinLabel.getFont().getStyle() | java.awt.Font.BOLD));
        oldPinLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // Initial caption only; each action constructor overwrites all three captions to match the
        // operation.
        oldPinLabel.setText(bundle.getString("ChangePinPanel.enterPukLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 5, 5);
        pinPanel.add(oldPinLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        // Default RELATIVE placement puts the field to the right of oldPinLabel in row 0.
        pinPanel.add(oldPinField, gridBagConstraints);

        newPinLabel.setFont(newPinLabel.getFont().deriveFont(newPinLabel.getFont().getStyle() | java.awt.Font.BOLD));
        newPinLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        newPinLabel.setText(bundle.getString("ChangePinPanel.enterNewPinLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
        pinPanel.add(newPinLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        pinPanel.add(newPinField, gridBagConstraints);

        reEnterLabel.setFont(reEnterLabel.getFont().deriveFont(reEnterLabel.getFont().getStyle() | java.awt.Font.BOLD));
        reEnterLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        reEnterLabel.setText(bundle.getString("ChangePinPanel.reEnterNewPinLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
        pinPanel.add(reEnterLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 10);
        pinPanel.add(reEnterPinField, gridBagConstraints);

        // Added last, but gridy 1 places the password rows between contentPanel and buttonPanel.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(pinPanel, gridBagConstraints);
    }

    /**
     * Empties the password fields before the host window is disposed, so the typed values are not
     * left in the components.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        clearFields();
        parentWindow.dispose();
    }
    // Variables declaration
    private javax.swing.JButton approveButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel cardNameLabel;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JPanel pinPanel;
    private JLabel tokenLabelValue;
    private JLabel libraryVersionValue;
    private JLabel manufacturerValue;
    private JLabel readerNameValue;
    private JLabel triesCountValue;
    private JLabel libraryVersionLabel;
    private javax.swing.JLabel lockedLabel;
    private javax.swing.JPanel lockedCard;
    private JLabel manufacturerLabel;
    private javax.swing.JLabel newPinLabel;
    private javax.swing.JPasswordField newPinField;
    private javax.swing.JPasswordField reEnterPinField;
    private javax.swing.JPasswordField oldPinField;
    private javax.swing.JLabel reEnterLabel;
    private JLabel readerNameLabel;
    private JLabel triesCountLabel;
    private JPanel cardPanel;
    private JPanel finalTryCard;
    private JLabel finalTryLabel;
    private JLabel oldPinLabel;

    // End of variables declaration
    private void refresh() {
        try {
            TokenInfo tokenInfo = slot.getToken().getTokenInfo();
            readerNameValue.setText(slot.getSlotInfo().getSlotDescription());
            tokenLabelValue.setText(tokenInfo.getLabel());
            // Manufacturer and library version come from the PKCS#11 module info, not from the
            // token.
            Module module = slot.getModule();
            Info info = module.getInfo();
            manufacturerValue.setText(info.getManufacturerID());
            libraryVersionValue.setText(info.getLibraryVersion().toString());
            // The lock check follows the credential involved: SET_PIN looks at the user PIN,
            // SET_PUK and UNBLOCK_PIN at the SO PIN. A locked credential hides the
            // approve button and makes the fields read-only, so the panel can only be cancelled.
            // There is no default branch, and a null operation throws NullPointerException here.
            switch (operation) {
                case SET_PIN:
                    logger.debug("Zmiana PINu");
                    if (tokenInfo.isUserPinLocked()) {
                        logger.debug("PIN jest zablokowany");
                        approveButton.setVisible(false);
                        showCard("LOCKED");
                        lockFields();
                    } else {
                        // Building PinChangeAction relabels the fields as a side effect; setAction
                        // also renames the button from the action's name.
                        approveButton.setAction(new PinChangeAction(operation));
                        if (tokenInfo.isUserPinFinalTry()) {
                            logger.debug("Ostatnia proba");
                            showCard("FINAL_TRY");
                        }
                    }
                    break;
                case UNBLOCK_PIN:
                    logger.debug("Ustawienie/odblokowanie PINu");
                    // Only a locked PUK blocks unblocking, and a final try on either
                    // one shows the warning.
                    if (tokenInfo.isSoPinLocked()) {
                        logger.debug("PUK jest zablokowany");
                        approveButton.setVisible(false);
                        showCard("LOCKED");
                        lockFields();
                    } else {
                        approveButton.setAction(new PinChangeAction(operation));
                        if (tokenInfo.isUserPinFinalTry() || tokenInfo.isSoPinFinalTry()) {
                            logger.debug("Ostatnia proba");
                            showCard("FINAL_TRY");
                        }
                    }
                    break;
                case SET_PUK:
                    logger.debug("Zmiana PUKu");
                    if (tokenInfo.isSoPinLocked()) {
                        logger.debug("PUK jest zablokowany");
                        approveButton.setVisible(false);
                        showCard("LOCKED");
                        lockFields();
                    } else {
                        // SET_PUK needs its own action class because PinChangeAction's constructor
                        // rejects this operation.
                        approveButton.setAction(new PukChangeAction());
                        if (tokenInfo.isSoPinFinalTry()) {
                            logger.debug("Ostatnia proba");
                            showCard("FINAL_TRY");
                        }
                    }
            }
            // Packing after labels and cards change lets the window resize to the new preferred
            // size.
            this.parentWindow.pack();
            this.parentWindow.validate();
        } catch (TokenException ex) {
            logger.debug("", ex);
        }

    }

    /**
     * Nothing in this class makes the fields editable again, so a panel locked here stays
     * read-only.
     */
    private void lockFields() {
        oldPinField.setEditable(false);
        newPinField.setEditable(false);
        reEnterPinField.setEditable(false);
    }

    /**
     * Called after a mismatched entry, after every completed action and on cancel.
     */
    private void clearFields() {
        oldPinField.setText("");
        newPinField.setText("");
        reEnterPinField.setText("");
    }

    /**
     * CardLayout.show leaves the current card in place when no card has the given name.
     */
    private void showCard(String name) {
        logger.debug("Wyswietlam panel dla: " + name);
        cardPanel.setVisible(true);
        CardLayout cardLayout = (CardLayout) cardPanel.getLayout();
        cardLayout.show(cardPanel, name);
    }

    /**
     * Creating an instance changes the panel, because the constructor rewrites the three captions
     * and may retitle the host dialog. The stored operation can differ from the panel's own field
     * of the same name, but refresh passes that same value.
     */
    private class PinChangeAction extends AbstractAction {

        private PinOperation operation;

        public PinChangeAction(PinOperation operation) {
            // This name becomes the approve button's text once the action is installed with
            // setAction.
            super(ChangePinPanel.bundle.getString("ChangePinPanel.changePIN"));

            // Generic captions go first, and the switch below then overrides only the first
            // caption for each operation.
            oldPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterOldPIN"));
            newPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterNewPIN"));
            reEnterLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.reEnterNewPIN"));
            this.operation = operation;
            switch (this.operation) {
                case SET_PIN:
                    oldPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterPIN"));
                    break;

                case UNBLOCK_PIN:
                    oldPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterPUK"));
                    break;

                // SET_PUK or any other value makes the constructor throw, so this action is only
                // ever built for SET_PIN or UNBLOCK_PIN.
                default:
                    throw new IllegalArgumentException("bad option selected");
            }
            // Lays the panel out again after the caption changes.
            validate();
            // Only a JDialog host gets a new title; other window types keep theirs.
            if (ChangePinPanel.this.parentWindow instanceof JDialog) {
                ((JDialog) ChangePinPanel.this.parentWindow).setTitle(ChangePinPanel.bundle.getString("ChangePinPanel.changePINTitle"));
            }
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // getPassword returns char arrays, and Arrays.equals compares them element by element.
            char[] puk = oldPinField.getPassword();
            char[] pin1 = newPinField.getPassword();
            char[] pin2 = reEnterPinField.getPassword();
            Session session = null;
            try {
                // Example: new "1234" and repeat "1243" differ at index 2, so a message is shown
                // and the fields are cleared. The return leaves the method before any session is
                // opened and before the clean-up and refresh below.
                if (!Arrays.equals(pin1, pin2)) {
                    JOptionPane.showMessageDialog(ChangePinPanel.this, ChangePinPanel.bundle.getString("ChangePinPanel.pinsDontEqual"));
                    clearFields();
                    return;
                }
                // The two true flags ask for a serial, read-write session, which setPIN and
                // initPIN need; no callback object is passed.
                session = token.openSession(true, true, null, null);
                // Both cases send the first field as the login credential; SET_PIN then changes the
                // user PIN with setPIN, UNBLOCK_PIN sets it anew with initPIN as SO. SET_PUK
                // never reaches here because the constructor rejects it.
                switch (operation) {
                    case SET_PIN:
                        session.login(true, puk);
                        session.setPIN(puk, pin1);
                        break;

                    case UNBLOCK_PIN:
                        session.login(false, puk);
                        session.initPIN(pin1);
                        break;

                    default:
                        break;
                }
                // The host window is closed before the success message, so the message appears
                // without the form behind it.
                parentWindow.dispose();
                dialogs.showInformationDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePINSuccess"));
            } catch (HeadlessException ex) {
                logger.error("Nie mozna ustawic PINu", ex);
                dialogs.showErrorDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePINFailed"), ex);
            } catch (TokenException ex) {
                logger.error("Nie mozna ustawic PINu", ex);
                dialogs.showErrorDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePINFailed"), ex);
            }
            // Runs after success and after a caught failure alike. logout and closeSession each
            // have their own try, and an error from either is only logged at debug level.
            if (session != null) {
                try {
                    session.logout();
                } catch (TokenException ex) {
                    logger.debug("Nie mozna wylogowac sie/zamknac sesji", ex);
                }
                try {
                    session.closeSession();
                } catch (TokenException ex) {
                    logger.debug("Nie mozna wylogowac sie/zamknac sesji", ex);
                }
            }
            try {
                // A failed login can set the user-PIN final-try flag, so the warning card is shown
                // or hidden from the new token state; refresh may then show a card again.
                cardPanel.setVisible(slot.getToken().getTokenInfo().isUserPinFinalTry());
                parentWindow.pack();
                parentWindow.validate();
            } catch (TokenException ex) {
                logger.debug("", ex);
            } catch (NullPointerException ex) {
                logger.error("", ex);
            }
            // Clearing comes before refresh, so the next attempt starts from empty fields under
            // captions that refresh sets again.
            clearFields();
            refresh();
        }
    }

    
    /**
     * Changes the SO credential. It logs in as SO with the value in the first field, then calls
     * setPIN, which acts on the credential of the user logged into the session.
     */
    private class PukChangeAction extends AbstractAction {

        /**
         * Like PinChangeAction's constructor, it rewrites all three captions and the title of a
         * JDialog host as a side effect of creation.
         */
        public PukChangeAction() {
            super(ChangePinPanel.bundle.getString("ChangePinPanel.changePUK"));
            
            oldPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterOldPUK"));
            newPinLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.enterNewPUK"));
            reEnterLabel.setText(ChangePinPanel.bundle.getString("ChangePinPanel.reEnterNewPUK"));
            
            validate();
            if (ChangePinPanel.this.parentWindow instanceof JDialog) {
                ((JDialog) ChangePinPanel.this.parentWindow).setTitle(ChangePinPanel.bundle.getString("ChangePinPanel.changePUKTitle"));
            }
        }

        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            char[] puk = oldPinField.getPassword();
            char[] pin1 = newPinField.getPassword();
            char[] pin2 = reEnterPinField.getPassword();
            Session session = null;
            try {
                // A mismatch returns before the session is opened, so the clean-up, pack and
                // refresh below do not run for it.
                if (!Arrays.equals(pin1, pin2)) {
                    JOptionPane.showMessageDialog(ChangePinPanel.this, ChangePinPanel.bundle.getString("ChangePinPanel.puksNotEqual"));
                    clearFields();
                    return;
                }
                // Serial, read-write session, needed because setPIN changes token state.
                session = token.openSession(true, true, null, null);
                // false selects the SO user type for the login.
                session.login(false, puk);
                // The two fields are read again here rather than reusing puk and pin1. They hold
                // the same characters, because nothing changes the fields between the two reads.
                session.setPIN(oldPinField.getPassword(), newPinField.getPassword());
                parentWindow.dispose();
                dialogs.showInformationDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePUKSuccess"));
            } catch (HeadlessException ex) {
                logger.error("Nie mozna ustawic PUKu", ex);
                dialogs.showErrorDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePUKFailed"), ex);
            } catch (TokenException ex) {
                logger.error("Nie mozna ustawic PINu", ex);
                dialogs.showErrorDialog(ChangePinPanel.bundle.getString("ChangePinPanel.changePUKFailed"), ex);
            }
            // Runs after success and after a caught failure. Logout and close each have their own
            // try, so a failed logout does not stop closeSession.
            if (session != null) {
                try {
                    session.logout();
                } catch (TokenException ex) {
                    logger.debug("Nie mozna wylogowac sie/zamknac sesji", ex);
                }
                try {
                    session.closeSession();
                } catch (TokenException ex) {
                    logger.debug("Nie mozna wylogowac sie/zamknac sesji", ex);
                }
            }
            try {                
                // Uses the SO final-try flag, the credential this action uses, unlike
                // PinChangeAction, which checks the user-PIN flag.
                cardPanel.setVisible(slot.getToken().getTokenInfo().isSoPinFinalTry());
                parentWindow.pack();
                parentWindow.validate();
            } catch (TokenException ex) {
                logger.debug("", ex);
            } catch (NullPointerException ex) {
                logger.error("", ex);
            }
            // Clears the fields, then refresh rebuilds the action and reapplies the lock checks
            // using the token's new state.
            clearFields();
            refresh();           
        }
    }
}
