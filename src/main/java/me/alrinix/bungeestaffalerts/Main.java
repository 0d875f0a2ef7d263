/*
 * Plugin entry point: on enable it stores itself as a static instance, loads the config, registers
 * the report command and the staff listener, and then hooks LuckPerms if that plugin is loaded,
 * leaving the handle null otherwise.
 */
package me.alrinix.bungeestaffalerts;

import me.alrinix.bungeestaffalerts.commands.ReportCommand;
import me.alrinix.bungeestaffalerts.events.StaffMessages;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class Main extends Plugin {

	/**
	 * Stays null when LuckPerms is absent; Utils checks this to fall back to the prefixes and
	 * suffixes in the config.
	 */
	private static LuckPerms api = null;
	private static Main INSTANCE = null;
	
	@Override
	public void onEnable() {
		// Set first, because Utils.sendConsoleMessage further down logs through getInstance().
		INSTANCE = this;
		Config.makeConfig();
		getProxy().getPluginManager().registerCommand(this, new ReportCommand());
		getProxy().getPluginManager().registerListener(this, new StaffMessages());
		if (ProxyServer.getInstance().getPluginManager().getPlugin("LuckPerms") != null) {
			Utils.sendConsoleMessage("LuckPerms found. Hook enabled.");
		    api = LuckPermsProvider.get();
		} else {
			Utils.sendConsoleMessage("LuckPerms not found. Using default prefix and suffix from the config file.");
		}
	}
	
	public static Main getInstance() {
		return INSTANCE;
	}
	
	public static LuckPerms getLuckPerms() {
		return api;
	}
}
