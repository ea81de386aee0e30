/*
 * Main window and command-line entry point of a desktop tool that signs, verifies, encrypts,
 * decrypts and timestamps files. main parses the options that the static initializer registers
 * according to the Config feature flags. It loads the configuration and look and feel, then prints
 * help or the version, opens one preview dialog, or builds the frame. initialize runs startup
 * checks and submits one task per module panel to a two-thread priority pool. showScreen and
 * parseCmdParams wait in waitForPanelIfNotCreated until that panel's task is done, then switch the
 * CardLayout of contentPanel. Panels registered in save share settings loading and saving, and
 * closing applies the options panel first.
 */
package pl.pelritec.pcja;

import com.jgoodies.looks.plastic.PlasticXPLookAndFeel;
import com.jgoodies.looks.plastic.theme.ExperienceGreen;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.StopWatch;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.effect.BufferedImageOpEffect;
import org.jdesktop.jxlayer.plaf.effect.LayerEffect;
import org.jdesktop.jxlayer.plaf.ext.LockableUI;
import org.jdesktop.swingx.JXImagePanel;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.swing.ImageOps;
import pl.pelritec.keys.concurrent.PriorityThreadFactory;
import pl.pelritec.keys.concurrent.PriorityThreadPool;
import pl.pelritec.pcja.config.SettingsStore;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.pcja.gui.AboutPanel;
import pl.pelritec.pcja.gui.BackgroundPainters;
import pl.pelritec.pcja.gui.ConfigurationPanel;
import pl.pelritec.pcja.gui.DecryptPanel;
import pl.pelritec.pcja.gui.EncryptPanel;
import pl.pelritec.pcja.gui.SignPanel;
import pl.pelritec.pcja.gui.TimestampPanel;
import pl.pelritec.pcja.gui.VerifyPanel;
import pl.pelritec.pcja.gui.components.SplashWindow;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Accessible;
import pl.pelritec.swing.ClickAction;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.LanguageSupport;
import pl.pelritec.swing.filefilters.AcceptAllExceptCipherFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptSignaturesFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptTimestampFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.swing.system.VersionChecker;
import pl.pelritec.swing.system.mappings.Kernel32;
import pl.pelritec.util.JarVerifier;

/**
 * Klasa bazowa aplikacji. Zawiera interfejs graficzny, obsluge konfiguracji itp.
 */
public class SmartSign extends JFrame implements WindowListener, SettingsStore {

	/**
	 * logger
	 */
	private static final Logger log;

	/**
	 * Zasoby internalizujace program
	 */
	private static ResourceBundle bundle;

	private static final long serialVersionUID = -9024558955258877912L;

	/**
	 * Opcje wywolania programu
	 */
	public static Options programOptions;

	static {
		// Set log4j properties
		System.setProperty("log4j.configuration", "conf/log4j.xml");
		// The log4j.configuration property is set just before this first logger lookup, so a log4j
		// backend initialised by this call reads conf/log4j.xml.
		log = LoggerFactory.getLogger(SmartSign.class);

		// Runs inside the static initializer, before main or any instance code can build an XML
		// parser, so the DocumentBuilderFactory property chosen by configureXMLParser is already
		// set when the first factory is requested.
		configureXMLParser();

		// inicjalizacja obiektu RB
		bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

		// On Windows the bundle's file name gets ".exe" appended, so a bundle value of "app"
		// becomes "app.exe"; the result is the program name shown in the usage line printed for
		// --help.
		if (SystemUtils.IS_OS_WINDOWS) {
			APP_FILENAME = bundle.getString("SmartSign.application.fileName") + ".exe";
		} else {
			APP_FILENAME = bundle.getString("SmartSign.application.fileName");
		}

		// The four show-* options each take one path and are always registered. The operation
		// options below are registered only when their module is enabled in Config, so the flag of
		// a disabled module is not a known option.
		programOptions = new Options();
		programOptions.addOption("ss", "show-sign", true, bundle.getString("SmartSign.cli.showSign"));
		programOptions.addOption("sc", "show-certificate", true, bundle.getString("SmartSign.cli.showCertificate"));
		programOptions.addOption("st", "show-timestamp", true, bundle.getString("SmartSign.cli.showTimestamp"));
		programOptions.addOption("se", "show-envelope", true, bundle.getString("SmartSign.cli.showEnvelope"));
		if (Config.isVerifyEnabled()) {
			Option verificationOption = new Option("v", "verify", true, bundle.getString("SmartSign.cli.verification"));
			// setArgs(100) lets one flag collect up to 100 values, so "-s a.txt b.txt docs" gives
			// getOptionValues("sign") three entries, which getFilesAndDirsFromArray later splits
			// into files and directories.
			verificationOption.setArgs(100);
			programOptions.addOption(verificationOption);
		}
		if (Config.isSignEnabled()) {
			Option signOption = new Option("s", "sign", true, bundle.getString("SmartSign.cli.signing"));
			signOption.setArgs(100);
			programOptions.addOption(signOption);
		}
		if (Config.isEncryptEnabled()) {
			Option encryptOption = new Option("e", "encrypt", true, bundle.getString("SmartSign.cli.encrypt"));
			encryptOption.setArgs(100);
			programOptions.addOption(encryptOption);
		}
		if (Config.isDecryptEnabled()) {
			Option decryptOption = new Option("d", "decrypt", true, bundle.getString("SmartSign.cli.decrypt"));
			decryptOption.setArgs(100);
			programOptions.addOption(decryptOption);
		}
		if (Config.isTimestampEnabled()) {
			Option timestampOption = new Option("t", "timestamp", true, bundle.getString("SmartSign.cli.timestamp"));
			timestampOption.setArgs(100);
			programOptions.addOption(timestampOption);
		}
		// The recursive flag takes no value and is read once in parseCmdParams. There it applies
		// to the directory scans of every operation given on the same command line.
		Option recursiveOption = new Option("r", "recursive", false, bundle.getString("SmartSign.cli.recursive"));
		programOptions.addOption(recursiveOption);
		Option helpOption = new Option("h", "help", false, bundle.getString("SmartSign.cli.help"));
		programOptions.addOption(helpOption);
		// The configuration path is consumed in main, which passes it to
		// Config.setConfigurationFile before UserConfiguration.getInstance is first called.
		Option configurationFileOption = new Option("c", "configuration", true,
				bundle.getString("SmartSign.cli.configuration"));
		programOptions.addOption(configurationFileOption);
		// With this flag main prints the title and implementation version and exits with status 0,
		// without building the frame.
		Option versionOption = new Option("V", "version", false, bundle.getString("SmartSign.cli.version"));
		programOptions.addOption(versionOption);
	}

	/**
	 * Set to true by every menu action except exit. initialize reads it after submitting the panel
	 * tasks and shows a default screen only while it is still false.
	 */
	private boolean userWasSelectedModule = false;

	/**
	 * Classpath-relative icon path, used for the frame icon in initComponents and for the Dialogs
	 * helper in main.
	 */
	public static final String APP_ICON = "resources/smartSign.png";

	/**
	 * Panel odpowiedzalny za podpis
	 */
	private static final String SIGN_PANEL = "sign";

	/**
	 * Panel odpowiedzialny za weryfikacje
	 */
	private static final String VERIFY_PANEL = "verify";
	
	/**
	 * Panel odpowiedzialny za szyfrowanie
	 */
	private static final String ENCRYPT_PANEL = "encrypt";

	/**
	 * Panel odpowiedzialny za deszyfrowanie
	 */
	private static final String DECRYPT_PANEL = "decrypt";

	/**
	 * Panel odpowiedzilany za oznaczanie czasem
	 */
	private static final String TIMESTAMP_PANEL = "timestamp";

	/**
	 * Panel odpowiedzialny za pokazywanie opcji konfiguracji
	 */
	private static final String OPTIONS_PANEL = "options";

	/**
	 * Panel odpowiedzialny za wyswietlanie informacji o programie
	 */
	private static final String ABOUT_PANEL = "about";

	/**
	 * Nazwa pliku binarnego (jest ona uzywana przez CommandLine do wyswietlania
	 * podpowiedzi)
	 */
	public static String APP_FILENAME;

	/**
	 * Wskaznik na okno postepu.
	 */
	private SplashWindow splash;

	/**
	 * Holds the card names added by addToScreen. The constructor wraps it in a synchronized list
	 * because prepareScreens runs on pool threads, and several panels may be added at the same
	 * time.
	 */
	private final List<String> screens;

	/* 
	 * Czy wypełniać obszar i rysować ramkę przycisków po najechaniu na nie kursorem lub uzyskaniu fokusu
	 */
	private boolean buttonContentAreaFilled = false;
	
	/**
	 * Warstwa powodująca "przygaszanie" interfejsu
	 */
	private static JXLayer<JComponent> layer;
	
	/**
	 * JXLayer używany do blokowania dostępu do okna. 
	 */
    private static LockableUI lockableUI;
    
    /**
     * Pula wątków używana do przygotowywania poszczególnych modułów
     */
    private PriorityThreadPool executor = new PriorityThreadPool(2, new PriorityThreadFactory("SmartSign"));
    
    /**
     * Lista zadań realizowanych w {@link SmartSign#executor}
     */
    private Map<String, Future> moduleCreators = new HashMap<String, Future>();
	
    /**
     * Must run after initComponents, which creates mainPanel and places it in the content pane.
     * When effects are disabled nothing happens here, and layer and lockableUI stay null, which
     * makes lockGlobalParent fall back to the wait cursor.
     */
    private void initLockLayer(){
        if(conf.getEnableEffects()){
            lockableUI = prepareLockableUI();
            // mainPanel is taken out of the content pane first because the JXLayer becomes its
            // parent; the layer then takes its place in the CENTER position.
            getContentPane().remove(mainPanel);
            layer = new JXLayer<JComponent>(mainPanel, lockableUI);
            getContentPane().add(layer, BorderLayout.CENTER);
        }
    }
    
