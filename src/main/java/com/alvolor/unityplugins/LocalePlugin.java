/*
 * Returns the device's default locale as a BCP 47 language tag, such as "en-US".
 */
package com.alvolor.unityplugins;

import java.util.Locale;

public class LocalePlugin
{

    public static String getPreferredLanguage( )
    {
        return toBcp47Language( Locale.getDefault( ) );
    }

    private static String toBcp47Language( Locale locale ) {
        // A locale with no language gives "und".
        return locale.toLanguageTag();
    }

    private static boolean isStringEmpty(String str)
    {
        if(str == null) return true;
        else if(str.length() == 0) return true;
        else return false;
    }
}
