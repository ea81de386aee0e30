/*
 * Turns a DeltaTime's day, hour, minute and second parts into a padded text label, and adds the
 * same four parts to a start Date to get a caution date. Both static methods reject a null
 * argument with IllegalArgumentException before they read any part.
 */
package pl.pelritec.procertum.util;

import java.math.BigInteger;
import java.util.Date;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.util.DateUtils;

public class DateTimeUtil {
	
	public DateTimeUtil() {	
	}
	
	/**
	 * Each part is padded on its own, so only values below 10 gain a leading zero, and a part with
	 * three or more digits, such as 123 days, keeps all its digits.
	 */
	public static String formatDeltaTime(DeltaTime deltaTime){
		if(null == deltaTime){
			throw new IllegalArgumentException("'deltaTime' mustn't be null");
		}
		
		//DeltaTime moze przechowywac dane od dni do sekund, i kazda z wartosci bedzie pojedynczo formatowana do osobnego blocku. 
		//Kazda wartosc jest dopelniana zerami z lewej do co najmniej dwoch cyfr
		//np. 1:1:0:1 -> "DD GG:MM:SS = 01 01:00:01"
		final int minimumDigit = 2;
		StringBuilder sb = new StringBuilder();
		sb.append("DD GG:MM:SS = ");
		sb.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaDays().toString(), minimumDigit, '0' ) + " ");
		sb.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaHours().toString(), minimumDigit, '0' ) + ":");
		sb.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaMinutes().toString(), minimumDigit, '0' ) + ":");
		sb.append(org.apache.commons.lang.StringUtils.leftPad(deltaTime.getDeltaSeconds().toString(), minimumDigit, '0' ));		
		
		return sb.toString();
	}
	
	public static void main(String[] args){
		DeltaTime dt = new DeltaTime(new BigInteger("1"), new BigInteger("0"), new BigInteger("1"), new BigInteger("0"));
		System.out.println(DateTimeUtil.formatDeltaTime(dt));
	}
	
	/**
	 * Applies the four parts in a chain, with each DateUtils call taking the previous call's
	 * result; intValue keeps only the low 32 bits of each BigInteger, so every part must fit in an
	 * int.
	 */
	public static Date calculateCautionDate(Date startDate, DeltaTime cautionPeriod){
		if(null == startDate){
			throw new IllegalArgumentException("'startDate' mustn't be null");
		}
		
		if(null == cautionPeriod){
			throw new IllegalArgumentException("'cautionPeriod' mustn't be null");
		}
				
		Date cautionDate = DateUtils.addDays(startDate, cautionPeriod.getDeltaDays().intValue());
		cautionDate = DateUtils.addHours(cautionDate, cautionPeriod.getDeltaHours().intValue());
		cautionDate = DateUtils.addMinutes(cautionDate, cautionPeriod.getDeltaMinutes().intValue());
		cautionDate = DateUtils.addSeconds(cautionDate, cautionPeriod.getDeltaSeconds().intValue());
		
		return cautionDate;
	}

}
