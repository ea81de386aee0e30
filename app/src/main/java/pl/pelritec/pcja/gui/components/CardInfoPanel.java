/*
 * Shows the smart cards reachable through a PKCS#11 module as a Swing panel. The module path comes
 * from user configuration. A caller must invoke initTokens before any card data appears.
 * initTokens initializes the module, registers one IAIK JCA provider per slot that holds a token
 * and swaps the global CMS SecurityProvider. It then fills the slot selector and the certificate
 * table. Selecting a slot updates the PIN/PUK status and driver labels. The buttons open
 * SlotDialog for PIN work, preview a certificate, or refresh by calling shutdown and then
 * initTokens. The module, the providers map and the saved original CMS provider are the state
 * these two methods share, so every initTokens needs a matching shutdown.
 */
package pl.pelritec.pcja.gui.components;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.configuration.ConfigurationException;
import org.jdesktop.swingx.JXTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.SlotDialog;
import pl.pelritec.procertum.dialogs.CertificateStoreTableModel;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.provider.PKCS11SecurityProvider;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.swing.Dialogs;

/**
 * Panel wyswietlajacy informacje o zainstalowanych czytnikach kart
 * procesorowych
 * 
 */
public class CardInfoPanel extends javax.swing.JPanel {
    private final static Logger logger = LoggerFactory.getLogger(CardInfoPanel.class);
    /**
     * Shared by the item listener and the button handlers; initComponents loads the same bundle
     * again into a local variable.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    /** Modul obslugi kart */
    private Module module = null;
    /** Providery bezpieczenstwa JSC oraz JCA */
    private Map<Slot, IAIKPkcs11> providers = new HashMap<Slot, IAIKPkcs11>();
    /** Sciezka do modulu PKCS11 */
    private String modulePath = null;
    /** domyslna pozycja IAIKPkcs11 w liscie providerow */
    protected int defaultProviderPosition = 2;
    /** Opcje przekazywane providerom */
    private Properties providerProperties = null;
    /**
     * Oryginalny provider obslugi operacji CMS (SignedData, EnvelopedData
     * itp.) JCE. Przechowywany, aby mozna go bylo przywrocic po zakonczeniu
     * korzystania z urzadzenia.
     */
    private SecurityProvider originalSecurityProvider = null;

    /**
     * Filled in the constructor; only its first driver entry is read, to supply modulePath.
     */
    private UserConfiguration config = null;

    /**
     * Tworzy nowy panel wyswietlajacy informacje o zainstalowanych czytnikach
     * kart procesorowych
     */
    public CardInfoPanel() {
        // Obtained before the configuration is loaded, so the error dialog below can be shown if
        // loading fails.
        dialogs = Dialogs.getInstance();
        try {
            config = UserConfiguration.getInstance();
        } catch (ConfigurationException ex) {
            logger.error("Nie mozna pobrać obiektu konfiguracji", ex);
            dialogs.showErrorDialog(bundle.getString("CardsInfoPanel.configurationError"), ex);
        }
        // Only the first configured driver is used; the module is not loaded here but in
        // initTokens, so a freshly built panel shows only placeholder texts until a caller runs
        // it.
        modulePath = config.getDrivers().get(0);
        initComponents();
    }

