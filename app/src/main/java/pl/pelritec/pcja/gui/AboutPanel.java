/*
 * Builds an about panel: a split pane whose left half shows the program and Java versions over a
 * scaled background image plus an info text, whose right half shows the license text, and below it
 * a strip with a company hyperlink and a system-information button. Each time the panel is made
 * visible, an Animator drives the TimingTarget callbacks for 500 ms, and timingEvent raises the
 * panel's alpha toward 1 to fade it in. The license half starts hidden with a zero-width divider.
 * setDetailsVisible switches it, and hiding the panel brings it back for the next showing. The
 * background image is a static shared by all instances and read once per construction.
 */
package pl.pelritec.pcja.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.JXPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.pcja.Callback;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Version;
import pl.pelritec.pcja.config.UserConfiguration;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;
import org.jdesktop.swingx.JXImagePanel;
import pl.pelritec.swing.system.dialogs.SystemPropertiesDialog;
import pl.pelritec.swing.ViewportKeyScroller;

public class AboutPanel extends JXPanel implements TimingTarget
{

    private static final long serialVersionUID = 135363274222496798L;
    
    /**
     * Must stay declared above websiteAction: instance field initializers run in textual order,
     * and websiteAction reads this bundle while it is being built.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    
    private final Logger logger = LoggerFactory.getLogger(AboutPanel.class);

    /**
     * Animator obsługujący pojawienie się panelu
     */
    private Animator animator;

    // Szerokość paska podziału panelu
    private int dividerSize = 15;

    /** Tło panelu */
    private static Image aboutBackgroundImage = JFCUtils.loadImageIcon("resources/aboutBackground.png").getImage();

	public AboutPanel() {
        // Everything the next lines touch is created here. initComponents gives the divider
        // dividerSize, and the lines below then hide the license half and zero the divider, so the
        // panel opens showing only the left half.
        initComponents();
        // Nie wyświetlamy szczegółów od razu
        rightPanel.setVisible(false);
        // Brak paska podziału
        splitPane.setDividerSize(0);
        // Animacja jest wykonywana w ciągu pół sekundy
        animator = new Animator(500, this);

		// Key events typed in the license area go to a ViewportKeyScroller bound to the license
		// scroll pane's viewport.
		licenseArea.addKeyListener(new ViewportKeyScroller(licenseScroll.getViewport()));

	}

	@Override
	public void setVisible(boolean aFlag) {
		
		// Stops any fade still running before visibility changes, so a hide does not leave the
		// animator changing alpha and a show begins a fresh run from the start.
		animator.stop();
        super.setVisible(aFlag);
        
        if (aFlag == true)
        {
            // Starts nearly transparent so the panel is not painted fully opaque before the first
            // timing event sets its alpha.
            setAlpha(0.1f);
            animator.setStartDirection(Animator.Direction.FORWARD);
            animator.start();
        }
		
	}
	
	/**
	 * Action behind the company link; its name is the address text, though initComponents later
	 * replaces the shown text. On click the same bundle value is parsed as a URL and opened in the
	 * system browser. Any exception while parsing or launching is only logged, never shown to the
	 * user.
	 */
	AbstractAction websiteAction = new AbstractAction(bundle.getString("AboutPanel.pelritecXHyperlink.address")) {
		
        @Override
        public void actionPerformed(ActionEvent e) {
			try {
				URL address = new URL(bundle.getString("AboutPanel.pelritecXHyperlink.address"));
				SystemUtils.launchBrowser(address);
				
			} catch (Exception ex) {
				AboutPanel.this.logger.error("Błąd podczas próby otworzenia strony firmy w domyśnej systemowej przeglądarce internetowej", ex);
			}
		}
	};
	

    // Variables declaration - do not modify
    private JXPanel signPanel;
    private JTextArea infoArea;
    private JScrollPane licenseScroll;
    private JXImagePanel backgroundImagePanel;
    private JXPanel buttonPanel;
    private JXPanel leftPanel;
    private JXPanel rightPanel;
    private JXPanel licenseHeaderPanel;
    private JLabel javaVersionLabel;
    private JTextField javaVersionField;
    private JLabel licenseLabel;
    private JTextArea licenseArea;
    private JLabel programVersionLabel;
    private JTextField programVersionField;
    private JSplitPane splitPane;
    private JButton systemInfoButton;
    private JXHyperlink companyLink;
    // End of variables declaration

