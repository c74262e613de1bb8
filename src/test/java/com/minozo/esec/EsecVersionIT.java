package com.minozo.esec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minozo.esec.pvt.EsecVersion;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;

/**
 * Runs against the packaged jar, whose manifest carries the Implementation-Version. It lies outside
 * package pvt, which would otherwise be defined by the test classes, without the manifest.
 */
public class EsecVersionIT
{
	@Test
	public void versionCommandPrintsTheManifestFields() throws Exception
	{
		String jar = new File(EsecVersion.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		assertTrue(jar, jar.endsWith(".jar"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", jar, "com.minozo.esec.pvt.EsecVersion").redirectErrorStream(true).start();
		String out;
		try (InputStream in = p.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A"))
		{
			out = s.next().trim();
		}
		assertEquals(0, p.waitFor());
		String version = EsecVersion.getVersion();
		assertTrue(out, out.matches("ESEC version: " + version.replace(".", "\\.") + ", JDK version: [^,]+, Build date: \\S+"));
		assertTrue(version, version.matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
	}
}
