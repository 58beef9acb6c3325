package com.cydevia.synchronizer.proxy.reqif.internal;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class which contains shared copy of
 * {@link DatatypeFactory#newInstance()} (avoiding of unnecessary creation of
 * such copies).
 */
public class XmlCalendarHelper {

	@NotNull
	public static final DatatypeFactory DATATYPE_FACTORY;
	static {
		try {
			// Created once when the class loads. If this fails, the class cannot be initialised
			// and every later use fails.
			DATATYPE_FACTORY = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException exc) {
			throw new RuntimeException("INTERNAL ERROR: Initialization failed.", exc);
		}
	}

	/**
	 * Static members only.
	 */
	private XmlCalendarHelper() {}

	/**
	 * @return XMLGregorianCalendar with current date
	 */
	public static XMLGregorianCalendar now() {
		// Current time in the default time zone and locale.
		return createXMLGregorianCalendar(new GregorianCalendar());
	}

	public static XMLGregorianCalendar createXMLGregorianCalendar(GregorianCalendar calendar) {
		return DATATYPE_FACTORY.newXMLGregorianCalendar(calendar);
	}
}
