/*
 * Shared helpers for console logging, '&' colour-code translation, blank checks, rank prefix and
 * suffix lookup, and sending a message to every online player who holds a permission.
 */
package me.alrinix.bungeestaffalerts;

import java.util.Objects;

import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Utils {
	
	public static void sendConsoleMessage(String m) {
		Main.getInstance().getLogger().info(m);
	}
	
	public static String color(String m) {
		return ChatColor.translateAlternateColorCodes('&', m);
	}
	
	public static boolean isNullOrBlank(String text) {
	    return text == null || text.trim().length() == 0;
	}
	
	/**
	 * Uses the LuckPerms cached meta when the hook is set, turning a missing prefix into an empty
	 * string; otherwise it returns default.prefix from the config. getSuffix does the same with
	 * the suffix keys.
	 */
	public static String getPrefix(ProxiedPlayer p) {
		if (Main.getLuckPerms() != null) {
			User user = Main.getLuckPerms().getPlayerAdapter(ProxiedPlayer.class).getUser(p);
			return Objects.toString(user.getCachedData().getMetaData().getPrefix(), "");
		} else {
			return Config.get().getString("default.prefix");
		}
	}
	
	public static String getSuffix(ProxiedPlayer p) {
		if (Main.getLuckPerms() != null) {
			User user = Main.getLuckPerms().getPlayerAdapter(ProxiedPlayer.class).getUser(p);
			return Objects.toString(user.getCachedData().getMetaData().getSuffix(), "");
		} else {
			return Config.get().getString("default.suffix");
		}
	}
	
	/**
	 * Colours the message once for each matching online player; players without perm get nothing,
	 * and if no one matches the call has no effect.
	 */
	public static void sendToPermed(String perm, String message) {
		for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
			if (p.hasPermission(perm)) {
				p.sendMessage(TextComponent.fromLegacyText(color(message)));
			}
		}
	}
}
