package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

/**
 * A duration held as days, hours, minutes and seconds. It is encoded as a SEQUENCE in the order
 * seconds, minutes, hours, days.
 */
public class DeltaTime extends ParentStructure {

	private BigInteger deltaSeconds;
	private BigInteger deltaMinutes;
	private BigInteger deltaHours;
	private BigInteger deltaDays;

	/**
	 * Normalizes on construction. For example, (0, 0, 0, 125) is stored as 2 minutes 5 seconds.
	 */
	public DeltaTime(BigInteger days, BigInteger hours, BigInteger minutes,
			BigInteger seconds) {
		this.deltaSeconds = seconds;
		this.deltaMinutes = minutes;
		this.deltaHours = hours;
		this.deltaDays = days;
		// Normalizacja czasu...
		normalize();
	}

	public DeltaTime(ASN1Object asn1) throws CodingException {
		decode(asn1);
	}

	public BigInteger getDeltaSeconds() {
		return deltaSeconds;
	}

	public BigInteger getDeltaMinutes() {
		return deltaMinutes;
	}

	public BigInteger getDeltaHours() {
		return deltaHours;
	}

	public BigInteger getDeltaDays() {
		return deltaDays;
	}

	/**
	 * Does not normalize, so decoded values are kept exactly as read. The component order must
	 * match toASN1Object.
	 */
	public void decode(ASN1Object seq) throws CodingException {

		deltaSeconds = (BigInteger) ((INTEGER) seq.getComponentAt(0))
				.getValue();
		deltaMinutes = (BigInteger) ((INTEGER) seq.getComponentAt(1))
				.getValue();
		deltaHours = (BigInteger) ((INTEGER) seq.getComponentAt(2)).getValue();
		deltaDays = (BigInteger) ((INTEGER) seq.getComponentAt(3)).getValue();

	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new INTEGER(deltaSeconds));
		seq.addComponent(new INTEGER(deltaMinutes));
		seq.addComponent(new INTEGER(deltaHours));
		seq.addComponent(new INTEGER(deltaDays));
		return seq;
	}

	/**
	 * Porownywanie tego obiektu z danym obiektem.
	 * @param deltaTime - obiekt DeltaTime z ktorym odbywa sie porownanie
	 * @return 0 - jesli oba czasy sa rowne, 1 - jesli bierzacy obiekt jest
	 * wiekszy oraz -1 - jesli bierzacy obiekt jest mniejszy.  
	 */
	public int compare(DeltaTime deltaTime) {
		// Fields are compared from days down to seconds. This ranks by total length only when both
		// operands are normalized: 0 d 25 h would rank above 1 d 0 h.
		if (this.deltaDays.intValue() > deltaTime.getDeltaDays().intValue())
			return 1;
		else if (this.deltaDays.intValue() < deltaTime.getDeltaDays()
				.intValue())
			return -1;

		if (this.deltaHours.intValue() > deltaTime.getDeltaHours().intValue())
			return 1;
		else if (this.deltaHours.intValue() < deltaTime.getDeltaHours()
				.intValue())
			return -1;

		if (this.deltaMinutes.intValue() > deltaTime.getDeltaMinutes()
				.intValue())
			return 1;
		else if (this.deltaMinutes.intValue() < deltaTime.getDeltaMinutes()
				.intValue())
			return -1;

		if (this.deltaSeconds.intValue() > deltaTime.getDeltaSeconds()
				.intValue())
			return 1;
		else if (this.deltaSeconds.intValue() < deltaTime.getDeltaSeconds()
				.intValue())
			return -1;

		return 0;
	}

	/**
	 * Porownywanie dwu danych obiektow DeltaTime.
	 * @param deltaTime1 - pierwszy obiekt DeltaTime
	 * @param deltaTime2 - drugi obiekt DeltaTime
	 * @return 0 - jesli oba czasy sa rowne, 1 - jesli pierwszy argument jest wiekszy od drugiego oraz -1 - jesli 
	 * pierwszy argument jest mniejszy od drugiego.  
	 */
	public static int compare(DeltaTime deltaTime1, DeltaTime deltaTime2) {
		// Same field order and the same normalization precondition as the instance compare.
		if (deltaTime1.getDeltaDays().intValue() > deltaTime2.getDeltaDays()
				.intValue())
			return 1;
		else if (deltaTime1.getDeltaDays().intValue() < deltaTime2
				.getDeltaDays().intValue())
			return -1;

		if (deltaTime1.getDeltaHours().intValue() > deltaTime2.getDeltaHours()
				.intValue())
			return 1;
		else if (deltaTime1.getDeltaHours().intValue() < deltaTime2
				.getDeltaHours().intValue())
			return -1;

		if (deltaTime1.getDeltaMinutes().intValue() > deltaTime2
				.getDeltaMinutes().intValue())
			return 1;
		else if (deltaTime1.getDeltaMinutes().intValue() < deltaTime2
				.getDeltaMinutes().intValue())
			return -1;

		if (deltaTime1.getDeltaSeconds().intValue() > deltaTime2
				.getDeltaSeconds().intValue())
			return 1;
		else if (deltaTime1.getDeltaSeconds().intValue() < deltaTime2
				.getDeltaSeconds().intValue())
			return -1;

		return 0;
	}

	/**
	 * Dodawanie do obecnego obiektu DeltaTime innego obiektu podanego jako argument.
	 * @param deltaTime - obiekt DeltaTime z ktorym odbywa sie dodawanie
	 */
	public void add(DeltaTime deltaTime) {

		// Mutates this object. The fields are summed and then carried by normalize.
		this.deltaDays = deltaDays.add(deltaTime.getDeltaDays());
		this.deltaHours = deltaHours.add(deltaTime.getDeltaHours());
		this.deltaMinutes = deltaMinutes.add(deltaTime.getDeltaMinutes());
		this.deltaSeconds = deltaSeconds.add(deltaTime.getDeltaSeconds());
		// Normalizacja czasu...
		normalize();
	}

	/**
	 * Zwraca nowy obiekt DeltaTime, ktory bedzie suma dwu obiektow podanych jako argumenty.
	 * @param deltaTime1 - pierwszy obiekt DeltaTime
	 * @param deltaTime2  - drugi obiekt DeltaTime
	 * @return nowy obiekt DeltaTime, bedacy suma dwu obiektów podanych jako argument.
	 */
	public static DeltaTime add(DeltaTime deltaTime1, DeltaTime deltaTime2) {
		// Neither operand is changed. Fields are summed as ints and carried by makeDelta. For
		// example, 50 s + 20 s = 70 s, which becomes 1 min 10 s.
		DeltaTime newDeltaTime = makeDelta(deltaTime1.getDeltaDays()
				.intValue()
				+ deltaTime2.getDeltaDays().intValue(), deltaTime1
				.getDeltaHours().intValue()
				+ deltaTime2.getDeltaHours().intValue(), deltaTime1
				.getDeltaMinutes().intValue()
				+ deltaTime2.getDeltaMinutes().intValue(), deltaTime1
				.getDeltaSeconds().intValue()
				+ deltaTime2.getDeltaSeconds().intValue());
		return newDeltaTime;
	}

	/**
	 * Returns a new carried copy and leaves the argument unchanged. For example, 3700 s becomes 1
	 * h 1 min 40 s. Negative fields are not borrowed from.
	 */
	public static DeltaTime makeDelta(DeltaTime deltaTime) {
		int ds = deltaTime.getDeltaSeconds().intValue();
		int dm = 0;
		if (ds > 59) {
			while (ds > 59) {
				dm++;
				ds -= 60;
			}

		}
		dm += deltaTime.getDeltaMinutes().intValue();
		int dh = 0;
		if (dm > 59) {
			while (dm > 59) {
				dh++;
				dm -= 60;
			}

		}
		dh += deltaTime.getDeltaHours().intValue();
		int dd = deltaTime.getDeltaDays().intValue();
		if (dh > 23) {
			while (dh > 23) {
				dd++;
				dh -= 24;
			}

		}
		return new DeltaTime(BigInteger.valueOf(dd), BigInteger.valueOf(dh),
				BigInteger.valueOf(dm), BigInteger.valueOf(ds));
	}

	/**
	 * Carries the same way as the other makeDelta. The constructor's normalize then finds nothing
	 * left to carry.
	 */
	public static DeltaTime makeDelta(int days, int hours, int minutes,
			int seconds) {
		int ds = seconds;
		int dm = 0;
		if (ds > 59) {
			while (ds > 59) {
				dm++;
				ds -= 60;
			}

		}
		dm += minutes;
		int dh = 0;
		if (dm > 59) {
			while (dm > 59) {
				dh++;
				dm -= 60;
			}

		}
		dh += hours;
		int dd = days;
		if (dh > 23) {
			while (dh > 23) {
				dd++;
				dh -= 24;
			}

		}
		return new DeltaTime(BigInteger.valueOf(dd), BigInteger.valueOf(dh),
				BigInteger.valueOf(dm), BigInteger.valueOf(ds));
	}

	/**
	 * Carries seconds above 59 into minutes, then minutes above 59 into hours, then hours above 23
	 * into days. Seconds must go first, because their carry can push minutes past 59. For example,
	 * 0 d 23 h 59 min 60 s becomes 1 d 0 h 0 min 0 s. Days are unbounded, and negative fields are
	 * left as they are.
	 */
	private void normalize() {
		int seconds = 0;
		if (this.deltaSeconds.intValue() > 59) {
			while (this.deltaSeconds.intValue() > 59) {
				seconds++;
				this.deltaSeconds = this.deltaSeconds.subtract(BigInteger
						.valueOf(60));
				System.out.println(this.deltaSeconds.toString());
			}
		}
		this.deltaMinutes = this.deltaMinutes
				.add(BigInteger.valueOf(seconds));

		int minutes = 0;
		if (this.deltaMinutes.intValue() > 59) {
			while (this.deltaMinutes.intValue() > 59) {
				minutes++;
				this.deltaMinutes = this.deltaMinutes.subtract(BigInteger
						.valueOf(60));
			}
		}
		this.deltaHours = this.deltaHours.add(BigInteger.valueOf(minutes));

		int hours = 0;
		if (this.deltaHours.intValue() > 23) {
			while (this.deltaHours.intValue() > 23) {
				hours++;
				this.deltaHours = this.deltaHours.subtract(BigInteger
						.valueOf(24));
			}
		}
		this.deltaDays = this.deltaDays.add(BigInteger.valueOf(hours));
	}

	/**
	 *  Obliczanie odleglosci czasowej miedzy dwoma datami.
	 * @param endTime
	 * @param startTime
	 * @return obliczony obiekt DeltaTime, gdy bierzaca data startTime, jest poprzedzajaca date endTime,
	 * null, gdy data startTime jest po dacie endTime.
	 */
	public static DeltaTime calculateDeltaTime(Calendar startTime,
			Calendar endTime) {
		// Returns null when endTime is before startTime. Equal times give an all-zero delta.
		if (endTime.before(startTime))
			return null;
		return calculateDeltaTime(startTime.getTime(), endTime.getTime());
	}

	/**
	 *  Obliczanie odleglosci czasowej miedzy dwoma datami.
	 * @param endTime
	 * @param startTime
	 * @return obliczony obiekt DeltaTime, gdy bierzaca data startTime, jest poprzedzajaca date endTime,
	 * null, gdy data startTime jest po dacie endTime.
	 */
	public static DeltaTime calculateDeltaTime(Date startTime, Date endTime) {
		if (endTime.before(startTime))
			return null;

		// Integer division drops the sub-second remainder. Days are whole 24-hour spans of elapsed
		// time, not calendar days. For example, 6323 s gives 105 min, then 1 h, so the result is 0
		// d 1 h 45 min 23 s.
		long elapsedSeconds = (endTime.getTime() - startTime.getTime()) / 1000L;
		long elapsedMinutes = elapsedSeconds / 60L;
		long elapsedHours = elapsedMinutes / 60L;
		long elapsedDays = elapsedHours / 24L;
		return new DeltaTime(BigInteger.valueOf(elapsedDays), BigInteger
				.valueOf(elapsedHours % 24), BigInteger
				.valueOf(elapsedMinutes % 60), BigInteger
				.valueOf(elapsedSeconds % 60));

	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\ndelta_seconds: ");
		sb.append(deltaSeconds.toString());
		sb.append("\tdelta_minutes: ");
		sb.append(deltaMinutes.toString());
		sb.append("\tdelta_hours: ");
		sb.append(deltaHours.toString());
		sb.append("\tdelta_days: ");
		sb.append(deltaDays.toString());
		return sb.toString();
	}

	/**
	 * Calendar months are zero-based, so 10 is November. The two times are 1 h 45 min 23 s apart.
	 */
	public static void main(String[] args) {
		Calendar startTime = Calendar
				.getInstance(SimpleTimeZone.getTimeZone("UTC"));
		startTime.set(2003, 10, 30, 13, 14, 0);
		Calendar endTime = Calendar.getInstance(SimpleTimeZone.getTimeZone("UTC"));
		endTime.set(2003, 10, 30, 14, 59, 23);
		System.out.println(startTime.getTime());
		System.out.println(endTime.getTime());
		DeltaTime dt1 = DeltaTime.calculateDeltaTime(startTime, endTime);
		System.out.println(dt1);
	}
}
