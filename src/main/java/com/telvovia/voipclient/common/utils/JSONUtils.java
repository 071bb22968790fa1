package com.telvovia.voipclient.common.utils;

import android.text.Html;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils
{

    /**
     * Gets JSONObject's string value taking care of possible null.
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @return value under the given name or null if object is null
     * @throws JSONException when passed name is not valid
     */
    public static String getString(final JSONObject jsonObject, final String name) throws JSONException
    {
        // isNull is true both for a missing name and for an explicit JSON null.
        return (jsonObject.isNull(name) == false) ? (jsonObject.getString(name)) : (null);
    }

    /**
     * Gets JSONObject's string value taking care of possible null. Removes HTML tags from the
     * string.
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @return value under the given name or null if object is null
     * @throws JSONException when passed name is not valid
     */
    public static String getHtmlString(final JSONObject jsonObject, final String name) throws JSONException
    {
        // Html.fromHtml ends paragraphs with "\n\n". These are collapsed once, so "\n\n\n\n"
        // becomes "\n\n", not "\n".
        return (jsonObject.isNull(name) == false) ? (Html.fromHtml(jsonObject.getString(name)).toString().replace("\n\n", "\n").trim()) : (null);
    }

    /**
     * Gets JSONObject's int value taking care of possible null.
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @param defaultValue to use when object is null.
     * @return value under the given name or defaultValue if object is null
     * @throws JSONException when passed name is not valid
     */
    public static int getInt(final JSONObject jsonObject, final String name, final int defaultValue) throws JSONException
    {
        // Returns defaultValue only for a missing or null entry. A present but non-numeric value
        // still throws.
        return (jsonObject.isNull(name) == false) ? (jsonObject.getInt(name)) : (defaultValue);
    }

    /**
     * Gets JSONObject's long value taking care of possible null.
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @param defaultValue to use when object is null.
     * @return value under the given name or defaultValue if object is null
     * @throws JSONException when passed name is not valid
     */
    public static long getLong(final JSONObject jsonObject, final String name, final long defaultValue) throws JSONException
    {
        return (jsonObject.isNull(name) == false) ? (jsonObject.getLong(name)) : (defaultValue);
    }

    /**
     * Gets color value from JSONObject. The color value MUST be represented in the form:
     * #RRGGBB or #AARRGGBB (hexadecimal value)
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @param defaultValue to use when object is null.
     * @return value under the given name or defaultValue if object is null
     * @throws JSONException when passed name is not valid
     */
    public static int getHtmlColorAsInt(final JSONObject jsonObject, final String name, final int defaultValue) throws JSONException
    {
        if(jsonObject.isNull(name) == false)
        {
            // Let's convert color name to int
            final String hex = jsonObject.getString(name).substring(1);
            int color = (int)Long.parseLong(hex, 16);

            // The color can be: RRGGBB or AARRGGBB
            final int alpha = (color & 0xFF000000);
            // An explicit alpha of 00 is kept, so "#00336699" stays fully transparent.
            // Example: "#336699" gives 0xFF336699.
            if(alpha == 0 && hex.length() <= 6)
            {
                // No alpha value, calculate the non-transparent color
                color |= 0xFF000000; // Sets the alpha-channel default value to 255 (non-transparent)
            }

            return color;
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Gets JSONObject's boolean value taking care of possible null.
     * 
     * @param jsonObject to get value from.
     * @param name of the value to get.
     * @param defaultValue to use when object is null.
     * @return value under the given name or defaultValue if object is null
     * @throws JSONException when passed name is not valid
     */
    public static boolean getBoolean(final JSONObject jsonObject, final String name, final boolean defaultValue) throws JSONException
    {
        return (jsonObject.isNull(name) == false) ? (jsonObject.getBoolean(name)) : (defaultValue);
    }
}
