/*
 * Each component comes from its own element and is kept separate without normalising. For example,
 * 1 day and 36 hours come back as deltaDays 1 and deltaHours 36. Missing parts are null, not zero.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import java.math.BigInteger;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Okres (dni, godziny, minuty, sekundy). */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeltaTimeType {

	@XmlElement(name = "DeltaDays")
	protected BigInteger deltaDays;

	public BigInteger getDeltaDays() {
		return deltaDays;
	}

	@XmlElement(name = "DeltaHours")
	protected BigInteger deltaHours;

	public BigInteger getDeltaHours() {
		return deltaHours;
	}

	@XmlElement(name = "DeltaMinutes")
	protected BigInteger deltaMinutes;

	public BigInteger getDeltaMinutes() {
		return deltaMinutes;
	}

	@XmlElement(name = "DeltaSeconds")
	protected BigInteger deltaSeconds;

	public BigInteger getDeltaSeconds() {
		return deltaSeconds;
	}
}