    public void timingEvent(float fraction)
    {
        setAlpha(fraction);
    }

    /**
     * Required by TimingTarget; nothing needs doing when the fade starts, ends or repeats, since
     * timingEvent alone sets the alpha.
     */
    public void begin()
    {
    }

    public void end()
    {
    }

    public void repeat()
    {
    }


	/**
	 * Creates every child component, then lays them out; the constructor relies on rightPanel,
	 * splitPane, licenseArea and licenseScroll existing once this returns. The outer GridBagLayout
	 * puts the split pane in row 0, taking all extra space, and the button strip in row 1 at its
	 * preferred height.
	 */
	private void initComponents()
	{

			buttonPanel = new JXPanel();
			companyLink = new JXHyperlink();
			systemInfoButton = new JButton();
			splitPane = new JSplitPane();
			// A custom UI whose divider ignores every setBorder call, so the divider is drawn
			// without the border a look and feel would give it.
			splitPane.setUI(new BasicSplitPaneUI()
			{
			
				@Override
				public BasicSplitPaneDivider createDefaultDivider()
				{
					return new BasicSplitPaneDivider(this)
					{
						@Override
						public void setBorder(Border b)
						{
						}
					};
					
				}
				
			});
			
			leftPanel = new JXPanel();

			backgroundImagePanel = new JXImagePanel();
			programVersionLabel = new JLabel();
			javaVersionLabel = new JLabel();
			programVersionField = new JTextField();

			javaVersionField = new JTextField();

			signPanel = new JXPanel();
			// Whether the info panel shows is decided once, from Config at construction; later
			// config changes do not affect an existing panel.
			signPanel.setVisible(Config.isSignEnabled());
			infoArea = new JTextArea();

			// 	prawy panel
			rightPanel = new JXPanel();
			
			licenseHeaderPanel = new JXPanel();
			licenseLabel = new JLabel();
			licenseScroll = new JScrollPane();
				licenseArea = new JTextArea();
		setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
		setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// Minimum and preferred size are both 780 by 580, so layouts that honour the minimum never
		// shrink the panel below that.
		setMinimumSize(new Dimension(780, 580));
		setPreferredSize(new Dimension(780, 580));
        // When the panel is hidden, restoreDetails brings the license half back, so a caller that
        // switched details off gets them again on the next showing.
        addComponentListener(new ComponentAdapter()
        {
			@Override
			public void componentHidden(ComponentEvent evt)
			{
				restoreDetails(evt);
			}
        });
        setLayout(new GridBagLayout());

			buttonPanel.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
			buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
			buttonPanel.setLayout(new GridBagLayout());

			// The action supplies the click behaviour; setText below replaces the address the
			// action put in as the link text.
			companyLink.setAction(websiteAction);
			companyLink.setClickedColor(new Color(255, 0, 0));
			
			ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
			
			companyLink.setText(bundle.getString("AboutPanel.pelritecXHyperlink.text")); // NOI18N
			companyLink.setToolTipText(bundle.getString("AboutPanel.pelritecXHyperlink.toolTipText")); // NOI18N
			companyLink.setUnclickedColor(new Color(255, 0, 0));
			GridBagConstraints gridBagConstraints;
			gridBagConstraints = new GridBagConstraints();
			// The link takes weightx 1 and the button none, so all spare width goes to the link's
			// cell and the button stays at the right edge.
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(12, 15, 12, 15);
			buttonPanel.add(companyLink, gridBagConstraints);

			systemInfoButton.setText(bundle.getString("AboutPanel.systemInformationsButton.text")); // NOI18N
			// Minimum, preferred and maximum are all 140 by 23, fixing the button's size whatever
			// the label length.
			systemInfoButton.setMaximumSize(new Dimension(140, 23));
			systemInfoButton.setMinimumSize(new Dimension(140, 23));
			systemInfoButton.setPreferredSize(new Dimension(140, 23));
			systemInfoButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					showSystemInfo(evt);
				}
			});

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(12, 0, 12, 15);
			buttonPanel.add(systemInfoButton, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			// fill BOTH with weightx 1 but the default weighty of 0, so the strip spans the full
			// width but keeps its preferred height while the split pane above absorbs vertical
			// space.
			gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			add(buttonPanel, gridBagConstraints);

			// Sets the width used whenever the divider is shown; the constructor then sets it to 0
			// until details are turned on.
			splitPane.setDividerSize(dividerSize);
			// Resize weight 0.5 shares any change in width equally between the two halves.
			splitPane.setResizeWeight(0.5);
			splitPane.setContinuousLayout(true);
			splitPane.setMinimumSize(new Dimension(84, 56));
			splitPane.setPreferredSize(new Dimension(206, 142));
			leftPanel.setBackground(new Color(248, 248, 248));
			leftPanel.setBorder(BorderFactory.createLineBorder(UIManager.getDefaults().getColor("ToolBar.darkShadow")));
			leftPanel.setLayout(new GridBagLayout());

			backgroundImagePanel.setBackground(new Color(255, 255, 255));
			// The static image is read here, so setAboutBackground only affects panels built after
			// it is called.
			backgroundImagePanel.setImage(getAboutBackground());
			backgroundImagePanel.setStyle(JXImagePanel.Style.SCALED_KEEP_ASPECT_RATIO);
			backgroundImagePanel.setLayout(new GridBagLayout());

			programVersionLabel.setFont(programVersionLabel.getFont());
			programVersionLabel.setLabelFor(programVersionField);
			programVersionLabel.setText(bundle.getString("AboutPanel.programVersionLabel.text")); // NOI18N
			gridBagConstraints = new GridBagConstraints();
			// Row 0 takes all vertical slack and anchors south-east, and column 0 takes all
			// horizontal slack with labels anchored east, so both label-value lines end up in the
			// bottom-right corner of the image.
			gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 5, 5);
			backgroundImagePanel.add(programVersionLabel, gridBagConstraints);

			javaVersionLabel.setFont(javaVersionLabel.getFont());
			javaVersionLabel.setLabelFor(javaVersionField);
			javaVersionLabel.setText(bundle.getString("AboutPanel.javaVersionLabel.text")); // NOI18N
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 5);
			backgroundImagePanel.add(javaVersionLabel, gridBagConstraints);

			programVersionField.setEditable(false);
			programVersionField.setFont(programVersionField.getFont());
			// The program version comes from Version.readImplementationVersion for this class, and
			// the Java version below comes from the java.version system property.
			programVersionField.setText(Version.readImplementationVersion(AboutPanel.class));
			// An empty border and no opacity make the field look like a plain label over the
			// image; it is only non-editable, so its text can still be selected.
			programVersionField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			programVersionField.setOpaque(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.insets = new Insets(0, 5, 5, 10);
			backgroundImagePanel.add(programVersionField, gridBagConstraints);

			javaVersionField.setEditable(false);
			javaVersionField.setFont(javaVersionField.getFont());
			javaVersionField.setText(System.getProperty("java.version"));
			javaVersionField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			javaVersionField.setOpaque(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 5, 0, 10);
			backgroundImagePanel.add(javaVersionField, gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			leftPanel.add(backgroundImagePanel, gridBagConstraints);

			// Fades from the image panel's white at the top to a transparent copy of the
			// Panel.background colour 20 pixels down, blending the image area into the info area.
			signPanel.setBackgroundPainter(BackgroundPainters.createFadePainter(backgroundImagePanel.getBackground(), UIManager.getColor("Panel.background")));
			signPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
			signPanel.setLayout(new GridBagLayout());

			infoArea.setColumns(20);
			infoArea.setEditable(false);
			infoArea.setFont(infoArea.getFont());
			infoArea.setLineWrap(true);
			infoArea.setRows(5);
			infoArea.setText(bundle.getString("AboutPanel.infoLabel.text")); // NOI18N
			infoArea.setWrapStyleWord(true);
			infoArea.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 1, 0, UIManager.getDefaults().getColor("Button.darkShadow")),
				BorderFactory.createEmptyBorder(10, 10, 10, 10))
			);
			infoArea.setOpaque(false);
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.insets = new Insets(10, 11, 11, 11);
			signPanel.add(infoArea, gridBagConstraints);

			// Row 1 with the default weighty of 0: the info panel keeps its preferred height and
			// the image panel above takes the remaining space.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			leftPanel.add(signPanel, gridBagConstraints);

			splitPane.setLeftComponent(leftPanel);

			rightPanel.setLayout(new BorderLayout());

			licenseHeaderPanel.setBackgroundPainter(BackgroundPainters.createWhiteFadePainter());
			licenseHeaderPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 1, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
			licenseHeaderPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 7));

			// Derives a font 3 points larger, adding bold while keeping its other style bits; for
			// example, a 12-point plain font becomes 15-point bold.
			licenseLabel.setFont(licenseLabel.getFont().deriveFont(licenseLabel.getFont().getStyle() | java.awt.Font.BOLD, licenseLabel.getFont().getSize()+3));
			licenseLabel.setLabelFor(licenseArea);
			licenseLabel.setText(bundle.getString("AboutPanel.licenseLabel.text")); // NOI18N
			licenseHeaderPanel.add(licenseLabel);

			rightPanel.add(licenseHeaderPanel, BorderLayout.PAGE_START);

			licenseArea.setColumns(20);
			licenseArea.setEditable(false);
			licenseArea.setFont(licenseArea.getFont());
			licenseArea.setLineWrap(true);
			licenseArea.setRows(5);
			licenseArea.setText(bundle.getString("AboutPanel.licenseTextArea.text")); // NOI18N
			licenseArea.setWrapStyleWord(true);
			licenseArea.setBackground(new Color(254, 255, 255));
			licenseArea.setMargin(new Insets(10, 10, 10, 10));
			licenseScroll.setViewportView(licenseArea);

			rightPanel.add(licenseScroll, BorderLayout.CENTER);

			splitPane.setRightComponent(rightPanel);

			// Row 0 with both weights at 1 takes every extra pixel; the insets leave 15 pixels at
			// the sides and bottom and 10 at the top.
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.insets = new Insets(10, 15, 15, 15);
			add(splitPane, gridBagConstraints);
	}

	/**
	 * Runs on componentHidden. It acts only if the license half is hidden: it shows that half
	 * again, restores the divider width and sets the divider at 0.5 of the split pane's current
	 * width.
	 */
	private void restoreDetails(ComponentEvent evt)
	{
		if (rightPanel.isVisible() == false)
		{
			rightPanel.setVisible(true);
			splitPane.setDividerSize(dividerSize);
			splitPane.setDividerLocation(0.5);
		}
	}

	/**
	 * Handed to SmartSign.runTask as a Callback. The dialog gets the global parent and the
	 * versions from UserConfiguration.getDllVersions, copies the parent's icon when there is one,
	 * centres over its parent and is shown. Any Throwable is logged instead of propagating.
	 */
	private void showSystemInfo(ActionEvent evt)
	{
		SmartSign.runTask(new Callback()
		{

			@Override
			public void execute()
			{
				try
				{
					SystemPropertiesDialog system = new SystemPropertiesDialog(Dialogs.getInstance().getGlobalParent(),
						UserConfiguration.getInstance().getDllVersions());
					java.awt.Image curIcon = Dialogs.getInstance().getGlobalParent().getIconImage();
					if (curIcon != null)
					{
						system.setIconImage(curIcon);
					}
					system.setLocationRelativeTo(system.getParent());
					system.setVisible(true);
				} catch (Throwable e)
				{
					logger.error("Bład podczas wyświetlania informacji o systemie", e);
				}
			}
		});
	}

	/**
	 * true does what restoreDetails does, but unconditionally, re-centring the divider even when
	 * details were already shown; false only hides the license half and leaves the divider width
	 * as it is.
	 */
	public void setDetailsVisible(boolean on)
	{
		if (on == true)
		{
			rightPanel.setVisible(true);
			splitPane.setDividerSize(dividerSize);
			splitPane.setDividerLocation(0.5);
		} else
		{
			rightPanel.setVisible(false);
		}
	}

	/**
	 * The image is static and shared by every AboutPanel; setting it changes what panels
	 * constructed afterwards display, not existing ones.
	 */
	public static Image getAboutBackground()
	{
		return aboutBackgroundImage;
	}

	public static void setAboutBackground(Image img)
	{
		AboutPanel.aboutBackgroundImage = img;
	}
	
	/**
	 * The parameter sets visibility, not whether the button is enabled.
	 */
	public void setSystemInfoButtonVisible(boolean enabled) {
		systemInfoButton.setVisible(enabled);
	}
	
	public boolean isSystemInfoButtonVisible() {
		return systemInfoButton.isVisible();
	}

}
