/*
 * Holds the app's C2D message permission name as a constant.
 */
package ru.zenrenix.www;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "ru.taxi.zvezda.permission.C2D_MESSAGE";
    }
}
