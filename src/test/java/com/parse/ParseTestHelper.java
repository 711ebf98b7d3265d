package com.parse;

/** Reaches Parse's package-private parts for the tests. */
public class ParseTestHelper {

    /** Robolectric makes a new Application per test but keeps Parse's static state. */
    public static void reset() {
        Parse.destroy();
    }

    /** Stands in for the device's GCM registration, which never happens under Robolectric. */
    public static void registerDevice(String token) throws ParseException {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.setPushType(PushType.GCM);
        installation.setDeviceToken(token);
        installation.save();
    }
}
