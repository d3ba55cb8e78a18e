import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The stored application settings: the online account (its id, status and whether its avatar is
 * on the server), the count of connected starts and the request to leave the application.
 */
public final class Settings {
    private static Settings instance;

    /**
     * Set by the hub's exit confirmation; the MIDlet ends once it sees it.
     */
    public boolean resetRequested;

    /**
     * The account id the server gave, "" while there is none.
     */
    public String accountId = "";

    /**
     * 0 no account, 1 registered, 2 phone number given, 3 validated.
     */
    public int accountStatus;

    /**
     * The avatar has been created on the server; later changes update it.
     */
    public boolean avatarSent;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
            instance.load();
        }
        return instance;
    }

    /**
     * An account has been made on the server.
     */
    public boolean isReady() {
        return accountId.length() > 0;
    }

    private void load() {
        byte[] data = Resources.loadData("SETTINGS");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                accountId = in.readUTF();
                accountStatus = in.readInt();
                avatarSent = in.readBoolean();
                DCCafeKakuro.launchCount = in.readInt();
            } catch (Exception e) {
            }
        }
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(accountId);
            out.writeInt(accountStatus);
            out.writeBoolean(avatarSent);
            out.writeInt(DCCafeKakuro.launchCount);
            Resources.saveData("SETTINGS", bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