    /**
     * Metoda przygotowywująca komponent używany do tworzenia efektu przyciemnienia interfejsu
     */
    private LockableUI prepareLockableUI(){
        // The grayscale operation is the only layer effect, and it is applied while the UI is
        // locked.
        BufferedImageOp effect = ImageOps.createGrayscaleOp();
        // With drawing allowed, an anonymous LockableUI subclass records mouse drags as red
        // freehand strokes painted over the layer; otherwise a plain LockableUI with the same
        // grayscale effect is returned.
        if(conf.getAllowDrawing()){
            return new LockableUI(new LayerEffect[]{new BufferedImageOpEffect(effect)}){
                
                // Each inner list is one stroke whose points are already converted to layer
                // coordinates; the lists are removed only by clearStrokes.
                private List<List<Point>> strokes = new ArrayList<List<Point>>();
                // Null between strokes; the first drag after a release creates a new list and
                // appends it to strokes.
                private List<Point> currentStroke;
                
                // Strokes are drawn after super.paintLayer so they sit on top of the effect.
                // Consecutive points are joined, so points (0,0), (5,5), (9,2) give two line
                // segments, and a one-point stroke draws nothing.
                protected void paintLayer(Graphics2D g2, JXLayer l) {
                    super.paintLayer(g2, l);
                    g2.setColor(Color.RED);
                    g2.setStroke(new BasicStroke(2f));
                    
                    for(List<Point> points : strokes){
                        Point oldPoint = null;
                        for(Point point : points){
                            if(oldPoint != null)
                                g2.drawLine(oldPoint.x, oldPoint.y, point.x, point.y);
                            oldPoint = point;
                        }
                    }                    
                }
                
                protected void processMouseMotionEvent(MouseEvent e, JXLayer l) {
                    super.processMouseMotionEvent(e, l);
                    // Only drag events add points; moves without a pressed button leave the
                    // strokes unchanged.
                    if(e.getID() == MouseEvent.MOUSE_DRAGGED){
                        // The event point is relative to the component that received it, so it is
                        // converted into the layer's coordinate space to match what paintLayer
                        // draws on.
                        Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), l);
                        if(currentStroke == null){
                            currentStroke = new ArrayList<Point>();
                            strokes.add(currentStroke);
                        }
                        currentStroke.add(point);
                        // Marking the UI dirty requests a repaint, so the new segment appears
                        // while the drag is still going on.
                        setDirty(true);
                    }
                    
                }
                
                @Override
                protected void processMouseEvent(MouseEvent e, JXLayer l) {
                    super.processMouseMotionEvent(e, l);
                    // A release closes the current stroke, so the next drag starts a separate list
                    // instead of being joined to the previous stroke by a straight line.
                    if(e.getID() == MouseEvent.MOUSE_RELEASED){
                        currentStroke = null;
                        setDirty(true);
                    }
                    // Any mouse event that reports BUTTON3, such as a press or release of that
                    // button, clears every recorded stroke.
                    if(e.getButton() == MouseEvent.BUTTON3){
                        clearStrokes();
                    }
                }
                
                // Empties all strokes and requests a repaint; called from the mouse handler above.
                public void clearStrokes(){
                    strokes.clear();
                    setDirty(true);
                }
                
            };
        }else{
            // Without drawing the layer only applies the grayscale effect and records no strokes.
            return new LockableUI(new LayerEffect[]{new BufferedImageOpEffect(effect)});
        }
    }

	/**
	 * Typ panelu przygotowywanego przez {@link #prepareScreens(ScreenKind)}
	 */
	public enum ScreenKind {
		/**
		 * Each constant selects one case in prepareScreens, which creates the matching panel and
		 * adds it as a card.
		 */
		SIGN, VERIFY, ENCRYPT, DECRYPT, TIMESTAMP, OPTIONS, ABOUT
	};

	/**
	 * Panel podpisu
	 */
	private SignPanel signPanel = null;
	
	/**
	 * Panel weryfikacji
	 */
	private VerifyPanel verifyPanel = null;
	
	/**
	 * Panel szyfrowania
	 */
	private EncryptPanel encryptPanel = null;
	 
	/**
	 * Panel deszyfrowania
	 */
	private DecryptPanel decryptPanel = null;
	
	/**
	 * Panel oznaczania czasem
	 */
	private TimestampPanel timestampPanel = null;
	
	/**
	 * Panel konfiguracji
	 */
	private ConfigurationPanel configurationPanel = null;
	
	/**
	 * Panel informacji o programie
	 */
	private AboutPanel aboutPanel = null;
	
	/**
	 * Wartosc przekazywana do panelu informacji o programie przy wyswietlaniu ekranu;
	 * ustawiana na true po pierwszym wyswietleniu.
	 */
	private boolean showLicence = false;

	/**
	 * Argumenty wywolania programu
	 */
	private final CommandLine commandLine;

	/**
	 * Zapis ustawien aplikacji
	 */
	private UserConfiguration conf;

	/**
	 * Lista obiektow, ktore nalezy wywolac w przypadku zapisz ustawien
	 */
	private final List<SettingsStore> save;

	/**
	 * Akcja wykonywana po kliknieciu przycisku podpisu
	 */
	private final Action signAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano moduł podpisu");
				userWasSelectedModule = true;

				// Leaving the options screen first applies its settings. When applySettings(true)
				// returns false or throws, the settings button is clicked again, which reselects
				// it in optionGroup and shows the options screen, and the switch to signing is
				// abandoned.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				// The title becomes the application title, a dash and the bundle's module name,
				// e.g. "Title - Sign".
				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.sign"));
				// May block the event thread until the sign panel's pool task has finished; see
				// waitForPanelIfNotCreated.
				showScreen(SIGN_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja wykonywana po kliknieciu przycisku weryfikacji
	 */
	private final Action verifyAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano moduł weryfikacji");
				userWasSelectedModule = true;

				// Same guard as in the sign action: rejected or failing options keep the user on
				// the options screen.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.verify"));
				// Blocks until the verify panel task is done, and throws when verification is
				// disabled in Config, because that task then creates no panel.
				showScreen(VERIFY_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja wykonywana po kliknieciu przycisku szyfrowania
	 */
	private final Action encryptAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano moduł szyfrowania");
				userWasSelectedModule = true;

				// Options are applied before they are left, exactly as in the other module
				// actions.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.encrypt"));
				// The encrypt card is shown once its pool task is done.
				showScreen(ENCRYPT_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja wykonywana po kliknieciu przycisku deszyfrowania
	 */
	private final Action decryptAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano moduł deszyfrowania");
				userWasSelectedModule = true;

				// Same options guard as in the other module actions.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.decrypt"));
				// The decrypt card is shown once its pool task is done.
				showScreen(DECRYPT_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja wykonywana po kliknieciu przycisku znacznika czasu
	 */
	private final Action timestampAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano moduł znacznika czasu");
				userWasSelectedModule = true;

				// Same options guard as in the other module actions.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.timestamp"));
				// The timestamp card is shown once its pool task is done.
				showScreen(TIMESTAMP_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja, ktora pojawia sie po kliknieciu na "ustawienia"
	 */
	private final Action settingsAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				log.debug("Wybrano ustawienia aplikacji");
				// This action has no options guard because it targets the options screen itself;
				// the guards in the other actions reach it through menuSettingsButton.doClick.
				userWasSelectedModule = true;

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.settings"));
				showScreen(OPTIONS_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja, ktora pojawia sie po kliknieciu na pomoc
	 */
	private final Action helpAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano pomoc");
				userWasSelectedModule = true;

				try {
					// The help file name comes from the bundle and is resolved against the working
					// directory; a failure to open it is logged without a dialog.
					File f = new File(bundle.getString("SmartSign.helpFileName"));
					pl.pelritec.commons.lang.SystemUtils.showFile(f);
				} catch (Exception ex) {
					log.error("Błąd podczas otwierania pliku pomocy", ex);
				}

				// The help button is not in optionGroup, so it is unselected here by hand;
				// otherwise the toggle would stay pressed after the file opens.
				menuHelpButton.setSelected(false);
				
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja, która ma być wykonywana po kliknięciu przycisku O programie
	 */
	private final Action aboutAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			try {
				log.debug("Wybrano opcję O programie");
				userWasSelectedModule = true;

				// Same options guard as in the module actions.
				if ((configurationPanel != null) && (configurationPanel.isVisible())) {
					try {
						if (false == configurationPanel.applySettings(true)) {
							menuSettingsButton.doClick();
							return;
						}
					} catch (ConfigurationException e) {
						log.error(bundle.getString("SmartSign.writeConfErrorMessage"), e);
						menuSettingsButton.doClick();
						return;
					}
				}

				setTitle(Config.getAppTitle() + " - " + bundle.getString("SecureSign.title.about"));
				// Before switching, showScreen passes showLicence to the about panel; see
				// showScreen.
				showScreen(ABOUT_PANEL);
			} catch (Throwable ex) {
				log.error("Bład podczas wykonywania akcji", ex);
			}
		}
	};

	/**
	 * Akcja wyjscia z programu; jedynie loguje wybor
	 */
	private final Action exitAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Only logs; closing the frame goes through windowClosing, since the frame does
			// nothing itself on a close request.
			log.debug("Wybrano opcję Wyjscie");
		}
	};

	// Variables declaration - do not modify
	JPanel buttonPanel;
	JXPanel contentPanel;
	JPanel emptyPanel;
	JXImagePanel jXImagePanel1;
	JXPanel jXPanel1;
	/**
	 * Static so that the static lockGlobalParent and unlockGlobalParent can set the wait cursor on
	 * it when no JXLayer exists; it is assigned in initComponents.
	 */
	static JPanel mainPanel;
	JToggleButton menuAboutButton;
	JToggleButton menuDecryptButton;
	JToggleButton menuEncryptButton;
	JToggleButton menuHelpButton;
	JToggleButton menuSettingsButton;
	JToggleButton menuSignButton;
	JToggleButton menuTimestampButton;
	JToggleButton menuVerifyButton;
	/**
	 * Holds every menu toggle except help, so at most one module button appears selected.
	 */
	ButtonGroup optionGroup;
	// End of variables declaration
	private BindingGroup bindingGroup;

	/**
	 * Konstruktor
	 */
	public SmartSign(CommandLine cmd) throws ConfigurationException {
		// The frame is its own window listener. Because initComponents sets DO_NOTHING_ON_CLOSE,
		// windowClosing alone decides whether the window is disposed.
		this.addWindowListener(this);

		bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		this.setTitle(Config.getAppTitle());
		// Kept for parseCmdParams at the end of initialize; a null value means no command-line
		// operations are processed.
		this.commandLine = cmd;

		// Holds the settings stores of the created panels. The about panel is never added to it.
		// Both lists are filled by the pool threads that build the panels side by side.
		save = Collections.synchronizedList(new ArrayList<SettingsStore>(2));

		// Card names, filled from pool threads by addToScreen.
		screens = Collections.synchronizedList(new ArrayList<String>(3));

		// Properties are gathered as "name=value" strings in a TreeSet, so the debug log lists
		// them sorted, e.g. "file.separator=/" before "java.version=...".
		if (log.isDebugEnabled()) {
			log.debug("System properties:");
			Properties props = System.getProperties();
			Enumeration<?> names = props.propertyNames();

			Set<String> propSet = new TreeSet<String>();
			while (names.hasMoreElements()) {
				String propName = (String) names.nextElement();
				String propValue = (String) props.get(propName);
				propSet.add(propName + "=" + propValue);
			}

			for (String value : propSet) {
				log.debug(value);
			}
		}

		// Logs the Java version and vendor and the OS name, version and architecture at info level
		// on every start, whatever the debug setting.
		SmartSign.logJavaVersion();

		log.trace("Tworzenie SplashWindow");
		// Created with this frame as owner before initialize, which updates its message and
		// progress during startup and disposes it at the end.
		splash = new SplashWindow(this);

		splash.setMaximum(12);

		JFCUtils.centerOnScreen(splash);

		// Runs the whole startup on the calling thread; from main that is the main thread, and
		// setVisible is called only after this returns.
		initialize();
	}

	/**
	 * Metoda inicjalizuje widok okna SmartSign.
	 */
	private void initialize() throws ConfigurationException {
		final JFrame frame = this;

		// Measures the startup time, which is logged at debug level once the splash is gone.
		StopWatch watch = new StopWatch();
		watch.start();

		// The splash is shown only when configured, but it still receives messages and progress
		// either way.
		if (Config.isSplashVisible()) {
			splash.setVisible(true);
			splash.setTitle(this.getTitle());
		}

		splash.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		splash.setIndeterminate(false);
		splash.startProgress();

		// Configuration object
		log.trace("Wczytywanie pliku konfiguracyjnego");
		// conf must be assigned before loadSettings, which returns at once while conf is null.
		conf = UserConfiguration.getInstance();
		// No panel is registered in save yet, so this call only reloads conf and reads the
		// fill-content-area flag used by the button helpers.
		loadSettings();

		splash.startProgress();
		splash.setMessage(bundle.getString("SmartSign.initialize.initializingGUI"));
		// Dialogs gets this frame as its global parent before any startup check can show a dialog.
		Dialogs.initialize(frame);
		Dialogs.getInstance().setLastUsedDir(conf.getLastUsedDir());

		splash.startProgress();

		// Inicjalizacja komponentów GUI
		log.trace("Inicjalizacja komponentów GUI");
		// Creates mainPanel, the menu buttons and contentPanel; initLockLayer and every panel card
		// depend on them.
		initComponents();
		
		// Tworzenie warstwy do "przygaszenia" komponentów
		initLockLayer();

		try {
			log.debug("Inicjalizacja modułów kryptograficznych");
			splash.setMessage(bundle.getString("SmartSign.initialize.initializingCryptographicModules"));
			// A provider installation failure is logged and startup continues.
			Crypto.installProviders();
			splash.startProgress();
		} catch (Throwable ex) {
			log.error("Bład podczas inicjalizacji modułów kryptograficznych", ex);
		}

		// Runs before the library version checks below, so the working directory is already on the
		// DLL search path when those versions are read.
		initNativeLibrariesDir();

		Map<String, DLLVersion> map = null;
		DLLVersion version = null;
		try {
			// Maps each library name to its required minimum version; each name is looked up with
			// VersionChecker and compared with that minimum.
			map = conf.getDllVersions();
			for (String key : map.keySet()) {
				version = VersionChecker.getVersion(key);

				// A failed lookup is only logged, with its error code in hex (error 5 is logged as
				// 0x5), and checking continues with the next library.
				if (!version.isOk()) {
					log.debug("Błąd podczas sprawdzania wersji biblioteki {}: {} (0x{}) ", new Object[] { key,
							version.getErrorMessage(), Integer.toHexString(version.getError()) });
				} else {
					log.debug("Znaleziono bibliotekę " + key + " w wersji: " + version.getFullVersion());

					// Porownac numery
					if (version.compareTo(map.get(key)) >= 0) {
						// wersja biblioteki jest wystarczajaca
					} else {
						if (version.compareTo(new DLLVersion("0.0.0.0")) == 0) {
							log.error("Nie udana próba wczytania numeru wersji biblioteki " + key);
						} else {
							log.warn("Wymagana minimalna wersja biblioteki " + key + " to: "
									+ map.get(key).getFullVersion() + ", wersja znalezionej biblioteki to: "
									+ version.getFullVersion());

							// invokeAndWait shows the warning on the event thread and holds
							// startup until the user closes it.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
											bundle.getString("SecureSign.dll_check.warning.message"),
											bundle.getString("SecureSign.dll_check.warning.title"),
											JOptionPane.WARNING_MESSAGE);
								}
							});
							// Ends the loop after the first library that is too old, so at most
							// one warning dialog is shown and later entries are not checked.
							break;
						}
					}
				}
			}
			// Skipped when the loop throws; the error is then logged and startup continues.
			splash.startProgress();
		} catch (Throwable ex) {
			log.error("Bład podczas sprawdzania numerów wersji bibliotek", ex);
		}

		Runnable runnable;

		// Runs on a pool thread and warns once when the system is not macOS and the JVM vendor
		// string differs from the expected one.
		runnable = new Runnable() {

			public void run() {
				try {
					log.debug("Sprawdzanie dostawcy JVM");
					Properties prop = System.getProperties();
					String vendor = prop.getProperty("java.vm.vendor");
					log.debug("Rozpoznano dostawcę JVM jako: " + vendor);
					if (!SystemUtils.IS_OS_MAC && !vendor.equals("Sun Microsystems Inc.")) {
						JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
								bundle.getString("SecureSign.jvm_check.warning.message"),
								bundle.getString("SecureSign.jvm_check.warning.title"), JOptionPane.WARNING_MESSAGE);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas sprawdzania dostawcy JVM", ex);
				}
			}

		};
		// Every task is stored under a key. Panel tasks use the same keys as the card names so
		// that waitForPanelIfNotCreated can find them; JVM_CHECK, JAR_CHECK and CHECK_UPDATES_TASK
		// are never waited for in this class.
		Future taskFuture = executor.submit(runnable);
		moduleCreators.put("JVM_CHECK", taskFuture);

		runnable = new Runnable() {

			public void run() {
				try {
					log.debug("Weryfikacja bibliotek programu");
					// Jar verification runs only when it is enabled in the configuration; a false
					// result from verifyProgramJars ends the process with status 1.
					if (conf.getVerifyJars()) {
						splash.setMessage(bundle.getString("SmartSign.initialize.applicationLibrariesVerification"));

						if (!verifyProgramJars()) {
							log.error("Nie powiodła się weryfikacja bibliotek aplikacji proCertum SmartSign. Zamknięcie programu");
							System.exit(1);
						}
					}
					splash.startProgress();
				} catch (Throwable ex) {
					// An unexpected error here also shows a dialog and exits with status 1, while
					// the other tasks only log their errors.
					log.error("Błąd podczas weryfikacji bibliotek programu", ex);
					Dialogs.getInstance().showErrorDialog("Błąd podczas weryfikacji bibliotek programu", ex);
					System.exit(1);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("JAR_CHECK", taskFuture);
		

		log.trace("Tworzenie paneli");

		// The about and options panels are built whatever the feature flags say; the module panels
		// below are built only when their feature is enabled.
		runnable = new Runnable() {
			public void run() {
				try {
					prepareScreens(ScreenKind.ABOUT);
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("about", taskFuture);

		runnable = new Runnable() {
			public void run() {
				try {
					// When signing is disabled this task finishes without a panel, and a later
					// wait for "sign" throws RuntimeException in waitForPanelIfNotCreated.
					if (Config.isSignEnabled()) {
						prepareScreens(ScreenKind.SIGN);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("sign", taskFuture);

		runnable = new Runnable() {
			public void run() {
				try {
					if (Config.isVerifyEnabled()) {
						prepareScreens(ScreenKind.VERIFY);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("verify", taskFuture);

		runnable = new Runnable() {
			public void run() {
				try {
					if (Config.isEncryptEnabled()) {
						prepareScreens(ScreenKind.ENCRYPT);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("encrypt", taskFuture);

		runnable = new Runnable() {
			public void run() {
				try {
					if (Config.isDecryptEnabled()) {
						prepareScreens(ScreenKind.DECRYPT);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("decrypt", taskFuture);

		runnable = new Runnable() {
			public void run() {
				try {
					if (Config.isTimestampEnabled()) {
						prepareScreens(ScreenKind.TIMESTAMP);
					}
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("timestamp", taskFuture);

		// The options panel is built unconditionally, and windowClosing relies on
		// configurationPanel being set.
		runnable = new Runnable() {
			public void run() {
				try {
					prepareScreens(ScreenKind.OPTIONS);
					splash.startProgress();
				} catch (Throwable ex) {
					log.error("Błąd podczas przygotowywania paneli do wyświetlenia", ex);
				}
			}
		};
		taskFuture = executor.submit(runnable);
		moduleCreators.put("options", taskFuture);

		// Sprawdzanie dostepnosci aktualizacji zgodnie z ustawionym okresem
		runnable = new Runnable() {
			public void run() {
				// The whole check is skipped when updates are disabled in Config; errors are
				// logged with the bundle's update-error message.
				if (Config.isUpdateEnabled()) {
					try {
						boolean checkForUpdates = false;

						Date lastCheck = conf.getLastCheck();
						// The last check time is truncated to midnight, so periods count from the
						// start of that day. A check at 15:00 on day D becomes D 00:00, and
						// ONCE_PER_DAY then checks again at any time after D+1 00:00.
						if (lastCheck != null) {
							log.debug("Aktualizacja sprawdzana ostatnio: {}", lastCheck);
							java.util.Date newLastCheck = DateUtils.truncate(lastCheck, Calendar.DATE);
							lastCheck = newLastCheck;
						}

						java.util.Date currentDate = Calendar.getInstance().getTime();

						// A missing last check always triggers a check; a period matching none of
						// the three cases leaves checkForUpdates false.
						switch (conf.getUpdateCheckPeriod()) {
						case ONCE_PER_DAY:
							if (lastCheck == null || DateUtils.addDays(lastCheck, 1).before(currentDate)) {
								checkForUpdates = true;
							}
							break;

						case ONCE_PER_WEEK:
							if (lastCheck == null || DateUtils.addWeeks(lastCheck, 1).before(currentDate)) {
								checkForUpdates = true;
							}
							break;
						case ONCE_PER_MONTH:
							if (lastCheck == null || DateUtils.addMonths(lastCheck, 1).before(currentDate)) {
								checkForUpdates = true;
							}
							break;
						}

						if (checkForUpdates) {
							log.debug("Sprawdzanie dostępnych aktualizacji");
							splash.setMessage(bundle.getString("SmartSign.initialize.checkingForUpdates"));
							// The update directory from the configuration serves as the base URL,
							// together with this class's version; a null result means nothing is
							// offered.
							URL updateLocation = UpdateChecker.fetchUpdateLocation(new URL(conf.getDirectoryName()),
									Version.forClass(SmartSign.class));
							if (updateLocation != null) {
								final URL finalLocation = updateLocation;

								// The download offer is shown on the event thread, and this pool
								// thread waits until it is closed.
								SwingUtilities.invokeAndWait(new Runnable() {
									public void run() {
										UpdateChecker.offerUpdateDownload(Dialogs.getInstance().getGlobalParent(),
												bundle.getString("SecureSign.title"),
												MessageFormat.format(
														bundle.getString("UpdateChecker.updateAvailable.message"),
														bundle.getString("SecureSign.title")), finalLocation);
									}
								});
							}
							// The time is recorded after every completed check, whether or not an
							// update was found, so the next check waits a full period.
							conf.setLastCheck(currentDate);
						}
						splash.startProgress();
					} catch (Throwable ex) {
						log.error(bundle.getString("ConfigurationPanel.updateError.message"), ex);
					}
				}
			}
		};
		taskFuture = executor.submit(runnable);
        // The update task gets priority 5; waitForPanelIfNotCreated sets a waited-for panel task
        // to 10.
        executor.setTaskPriority(taskFuture, 5);
		moduleCreators.put("CHECK_UPDATES_TASK", taskFuture);
		
		// Called after the last submit; the pool receives no further tasks from this class.
		executor.shutdown();
		
		/*
		 * Pokaz ekran Informacji
		 */
		if (!userWasSelectedModule) {
			// A default screen is chosen only if no menu action has run yet: about when it is
			// enabled, otherwise sign. This call waits for that panel's task.
			try {
				if (Config.isAboutEnabled()) {
					showScreen(ABOUT_PANEL);
				} else {
					showScreen(SIGN_PANEL);
				}
			} catch (Throwable ex) {
				log.error("Bład podczas wyświetlania panelu", ex);
			}
		}

		// Prepare frame
		frame.pack();
		// The frame is packed after a card is shown, so the size fits that card, and then centred;
		// the packed size becomes the minimum, so the window cannot be shrunk below it.
		JFCUtils.centerOnScreen(frame);
		frame.setMinimumSize(this.getSize());

		splash.startProgress();

		// Command-line operations are handled after the frame is laid out; they may click menu
		// buttons and wait for panels.
		parseCmdParams();

		splash.stopProgress();
		splash.setCursor(null);

		// The splash is disposed here, before main makes the frame visible.
		destroySplashScreen();

		log.info("Program został uruchomiony");
		log.debug("Czas startu: " + watch.toString());

		watch.stop();
		
        // F1 anywhere in the focused window triggers a ClickAction for the help button, bound
        // through the shared key "menuHelpButton" in the input and action maps.
        menuHelpButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "menuHelpButton");
        menuHelpButton.getActionMap().put("menuHelpButton", new ClickAction(menuHelpButton));
	}

	private void initNativeLibrariesDir() {
		// Windows only: SetDllDirectory(".") puts the working directory on the DLL search path for
		// later loads. Any failure, including a missing native mapping, is logged and ignored.
		if (SystemUtils.IS_OS_WINDOWS) {
			try {
				log.debug("Dodawanie bieżącego katalogu do ścieżki przeszukiwania bibliotek DLL");
				// ustawienie katalogu bieżącego, jako tego z którego będą
				// automatycznie ładowane biblioteki
				Kernel32.INSTANCE.SetDllDirectory(".");
				log.debug("Katalog bieżący dodany do ścieżki przeszukiwania bibliotek DLL");
			} catch (Throwable ex) {
				log.error("", ex);
			}
		}
	}

	/**
	 * Oczekuje na utworzenie panelu o wskazanej nazwie. Metoda blokuje, dopoki
	 * zadanie tworzace panel nie zostalo zakonczone.
	 * 
	 * @param panelName
	 *            nazwa panelu, na ktory oczekujemy
	 */
	private void waitForPanelIfNotCreated(String panelName) {

		JPanel panel = null;
		log.debug("Czekanie na rozpoczęcie tworzenia modułu " + panelName);
		Future task = null;
		// Spins until initialize has put a task under this name. The name must be one of the keys
		// initialize uses; otherwise this loop does not end.
		while(task == null){
			task = moduleCreators.get(panelName); 
			Thread.yield();
		}
        // The waited-for task is given priority 10 in the pool, compared with the 5 given to the
        // update check.
        executor.setTaskPriority(task, 10);
		int i = 0;

		log.debug("Czekanie na utworzenie modułu " + panelName);
		// Yields until the task reports done, and only then trusts the panel field. A null field
		// means the task built nothing (a disabled module or a caught error), which becomes a
		// RuntimeException for the caller.
		while (i == 0) {
			// getPanelByName throws IllegalArgumentException for any name that is not one of the
			// seven card keys.
			panel = getPanelByName(panelName);
			if (!task.isDone()) {
				Thread.yield();
				continue;
			}
			if (panel != null) {
				log.debug("Moduł " + panelName + " został utworzony");
				i = 1;
			} else {
				throw new RuntimeException("Bład podczas inicjalizacji panelu " + panelName);
			}
		}
	}

	/**
	 * Zwraca referencje do panelu o podanej nazwie.
	 * 
	 * @param panelName nazwa panelu
	 * @return panel lub null, jesli nie zostal jeszcze utworzony
	 */
	private JPanel getPanelByName(String panelName) {
		// Returns the field assigned by prepareScreens, or null until that assignment; any name
		// outside the seven card keys throws IllegalArgumentException.
		JPanel panel = null;
		if (panelName.equals(ABOUT_PANEL)) {
			panel = aboutPanel;
		} else if (panelName.equals(SIGN_PANEL)) {
			panel = signPanel;
		} else if (panelName.equals(VERIFY_PANEL)) {
			panel = verifyPanel;
		} else if (panelName.equals(ENCRYPT_PANEL)) {
			panel = encryptPanel;
		} else if (panelName.equals(DECRYPT_PANEL)) {
			panel = decryptPanel;
		} else if (panelName.equals(TIMESTAMP_PANEL)) {
			panel = timestampPanel;
		} else if (panelName.equals(OPTIONS_PANEL)) {
			panel = configurationPanel;
		} else {
			throw new IllegalArgumentException("Błędna nazwa modułu. Moduł "+ panelName + " nie istnieje");
		}
		return panel;
	}

	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		java.awt.GridBagConstraints gridBagConstraints;

		// The binding group collects one binding per menu button and is bound once at the end of
		// this method.
		bindingGroup = new BindingGroup();

		optionGroup = new ButtonGroup();
		mainPanel = new JPanel();
		buttonPanel = new JPanel();
		jXPanel1 = new JXPanel();
		menuSignButton = new JToggleButton();
		menuVerifyButton = new JToggleButton();
		menuEncryptButton = new JToggleButton();
		menuDecryptButton = new JToggleButton();
		menuTimestampButton = new JToggleButton();
		menuSettingsButton = new JToggleButton();
		menuHelpButton = new JToggleButton();
		menuAboutButton = new JToggleButton();
		emptyPanel = new JPanel();
		jXImagePanel1 = new JXImagePanel();
		contentPanel = new JXPanel();

		// The frame ignores close requests itself; windowClosing applies the settings, may ask for
		// confirmation and then calls dispose.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(JFCUtils.loadImage(APP_ICON));
		setName("Form"); // NOI18N

		mainPanel.setName("mainPanel"); // NOI18N

		buttonPanel.setName("buttonPanel"); // NOI18N
		buttonPanel.setLayout(new java.awt.GridBagLayout());

		// The button strip is painted with the compound fade painter from BackgroundPainters.
		jXPanel1.setBackgroundPainter(BackgroundPainters.createCompoundFadePainter());
		jXPanel1.setName("jXPanel1"); // NOI18N
		jXPanel1.setLayout(new java.awt.GridBagLayout());

		menuSignButton.setAction(signAction);
		optionGroup.add(menuSignButton);
		menuSignButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/podpisz_szare.png"))); // NOI18N
		// The mnemonic is the first character of the bundle's mnemonic string for this button.
		menuSignButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSignButton.mnemonic").charAt(0));
		menuSignButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSignButton.text")); // NOI18N
		menuSignButton.setBorderPainted(false);
		// The content area and border start hidden. The button helpers below turn them on for
		// hover, focus or selection only when filling is configured.
		menuSignButton.setContentAreaFilled(false);
		menuSignButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuSignButton.setName("menuSignButton"); // NOI18N
		// Each button has three icons: grey by default, a rollover icon on hover or keyboard
		// focus, and a selected icon for the active module.
		menuSignButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/podpisz_zielona.png"))); // NOI18N
		menuSignButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/podpisz_zielona2.png"))); // NOI18N
		menuSignButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		// A READ_WRITE binding from the button's text to its tooltip, so the tooltip shows the
		// button label.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuSignButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuSignButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		menuSignButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuSignButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuSignButtonMouseExited(evt);
			}
		});
		// Change events go to buttonStateChanged, which keeps the filled area in step with the
		// selection.
		menuSignButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuSignButtonStateChanged(evt);
			}
		});
		menuSignButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuSignButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuSignButtonFocusLost(evt);
			}
		});
		// Key releases go to doClickButtonOnEnter, so Enter activates the button.
		menuSignButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuSignButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		// Only the first button gets a left inset of 5; the following buttons use 0, so they sit
		// next to each other.
		gridBagConstraints.insets = new Insets(5, 5, 5, 0);
		jXPanel1.add(menuSignButton, gridBagConstraints);
		menuSignButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSignButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Hidden buttons stay in the layout and in the group but are not shown; parseCmdParams
		// also checks the same flag before clicking.
		menuSignButton.setVisible(Config.isSignEnabled());

		menuVerifyButton.setAction(verifyAction);
		optionGroup.add(menuVerifyButton);
		menuVerifyButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/weryfikuj_szare.png"))); // NOI18N
		menuVerifyButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuVerifyButton.mnemonic").charAt(0));
		menuVerifyButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuVerifyButton.text")); // NOI18N
		menuVerifyButton.setBorderPainted(false);
		menuVerifyButton.setContentAreaFilled(false);
		menuVerifyButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuVerifyButton.setName("menuVerifyButton"); // NOI18N
		menuVerifyButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/weryfikuj_zielona.png"))); // NOI18N
		menuVerifyButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/weryfikuj_zielona2.png"))); // NOI18N
		menuVerifyButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding1 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuVerifyButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuVerifyButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding1);

		menuVerifyButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuVerifyButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuVerifyButtonMouseExited(evt);
			}
		});
		menuVerifyButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuVerifyButtonStateChanged(evt);
			}
		});
		menuVerifyButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuVerifyButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuVerifyButtonFocusLost(evt);
			}
		});
		menuVerifyButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuVerifyButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuVerifyButton, gridBagConstraints);
		menuVerifyButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuVerifyButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Visible only when verification is enabled, matching the verify option and the verify
		// panel task.
		menuVerifyButton.setVisible(Config.isVerifyEnabled());
		
		menuEncryptButton.setAction(encryptAction);
		optionGroup.add(menuEncryptButton);
		menuEncryptButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/szyfrowanie_szare.png"))); // NOI18N
		menuEncryptButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuEncryptButton.mnemonic").charAt(0));
		menuEncryptButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuEncryptButton.text")); // NOI18N
		menuEncryptButton.setBorderPainted(false);
		menuEncryptButton.setContentAreaFilled(false);
		menuEncryptButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuEncryptButton.setName("menuEncryptButton"); // NOI18N
		menuEncryptButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/szyfrowanie_zielona.png"))); // NOI18N
		menuEncryptButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/szyfrowanie_zielona2.png"))); // NOI18N
		menuEncryptButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding2 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuEncryptButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuEncryptButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding2);

		menuEncryptButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuEncryptButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuEncryptButtonMouseExited(evt);
			}
		});
		menuEncryptButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuEncryptButtonStateChanged(evt);
			}
		});
		menuEncryptButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuEncryptButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuEncryptButtonFocusLost(evt);
			}
		});
		menuEncryptButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuEncryptButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuEncryptButton, gridBagConstraints);
		menuEncryptButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuEncryptButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Visible only when encryption is enabled, matching the encrypt option and panel task.
		menuEncryptButton.setVisible(Config.isEncryptEnabled());
		
		menuDecryptButton.setAction(decryptAction);
		optionGroup.add(menuDecryptButton);
		menuDecryptButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/deszyfrowanie_szare.png"))); // NOI18N
		menuDecryptButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuDecryptButton.mnemonic").charAt(0));
		menuDecryptButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuDecryptButton.text")); // NOI18N
		menuDecryptButton.setBorderPainted(false);
		menuDecryptButton.setContentAreaFilled(false);
		menuDecryptButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuDecryptButton.setName("menuDecryptButton"); // NOI18N
		menuDecryptButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/deszyfrowanie_zielona.png"))); // NOI18N
		menuDecryptButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/deszyfrowanie_zielona2.png"))); // NOI18N
		menuDecryptButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding3 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuDecryptButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuDecryptButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding3);

		menuDecryptButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuDecryptButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuDecryptButtonMouseExited(evt);
			}
		});
		menuDecryptButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuDecryptButtonStateChanged(evt);
			}
		});
		menuDecryptButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuDecryptButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuDecryptButtonFocusLost(evt);
			}
		});
		menuDecryptButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuDecryptButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuDecryptButton, gridBagConstraints);
		menuDecryptButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuDecryptButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Visible only when decryption is enabled, matching the decrypt option and panel task.
		menuDecryptButton.setVisible(Config.isDecryptEnabled());

		menuTimestampButton.setAction(timestampAction);
		optionGroup.add(menuTimestampButton);
		menuTimestampButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/znacznikczasu_szare.png"))); // NOI18N
		menuTimestampButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuTimestampButton.mnemonic").charAt(0));
		menuTimestampButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuTimestampButton.text")); // NOI18N
		menuTimestampButton.setBorderPainted(false);
		menuTimestampButton.setContentAreaFilled(false);
		menuTimestampButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuTimestampButton.setName("menuTimestampButton"); // NOI18N
		menuTimestampButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/znacznikczasu_zielona.png"))); // NOI18N
		menuTimestampButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/znacznikczasu_zielona2.png"))); // NOI18N
		menuTimestampButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding4 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuTimestampButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuTimestampButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding4);

		menuTimestampButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuTimestampButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuTimestampButtonMouseExited(evt);
			}
		});
		menuTimestampButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuTimestampButtonStateChanged(evt);
			}
		});
		menuTimestampButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuTimestampButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuTimestampButtonFocusLost(evt);
			}
		});
		menuTimestampButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuTimestampButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuTimestampButton, gridBagConstraints);
		menuTimestampButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuTimestampButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Visible only when timestamping is enabled, matching the timestamp option and panel task.
		menuTimestampButton.setVisible(Config.isTimestampEnabled());

		menuSettingsButton.setAction(settingsAction);
		optionGroup.add(menuSettingsButton);
		menuSettingsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/ustawienia_szare.png"))); // NOI18N
		menuSettingsButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSettingsButton.mnemonic").charAt(0));
		menuSettingsButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSettingsButton.text")); // NOI18N
		menuSettingsButton.setBorderPainted(false);
		menuSettingsButton.setContentAreaFilled(false);
		menuSettingsButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuSettingsButton.setName("menuSettingsButton"); // NOI18N
		menuSettingsButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/ustawienia_zielona.png"))); // NOI18N
		menuSettingsButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/ustawienia_zielona2.png"))); // NOI18N
		menuSettingsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding5 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuSettingsButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuSettingsButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding5);

		menuSettingsButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuSettingsButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuSettingsButtonMouseExited(evt);
			}
		});
		menuSettingsButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuSettingsButtonStateChanged(evt);
			}
		});
		menuSettingsButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuSettingsButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuSettingsButtonFocusLost(evt);
			}
		});
		menuSettingsButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuSettingsButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuSettingsButton, gridBagConstraints);
		menuSettingsButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuSettingsButton.AccessibleContext.accessibleDescription")); // NOI18N

		// The help button gets the help action but is not added to optionGroup, so it never takes
		// the selection from a module button.
		menuHelpButton.setAction(helpAction);
		menuHelpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/pomoc_szare.png"))); // NOI18N
		menuHelpButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuHelpButton.mnemonic").charAt(0));
		menuHelpButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuHelpButton.text")); // NOI18N
		menuHelpButton.setBorderPainted(false);
		menuHelpButton.setContentAreaFilled(false);
		menuHelpButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuHelpButton.setName("menuHelpButton"); // NOI18N
		menuHelpButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/pomoc_zielona.png"))); // NOI18N
		menuHelpButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/pomoc_zielona2.png"))); // NOI18N
		menuHelpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding6 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuHelpButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuHelpButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding6);

		menuHelpButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuHelpButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuHelpButtonMouseExited(evt);
			}
		});
		menuHelpButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuHelpButtonStateChanged(evt);
			}
		});
		menuHelpButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuHelpButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuHelpButtonFocusLost(evt);
			}
		});
		menuHelpButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuHelpButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuHelpButton, gridBagConstraints);
		menuHelpButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuHelpButton.AccessibleContext.accessibleDescription")); // NOI18N
		// Shown only when help is enabled in Config; the F1 binding is added in initialize either
		// way.
		menuHelpButton.setVisible(Config.isHelpEnabled());

		menuAboutButton.setAction(aboutAction);
		optionGroup.add(menuAboutButton);
		menuAboutButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/oprogramie_szare.png"))); // NOI18N
		menuAboutButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuAboutButton.mnemonic").charAt(0));
		menuAboutButton.setText(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuAboutButton.text")); // NOI18N
		menuAboutButton.setBorderPainted(false);
		menuAboutButton.setContentAreaFilled(false);
		menuAboutButton.setHorizontalTextPosition(SwingConstants.CENTER);
		menuAboutButton.setName("menuAboutButton"); // NOI18N
		menuAboutButton.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/oprogramie_zielona.png"))); // NOI18N
		menuAboutButton.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/resources/oprogramie_zielona2.png"))); // NOI18N
		menuAboutButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		org.jdesktop.beansbinding.Binding binding7 = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, menuAboutButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), menuAboutButton,
				org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding7);

		menuAboutButton.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				menuAboutButtonMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt) {
				menuAboutButtonMouseExited(evt);
			}
		});
		menuAboutButton.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				menuAboutButtonStateChanged(evt);
			}
		});
		menuAboutButton.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				menuAboutButtonFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt) {
				menuAboutButtonFocusLost(evt);
			}
		});
		menuAboutButton.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				menuAboutButtonKeyReleased(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(menuAboutButton, gridBagConstraints);
		menuAboutButton.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.menuAboutButton.AccessibleContext.accessibleDescription")); //NOI18N
		// Shown only when the about module is enabled; the about panel itself is built regardless.
		menuAboutButton.setVisible(Config.isAboutEnabled());

		emptyPanel.setOpaque(false);
		emptyPanel.setMaximumSize(new java.awt.Dimension(0, 0));
		emptyPanel.setMinimumSize(new java.awt.Dimension(0, 0));
		emptyPanel.setName("emptyPanel"); // NOI18N
		emptyPanel.setPreferredSize(new java.awt.Dimension(0, 0));

		org.jdesktop.layout.GroupLayout emptyPanelLayout = new org.jdesktop.layout.GroupLayout(emptyPanel);
		emptyPanel.setLayout(emptyPanelLayout);
		emptyPanelLayout.setHorizontalGroup(emptyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 0, Short.MAX_VALUE));
		emptyPanelLayout.setVerticalGroup(emptyPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 0, Short.MAX_VALUE));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		// This zero-size panel with weightx 1.0 absorbs the spare width of the strip, keeping the
		// buttons packed to the left.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		jXPanel1.add(emptyPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		// The button strip takes all extra width of buttonPanel, and the logo panel sits at its
		// east end.
		buttonPanel.add(jXPanel1, gridBagConstraints);
		jXPanel1.getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.jXPanel1.AccessibleContext.accessibleName"));
		jXPanel1.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.jXPanel1.AccessibleContext.accessibleDescription"));

		jXImagePanel1.setBackground(new java.awt.Color(255, 255, 255));
		jXImagePanel1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
		jXImagePanel1.setImage(JFCUtils.loadImageIcon("resources/pelritec.png").getImage());
		jXImagePanel1.setName("jXImagePanel1"); // NOI18N
		jXImagePanel1.setStyle(org.jdesktop.swingx.JXImagePanel.Style.CENTERED);

		org.jdesktop.layout.GroupLayout jXImagePanel1Layout = new org.jdesktop.layout.GroupLayout(jXImagePanel1);
		jXImagePanel1.setLayout(jXImagePanel1Layout);
		jXImagePanel1Layout.setHorizontalGroup(jXImagePanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 0, Short.MAX_VALUE));
		// The logo panel's height has a minimum of 0 and a preferred size of 111 pixels, which
		// sets the packed height of the top strip.
		jXImagePanel1Layout.setVerticalGroup(jXImagePanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 111, Short.MAX_VALUE));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		buttonPanel.add(jXImagePanel1, gridBagConstraints);
		jXImagePanel1.getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.jXImagePanel1.AccessibleContext.accessibleName"));
		jXImagePanel1.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.jXImagePanel1.AccessibleContext.accessibleDescription"));

		contentPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
		contentPanel.setName("contentPanel"); // NOI18N
		// Each module panel is later added as a card under its name string, and showScreen
		// switches between the cards.
		contentPanel.setLayout(new java.awt.CardLayout());

		org.jdesktop.layout.GroupLayout mainPanelLayout = new org.jdesktop.layout.GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		// Both strips prefer 909 pixels of width and can grow without limit.
		mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(buttonPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 909, Short.MAX_VALUE)
				.add(contentPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 909, Short.MAX_VALUE));
		// buttonPanel is fixed at its preferred height, and contentPanel sits directly below it
		// with a gap of 0 and takes the rest, preferring 289 pixels.
		mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(mainPanelLayout.createSequentialGroup().add(buttonPanel,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
						org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(0, 0, 0).add(contentPanel,
						org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)));

		buttonPanel.getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.buttonPanel.AccessibleContext.accessibleName"));
		buttonPanel.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.buttonPanel.AccessibleContext.accessibleDescription"));
		contentPanel.getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.contentPanel.AccessibleContext.accessibleName"));
		contentPanel.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.contentPanel.AccessibleContext.accessibleDescription"));

		// mainPanel is placed here first; initLockLayer may later swap it for a JXLayer that wraps
		// it.
		getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

		mainPanel.getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.mainPanel.AccessibleContext.accessibleName"));
		mainPanel.getAccessibleContext().setAccessibleDescription(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.mainPanel.AccessibleContext.accessibleDescription"));
		getAccessibleContext().setAccessibleName(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SmartSign.AccessibleContext.accessibleName"));

		// Activating the bindings copies each button's text into its tooltip.
		bindingGroup.bind();

		// This pack sizes the frame before any card exists; initialize packs again after the first
		// card is shown.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Each menu toggle has a set of forwarding handlers like this one; all of them delegate to the
	 * shared button helpers further down, which hold the actual behaviour.
	 */
	private void menuEncryptButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuEncryptButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuEncryptButtonFocusGained

	private void menuEncryptButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuEncryptButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuEncryptButtonFocusLost

	private void menuEncryptButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuEncryptButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuEncryptButtonStateChanged

	private void menuEncryptButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuEncryptButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuEncryptButtonMouseEntered

	private void menuEncryptButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuEncryptButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuEncryptButtonMouseExited

	private void menuDecryptButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuDecryptButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuDecryptButtonFocusGained

	private void menuDecryptButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuDecryptButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuDecryptButtonFocusLost

	private void menuDecryptButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuDecryptButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuDecryptButtonMouseEntered

	private void menuDecryptButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuDecryptButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuDecryptButtonMouseExited

	private void menuDecryptButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuDecryptButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuDecryptButtonStateChanged

	private void menuTimestampButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuTimestampButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuTimestampButtonFocusGained

	private void menuTimestampButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuTimestampButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuTimestampButtonFocusLost

	private void menuTimestampButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuTimestampButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuTimestampButtonMouseEntered

	private void menuTimestampButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuTimestampButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuTimestampButtonMouseExited

	private void menuTimestampButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuTimestampButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuTimestampButtonStateChanged

	/**
	 * With filling configured, focus shows the content area and border. Otherwise it sets the
	 * model's rollover flag, so the rollover icon marks the keyboard-focused button.
	 */
	private void buttonFocusGained(java.awt.event.FocusEvent evt) {
		if (buttonContentAreaFilled) {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.setContentAreaFilled(true);
				btn.setBorderPainted(true);
			}
		} else {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.getModel().setRollover(true);
			}
		}
	}

	/**
	 * On focus loss the filled style is kept only by the selected button; in the icon style the
	 * rollover flag is cleared.
	 */
	private void buttonFocuLost(java.awt.event.FocusEvent evt) {
		if (buttonContentAreaFilled) {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.setContentAreaFilled(btn.isSelected());
				btn.setBorderPainted(btn.isSelected());
			}
		} else {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.getModel().setRollover(false);
			}
		}
	}

	/**
	 * Hover only changes the filled style; the icon style does nothing extra when the pointer
	 * enters.
	 */
	private void buttonMouseEntered(java.awt.event.MouseEvent evt) {
		if (buttonContentAreaFilled) {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.setContentAreaFilled(true);
				btn.setBorderPainted(true);
			}
		}
	}

	private void buttonMouseExited(java.awt.event.MouseEvent evt) {
		if (buttonContentAreaFilled) {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				// The area is hidden on exit only when the button has neither focus nor selection,
				// so the active or focused button keeps its highlight.
				if (!btn.hasFocus() && !btn.isSelected()) {
					btn.setContentAreaFilled(false);
					btn.setBorderPainted(false);
				}
			}
		} else {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				// The rollover flag is set again for the focused button, keeping its rollover icon
				// visible after the pointer leaves.
				if (btn.hasFocus()) {
					btn.getModel().setRollover(true);
				} else {
					btn.getModel().setRollover(false);
				}
			}
		}
	}

	/**
	 * In the filled style, area and border follow the selection: a button clicked into selection
	 * shows its area, and the previously selected one loses its area when the group deselects it.
	 */
	private void buttonStateChanged(javax.swing.event.ChangeEvent evt) {
		if (buttonContentAreaFilled) {
			if (evt.getSource() instanceof JToggleButton) {
				JToggleButton btn = (JToggleButton) evt.getSource();
				btn.setContentAreaFilled(btn.isSelected());
				btn.setBorderPainted(btn.isSelected());
			}
		}
	}

	private void menuAboutButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuAboutButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuAboutButtonFocusGained

	private void menuAboutButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuAboutButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuAboutButtonFocusLost

	private void menuAboutButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuAboutButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuAboutButtonMouseEntered

	private void menuAboutButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuAboutButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuAboutButtonMouseExited

	private void menuHelpButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuHelpButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuHelpButtonMouseEntered

	private void menuHelpButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuHelpButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuHelpButtonMouseExited

	private void menuHelpButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuHelpButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuHelpButtonFocusGained

	private void menuHelpButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuHelpButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuHelpButtonFocusLost

	private void menuSettingsButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuSettingsButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuSettingsButtonMouseEntered

	private void menuSettingsButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuSettingsButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuSettingsButtonMouseExited

	private void menuSettingsButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuSettingsButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuSettingsButtonFocusGained

	private void menuSettingsButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuSettingsButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuSettingsButtonFocusLost

	private void menuVerifyButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuVerifyButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuVerifyButtonFocusGained

	private void menuVerifyButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuVerifyButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuVerifyButtonFocusLost

	private void menuVerifyButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuVerifyButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuVerifyButtonMouseEntered

	private void menuVerifyButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuVerifyButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuVerifyButtonMouseExited

	private void menuSignButtonMouseEntered(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuSignButtonMouseEntered
		buttonMouseEntered(evt);
	}// GEN-LAST:event_menuSignButtonMouseEntered

	private void menuSignButtonMouseExited(java.awt.event.MouseEvent evt) {// GEN-FIRST:event_menuSignButtonMouseExited
		buttonMouseExited(evt);
	}// GEN-LAST:event_menuSignButtonMouseExited

	private void menuSignButtonFocusGained(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuSignButtonFocusGained
		buttonFocusGained(evt);
	}// GEN-LAST:event_menuSignButtonFocusGained

	private void menuSignButtonFocusLost(java.awt.event.FocusEvent evt) {// GEN-FIRST:event_menuSignButtonFocusLost
		buttonFocuLost(evt);
	}// GEN-LAST:event_menuSignButtonFocusLost

	private void menuAboutButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuAboutButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuAboutButtonStateChanged

	private void menuSignButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuSignButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuSignButtonStateChanged

	private void menuVerifyButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuVerifyButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuVerifyButtonStateChanged

	private void menuSettingsButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuSettingsButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuSettingsButtonStateChanged

	private void menuHelpButtonStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_menuHelpButtonStateChanged
		buttonStateChanged(evt);
	}// GEN-LAST:event_menuHelpButtonStateChanged

	private void menuSignButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuSignButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuSignButtonKeyReleased

	private void menuVerifyButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuVerifyButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuVerifyButtonKeyReleased

	private void menuEncryptButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuEncryptButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuEncryptButtonKeyReleased

	private void menuDecryptButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuDecryptButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuDecryptButtonKeyReleased

	private void menuTimestampButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuTimestampButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuTimestampButtonKeyReleased

	private void menuSettingsButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuSettingsButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuSettingsButtonKeyReleased

	private void menuHelpButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuHelpButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuHelpButtonKeyReleased

	private void menuAboutButtonKeyReleased(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_menuAboutButtonKeyReleased
		doClickButtonOnEnter(evt);
	}// GEN-LAST:event_menuAboutButtonKeyReleased

	/**
	 * Do click button only if user hit enter
	 * 
	 * @param evt
	 *            key event
	 */
	protected void doClickButtonOnEnter(java.awt.event.KeyEvent evt) {
		// Acts only on the key release of Enter. Any AbstractButton source is clicked, which runs
		// its action as a mouse click would.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			Object source = evt.getSource();
			if (source instanceof AbstractButton) {
				AbstractButton button = (AbstractButton) source;
				button.doClick();
			}
		}
	}

	public static void main(String args[]) {
		// Logs each raw argument with its index before parsing.
		if (log.isDebugEnabled()) {
			log.debug("Parametry wywołania (" + args.length + "):");
			for (int i = 0; i < args.length; i++) {
				log.debug("[" + i + "] " + args[i]);
			}
		}

		Locale locale = Locale.getDefault();
		new LanguageSupport(locale);
		Locale.setDefault(locale);

		Dialogs dialogs = Dialogs.getInstance();
		// The shared Dialogs instance gets the application icon before any preview or error dialog
		// can be shown.
		dialogs.setIconImage(JFCUtils.loadImage(APP_ICON));

		try {
			/*
			 * Load command line options
			 */
			CommandLineParser parser = new PosixParser();
			// Parsing uses the options registered in the static initializer. An unknown option or
			// a missing value raises ParseException, which is handled at the end of main with an
			// error dialog and exit status 1.
			CommandLine cmd = parser.parse(programOptions, args);

			String fileName;

			// Must come before UserConfiguration.getInstance below, so getInstance is called with
			// the chosen file already set.
			if (cmd.hasOption("configuration")) {
				fileName = cmd.getOptionValue("configuration");
				Config.setConfigurationFile(new File(fileName));
			}

			UserConfiguration conf = null;
			try {
				// The user configuration (the "-c" file if given) and look and feel are set before
				// any other option is handled, so even the help and preview dialogs use the configured look.
				conf = UserConfiguration.getInstance();
				setLookAndFeel(conf);
			} catch (ConfigurationException ex) {
				log.error("Błąd podczas wczytywania pliku konfiguracyjnego", ex);
				dialogs.showErrorDialog(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
				System.exit(1);
			}

			// The help text is printed to standard output at 80 columns with a left pad of 5 and a
			// description pad of 15. On Windows it is also shown in a dialog, and the process
			// exits with status 0.
			if (cmd.hasOption("help")) {
				HelpFormatter formatter = new HelpFormatter();

				StringWriter strWriter = new StringWriter();
				PrintWriter printWriter = new PrintWriter(strWriter);

				formatter.printUsage(printWriter, 80, SmartSign.APP_FILENAME, programOptions);
				formatter.printOptions(printWriter, 80, programOptions, 5, 15);

				printWriter.flush();

				System.out.println(strWriter.toString());

				if (SystemUtils.IS_OS_WINDOWS) {
					// HTML-escape first, then insert the tags. If the order were reversed, the
					// inserted <br> would be escaped and shown literally. Turning spaces into
					// &nbsp; keeps the help columns aligned in the tt block.
					StrBuilder str = new StrBuilder(StringEscapeUtils.escapeHtml(strWriter.toString()));
					str.replaceAll("\n", "<br>");
					str.replaceAll(" ", "&nbsp;");
					// The dialog shows the title and implementation version in bold above the help
					// text, which sits in a monospaced tt block.
					JOptionPane.showMessageDialog(null, "<html><center>"
							+ "<b><font size=\"4\" face=\"arial\">" + Config.getAppTitle() + " "
							+ Version.readImplementationVersion(SmartSign.class) + "</font></b></center>"
							+ "<br><tt>" + str + "</tt></html>", bundle
							.getString("SecureSign.JOptionPane.information"), JOptionPane.INFORMATION_MESSAGE);
				}
				System.exit(0);
			}

			// Only the first of show-sign, show-certificate, show-timestamp, show-envelope and
			// version that is present is handled, in that order, and any of them skips the main
			// window. After a preview, main returns without System.exit.
			if (cmd.hasOption("show-sign")) {
				new Crypto(false, true);

				log.debug("Podglad podpisu. Wywolanie z lini polecen");
				fileName = cmd.getOptionValue("show-sign");

				// A missing path shows an error dialog with the path in a separate paragraph
				// instead of the preview.
				if (new File(fileName).exists()) {
					log.debug("Wyswietlam dialog z informacjami o podpisie");
					dialogs.showPreviewSignatureFrame(fileName);
				} else {
					log.error("Plik nie istnieje");
					dialogs.showErrorDialog(bundle.getString("Plik nie istnieje") + "\n\n" + fileName);
				}
				log.debug("Zamykanie programu");
			} else if (cmd.hasOption("show-certificate")) {
				new Crypto(false, true);

				log.debug("Podglad certyfikatu. Wywolanie z lini polecen");
				fileName = cmd.getOptionValue("show-certificate");
				File f = new File(fileName);

				FileInputStream fis;
				X509Certificate cert = null;
				try {
					fis = new FileInputStream(f);
					CertificateFactory cf;
					try {
						// The factory reads one X.509 certificate from the stream. On a
						// CertificateException cert stays null, and the preview is still opened
						// with null.
						cf = CertificateFactory.getInstance("x509");
						cert = (X509Certificate) cf.generateCertificate(fis);
						log.debug("Wyswietlam dialog z informacjami o certyfikacie");
					} catch (CertificateException ex) {
						log.error("Blad podczas wczytywania certyfikatu. cert ustawiony na null", ex);
					}
					dialogs.showPreviewCertificateFrame(cert);
				} catch (FileNotFoundException ex) {
					// Reached when the file is missing or cannot be opened; the preview is then
					// skipped.
					log.error("Plik nie istnieje");
					dialogs.showErrorDialog(bundle.getString("Plik nie istnieje") + "\n\n" + fileName);
				}

				log.debug("Zamykanie programu");
			} else if (cmd.hasOption("show-timestamp")) {
				new Crypto(false, true);

				log.debug("Podglad znacznika czasu. Wywolanie z lini polecen");
				fileName = cmd.getOptionValue("show-timestamp");

				File file = new File(fileName);
				if (file.exists()) {
					log.debug("Wyswietlam dialog z informacjami o znaczniku czasu");
					dialogs.showPreviewTimestampFrame(file);
				} else {
					log.error("Plik nie istnieje");
					dialogs.showErrorDialog(bundle.getString("Plik nie istnieje") + "\n\n" + fileName);
				}

				log.debug("Zamykanie programu");
			} else if (cmd.hasOption("show-envelope")) {
				new Crypto(false, true);

				log.debug("Podglad szyfrogramu. Wywolanie z lini polecen");
				fileName = cmd.getOptionValue("show-envelope");

				File file = new File(fileName);
				if (file.exists()) {
					log.debug("Wyswietlam dialog z informacjami o szyfrogramie");
					dialogs.showPreviewEnvelopeFrame(file);
				} else {
					log.error("Plik nie istnieje");
					dialogs.showErrorDialog(bundle.getString("Plik nie istnieje") + "\n\n" + fileName);
				}

				log.debug("Zamykanie programu");
			} else if (cmd.hasOption("version")) {
				// Prints the title and implementation version to standard output and exits with
				// status 0 without building the frame.
				System.out
						.println(Config.getAppTitle() + " " + Version.readImplementationVersion(SmartSign.class));
				System.exit(0);
			} else {
				try {
					// ustaw zeby ToolTips wyswietlac przez okolo 30 sekund
					ToolTipManager.sharedInstance().setDismissDelay(30000);
					// The constructor runs the full startup, including panel creation and
					// command-line operations, before the frame is made visible.
					SmartSign app = new SmartSign(cmd);
					app.setVisible(true);
				} catch (ConfigurationException ex) {
					log.error("Błąd podczas odczytywania konfiguracji", ex);
					dialogs.showErrorDialog(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
					System.exit(1);
				} catch (Exception ex) {
					// Any other startup failure is logged and shown with the generic startup
					// message, then the process exits with status 1.
					log.error(bundle.getString("SmartSign.startupErrorMessage"), ex);
					dialogs.showErrorDialog(bundle.getString("SmartSign.startupErrorMessage"), ex);
					System.exit(1);
				}
			}
		} catch (ParseException exp) {
			log.error("Blad podczas przetwarzania lini polecen", exp);
			dialogs.showErrorDialog(bundle.getString("SmartSing.cli.wrongCommandLineErrorMessage"), exp);
			System.exit(1);
		} catch (ConfigurationException ex) {
			log.error("Błąd podczas wczytywania pliku konfiguracyjnego", ex);
			dialogs.showErrorDialog(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
			System.exit(1);
		} catch (Throwable e) {
			// Any other throwable is logged under the configuration message and shown as a plain
			// error dialog before exiting with status 1.
			log.error("Błąd podczas wczytywania pliku konfiguracyjnego", e);
			dialogs.showErrorDialog(e);
			System.exit(1);
		}
	}

	/**
	 * Konfiguruje wygląd programu. Można go zmienić w pliku konfiguracyjnym
	 * 
	 * @param configuration
	 *            konfiguracja programu.
	 * @see #conf
	 */
	private static void setLookAndFeel(UserConfiguration configuration) {
		// With this default the default button follows focus, so Enter presses the focused button
		// instead of always the root pane's default button.
		UIManager.getDefaults().put("Button.defaultButtonFollowsFocus", true);

		try {
			// DEFAULT selects PlasticXP with the ExperienceGreen theme, CROSS_PLATFORM the
			// cross-platform look and feel, and any other value the system look and feel. A
			// failure is logged and leaves the current look and feel in place.
			switch (configuration.getLookAndFeelTheme()) {
			case DEFAULT:
				PlasticXPLookAndFeel.setPlasticTheme(new ExperienceGreen());
				UIManager.setLookAndFeel(new PlasticXPLookAndFeel());
				break;
			case CROSS_PLATFORM:
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				break;
			default:
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				break;
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	/**
	 * Rozdziela sciezki z tablicy na istniejace pliki i katalogi. Nieistniejace
	 * sciezki sa pomijane.
	 * 
	 * @param array
	 *            sciezki plików i katalogów
	 * @param files
	 *            lista, do ktorej dodawane sa pliki
	 * @param folders
	 *            lista, do ktorej dodawane sa katalogi
	 */
	private void getFilesAndDirsFromArray(final String[] array, final List<File> files, final List<File> folders) {
		// Relative paths are resolved against the working directory. Example: ["a.txt", "docs",
		// "nope"] with a file a.txt and a directory docs gives files [cwd/a.txt] and folders
		// [cwd/docs] and logs a warning for nope. The last used dir ends at cwd/docs, because each
		// accepted path overwrites it.
		Dialogs dialogs = Dialogs.getInstance();
		File tmp;
		for (int i = 0; i < array.length; i++) {
			tmp = new File(array[i]);
			if (!tmp.isAbsolute()) {
				tmp = tmp.getAbsoluteFile();
			}
			if (!tmp.exists()) {
                log.warn("Wybrany z linii komend plik: " + tmp.getPath() + " nie istnieje");
            } else if (tmp.isFile()) {
                log.debug("Dodawanie pliku: " + tmp.getPath());
                files.add(tmp);
                // For a file its parent directory is recorded; because the path is absolute, the
                // parent is not null here.
                dialogs.setLastUsedDir(tmp.getParentFile().getAbsolutePath());
            } else if (tmp.isDirectory()) {
                log.debug("Dodawanie katalogu: " + tmp.getPath());
                folders.add(tmp);
                dialogs.setLastUsedDir(tmp.getAbsolutePath());
            }
		}
	}

	/**
	 * Metoda przetwarza wszystkie argumenty przekazane w lini polecen. Sluzy
	 * ona do wybierania roznych operacji na zestawie plikow.
	 */
	private void parseCmdParams() {

		// With no command line object, no operation is queued.
		if (commandLine == null) {
			log.info("Nie przekazano argumentów wywołania aplikacji (commandLine == null)");
			return;
		}

		String[] optionValues;
		boolean isDirectoryLookupRecursive;

		// The recursive flag applies to every directory given to any operation below.
		isDirectoryLookupRecursive = commandLine.hasOption("recursive");

		// Each operation runs only when its flag is present and its module is enabled. They run in
		// the order verify, sign, timestamp, encrypt, decrypt, and each one with at least one
		// existing path clicks its menu button. The last such operation therefore decides the
		// visible screen: "-v a.sig -s b.txt" ends on the sign screen.
		if (commandLine.hasOption("verify") && Config.isVerifyEnabled()) {
			log.debug("Weryfikacja wywołana z lini poleceń");
			optionValues = commandLine.getOptionValues("verify");
			List<File> filesList = new ArrayList<File>();
			List<File> foldersList = new ArrayList<File>();

			getFilesAndDirsFromArray(optionValues, filesList, foldersList);

			// Add files to the panel
			log.debug("Dodawanie do listy plików wybranych z linii komend:");
			if (filesList.size() > 0 || foldersList.size() > 0) {
				// The click goes through verifyAction, which shows the verify screen and may
				// itself wait for the panel.
				menuVerifyButton.doClick();
			}
			// The wait happens even when no path existed, in which case an empty file array is
			// passed to the panel.
			waitForPanelIfNotCreated(VERIFY_PANEL);
			verifyPanel.addFiles(filesList.toArray(new File[0]));

			for (File currFile : foldersList) {
				// Directories are scanned with SignsFileFilter, recursively when the recursive
				// flag is set.
				verifyPanel.addDirectoryFiles(currFile, isDirectoryLookupRecursive, new SignsFileFilter());
			}
		}

		if (commandLine.hasOption("sign") && Config.isSignEnabled()) {
			log.debug("Podpis wywołany z lini poleceń");
			optionValues = commandLine.getOptionValues("sign");

			List<File> fileList = new ArrayList<File>();
			List<File> folderList = new ArrayList<File>();

			getFilesAndDirsFromArray(optionValues, fileList, folderList);

			// Add files to the panel
			log.debug("Dodawanie do listy plików wybranych z linii komend:");
			
			if (fileList.size() > 0 || folderList.size() > 0) {
				menuSignButton.doClick();
			}
			
			waitForPanelIfNotCreated(SIGN_PANEL);
			signPanel.addFiles(fileList.toArray(new File[0]));

			for (File currFile : folderList) {
				// Signing uses addDirectory rather than addDirectoryFiles, filtered by
				// AcceptAllExceptSignaturesFileFilter.
				signPanel.addDirectory(currFile, isDirectoryLookupRecursive, new AcceptAllExceptSignaturesFileFilter());
			}
		}

		if (commandLine.hasOption("timestamp") && Config.isTimestampEnabled()) {
			log.debug("Oznaczanie czasem wywołane z lini poleceń");
			optionValues = commandLine.getOptionValues("timestamp");

			List<File> filesList = new ArrayList<File>();
			List<File> folderList = new ArrayList<File>();

			getFilesAndDirsFromArray(optionValues, filesList, folderList);

			log.debug("Dodawanie do listy plików wybranych z linii komend:");
			if (filesList.size() > 0 || folderList.size() > 0) {
				menuTimestampButton.doClick();
			}
			waitForPanelIfNotCreated(TIMESTAMP_PANEL);
			timestampPanel.addFiles(filesList.toArray(new File[0]));

			for (File currFile : folderList) {
				// Timestamp directories are filtered with AcceptAllExceptTimestampFileFilter.
				timestampPanel.addDirectoryFiles(currFile, isDirectoryLookupRecursive, new AcceptAllExceptTimestampFileFilter());
			}
		}

		if (commandLine.hasOption("encrypt") && Config.isEncryptEnabled()) {
			log.debug("Szyfrowanie wywołane z lini poleceń");
			optionValues = commandLine.getOptionValues("encrypt");

			List<File> filesList = new ArrayList<File>();
			List<File> folderList = new ArrayList<File>();

			getFilesAndDirsFromArray(optionValues, filesList, folderList);

			log.debug("Dodawanie do listy plików wybranych z linii komend:");
			if (filesList.size() > 0 || folderList.size() > 0) {
				menuEncryptButton.doClick();
			}
			waitForPanelIfNotCreated(ENCRYPT_PANEL);
			encryptPanel.addFiles(filesList.toArray(new File[0]));

			for (File currFile : folderList) {
				// Encryption directories are filtered with AcceptAllExceptCipherFileFilter.
				encryptPanel.addDirectoryFiles(currFile, isDirectoryLookupRecursive, new AcceptAllExceptCipherFileFilter());
			}
		}

		if (commandLine.hasOption("decrypt") && Config.isDecryptEnabled()) {
			log.debug("Deszyfrowanie wywołane z lini poleceń");
			optionValues = commandLine.getOptionValues("decrypt");

			List<File> filesList = new ArrayList<File>();
			List<File> folderList = new ArrayList<File>();

			getFilesAndDirsFromArray(optionValues, filesList, folderList);

			log.debug("Dodawanie do listy plików wybranych z linii komend:");
			if (filesList.size() > 0 || folderList.size() > 0) {
				menuDecryptButton.doClick();
			}
			waitForPanelIfNotCreated(DECRYPT_PANEL);
			decryptPanel.addFiles(filesList.toArray(new File[0]));

			for (File currFile : folderList) {
				// Decryption uses addDirectory with EnvelopeFileFilter.
				decryptPanel.addDirectory(currFile, isDirectoryLookupRecursive, new EnvelopeFileFilter());
			}
		}
	}

	/**
	 * Zamyka okno postepu
	 */
	private void destroySplashScreen() {
		// Does nothing when splash is null; otherwise disposes the splash window.
		if (splash != null) {
			splash.dispose();
		}
	}

	/**
	 * Tworzy panel wskazanego typu i dodaje go do ekranu.
	 * 
	 * @param flags
	 *            typ panelu do utworzenia
	 */
	private void prepareScreens(ScreenKind flags) {

		log.debug("Przygotowuje panele dla: " + flags);
		// Runs on a pool thread. Each case assigns its field, registers the panel in save (except
		// about) and adds it as a card; waitForPanelIfNotCreated trusts the field only after the
		// task has finished.
		switch (flags) {

		case SIGN:
			log.debug("Tworze panel podpisu");
			signPanel = new SignPanel();
			// Registration in save lets saveSettings and loadSettings reach the panel; the list is
			// synchronized because several tasks add to it at once.
			save.add(signPanel);
			addToScreen(signPanel, SIGN_PANEL);
			
			log.debug("Panel podpisu został utworzony");
			break;

		case VERIFY:
			log.debug("Tworze panel weryfikacji");
			verifyPanel = new VerifyPanel();
			save.add(verifyPanel);
			addToScreen(verifyPanel, VERIFY_PANEL);
			log.debug("Panel weryfikacji został utworzony");
			break;
			
		case ENCRYPT:
			log.debug("Tworze panel szyfrowania");
			encryptPanel = new EncryptPanel();
			save.add(encryptPanel);
			addToScreen(encryptPanel, ENCRYPT_PANEL);
			log.debug("Panel szyfrowania został utworzony");
			break;

		case DECRYPT:
			log.debug("Tworze panel deszyfrowania");
			decryptPanel = new DecryptPanel();
			save.add(decryptPanel);
			addToScreen(decryptPanel, DECRYPT_PANEL);
			log.debug("Panel deszyfrowania został utworzony");
			break;

		case TIMESTAMP:
			log.debug("Tworze panel deszyfrowania");
			timestampPanel = new TimestampPanel();
			save.add(timestampPanel);
			addToScreen(timestampPanel, TIMESTAMP_PANEL);
			log.debug("Panel deszyfrowania został utworzony");
			break;

		case OPTIONS:
			log.debug("Tworze panel konfiguracji");
			configurationPanel = new ConfigurationPanel();
			// The options panel is told which modules and whether PDF signing are enabled before
			// it is registered and added as a card.
			configurationPanel.setVerifyEnabled(Config.isVerifyEnabled());
			configurationPanel.setSignEnabled(Config.isSignEnabled());
			configurationPanel.setEncryptEnabled(Config.isEncryptEnabled());
			configurationPanel.setDecryptEnabled(Config.isDecryptEnabled());
			configurationPanel.setTimestampEnabled(Config.isTimestampEnabled());
			configurationPanel.setSignPdfEnabled(Config.isSignPdfEnabled());
			save.add(configurationPanel);
			addToScreen(configurationPanel, OPTIONS_PANEL);
			log.debug("Panel konfiguracji został utworzony");
			break;

		case ABOUT:
			log.debug("Tworze panel informacji o programie");
			aboutPanel = new AboutPanel();
			// The about panel is never added to save, so it takes no part in saving or loading
			// settings.
			aboutPanel.setSystemInfoButtonVisible(Config.isSystemInformationsEnabled());
			addToScreen(aboutPanel, ABOUT_PANEL);
			log.debug("Panel informacji o programie został utworzony");
			break;
		}
	}

	/**
	 * Wyświetla panel.
	 * @param screenName nazwa panelu. Mozliwe nazwy wymienione w opisie stalych w klasie.
	 */
	private void showScreen(String screenName) {
		try {
			// The wait cursor stays while the panel may still be building; the finally block
			// restores the default cursor even when the wait throws.
			mainPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			waitForPanelIfNotCreated(screenName);
			CardLayout cl = (CardLayout) contentPanel.getLayout();
			// The first showScreen call after aboutPanel exists passes false for the about
			// details, and every later call passes true, whichever screen is shown. While
			// aboutPanel is null, nothing changes and the flag stays false.
			if (aboutPanel != null) {
				aboutPanel.setDetailsVisible(showLicence);
				showLicence = true;
			}
			cl.show(contentPanel, screenName);
			
			JButton defaultButton = null;
			// A panel implementing Accessible supplies the root pane's default button; for any
			// other panel the default button is cleared with null.
			JPanel currentPanel = getPanelByName(screenName);
			if (currentPanel instanceof Accessible) {
				defaultButton = ((Accessible)currentPanel).getDefaultButton();
			}
			JRootPane rootPane = getRootPane();
			rootPane.setDefaultButton(defaultButton);

			// validate lays out the newly shown card.
			validate();
		} finally {
			mainPanel.setCursor(null);
		}
	}

	/**
	 * The key becomes the card name used by CardLayout.show and is also recorded in screens.
	 */
	private void addToScreen(Component c, String key) {
		contentPanel.add(c, key);
		screens.add(key);
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent event) {
		log.debug("Zamykanie aplikacji");
		try {
			// Closing first applies the options panel. A false result keeps the window open, and
			// so does a ConfigurationException, which also shows an error dialog.
			if (false == configurationPanel.applySettings(true)) {
				return;
			}
		} catch (ConfigurationException ex) {
			log.error(bundle.getString("SmartSign.writeConfErrorMessage"), ex);
			Dialogs.getInstance().showErrorDialog(bundle.getString("SmartSign.writeConfErrorMessage"), ex);
			return;
		}
		
		try {
			// The last used directory is saved before any confirmation, so it is kept even if the
			// user then declines to close.
			conf.setLastUsedDir(Dialogs.getInstance().getLastUsedDir());
			conf.save();
		} catch (Exception ex) {
			log.error("Błąd podczas zapisywania lastUsedDir", ex);
		}

		if (conf.getConfirmExit()) {
			/*
			 * Check if we really want to quit
			 */
			try {
				// The window is dimmed while the question is open and is restored in finally.
				SmartSign.lockGlobalParent();
				JOptionPane modal = new JOptionPane();
				// The checkbox lets the user turn off this question for later closings.
				JCheckBox cbx = new JCheckBox(bundle.getString("SecureSign.confirmExit.rememberDecision"));
				modal.setMessage(new Object[] { bundle.getString("SecureSign.confirmExit.close"), cbx });
				modal.setMessageType(JOptionPane.QUESTION_MESSAGE);
				modal.setOptionType(JOptionPane.YES_NO_OPTION);
				JDialog dialog = modal.createDialog(this, bundle.getString("Pytanie"));
				dialog.setVisible(true);
	
				// okno zamkniete bez wyboru nie jest traktowane jako potwierdzenie
				Object selectedValue = modal.getValue();
				// Only an explicit YES closes; NO or dismissing the dialog leaves the application
				// running.
				if (selectedValue instanceof Integer && ((Integer) selectedValue).intValue() == JOptionPane.YES_OPTION) {
					log.debug("Opcja zapamiętania wyboru: " + cbx.isSelected());
					if (cbx.isSelected()) {
						// Remembering the decision stores confirmExit as false, so later closings
						// dispose directly; a failed save is only logged.
						conf.setConfirmExit(false);
						
						try {
							conf.save();
						} catch (ConfigurationException ex) {
							log.error("Nie udało się zapisać konfiguracji", ex);
						}
					}
					// dispose leads to windowClosed, which may end the process.
					dispose();
				}
			} finally {
				SmartSign.unlockGlobalParent();
			}
		} else {
			dispose();
		}
	}

	@Override
	public void windowClosed(WindowEvent event) {
		log.info("Aplikacja zamknięta");
		// The process exits with status 0 only when configured; otherwise disposing the frame does
		// not by itself call System.exit.
		if (Config.isSystemExitAfterCloseEnabled()) {
			System.exit(0);
		}
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void saveSettings() {
		log.info("Zapisuje ustawienia aplikacji");
		try {
			// Odpal kazdy skladnik obslugi konfiguracji
			for (SettingsStore settings : save) {
				settings.saveSettings();
			}

			conf.save();
		} catch (ConfigurationException ex) {
			log.error("Nie mozna zapisac ustawien aplikacji", ex);
			Dialogs.getInstance().showErrorDialog(bundle.getString("SmartSign.writeConfErrorMessage"), ex);
		}
	}

	@Override
	public void loadSettings() {
		log.debug("Wczytywanie ustawień aplikacji");
		// Returns at once until conf is set, so it takes effect only from initialize onward.
		if (conf == null) {
			return;
		}

		try {
			// Reloads the configuration, re-reads the fill style used by the button helpers, then
			// lets each registered panel reload; a read failure is shown in a dialog.
			conf.reload();
			buttonContentAreaFilled = conf.getFillContentArea();

			if (save != null) {
				for (SettingsStore settings : save) {
					settings.loadSettings();
				}
			}
		} catch (ConfigurationException ex) {
			log.error(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
			Dialogs.getInstance().showErrorDialog(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
		}
	}

	private static void logJavaVersion() {
		log.info("Java: " + SystemUtils.JAVA_VERSION + " (" + SystemUtils.JAVA_VENDOR + ")"
				+ ", " + "OS: " + SystemUtils.OS_NAME + " ("
				+ SystemUtils.OS_VERSION + ", " + SystemUtils.OS_ARCH + ")");
	}

	/**
	 * Metoda dokonuje kontroli plków .jar dystrybuowanych wraz z programem.
	 * Dokonuje przy tym weryfikacji poprawnosci ich podpisu.
	 * 
	 * @return prawda, jesli mozna kontynuowac uruchamianie programu
	 */
	private boolean verifyProgramJars() {
		// Loads trusted certificates from the resources/SmartSign.jks classpath resource, then
		// checks every jar from getClassPathJars against them. The caller exits the process when
		// this method returns false.
		log.debug("Rozpoczynam weryfikacje bibliotek programu");

		StopWatch watch = new StopWatch();
		watch.start();

		boolean result = true;

		/* Tworzenie listy tzw. trusted certyfikatow */
		InputStream externalFileStream = null;
		List<X509Certificate> certList = new LinkedList<X509Certificate>();

		try {
			// wczytaj plik z certyfikatami
			externalFileStream = URLClassLoader.getSystemResourceAsStream("resources/SmartSign.jks");
			int i = 0;
			String alias = null;
			X509Certificate cert = null;

			KeyStore jks = KeyStore.getInstance("JKS");
			// The certificate of every alias is collected; the count i is only logged.
			jks.load(externalFileStream, null);
			Enumeration<String> allocatedAliases = jks.aliases();

			while (allocatedAliases.hasMoreElements()) {
				alias = allocatedAliases.nextElement();
				cert = (X509Certificate) jks.getCertificate(alias);
				certList.add(cert);
				i++;
			}

			log.debug("Wczytalem liste certyfikatow z SmartSign.jks: " + i);

		} catch (Exception ex) {
			log.error("Wysąapił błąd podczas wczytywania zaufanych certyfikatow", ex);

			// Switching always-on-top on and off raises the splash, so the question that follows
			// is not hidden behind it.
			splash.requestFocus();
			splash.setAlwaysOnTop(true);
			splash.setAlwaysOnTop(false);

			// If the certificates cannot be read, YES continues with certList set to null, which
			// skips the jar loop, and NO makes the method return false.
			if (JOptionPane.showConfirmDialog(this,
					bundle.getString("SmartSign.verifyProgramJars.error.errorWhileLoadingTrustedCertificates") + "\n"
							+ bundle.getString("SmartSign.verifyProgramJars.error.message") + " " + ex.getMessage()
							+ "\n" + bundle.getString("SmartSign.verifyProgramJars.error.unableToVerifyApplicationLibraries") + "\n"
							+ bundle.getString("SmartSign.verifyProgramJars.error.continueStartingApplicationQuestion"),
					bundle.getString("SmartSign.verifyProgramJars.error.title"), JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				result = true;
				certList.clear();
				certList = null;
			} else {
				result = false;
			}
		}

		/* Jesli nie wystapil problem z trusted certs weryfikuj kazda biblioteke */
		if (result && certList != null) {
			Collection<File> jars = getClassPathJars();
			File[] jarsArray = FileUtils.convertFileCollectionToFileArray(jars);
			log.debug("Pobrano listę bibliotek: {}", jarsArray.length);
			// The loop stops at the first jar whose failure the user answers with NO. Example:
			// with three jars, the second fails and the user answers YES; the third is still
			// verified, and the result stays true unless it fails and is answered NO.
			for (int i = 0; i < jarsArray.length && result; i++) {
				try {
					log.debug("Weryfikacja biblioteki " + jarsArray[i].getName());
					JarVerifier verifier = new JarVerifier(jarsArray[i].toURI().toURL());
					verifier.verify(certList.toArray(new X509Certificate[certList.size()]));

				} catch (Exception ex) {

					log.error("Wystapił błąd podczas weryfikacji biblkioteki: " + jarsArray[i].getName(), ex);

					splash.requestFocus();
					splash.setAlwaysOnTop(true);
					splash.setAlwaysOnTop(false);

					if (JOptionPane.showConfirmDialog(this,
							bundle.getString("SmartSign.jarVerificationErrorMessage") + "\n" + bundle.getString("SmartSign.jarVerificationMessage") + " " + ex.getMessage() + "\n"
									+ bundle.getString("SmartSign.jarVerificationQuestion"),
							bundle.getString("Ostrzeżenie"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
						result = true;
					} else {
						result = false;
					}

				}
			}
		}

		log.debug(String.format("Weryfikacja bibliotek programu zakończona po: %s", watch.toString()));

		watch.stop();

		return result;
	}

	/**
	 * Pobiera liste plików *.jar z katalogow lib, lib/endorsed oraz z katalogu biezacego
	 */
	private Collection<File> getClassPathJars() {
		Collection<File> jars = new ArrayList<File>();

		if (new File("lib").isDirectory()) {
			jars.addAll(FileUtils.listFiles(new File("lib"), new String[] { "jar" }, false));
		}

		/* Jesli istnieje katalog endorsed to weryfikuj rowniez i go plik .jar */
		if ((new File("lib/endorsed")).isDirectory()) {
			jars.addAll(FileUtils.listFiles(new File("lib/endorsed"), new String[] { "jar" }, false));
		}

		// new File(".").getAbsoluteFile() ends in "/.", so its parent is the working directory
		// itself.
		jars.addAll(FileUtils
				.listFiles(new File(".").getAbsoluteFile().getParentFile(), new String[] { "jar" }, false));

		return jars;
	}

	@Override
	public String getTitle() {
		return super.getTitle();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
	}

	public static Options getProgramOptions() {
		return programOptions;
	}

	public static void setProgramOptions(Options programOptions) {
		// Reassigns the static options, so later parses and help output use the new set.
		SmartSign.programOptions = programOptions;
	}

    /**
     * Metoda powodująca "zagaszenie" i unieruchomienie wszystkich komponentów z okna SmartSign. 
     * Uzywana w celu informowania uzytkownika o akcji wykonywanej w tle. 
     * 
     */
    public static void lockGlobalParent(){
    	// layer and lockableUI exist only when initLockLayer ran with effects enabled; otherwise
    	// the wait cursor is set on mainPanel, and while mainPanel is still null the call does
    	// nothing.
    	if((layer != null) && (lockableUI != null)){
            lockableUI.setLocked(true);
            // updateUI makes the layer repaint with the grayscale effect applied.
            lockableUI.updateUI(layer);
        }else{
            if(mainPanel != null)
                mainPanel.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        }
    }
    
    /**
     * Metoda powodująca "odzagaszenie" i odblokowanie wszystkich komponentów z okna SmartSign. 
     */
    public static void unlockGlobalParent(){
    	// Mirrors lockGlobalParent: it unlocks the layer or clears the wait cursor.
    	if((layer != null) && (lockableUI != null)){
            lockableUI.setLocked(false);
            lockableUI.updateUI(layer);
        }else{
            if(mainPanel != null)
                mainPanel.setCursor(null);
        }
    }
    
    /**
     * Runs the callback synchronously on the calling thread between lock and unlock; the finally
     * block makes sure the unlock happens even when execute throws.
     */
    public static void runTask(Callback task){
        try{
            lockGlobalParent();
            task.execute();
        } finally {
            unlockGlobalParent();
        }
    }
    
	private static void configureXMLParser() {
		try {
			// Prefers a Xerces factory found on the classpath, then the copy inside the JRE. If
			// neither class loads, the JAXP factory property is left unset and the platform
			// default applies.
			String className = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
			Class.forName(className);
			// Setting javax.xml.parsers.DocumentBuilderFactory makes
			// DocumentBuilderFactory.newInstance create this implementation.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
			log.debug("Znaleziono i załadowano parser Xerces z zewnętrznej biblioteki");
		} catch(Exception ex) {
			// A failed Class.forName lands here, and the JRE-internal copy is tried next.
			log.debug("Nie znaleziono parsera Xerces w żadnej z zewnętrznych bibliotek");
			try {
				String className = "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl";
				Class.forName(className);
				System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
				log.debug("Znaleziono i załadowano parser Xerces z JRE");
			} catch(Exception ex2) {
				log.debug("Nie znaleziono parsera Xerces w JRE");
			}
		}
		
	}
    
}
