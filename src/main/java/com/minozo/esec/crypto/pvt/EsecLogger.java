package com.minozo.esec.crypto.pvt;

import org.apache.log4j.Logger;

/**
 * Hands out the log4j loggers of the ESEC classes.
 */
public class EsecLogger {

	/**
	 * @param clazz the class that logs
	 * @return the log4j logger named after the class
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}
}
