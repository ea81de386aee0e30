/*
 * Adapts the UniComboBox add, edit and remove hooks to entries of type TsaAddress. Adding and
 * editing take text from the superclass and keep prompting until it parses as a URL with
 * description or the superclass returns null. Addresses whose URL TsaAddressRegistry knows as a
 * source can neither be edited nor removed. createActions builds the add, edit and remove actions
 * with labels from the bundle.
 */
package pl.pelritec.pcja.gui.components;

import java.net.MalformedURLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.pcja.gui.TsaAddress;
import pl.pelritec.pcja.gui.TsaAddressRegistry;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.UniComboBox;

/**
 * Rozszerzony UniComboBox do dodawania
 * adresów usługi kwalifikowanego znakowania czasem
 */
public class TsaAddressComboBox extends UniComboBox {

   private static final Logger logger = LoggerFactory.getLogger(TsaAddressComboBox.class);

   /**
    * Locale Bundle dla tego źródła
    */
   private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

   public TsaAddressComboBox(Vector<?> items) {
      super(items);
   }

   public TsaAddressComboBox(Object[] items) {
      super(items);
   }

   public TsaAddressComboBox(ComboBoxModel model) {
      super(model);
   }

   public TsaAddressComboBox() {
      super();
   }

   @Override
   protected Object createObject() {
      Object o = null;

      // Each malformed entry shows an error dialog and asks again; a null from the superclass ends
      // the loop and yields null.
      while ((o = super.createObject()) != null) {
         try {
            TsaAddress address = TsaAddress.fromUrlWithDescription(o.toString());
            return address;
         }
         catch (MalformedURLException e) {
            logger.error("", e);
            Dialogs.getInstance().showErrorDialog(bundle.getString("TSAAddressComboBox.badAddress.text"));
         }
      }

      return null;
   }

   @Override
   protected Object editObject(Object oldValue) {
      // The cast assumes every item in the model is a TsaAddress; any other item throws
      // ClassCastException.
      final TsaAddress oldAddress = (TsaAddress) oldValue;

      final String desc = TsaAddressRegistry.getSourceDescription(oldAddress.getUrl());
      // A non-null description means the URL comes from the registry, so null is returned and no
      // edited value is produced.
      if (desc != null) {
         //  jezeli mamy do czynienia ze zrodlem z rejestru to nie pozwalamy go edytowac
         return null;
      }

      Object o = null;

      while ((o = super.editObject(oldValue)) != null) {
         try {
            TsaAddress address = TsaAddress.fromUrlWithDescription(o.toString());
            return address;
         }
         catch (MalformedURLException e) {
            logger.error("", e);
            Dialogs.getInstance().showErrorDialog(bundle.getString("TSAAddressComboBox.badAddress.text"));
         }
      }

      return null;
   }

   @Override
   protected int removeObject(Object removedObject) {
      TsaAddress address = (TsaAddress) removedObject;

      final String desc = TsaAddressRegistry.getSourceDescription(address.getUrl());
      // Registry sources return 1 without calling the superclass removal, so this method does not
      // remove them.
      if (desc != null) {
         //  jezeli mamy do czynienia ze zrodlem z rejestru to nie pozwalamy go usunac
         return 1;
      }

      return super.removeObject(removedObject);
   }

   /**
    * Tworzenie akcji tego ComboBoxa.
    */
   public void createActions() {
      // Each action is bound to this combo box and assigned to the inherited addAction, editAction
      // and removeAction fields.
      addAction = new ComboBoxAction(this, bundle.getString("TSAAddressComboBox.addAction.text"));
      editAction = new ComboBoxAction(this, bundle.getString("TSAAddressComboBox.editAction.text"));
      removeAction = new ComboBoxAction(this, bundle.getString("TSAAddressComboBox.removeAction.text"));
   }

   @Override
   public void setModel(ComboBoxModel newModel) {
      super.setModel(newModel);
   }
}
