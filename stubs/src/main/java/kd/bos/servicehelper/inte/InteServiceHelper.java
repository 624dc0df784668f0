// Stand-in for the platform's internationalization service: a user's format preferences.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    /** The user's format settings; every user has the defaults here (yyyy-MM-dd, grouped numbers, 2 fraction digits). */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }
}
