/*
 * Orders time-stamp tokens by generation time from earliest to latest; tokens with equal
 * generation times compare as 0.
 */
package pl.pelritec.procertum.etsi;

import iaik.tsp.TimeStampToken;

import java.util.Comparator;
import java.util.Date;

class TimeStampTokenComparator implements Comparator<TimeStampToken> {
	@Override
	public int compare(TimeStampToken timeStamp1, TimeStampToken timeStamp2) {
		Date time1 = timeStamp1.getTSTInfo().getGenTime();
		Date time2 = timeStamp2.getTSTInfo().getGenTime();
		return time1.compareTo(time2);
	}

}
