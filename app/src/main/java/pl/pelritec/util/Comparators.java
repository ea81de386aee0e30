/*
 * Supplies comparators for sorting table values: size strings are parsed into byte counts, dates
 * are compared as Date objects or parsed from strings, text is compared with a locale-aware
 * Collator, and certificates are ordered by subject friendly name and then by serial number. Each
 * factory method builds a new comparator on every call. The two nested classes each create and
 * configure their own Collator once, in the constructor, and reuse it for every comparison.
 */
package pl.pelritec.util;

import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Klasa zawierajaca komparatory wykorzystywane do sortowania elementow
 * 
 */
public class Comparators 
{

	/**
	 * Komparator sluzy do porownywania rozmiarow danych, takich jak: 12M, 3,32M,
	 * 256G itp.
	 */
	static public Comparator<String> getNumberComparator() 
	{
		Comparator<String> numberComparator = new Comparator<String>()
		{
			public int compare(String o1, String o2) 
			{
				// Both operands are turned into byte counts before comparing, so "1K" sorts after
				// "1000" (1024.0 against 1000.0); text that is still not a number once the unit is
				// removed makes new Double throw NumberFormatException out of compare.
				Double d1 = convertStringToDouble(o1);
				Double d2 = convertStringToDouble(o2);
				return d1.compareTo(d2);
			}

			/**
			 * Metoda zwraca obiekt typu Double na podstawie {@link String}
			 * reprezentujacego jakis rozmiar danych (jak 10KB, 11M, 23.34b itp.)
			 */
			private Double convertStringToDouble(String string) 
			{
				Double value = 0.0;
				boolean mega = false;
				boolean kilo = false;
				boolean giga = false;
				// Suffixes are stripped in a fixed order: B, then b, then one of K, M or G; for
				// "3,32MB" this gives "3,32M", then "3,32" with mega set, so 3.32 * 1048576 =
				// 3481272.32.
				String text = string.trim();
				
				if (text.endsWith("B")) 
				{
					text = text.replaceAll("B", "");
					text = text.trim();
				}
				if (text.endsWith("b")) 
				{
					text = text.replaceAll("b", "");
					text = text.trim();
				}
				// The else-if chain lets only one multiplier apply, and replaceAll removes every
				// occurrence of the letter, not only the trailing one; lowercase k, m and g are
				// not recognised and reach the Double parse unchanged.
				if (text.endsWith("K")) 
				{
					text = text.replaceAll("K", "");
					text = text.trim();
					kilo = true;
				} 
				else if (text.endsWith("M")) 
				{
					text = text.replaceAll("M", "");
					text = text.trim();
					mega = true;
				} 
				else if (text.endsWith("G")) 
				{
					text = text.replaceAll("G", "");
					text = text.trim();
					giga = true;
				}
				// The comma is swapped for a dot because Double parsing only accepts a dot as the
				// decimal separator.
				value = new Double(text.replace(',', '.')); // Uzywamy Double bo moze zawierac wartosci po przecinku, np. 3,32MB 
				if (kilo) 
				{
					value = value * 1024;
				} 
				else if(mega) 
				{
					value = value * 1024 * 1024;
				} 
				else if(giga) 
				{
					value = value * 1024 * 1024 * 1024;
				}
				return value;
			}
		};
		return numberComparator;
	}

	/**
	 * Komparator sluzy do porownywania dat.
	 */
	static public Comparator<Object> getDateComparator() 
	{
		Comparator<Object> dateComparator = new Comparator<Object>() 
		{
		    public int compare(Object o1, Object o2) 
			{	
		    	Date d1;
		    	Date d2;
		    	// Only a pair of two Date objects is compared directly; any other pair is cast to
		    	// String and parsed with Date(String), so a pair that mixes a Date and a String
		    	// throws ClassCastException.
		    	if(o1 instanceof Date && o2 instanceof Date)
		    	{
		    		d1 = (Date)o1;
		    		d2 = (Date)o2;
				}
		    	else//bo pierwszy string
				{
		    		d1 = new Date((String)o1);
		    		d2 = new Date((String)o2);
				}
		        return d1.compareTo(d2);
		    }
		};
		return dateComparator;
	}
	
	public static Comparator<String> getStringComparator()
	{
		return new StringComparator();
	}

	public static Comparator<String> getStringComparator(Locale locale)
	{
		return new StringComparator(locale);
	}
	
	public static Comparator<Object> getCertificateSubjectFriendlyNameComparator()
	{
		return new CertificateSubjectFriendlyNameAndSerialComparator();
	}
	
	public static Comparator<Object> getCertificateSubjectFriendlyNameComparator(Locale locale)
	{
		return new CertificateSubjectFriendlyNameAndSerialComparator(locale);
	}
	
	public static class StringComparator implements Comparator<String>
	{
		/**
		 * At PRIMARY strength only base letters count, so differences in case or accents compare
		 * as equal.
		 */
		private Collator collator;
		
		public StringComparator()
		{
			this(Locale.getDefault());
		}
		
		public StringComparator(Locale locale)
		{
			this(locale, Collator.PRIMARY);
		}
		
		/**
		 * collatorStrength takes one of the Collator strength constants, such as PRIMARY or
		 * TERTIARY.
		 */
		public StringComparator(Locale locale, int collatorStrength)
		{
			collator = Collator.getInstance(locale);
			collator.setStrength(collatorStrength);
		}
		
		@Override
		public int compare(String o1, String o2)
		{
			return collator.compare(o1, o2);
		}
	}
	
	public static class CertificateSubjectFriendlyNameAndSerialComparator implements Comparator<Object>
	{
		private Collator collator;
		
		public CertificateSubjectFriendlyNameAndSerialComparator()
		{
			this(Locale.getDefault());
		}
		
		public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale)
		{
			this(locale, Collator.PRIMARY);
		}

		public CertificateSubjectFriendlyNameAndSerialComparator(Locale locale, int collatorStrength)
		{
			collator = Collator.getInstance(locale);
			collator.setStrength(collatorStrength);
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			X509Certificate cert1 = null;
			X509Certificate cert2 = null;
			
			// Each operand may be a bare certificate or a CertificateEntry wrapping one; any other
			// type throws IllegalArgumentException.
			if (o1 instanceof X509Certificate) cert1 = (X509Certificate) o1;
			else if (o1 instanceof CertificateEntry)
			{
				CertificateEntry entry = (CertificateEntry) o1;
				cert1 = entry.getCertificate();
			}
			else throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			
			if (o2 instanceof X509Certificate) cert2 = (X509Certificate) o2;
			else if (o2 instanceof CertificateEntry)
			{
				CertificateEntry entry = (CertificateEntry) o2;
				cert2 = entry.getCertificate();
			}
			else throw new IllegalArgumentException("Próba porównania obiektów nie będących instancjami X509Certificate ani CertificateEntry");
			
			// A CertificateEntry that holds no certificate leaves cert1 or cert2 null and ends in
			// the NullPointerException below.
			if (cert1 != null && cert2 != null)
			{
				int compare1 = collator.compare(CertificateInfoUtil.getSubjectFriendlyName(cert1), CertificateInfoUtil.getSubjectFriendlyName(cert2));
				if (compare1 != 0) return compare1;
				// Equal friendly names fall back to the BigInteger serial number, so two
				// certificates with the same name but different serials never compare as equal.
				return cert1.getSerialNumber().compareTo(cert2.getSerialNumber());
			}
			else
			{
				throw new NullPointerException("Jeden lub oba certyfikaty są null");
			}
		}
		
	}
	
}
