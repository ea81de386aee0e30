/*
 * Wraps a PKCS#11 slot and turns every TokenException raised while reading its token, token info
 * or slot info into a logged error and a null result, so callers check for null instead of
 * catching. Equality and hash code come from the wrapped slot, so two wrappers around equal slots
 * are interchangeable.
 */
package pl.pelritec.pcja.gui.components;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a PKCS#11 slot and gives access to its token and info.
 */
class SlotWrapper {

   private static final Logger logger;
   static  {
      // The property is set before the logger is obtained so that, if log4j 1.x initializes at
      // this point, it reads this classpath resource; once log4j is already configured, it has no
      // effect.
      System.setProperty("log4j.configuration", "pl/pelritec/pcja/log4j.properties");
      logger = LoggerFactory.getLogger(SlotWrapper.class);
   }
   /**
    * The slot.
    */
   private Slot slot;

   /**
    * Creates a new instance of SlotWrapper
    */
   public SlotWrapper(Slot slot) throws TokenException {
      // Rejecting null here lets every other method use slot without a null check.
      if (slot == null) {
         throw new IllegalArgumentException("slot is null");
      }
      this.slot               = slot;
   }
   
   public Token getToken() {
      try {
         return slot.getToken();
      } catch (TokenException ex) {
         logger.error("", ex);
         return null;
      }
   }
   
   public TokenInfo getTokenInfo() {
      try {
         Token token = slot.getToken();
         // A slot with no token present gives null here, which is passed on as null token info
         // rather than an error.
         return token == null ? null : token.getTokenInfo();
      } catch (TokenException ex) {
         logger.error("", ex);
         return null;
      }
   }
   
   public Slot getSlot() {
      return slot;
   }
   
   public SlotInfo getSlotInfo() {
      try {
         return slot.getSlotInfo();
      } catch (TokenException ex) {
         logger.error("", ex);
         return null;
      }
   }

   public String toString() {
      SlotInfo info = getSlotInfo();
      if (info == null)
         return "";
      // PKCS#11 slot descriptions are fixed-width fields padded with blanks, so trim removes the
      // padding.
      return "" + info.getSlotDescription().trim();
   }
   
   public boolean equals(Object obj) {
      if(this == obj)
         return true;
      if (!(obj instanceof SlotWrapper))
         return false;
      // Compares the wrapped slots, matching hashCode below.
      return slot.equals(((SlotWrapper) obj).slot);
      
   }

   public int hashCode() {
      return slot.hashCode();
   }
   
}
