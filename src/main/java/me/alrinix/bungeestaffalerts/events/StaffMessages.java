/*
 * Listens for proxy events to notify staff. When a player with the staff permission logs in,
 * switches server or disconnects, a templated alert goes to everyone holding receivealerts. Chat
 * that starts with the staff-chat prefix and comes from a staff-chat member is cancelled and
 * passed on only to other staff-chat members. Permission names and prefixes are read from the
 * config when the class loads and the listener is built, so the config must already be loaded;
 * Main ensures this by calling makeConfig first. Each handler wraps its work in a try that
 * discards any exception.
 */
package me.alrinix.bungeestaffalerts.events;

import java.util.concurrent.TimeUnit;

import me.alrinix.bungeestaffalerts.Config;
import me.alrinix.bungeestaffalerts.Main;
import me.alrinix.bungeestaffalerts.Utils;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class StaffMessages implements Listener {

	/**
	 * Static, so it is read only once when the class is initialised; the handlers below read
	 * messages.alerts.prefix again each time instead.
	 */
	public static String prefix = Config.get().getString("messages.alerts.prefix");
	String permission = Config.getPermission("staff");
	String staffChatPrefix = Config.get().getString("messages.alerts.staffchat.prefix");
	String staffChatPermission = Config.getPermission("staffchat");
	
	@EventHandler
    public void onLogin(PostLoginEvent e) {
		try {
			if (!e.getPlayer().hasPermission(permission)) {
				return;
			}
			// The alert is built 100 ms later on the proxy scheduler, so the server name comes
			// from the player's connection at that moment rather than at login.
			ProxyServer.getInstance().getScheduler().schedule(Main.getInstance(), new Runnable() {
			    @Override
			    public void run() {
			    	ProxiedPlayer p = e.getPlayer();
	        		String msg = Config.get().getString("messages.alerts.connect")
	        				.replace("[prefix]", Utils.getPrefix(p))
	        				.replace("[suffix]", Utils.getSuffix(p))
	        				.replace("[p]", p.getName())
	        				.replace("[server]", p.getServer().getInfo().getName());
	        		Utils.sendToPermed(Config.getPermission("receivealerts"), Config.get().getString("messages.alerts.prefix") + msg);
			    }

			}, 100, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {}
	}
	
	@EventHandler
    public void onSwitch(ServerSwitchEvent e) {
		try {
			if (!e.getPlayer().hasPermission(permission)) {
				return;
			}
	        ProxyServer.getInstance().getScheduler().schedule(Main.getInstance(), new Runnable() {
	            @Override
	            public void run() {
	            	try {
	            		ProxiedPlayer p = e.getPlayer();
	            		String msg = Config.get().getString("messages.alerts.switch")
	            				.replace("[prefix]", Utils.getPrefix(p))
	            				.replace("[suffix]", Utils.getSuffix(p))
	            				.replace("[p]", p.getName())
	            				.replace("[server]", p.getServer().getInfo().getName())
	            				.replace("[server_from]", e.getFrom().getName());
	            		Utils.sendToPermed(Config.getPermission("receivealerts"), Config.get().getString("messages.alerts.prefix") + msg);
	            	} catch (Exception e2) {}
	            }

	        }, 100, TimeUnit.MILLISECONDS);
		} catch (Exception e1) {}
	}
	
	@EventHandler
    public void onQuit(PlayerDisconnectEvent e) {
		try {
			if (!e.getPlayer().hasPermission(permission)) {
				return;
			}
			// Runs directly rather than on the scheduler, so the server name is read during the
			// disconnect event itself.
			ProxiedPlayer p = e.getPlayer();
			String msg = Config.get().getString("messages.alerts.disconnect")
					.replace("[prefix]", Utils.getPrefix(p))
					.replace("[suffix]", Utils.getSuffix(p))
					.replace("[p]", p.getName())
					.replace("[server]", p.getServer().getInfo().getName());
			Utils.sendToPermed(Config.getPermission("receivealerts"), Config.get().getString("messages.alerts.prefix") + msg);
		} catch (Exception e1) {}
	}
	
	@EventHandler
	public void onStaffChat(ChatEvent e) {
		try {
			// The cast expects the sender to be a player; any other sender raises an exception,
			// which the surrounding catch discards.
			ProxiedPlayer p = (ProxiedPlayer) e.getSender();
			if (!p.hasPermission(staffChatPermission)) {
				return;
			}
			if (!e.getMessage().startsWith(staffChatPrefix)) {
				return;
			}
			// Cancelled so the proxy does not pass the message on as normal chat.
			e.setCancelled(true);
			// Strips the prefix: with the prefix '#', '#hello' becomes 'hello'.
			String message = e.getMessage().substring(staffChatPrefix.length());
			String msg = Config.get().getString("messages.alerts.staffchat.format")
					.replace("[prefix]", Utils.getPrefix(p))
					.replace("[suffix]", Utils.getSuffix(p))
					.replace("[p]", p.getName())
					.replace("[message]", message)
					.replace("[server]", p.getServer().getInfo().getName());
			Utils.sendToPermed(staffChatPermission, Config.get().getString("messages.alerts.prefix") + msg);
		} catch (Exception e1) {}
	}
}
