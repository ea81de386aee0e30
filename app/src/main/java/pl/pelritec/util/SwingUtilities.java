package pl.pelritec.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Narzedzia pomocnicze dla komponentow SWING.
 */
public class SwingUtilities
{	
	/**
	 * Przenosi focus do nastepnego komponentu, a przy wcisnietym Shift
	 * do poprzedniego, po czym konsumuje zdarzenie.
	 * 
	 * @param evt
	 *            Obiekt wywolania zdarzenia.
	 */
	public static void transferFocusAndConsume(KeyEvent evt) {
		transferFocusAndConsume(evt,true);
	}
	/**
	 * Przenosi focus do nastepnego komponentu, a przy wcisnietym Shift
	 * do poprzedniego.
	 * 
	 * @param evt
	 *            Obiekt wywolania zdarzenia.
	 * @param consume
	 *            Czy zdarzenie ma zostac skonsumowane.
	 */
	public static void transferFocusAndConsume(KeyEvent evt, boolean consume) {
		// Shift reverses the direction, as with Shift+Tab.
		if (evt.isShiftDown()) {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.focusPreviousComponent();
		} else {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.focusNextComponent();
		}
		// Consuming keeps the key from reaching further listeners and the component's own
		// handling.
		if (consume == true) {
			evt.consume();
		}
	}
	
   /**
     * Instaluje Action powodująca ukrycie okna window po naciśnięciu przez użytkownika klawisza "ESCAPE"
	 * w momencie gdy dowolny komponent w oknie ma focusa.
     * 
     * @param cmpToInstallAction komponent do ktorego instalowana jest Action (np. panel).
     * @param window okno ktore ma byc ukryte po nacisnieciu klawisza ESCAPE.
     */
    public static void installHideWindowOnEscapeKeyAction( JComponent cmpToInstallAction, final Window window )
    {
		if(cmpToInstallAction == null || window == null) throw new NullPointerException("Parameters of installHideWindowOnEscapeKeyAction(...) must be not-null");
        
        // WHEN_IN_FOCUSED_WINDOW makes ESC fire whichever descendant of the window has focus. The
        // keystroke maps to one action name per component, so installing another ESC action on the
        // same component replaces this binding.
        cmpToInstallAction.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "installHideWindowOnEscapeKeyAction" );
        cmpToInstallAction.getActionMap().put( "installHideWindowOnEscapeKeyAction", new AbstractAction()
        {
			public void actionPerformed( ActionEvent e )
            {
                // Only hides the window. It keeps its resources and can be shown again, unlike the
                // dispose variant.
                window.setVisible( false );
            }
        });
    }

   /**
    * Instaluje Action powodująca zwolnienie zasobów systemowych, powiązanych z oknem po naciśnięciu ESCAPE.
    * 
    * @param cmpToInstallAction - Komponent GUI do którego ma zostać przypisana akcja (najczęściej panel główny okna).
	* @param window - Okno na którym zwalaniane są zasoby po naciśnięciu przez użytkownika ESCAPE.
    */
	public static void installDisposeWindowOnEscapeKeyAction( JComponent cmpToInstallAction, final Window window )
	{
		if (cmpToInstallAction == null || window == null) throw new NullPointerException("Parameters of installDisposeWindowOnEscapeKeyAction(...) must be not-null");
		
		cmpToInstallAction.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
				"installDisposeWindowOnEscapeKeyAction" );
		cmpToInstallAction.getActionMap().put( "installDisposeWindowOnEscapeKeyAction", new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Releases the window's native resources; they are recreated if the window is
				// shown again.
				window.dispose();
			}
		} );	
	}
	
	/**
	 * Instaluje metodę <code>fireWindowClosingEvent</code> jako action wykonywane po naciśnięciu <code>ESCAPE</code> w momencie gdy dowolny komponent okna ma fokus.
	 * @param cmpToInstallAction - komponent do ktorego instalowana jest Action (np. panel najwyższego poziomu okna dialogu lub framu)
	 * @param window okno, do ktorego wysylane jest zdarzenie zamkniecia po nacisnieciu klawisza ESCAPE.
	 */
	public static void installFireWindowClosingEventOnEscapeKeyAction( JComponent cmpToInstallAction, final Window window )
	{
		if (cmpToInstallAction == null || window == null) throw new NullPointerException("Parameters of installFireWindowClosingOnEscapeKeyAction(...) must be not-null");
		
		cmpToInstallAction.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put(
				KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
				"installFireWindowClosingOnEscapeKeyAction" );
		cmpToInstallAction.getActionMap().put( "installFireWindowClosingOnEscapeKeyAction", new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				// Goes through WINDOW_CLOSING, so window listeners and the default close operation
				// decide what happens, as with the title-bar close button.
				fireWindowClosingEvent(window);
			}
		} );
	}

	/**
     * Instaluje na podanym oknie dialogu Action powodujaca wywolanie zdarzenia zamkniecia okna (zgodnie z WindowListener) po
     * nacisnieciu klawisza <code>ESCAPE</code> w momencie gdy dowolny komponent okna ma fokus.
     * 
     * @param dialog Okno dialogu zamykanego po nacisnieciu esc.
     */
	public static void installFireWindowClosingEventOnEscapeKeyAction(JDialog dialog)
	{
		// A null dialog is ignored, unlike the component variants, which throw.
		if(dialog == null) return;

		// A random suffix gives each install its own action key. The ESC keystroke still points at
		// the most recently installed one.
		final String actionName = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric(10);
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionName);
		dialog.getRootPane().getActionMap().put(actionName, new WindowClosingAction(dialog));
	}

	/**
     * Instaluje na podanym oknie Action powodujaca wywolanie zdarzenia zamkniecia okna (zgodnie z WindowListener) po
     * nacisnieciu klawisza <code>ESCAPE</code> w momencie gdy dowolny komponent okna ma fokus.
     *
     * @param frame Okno zamykane po nacisnieciu esc.
	 */
	public static void installFireWindowClosingEventOnEscapeKeyAction(JFrame frame)
	{
		if(frame == null) return;

		final String actionName = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric(10);
		frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionName);
		frame.getRootPane().getActionMap().put(actionName, new WindowClosingAction(frame));
	}

	/**
	 * Wysyla zdarzenie <code>WINDOW_CLOSING</code> do okna <code>window</code>.
	 * @param window okno ktorego zdarzenie ma dotyczyc
	 */
	public static void fireWindowClosingEvent(Window window)
	{
		if (window == null) return;
		
		// The event is queued, not dispatched now; listeners run later on the event dispatch
		// thread.
		window.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
	}
	
	public static class WindowClosingAction extends AbstractAction
	{
		private static final long serialVersionUID = 1066322427467837644L;
		private final Window window;
		
		public WindowClosingAction(Window window)
		{
			// A null window makes the action a no-op, since fireWindowClosingEvent ignores null.
			this.window = window;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			SwingUtilities.fireWindowClosingEvent(window);
		}
	}
		
}
