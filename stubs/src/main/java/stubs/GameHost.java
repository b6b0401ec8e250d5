package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import milador.oxy.remotely.Remotely;

/**
 * Stand-in for the game host (Minecraft with the Fabric loader), which cannot run here. It does the
 * host's part only: makes the game folder, runs the mod's client entrypoint there as the loader
 * would, keeps running as the game would, then exits.
 * Arguments: [game folder, default run] [seconds to keep running, default 10].
 */
public final class GameHost {
    private GameHost() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        long seconds = args.length > 1 ? Long.parseLong(args[1]) : 10;
        Files.createDirectories(gameDir);
        // The game's working directory is its game folder.
        System.setProperty("user.dir", gameDir.toString());
        // Unlike a real launch, setting user.dir above leaves relative paths resolving from the
        // start folder.
        System.out.println("[GameHost] Game folder " + gameDir + "; starting the client entrypoint");
        new Remotely().onInitializeClient();
        Thread.sleep(seconds * 1000);
        System.out.println("[GameHost] Game closed");
        System.exit(0);
    }
}
