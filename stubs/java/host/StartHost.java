/*
 * The start command of the React Native host stand-in (see README): under Robolectric it starts
 * the shop stand-in with the data file in -Dshop.data, creates the app as Android does, and runs
 * the JavaScript calls given in -Dcalls through ReactHost, printing every result and event.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class StartHost {
    @Test
    public void start() throws Exception {
        ShopServer shop = ShopServer.start(System.getProperty("shop.data"));
        try {
            ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
            System.out.println("app " + host.app.getClass().getName() + ", view managers: "
                    + host.viewManagers.keySet());
            host.run(System.getProperty("calls", ""));
            host.close();
        } finally {
            shop.stop();
        }
    }
}
