/**
 * Starts the program the README's way: the game server's stand-in on port 8765 (the port of the
 * JAD's Setting-13), then MicroEmulator with the given arguments.
 */
public final class StandIns {
    public static void main(String[] args) throws Exception {
        GameServer.start(8765);
        org.microemu.app.Main.main(args);
    }
}
