/*
 * Starts ScreenServer the way a PC starts it on the phone, with Robolectric as the phone:
 * installs the stand-ins for the phone's services and encoder, then runs ScreenServer.main with
 * the arguments in -Dargs until stopped. Its name keeps `mvn test` from running it; the README
 * gives the command.
 */
package com.renrarel.screenlink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneEncoder.class)
public class PhoneHost {
    @Test
    public void run() throws Exception {
        PhoneServices.install();
        String args = System.getProperty("args", "").trim();
        ScreenServer.main(args.isEmpty() ? new String[0] : args.split("\\s+"));
    }
}
