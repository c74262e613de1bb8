/*
 * Loads string settings from a bundled default resource bundle and, when the esec.cfg system
 * property names a file, from that file as an override layer. The static initializer runs once
 * when the class loads and sets both shared bundles before any method reads them. Lookups try the
 * override layer first and fall back to the defaults. getKeys merges both layers without repeating
 * an overridden key, and main prints every merged key with its resolved value.
 */
package com.minozo.esec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class EsecConfig
{
    public final static transient String RCS_ID = "$Id: EsecConfig.java,v 1.44 2012/06/25 15:07:11 jdoe Exp $";
    private static final long serialVersionUID = 20051031L;
    private static final String defaultCfgName = "com.minozo.esec.defaults";
    private static final String esecCfgName = "esec.cfg";

    private static PropertyResourceBundle defCfg = null;
    protected static PropertyResourceBundle userCfg = null;

    static
    {
        // getBundle throws MissingResourceException if the defaults bundle cannot be found, so
        // class initialization fails.
        defCfg = (PropertyResourceBundle) ResourceBundle.getBundle(defaultCfgName);
        String esecCfg = System.getProperty(esecCfgName);
        if ((esecCfg == null) || (esecCfg.equals("")))
        {
            // With the property unset or empty, both references share one bundle, so lookups and
            // getKeys see only the defaults.
            userCfg = defCfg;
        }
        else
        {
            FileInputStream userCfgStream = null;
            try
            {
                userCfgStream = new FileInputStream(esecCfg);
                userCfg = new PropertyResourceBundle(userCfgStream);
            }
            catch (IOException e)
            {
                // Unchecked, so a file that cannot be opened or parsed makes class loading fail
                // with ExceptionInInitializerError.
                throw new MissingResourceException(e.getMessage(), esecCfg, "");
            }
            finally
            {
                if (userCfgStream != null)
                    try
                    {
                        // Close errors are ignored because the bundle, if it was built, has
                        // already read the whole stream.
                        userCfgStream.close();
                    }
                    catch (IOException e)
                    {
                    }
            }
        }
    }

    public static Enumeration<String> getKeys()
    {
        Enumeration<String> keys = null;
        if (defCfg != null)
        {
            final Enumeration<String> userCfgKeys = userCfg.getKeys();
            final Enumeration<String> defCfgKeys = defCfg.getKeys();

            keys = new Enumeration<String>()
            {
                String nextKey = null;

                public boolean hasMoreElements()
                {
                    if (nextKey == null)
                        nextElement();
                    return (nextKey != null);
                }

                // nextKey holds the key already fetched; this returns it and looks ahead to the next
                // one, so hasMoreElements must be called first to prime it.
                public String nextElement()
                {
                    String key = this.nextKey;
                    // move forward
                    if (userCfgKeys.hasMoreElements())
                        this.nextKey = userCfgKeys.nextElement();
                    else
                        this.nextKey = null;
                    // After the override keys run out, default keys are scanned and any key the
                    // override layer also resolves is dropped. For example, overrides {a} and
                    // defaults {a,b} yield a, then b.
                    while ((this.nextKey == null) && defCfgKeys.hasMoreElements())
                    {
                        this.nextKey = defCfgKeys.nextElement();
                        try
                        {
                            // Only the exception matters here, because a missing key throws while
                            // a present key means it was already listed.
                            userCfg.getString(this.nextKey);
                            this.nextKey = null; // already in user config
                        }
                        catch (MissingResourceException e)
                        {
                            // the default wasn't overriden in the user config so we are good
                        }
                    }
                    return key;
                }
            };
        }
        return keys;
    }

    public static String getString(String key) throws MissingResourceException
    {
        String s = null;
        try
        {
            // A missing override is swallowed so the defaults are tried next; if they also lack
            // the key, the lookup below throws to the caller.
            s = userCfg.getString(key);
        }
        catch (MissingResourceException e)
        {
        }
        if (s == null)
            s = defCfg.getString(key);
        return s;
    }

    public static String getString(String key, String defValue)
    {
        String result = null;
        try
        {
            result = userCfg.getString(key);
        }
        catch (MissingResourceException e)
        {
        }
        if (result == null)
        {
            try
            {
                result = defCfg.getString(key);
            }
            catch (MissingResourceException e)
            {
                // Reached only when neither layer has the key.
                result = defValue;
            }
        }
        return result;
    }

    public static void main(String[] args)
    {
        Enumeration<String> keys = getKeys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            String value = getString(key);
            System.out.println(key +"="+ value);
        }
    }

}
