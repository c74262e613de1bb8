package com.minozo.esec.pvt;

import java.util.StringTokenizer;

/**
 * Title:        EsecVersion
 * Description:  Tells user version information from the package's Implementation-Version.
 */
public class EsecVersion
{
	public static final transient String RCS_ID = 
		"$Id: EsecVersion.java,v 1.9 2005/10/21 12:26:42 rcsuser Exp $";

	private static final long serialVersionUID = 20051031L;

	/**
	 * Test driver.
	 * @param args
	 */
	public static void main(String[] args)
	{
		Package pkg = EsecVersion.class.getPackage();
		String version = pkg.getImplementationVersion();
		if ( null == version )
			version = "No Version;unknown;unknown";
		// This needs an Implementation-Version with at least three ';'-separated fields. Fewer
		// fields throw NoSuchElementException.
		StringTokenizer st = new StringTokenizer(version,";");
		String esecVersion = st.nextToken();
		String jdkVersion = st.nextToken();
		String date = st.nextToken();
		System.out.println( "ESEC version: " + esecVersion + ", JDK version: " + jdkVersion +
				", Build date: " + date );
		System.exit(0);
	}

	/**
	 * gets version from semicolon-delimited Implementation-Version entry of the package.
	 * Assumes that the fields will always be separated by ';'
	 * Assumes that the first field will always be the ESEC version.
	 * @return the first field of Package Implementation Version
	 */
	public static String getVersion()
	{
		Package pkg = EsecVersion.class.getPackage();
		String version = pkg.getImplementationVersion();
		if ( null == version )
			version = "No Version;";
		StringTokenizer st = new StringTokenizer(version,";");
		return st.nextToken();
	}
}
