// The host's part of the start command (README, "Start"): Robolectric stands in for the Android
// device. It starts the stand-in servers of stubs/standin on this machine, points the app at them,
// and runs one Session, which launches MainActivity and plays the user's and the game script's part.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.ChannelConfigServer;
import standin.EntryServer;
import standin.GatewayServer;
import standin.UpdateServer;

public class Start {
    public static void main(String[] args) {
        if (args.length > 0) {
            UpdateServer.publishedVersion = args[0];
        }
        UpdateServer.startOnce();
        EntryServer.startOnce();
        ChannelConfigServer.startOnce();
        GatewayServer.shared();

        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
