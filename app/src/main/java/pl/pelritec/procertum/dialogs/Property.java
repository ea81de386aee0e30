package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;

/**
 * One name/value row for the property tables. type is meant to hold one of the constants below, or
 * 0 when a constructor without a type is used. value, byteValue and oid are never set by a
 * constructor and stay null until their setters are called.
 */
public class Property
{
  public static final int PropVersion1 = 1;
  public static final int ExtProp = 2;
  public static final int CriticalExtProp = 3;
  public static final int OnlyProp = 4;
  public static final int TimeStamp = 5;
  public static final int Signature = 6;
  public static final int NoValInTab = 7;

  //Przechowuje nazwę pola
  private String propName;

  //Przechowuje wartość pola - zazwyczaj skrócona
  private String propValue;
  
  // wartosc pola rozszerzonego ,bedzie przekazywana do paska statusu
  private String extendedPropValue;

  //Przechowuje bajtową wartość pola (np, obraz)
  private byte[] byteValue;

  private Object value;

  //Rodzaj właściwości
  //1- Właściwości pierwsze
  //2- Rozszerzony znacznik
  //3- Rozszerzony krytyczny znacznik
  //4- Właściwość wyłączna
  private int type;

  //Identyfikator typu OID
  private ObjectID oid;

  public Property(String propName, String propValue) 
  {
    this(propName,propValue,null);  
  }

  /**
   * Konstruktor odczytuje nazwę i wartość pola
   * @param propName
   * @param propValue
   */
  public Property(String propName, String propValue, String extendedPropValue) 
  {
    // Passes type 0, which matches none of the constants PropVersion1 to NoValInTab.
    this(propName, propValue, extendedPropValue,0);   
  }

  public Property(String propName, String propValue, int type) 
  {
    this(propName,propValue,null,type);
  }
  
  /**
   * Konstruktor odczytuje nazwę i wartość pola oraz typ właściwości
   * @param propName
   * @param propValue
   * @param type
   */
  public Property(String propName, String propValue, String extendedPropValue, int type) 
  {
    this.propName=propName;
    this.propValue=propValue;
    // A null extended value falls back to the short one, so getExtendedPropValue matches
    // getPropValue unless a separate text is given.
    if(extendedPropValue==null)
    	this.extendedPropValue=propValue;
    else
    	this.extendedPropValue=extendedPropValue;
    this.type=type;
  }
          
  public String toString() 
  {
    // A null propValue gives "" even when propName is set.
    if(propValue==null)
    {
      return "";
    }
    else 
    {
        // Prints the extended value, not propValue. For example, ("Serial", "1A…", "1A2B3C")
        // prints "Serial=1A2B3C".
        return propName + "=" + extendedPropValue.toString();
    }
  }

  /**
   @return Returns the extendedPropValue.
  */
  public String getExtendedPropValue()
  {
  	return extendedPropValue;
  }

  /**
   @param extendedPropValue The extendedPropValue to set.
  */
  public void setExtendedPropValue(String extendedPropValue)
  {
  	this.extendedPropValue = extendedPropValue;
  }

  /**
   @return Returns the propName.
  */
  public String getPropName()
  {
  	return propName;
  }

  /**
   @param propName The propName to set.
  */
  public void setPropName(String propName)
  {
  	this.propName = propName;
  }

  /**
   @return Returns the propValue.
  */
  public String getPropValue()
  {
  	return propValue;
  }

  /**
   @param propValue The propValue to set.
  */
  public void setPropValue(String propValue)
  {
  	this.propValue = propValue;
  }

  /**
   @return Returns the type.
  */
  public int getType()
  {
  	return type;
  }

  /**
   @param type The type to set.
  */
  public void setType(int type)
  {
  	this.type = type;
  }

  public byte[] getByteValue() 
  {
    return byteValue;
  }

  public void setByteValue(byte[] bv)
  {
  	// Keeps the caller's array reference; later changes to that array show through getByteValue.
  	byteValue = bv;
  }
  public ObjectID getOid()
  {
  	return oid;
  }

  public void setOid(ObjectID oid)
  {
  	this.oid = oid;
  }
  /**
   @return Returns the value.
  */
  public Object getValue()
  {
  	return value;
  }
  /**
   @param value The value to set.
  */
  public void setValue(Object value)
  {
  	this.value = value;
  }
}