    /**
     * Tworzy komponenty
     */
    private void initComponents() {
        slotComboBox = new JComboBox();
        pinLabel = new JLabel();
        pukLabel = new JLabel();
        pinStatusLabel = new JLabel();
        pukStatusLabel = new JLabel();
        nameLabel = new JLabel();
        tokenLabel = new JLabel();
        selectCardLabel = new JLabel();
        manufacturerLabel = new JLabel();
        versionLabel = new JLabel();
        buttonPanel = new JPanel();
        changePinButton = new JButton();
        setPinButton = new JButton();
        changePukButton = new JButton();
        scrollPane = new JScrollPane();
        certTable = new JXTable();
        driverManufacturerLabel = new JLabel();
        driverVersionLabel = new JLabel();
        showCertButton = new JButton();
        certsListLabel = new JLabel();
        refreshButton = new JButton();

        // Column 0 holds captions, column 1 the values filled by slotChangeListener, column 2 the
        // refresh and show-certificate buttons; rows run from the slot selector (0) through name,
        // manufacturer, version, PIN and PUK status (1 to 5), the PIN button row (6), the list
        // caption (7) and the certificate table (8).
        setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new Insets(10, 0, 5, 5);
        // weightx 1.0 with horizontal fill lets the slot selector take the extra width, while the
        // refresh button beside it in column 2 keeps its preferred size.
        add(slotComboBox, gridBagConstraints1);

        // This local copy of the same bundle shadows the static field for the rest of this method.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        pinLabel.setText(bundle.getString("CardsInfoPanel.statusPinLabel.text"));
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 4;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.insets = new Insets(0, 10, 5, 5);
        add(pinLabel, gridBagConstraints2);

        pukLabel.setText(bundle.getString("CardsInfoPanel.statusPukLabel.text"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 5;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.insets = new Insets(0, 10, 5, 5);
        add(pukLabel, gridBagConstraints3);

        // Angle-bracketed texts are placeholders that slotChangeListener overwrites once a slot is
        // selected.
        pinStatusLabel.setText("<PIN STATUS>");
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 4;
        gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(0, 0, 5, 10);
        add(pinStatusLabel, gridBagConstraints4);

        pukStatusLabel.setText("<PUK STATUS>");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 5;
        gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints5.anchor = GridBagConstraints.WEST;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.insets = new Insets(0, 0, 5, 10);
        add(pukStatusLabel, gridBagConstraints5);

        nameLabel.setText(bundle.getString("CardsInfoPanel.nameLabel.text"));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        gridBagConstraints6.insets = new Insets(0, 10, 5, 5);
        add(nameLabel, gridBagConstraints6);

        tokenLabel.setText("<StarSign Token>");
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 1;
        gridBagConstraints7.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints7.anchor = GridBagConstraints.WEST;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.insets = new Insets(0, 0, 5, 10);
        add(tokenLabel, gridBagConstraints7);

        selectCardLabel.setText(bundle.getString("CardsInfoPanel.selectCardLabel.text"));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.anchor = GridBagConstraints.WEST;
        gridBagConstraints8.insets = new Insets(10, 10, 5, 5);
        add(selectCardLabel, gridBagConstraints8);

        // This caption sits in row 2 beside driverManufacturerLabel, and versionLabel in row 3
        // beside driverVersionLabel, so both rows show data of the PKCS#11 library read from the
        // module, not of the card.
        manufacturerLabel.setText(bundle.getString("CardsInfoPanel.manufacturerLabel.text"));
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.anchor = GridBagConstraints.WEST;
        gridBagConstraints9.insets = new Insets(0, 10, 5, 5);
        add(manufacturerLabel, gridBagConstraints9);

        versionLabel.setText(bundle.getString("CardsInfoPanel.versionLabel.text"));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 3;
        gridBagConstraints10.anchor = GridBagConstraints.WEST;
        gridBagConstraints10.insets = new Insets(0, 10, 5, 5);
        add(versionLabel, gridBagConstraints10);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        // Only the three PIN/PUK buttons share the flow panel in row 6; each handler opens
        // SlotDialog for the selected slot.
        changePinButton.setText(bundle.getString("CardsInfoPanel.changePinButton.text"));
        changePinButton.addActionListener(new ActionListener() {
                            @Override
							public void actionPerformed(ActionEvent evt) {
                onChangePinClicked(evt);
            }
        });
        buttonPanel.add(changePinButton);

        setPinButton.setText(bundle.getString("CardsInfoPanel.setPinButton.text"));
        setPinButton.addActionListener(new ActionListener() {
                            @Override
							public void actionPerformed(ActionEvent evt) {
                onSetPinClicked(evt);
            }
        });
        buttonPanel.add(setPinButton);

        changePukButton.setText(bundle.getString("CardsInfoPanel.changePukButton.text"));
        changePukButton.addActionListener(new ActionListener() {
                            @Override
							public void actionPerformed(ActionEvent evt) {
                onChangePukClicked(evt);
            }
        });
        buttonPanel.add(changePukButton);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 6;
        gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.insets = new Insets(0, 5, 15, 10);
        add(buttonPanel, gridBagConstraints11);

        // Four empty rows fill the table area until refreshView swaps in a
        // CertificateStoreTableModel; the show-certificate handler casts to that type, so it
        // expects refreshView to have run first.
        certTable.setModel(new DefaultTableModel(
                new Object [][] {
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String [] {
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
                ));
        // Read-only and single-selection, because onShowCertClicked reads just one selected row.
        certTable.setEditable(false);
        certTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
        certTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        scrollPane.setViewportView(certTable);
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 8;
        gridBagConstraints12.gridwidth = 2;
        // Remaining height, BOTH fill and weighty 1.0 make the table take all vertical space left
        // below row 7.
        gridBagConstraints12.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints12.fill = GridBagConstraints.BOTH;
        gridBagConstraints12.anchor = GridBagConstraints.WEST;
        gridBagConstraints12.weightx = 1.0;
        gridBagConstraints12.weighty = 1.0;
        gridBagConstraints12.insets = new Insets(0, 10, 10, 5);
        add(scrollPane, gridBagConstraints12);

        driverManufacturerLabel.setText("<PRODUCENT STEROWNIKA>");
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 2;
        gridBagConstraints13.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints13.anchor = GridBagConstraints.WEST;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new Insets(0, 0, 5, 10);
        add(driverManufacturerLabel, gridBagConstraints13);

        driverVersionLabel.setText("<WERSJA STEROWNIKA>");
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 1;
        gridBagConstraints14.gridy = 3;
        gridBagConstraints14.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints14.anchor = GridBagConstraints.WEST;
        gridBagConstraints14.weightx = 1.0;
        gridBagConstraints14.insets = new Insets(0, 0, 5, 10);
        add(driverVersionLabel, gridBagConstraints14);

        showCertButton.setText(bundle.getString("CardsInfoPanel.showCertButton.text"));
        // Added straight to the grid in column 2 of row 8, beside the table, rather than to
        // buttonPanel.
        showCertButton.addActionListener(new ActionListener() {
                            @Override
							public void actionPerformed(ActionEvent evt) {
                onShowCertClicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 2;
        gridBagConstraints15.gridy = 8;
        gridBagConstraints15.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints15.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints15.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints15.insets = new Insets(0, 0, 0, 10);
        add(showCertButton, gridBagConstraints15);
        certsListLabel.setText(bundle.getString("CardsInfoPanel.certsListLabel.text"));
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 7;
        gridBagConstraints16.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.insets = new Insets(0, 10, 5, 10);
        add(certsListLabel, gridBagConstraints16);
        refreshButton.setText(bundle.getString("CardsInfoPanel.refreshButton.text"));
        // Placed in column 2 of row 0 next to the slot selector; its handler rebuilds the
        // providers and the view.
        refreshButton.addActionListener(new ActionListener() {
                            @Override
							public void actionPerformed(ActionEvent evt) {
                onRefreshClicked(evt);
            }
        });

        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 2;
        gridBagConstraints17.gridy = 0;
        gridBagConstraints17.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.anchor = GridBagConstraints.WEST;
        gridBagConstraints17.insets = new Insets(10, 0, 5, 10);
        add(refreshButton, gridBagConstraints17);

    }

    /**
     * Zmiana PUK-u
     * 
     * @param evt
     *            {@link ActionEvent}
     */
    private void onChangePukClicked(ActionEvent evt) {
        // getSelectedSlot returns null when the combo box is empty, for example before initTokens
        // or when no card is present, and then the click does nothing.
        Slot slot = getSelectedSlot();
        if (null != slot) {
            // SET_PUK is the only difference from the two other PIN handlers, which pass
            // UNBLOCK_PIN and SET_PIN for the same slot.
            SlotDialog cpd = new SlotDialog(dialogs.getGlobalParent(),
                    slot, ChangePinPanel.PinOperation.SET_PUK);
            cpd.setVisible(true);
        }
    }

    /**
     * Usuniecie blokady PIN-u
     * 
     * @param evt
     *            {@link ActionEvent}
     */
    private void onSetPinClicked(ActionEvent evt) {
        Slot slot = getSelectedSlot();
        if (null != slot) {
            // UNBLOCK_PIN selects the unblocking operation in SlotDialog; the null guard above
            // works as in the PUK handler.
            SlotDialog cpd = new SlotDialog(dialogs.getGlobalParent(),
                    slot, ChangePinPanel.PinOperation.UNBLOCK_PIN);
            cpd.setVisible(true);
        }
    }

    /**
     * Przeladowanie informacji
     * 
     * @param evt
     *            {@link ActionEvent}
     */
    private void onRefreshClicked(ActionEvent evt) {
        logger.debug("Odswiezam informacje o kartach");
        try {
            // shutdown runs first so the module is finalized and the providers registered by the
            // previous initTokens are removed before a fresh set is built; its failure is only
            // logged so that initTokens still runs.
            try {
                shutdown(null);
            } catch (Exception ex) {
				logger.error("", ex);
            }
            // Rebuilds the providers, the listener wiring and the view; an IOException or
            // TokenException here is only logged, leaving the panel in whatever state shutdown
            // left it.
            initTokens();
        } catch (IOException ex) {
			logger.error("", ex);
        } catch (TokenException ex) {
			logger.error("", ex);
        }
    }

    /**
     * Zmiana PIN-u
     * 
     * @param evt
     *            {@link ActionEvent}
     * 
     */
    private void onChangePinClicked(ActionEvent evt) {
        Slot slot = getSelectedSlot();
        if (null != slot) {
            // SET_PIN selects the PIN-change operation; nothing happens while no slot is selected.
            SlotDialog cpd = new SlotDialog(dialogs.getGlobalParent(),
                    slot, ChangePinPanel.PinOperation.SET_PIN);
            cpd.setVisible(true);
        }
    }

    /**
     * Wyswietlenie informacji o certyfikacie
     * 
     * @param evt
     *            {@link ActionEvent}
     * 
     */
    private void onShowCertClicked(ActionEvent evt) {
        // -1 means no row is selected, which leads to the information dialog instead of the
        // preview.
        int row = certTable.getSelectedRow();
        if (row != -1) {
            try {
                // The cast holds only after refreshView has installed a
                // CertificateStoreTableModel; the selected row index is passed to the model
                // unchanged.
                CertificateStoreTableModel model = (CertificateStoreTableModel) certTable.getModel();
                X509Certificate cert = model.getCertificateAt(row);
				Dialogs.getInstance().showPreviewCertificateDialog(
						cert);
            } catch (CertificateException ex) {
				// A CertificateException from reading the row is reported in an error dialog
				// rather than propagated to the event thread.
				Dialogs.getInstance().showErrorDialog(ex);
            }
        } else {
			Dialogs.getInstance().showInformationDialog(
					CardInfoPanel.bundle
							.getString("CardsInfoPanel.selectCertToView"));
        }
    }

    /**
     * Created as a field initializer, so it already exists when initTokens attaches it; selection
     * and deselection events run the same code.
     */
    private ItemListener slotChangeListener = new ItemListener() {
                    @Override
					public void itemStateChanged(ItemEvent e) {
            // While refreshView clears the combo box the selection becomes null, and the early
            // return below leaves the previous texts in place.
            TokenInfo tokenInfo = getSelectedTokenInfo();
            String blocked = bundle.getString("CardsInfoPanel.blocked");
            String ok = bundle.getString("CardsInfoPanel.OK");
            if (tokenInfo == null) {
                return;
            }
            // A locked user PIN shows the blocked text in red, otherwise the OK text in black; the
            // SO PIN below is shown as the PUK status in the same way.
            if (tokenInfo.isUserPinLocked()) {
                pinStatusLabel.setForeground(Color.RED);
                pinStatusLabel.setText(blocked);
            } else {
                pinStatusLabel.setForeground(Color.BLACK);
                pinStatusLabel.setText(ok);
            }
            if (tokenInfo.isSoPinLocked()) {
                pukStatusLabel.setForeground(Color.RED);
                pukStatusLabel.setText(blocked);
            } else {
                pukStatusLabel.setForeground(Color.BLACK);
                pukStatusLabel.setText(ok);
            }
            // Trimmed because PKCS#11 pads its fixed-width token label with spaces.
            tokenLabel.setText(tokenInfo.getLabel().trim());
            try {
                // Manufacturer and version come from the module's library info, not from the
                // token; a TokenException here is logged at debug level and the previous driver
                // texts stay.
                Info info = getSelectedSlot().getModule().getInfo();
                driverManufacturerLabel.setText(info.getManufacturerID().trim());
                driverVersionLabel.setText(info.getLibraryVersion().toString().trim());
            } catch (TokenException ex) {
				logger.debug("", ex);
            }
        }
    };

    /**
     * Inicjalizuje modul PKCS#11 i rejestruje providery dla slotow z
     * obecnym tokenem
     * 
     * @throws TokenException
     *             jesli wystapil blad
     * @throws IOException
     *             jesli wystapil blad
     */
    public void initTokens() throws IOException, TokenException {
        logger.debug("Inicjalizacja odczytu informacji z karty");
        // Loads the native library at modulePath; initialization must succeed, or fail only with
        // the code tolerated below, before slots can be listed.
        module = Module.getInstance(modulePath);
        try {
            module.initialize(null);
        } catch (PKCS11Exception e) {
            // 401L: modul juz zainicjalizowany
            if (e.getErrorCode() != 401L) {
                // Any other PKCS#11 error aborts initialization before this call registers any
                // provider.
                throw e;
            }
        }

        // getSlots lists only slots with a token present, so an empty reader gets no provider;
        // with no cards the loop is skipped and refreshView shows an empty selector.
        List<Slot> slots = getSlots();
        Iterator<Slot> iter = slots.iterator();
        while (iter.hasNext()) {
            Slot element = iter.next();
            // The property set is built once and then reused for every slot and every later
            // refresh; only SLOT_ID changes per iteration.
            if (null == providerProperties) {
                providerProperties = new Properties();
                providerProperties.setProperty("PKCS11_NATIVE_MODULE",
                        modulePath);
                providerProperties
                        .setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
                providerProperties.setProperty("CHECK_MECHANISM_SUPPORTED",
                        "true");
                providerProperties.setProperty("SESSION_POOL_MAX_SIZE", "100");
                providerProperties.setProperty("MULTI_THREAD_INIT", "true");
            }

            // SLOT_ID must be set before the provider is constructed from this same Properties
            // object; for slots 0 and 3 the first provider is created with SLOT_ID 0, the second
            // with 3.
            providerProperties
                    .setProperty("SLOT_ID", Long.toString(element.getSlotID()));

            IAIKPkcs11 pkcs11Provider = new IAIKPkcs11(providerProperties);

            // login manager pytajacy uzytkownika o PIN w oknie dialogowym
            Properties loginProperties = new Properties();
            loginProperties.put("DEFAULT_PROMPT_DIALOG",
                    "iaik.apps.util.passphrase.PassphraseDialog");
            loginProperties.put("DEFAULT_PROMPT_MESSAGE_PREFIX",
                    "Proszę podać PIN");
            loginProperties.put("WRONG_PIN_WARNING",
                    "Błędny PIN! Pozostało $(TRIALS_LEFT) prób");
            loginProperties.put("USE_PROTECTED_AUTHENTICATION_PATH",
                    Boolean.FALSE.toString());
            // Built fresh for each slot so every provider has its own login manager; with the
            // protected authentication path switched off, the PIN is typed into the dialog.
            DefaultLoginManager loginManager = new DefaultLoginManager(
                    loginProperties);
            pkcs11Provider.setLoginManager(loginManager);

            // Starts from defaultProviderPosition (2) and is overridden by the common property
            // when it is non-blank; a blank value keeps 2, "x" fails to parse, is logged and falls
            // back to 2, while "1" would put the provider first.
            int providerPosition = defaultProviderPosition;
            if (!CommonProperties
                    .getInstance()
                    .getProperty(
                            "pl.pelritec.procertum.pkcs11.defaultProviderPosition")
                    .trim().equals("")) {
                try {
                    providerPosition = Integer
                            .parseInt(CommonProperties
                                    .getInstance()
                                    .getProperty(
                                            "pl.pelritec.procertum.pkcs11.defaultProviderPosition")
                                    .trim());
                } catch (Exception e) {
                    logger.error("zła wartość parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
                    providerPosition = defaultProviderPosition;
                }
            }

            // Security.insertProviderAt counts positions from 1 and shifts existing providers
            // down; with two cards both go to position 2, so the second slot's provider ends up
            // ahead of the first.
            Security.insertProviderAt(pkcs11Provider, providerPosition);

            // Recorded by slot so shutdown can log each provider out and remove it from Security.
            providers.put(element, pkcs11Provider);

            PKCS11SecurityProvider pkcs11CmsSecurityProvider = new PKCS11SecurityProvider(
                    pkcs11Provider);

            // Only the provider found before the first registration is saved, and the field is
            // never reset, so later slots and refreshes do not overwrite it with one of this
            // panel's own providers.
            if (null == originalSecurityProvider) {
                originalSecurityProvider = SecurityProvider
                        .getSecurityProvider();
            }
            // Each iteration replaces the global CMS provider, so after the loop it wraps the last
            // slot's JCA provider.
            SecurityProvider.setSecurityProvider(pkcs11CmsSecurityProvider);
        }

        // Removing before adding keeps a single registration of the listener across repeated
        // initTokens calls, so each selection change updates the labels once.
        slotComboBox.removeItemListener(slotChangeListener);
        slotComboBox.addItemListener(slotChangeListener);
        // Runs after the listener is attached, so when the first slot is added to the empty combo
        // box and becomes selected, the labels are filled for it.
        refreshView();
    }

    /**
     * Usuniecie providerow z maszyny wirtualnej
     * 
     * @param o
     *            {@link Object} przekazywany do {@link Module#finalize(Object)}
     */
    public void shutdown(Object o) throws TokenException {
        logger.debug("Deinicjalizacja obslugi kart");
        // module is null only if initTokens has never run, in which case only the provider cleanup
        // below happens.
        if (module != null) {
            module.finalize(o);
        }
        logger.debug("Usuwanie providerów");
        Iterator<IAIKPkcs11> iter = providers.values().iterator();
        while (iter.hasNext()) {
            IAIKPkcs11 element = iter.next();
            try {
                // Logout errors are caught so that every provider is still removed; only a wrapped
                // PKCS11Exception with code 257 is logged, any other is dropped.
                element.getTokenManager().logout(null);
            } catch (TokenException e) {
                if (e.getEncapsulatedException() instanceof PKCS11Exception
                        && ((PKCS11Exception) e.getEncapsulatedException())
                                .getErrorCode() == 257L) {
					logger.error("", e);
                }
            }
            // Security.removeProvider finds the installed provider by this name.
            Security.removeProvider(element.getName());
        }
        // Cleared so a following initTokens starts with an empty map.
        providers.clear();
		logger.debug("Usuwanie providerów zakończone");

        // Puts back the CMS provider saved by the first initTokens, undoing the swap made for each
        // slot.
        SecurityProvider.setSecurityProvider(originalSecurityProvider);
    }

    /**
     * Zwraca sloty urzadzenia, w ktorych jest obecny token.
     * 
     */
    protected List<Slot> getSlots() {
		logger.debug("Pobieram sloty");

        List<Slot> slots = new ArrayList<Slot>();
        try {
            // The true argument asks the module only for slots with a token present; module must
            // already be initialized by initTokens.
            Slot[] slotsArray = module.getSlotList(true);
            for (int i = 0; i < slotsArray.length; i++) {
                slots.add(slotsArray[i]);
            }
        } catch (TokenException e) {
			// A listing failure is logged and an empty list returned, so callers treat it as no
			// cards.
			logger.error("", e);
        }
        return slots;
    }

    /**
     * Odswiezenie widoku
     * 
     */
    private void refreshView() {
        logger.debug("Zaczynam wyswietlac informacje");
        // Clearing first deselects the old slot, which slotChangeListener ignores, so the new list
        // replaces rather than extends the old one.
        slotComboBox.removeAllItems();
        try {
            // Slots are listed again here, separately from the loop in initTokens, and each is
            // wrapped in a SlotWrapper, the only item type the getSelected methods cast to.
            for (Slot slot : getSlots()) {
                try {
                    SlotWrapper tii = new SlotWrapper(slot);
                    slotComboBox.addItem(tii);
					logger.debug("Dodaje wpis: " + tii);
                } catch (TokenException ex) {
                    // A slot whose wrapper cannot be built is left out of the selector while the
                    // others are still added.
                    ex.printStackTrace();
                }
            }
            try {
                // Certificates from every present token are read into one list and converted for
                // CertificateStoreTableModel; on failure the error is logged and the table keeps
                // its previous model.
                certificateModel = new CertificateStoreTableModel(CertificateUtils.convert(getCertificates()));
                certTable.setModel(certificateModel);
				logger.debug("Wyswietlam certyfikaty w tabeli");
            } catch (Exception ex) {
				logger.error("", ex);
            }
        } catch (Exception ex) {
			logger.error("", ex);
        }
    }

    /**
     * Metoda zwracajaca wszystkie certyfikaty dostepne na karcie
     * 
     * @return lista certyfikatow
     * @throws TokenException
     * @throws CertificateException
     */
    public List<X509Certificate> getCertificates() throws TokenException,
            CertificateException {
		logger.debug("Pobieram certyfikaty z karty");

        Slot[] slots;
        Token token;
        Session session;
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        iaik.pkcs.pkcs11.objects.Object[] objects;
        X509PublicKeyCertificate certificate;
        ByteArrayInputStream stream;

        // Walks every slot with a token, so the certificates of all inserted cards end up in one
        // list, in slot order.
        slots = getSlots().toArray(new Slot[0]);
        for (int i = 0; i < slots.length; i++) {
            token = slots[i].getToken();
            if (null != token) {
                session = null;
                try {
                    // Opened as a serial, read-only session with no application object or
                    // notification callback; no login is made, so only public objects are visible.
                    session = token.openSession(true, false, null, null);
                } catch (PKCS11Exception e) {
                    // The two codes that the debug messages name as an unrecognised and an absent
                    // token skip this slot; any other error is logged and rethrown, ending the
                    // whole read.
                    if (e.getErrorCode() == 225L) {
						logger.debug("Nierozpoznany token: "
								+ token.toString());
                        continue;
                    } else if (e.getErrorCode() == 224L) {
						logger.debug("Nieobecny token: " + token.toString());
                        continue;
                    } else {
						logger.error("Błąd podczas otwierania sesji. Token: "
								+ token.toString(), e);
                        throw e;
                    }
                }
                try {
                    // A fresh X509PublicKeyCertificate with no further attributes set serves as
                    // the search template, so every X.509 certificate object matches.
                    session.findObjectsInit(new X509PublicKeyCertificate());
                    // Objects are fetched one per call until an empty array comes back; a token
                    // with two certificates yields [c1], then [c2], then [] and adds two entries.
                    objects = session.findObjects(1);
                    while (objects.length > 0) {
                        certificate = (X509PublicKeyCertificate) objects[0];
                        // The CKA_VALUE bytes hold the DER encoding, which the X.509
                        // CertificateFactory parses; a parse error propagates as
                        // CertificateException.
                        stream = new ByteArrayInputStream(certificate.getValue()
                                .getByteArrayValue());
                        list.add((X509Certificate) CertificateFactory.getInstance(
                                "X.509").generateCertificate(stream));
                        objects = session.findObjects(1);
                    }
                    // findObjectsFinal ends the search before the session closes; the finally
                    // block closes the session even when parsing fails.
                    session.findObjectsFinal();
                } finally {
                    session.closeSession();
                }
            }
        }
        return list;
    }

    /**
     * Zwraca zaznaczony w slotComboBox slot
     * 
     * @return zaznaczony slot
     */
    private Slot getSelectedSlot() {
        // The combo box only holds SlotWrapper items added in refreshView, so the cast holds; null
        // means nothing is selected.
        Object obj = slotComboBox.getSelectedItem();
        if (obj == null) {
            return null;
        }
        return ((SlotWrapper) obj).getSlot();
    }

    /**
     * Zwraca token z zaznaczonego slotu
     * 
     * @return token
     */
    private Token getSelectedToken() {
        // Same null check and cast as getSelectedSlot, returning the wrapper's token instead.
        Object obj = slotComboBox.getSelectedItem();
        if (obj == null) {
            return null;
        }
        return ((SlotWrapper) obj).getToken();
    }

    /**
     * Zwraca informacje o tokenie z zaznaczonego slotu
     * 
     * @return informacje o tokenie
     */
    private TokenInfo getSelectedTokenInfo() {
        // Called by slotChangeListener; the null result lets it return without touching the
        // labels.
        Object obj = slotComboBox.getSelectedItem();
        if (obj == null) {
            return null;
        }
        return ((SlotWrapper) obj).getTokenInfo();
    }

    private JLabel tokenLabel;
    private JLabel certsListLabel;
    private JXTable certTable;
    private JButton changePinButton;
    private JButton changePukButton;
    private JComboBox slotComboBox;
    private JPanel buttonPanel;
    private JScrollPane scrollPane;
    private JLabel driverVersionLabel;
    private JLabel driverManufacturerLabel;
    private JLabel manufacturerLabel;
    private JLabel nameLabel;
    private JLabel pinStatusLabel;
    private JLabel pukStatusLabel;
    private JButton refreshButton;
    private JLabel selectCardLabel;
    private JButton setPinButton;
    private JButton showCertButton;
    private JLabel pinLabel;
    private JLabel pukLabel;
    private JLabel versionLabel;

    /**
     * Replaced on every successful refreshView; onShowCertClicked reads through the table's model
     * rather than this field.
     */
    private CertificateStoreTableModel certificateModel;

    /**
     * Set first in the constructor; supplies the parent window for SlotDialog and shows error
     * dialogs.
     */
    private Dialogs dialogs;
}
