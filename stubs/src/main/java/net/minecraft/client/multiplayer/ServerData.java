// Stand-in for Minecraft's ServerData (not the real game): only the members this mod calls.
package net.minecraft.client.multiplayer;

public final class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public enum Type {
        REALM,
        OTHER
    }
}
