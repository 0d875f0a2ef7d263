/*
 * Implements /report <player> <reason...> and its aliases. A player names an online target and
 * gives a reason; after validation and a per-player cooldown, the report is sent to staff with the
 * alert permission and confirmed to the reporter. Message text comes from config templates, and
 * their bracketed placeholders are filled by plain string replacement. Cooldown timestamps live in
 * an in-memory map keyed by the reporter's UUID.
 */
package me.alrinix.bungeestaffalerts.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import me.alrinix.bungeestaffalerts.Config;
import me.alrinix.bungeestaffalerts.Utils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportCommand extends Command {
	
	/**
	 * Holds the wall-clock millis of each reporter's last accepted report; a missing entry reads
	 * as 0.
	 */
	private final Map<UUID, Long> cooldowns = new HashMap<UUID, Long>();

	/**
	 * A time below 1 removes the entry instead of storing it, so the map holds only real
	 * timestamps.
	 */
	private void setCooldown(UUID player, long time) {
		if (time < 1) {
			cooldowns.remove(player);
		} else {
			cooldowns.put(player, time);
		}
	}
	
	private long getCooldown(UUID player) {
		return cooldowns.getOrDefault(player, 0L);
	}
	
	public ReportCommand() {
		super("report", Config.getPermission("report"), "reportplayer", "reporthacker", "wdr", "watchdogreport", "gwen");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		if (args.length >= 2) {
			if (!(sender instanceof ProxiedPlayer)) {
				sender.sendMessage(TextComponent.fromLegacyText("You are not a player."));
				return;
			}
			ProxiedPlayer p = ((ProxiedPlayer)sender);
			ProxiedPlayer pReported = ProxyServer.getInstance().getPlayer(args[0]);
			ArrayList<String> reasonList = new ArrayList<String>();
			// Copies the args and then drops the target name, so '/report Steve fly hacks' gives
			// the reason 'fly hacks'.
			reasonList.addAll(Arrays.asList(args));
			reasonList.remove(0);
			String reason = String.join(" ", reasonList);
			if (pReported == null) {
				p.sendMessage(TextComponent.fromLegacyText(Utils.color(Config.get().getString("messages.report.notfound"))));
				return;
			}
			// Reference comparison of the proxy's player objects, which stops a player from
			// reporting themselves.
			if (pReported == p) {
				p.sendMessage(TextComponent.fromLegacyText(Utils.color(Config.get().getString("messages.report.sameplayer"))));
				return;
			}
			// The limit counts only non-space characters: 'a b' counts as 2, so spaces never push
			// a reason past 50.
			if (reason.replace(" ", "").length() > 50) {
				p.sendMessage(TextComponent.fromLegacyText(Utils.color(Config.get().getString("messages.report.toolong"))));
				return;
			}
			if (!Utils.isNullOrBlank(reason)) {
	            // With no stored entry getCooldown returns 0, so the elapsed time is the whole
	            // epoch time and a first report passes.
	            long timeElapsed = (System.currentTimeMillis() - getCooldown(p.getUniqueId()));
				// Seconds are truncated: with cooldowns.report set to 60, a gap of 59,900 ms
				// counts as 59 s and is still refused.
				if (TimeUnit.MILLISECONDS.toSeconds(timeElapsed) >= Config.get().getInt("cooldowns.report")) {
					this.setCooldown(p.getUniqueId(), System.currentTimeMillis());
					String msg = Config.get().getString("messages.alerts.report")
							.replace("[prefix]", Utils.getPrefix(p))
							.replace("[suffix]", Utils.getSuffix(p))
							.replace("[p]", p.getName())
							.replace("[prefix_reported]", Utils.getPrefix(pReported))
							.replace("[suffix_reported]", Utils.getSuffix(pReported))
							.replace("[p_reported]", pReported.getName())
							.replace("[reason]", reason)
							.replace("[server]", pReported.getServer().getInfo().getName());
					// The alert goes to everyone holding the receivealerts permission, with the
					// configured alert prefix added in front before colouring.
					Utils.sendToPermed(Config.getPermission("receivealerts"), Config.get().getString("messages.alerts.prefix") + msg);
					msg = Config.get().getString("messages.report.success")
							.replace("[prefix]", Utils.getPrefix(p))
							.replace("[suffix]", Utils.getSuffix(p))
							.replace("[p]", p.getName())
							.replace("[prefix_reported]", Utils.getPrefix(pReported))
							.replace("[suffix_reported]", Utils.getSuffix(pReported))
							.replace("[p_reported]", pReported.getName())
							.replace("[reason]", reason)
							.replace("[server]", pReported.getServer().getInfo().getName());
					p.sendMessage(TextComponent.fromLegacyText(Utils.color(msg)));
				} else {
					// Remaining wait: with a cooldown of 60 and 45 s elapsed, this gives 15
					// seconds; a value of exactly 1 switches to the singular unit.
					long cooldown =  Config.get().getInt("cooldowns.report") - TimeUnit.MILLISECONDS.toSeconds(timeElapsed);
					String timeUnit = " seconds";
					if (cooldown == 1) {
						timeUnit = " second";
					}
					String msg = Config.get().getString("messages.report.cooldown")
							.replace("[prefix]", Utils.getPrefix(p))
							.replace("[suffix]", Utils.getSuffix(p))
							.replace("[p]", p.getName())
							.replace("[prefix_reported]", Utils.getPrefix(pReported))
							.replace("[suffix_reported]", Utils.getSuffix(pReported))
							.replace("[p_reported]", pReported.getName())
							.replace("[reason]", reason)
							.replace("[server]", pReported.getServer().getInfo().getName())
							.replace("[cooldown]", cooldown + timeUnit);
					p.sendMessage(TextComponent.fromLegacyText(Utils.color(msg)));
				}
			}
		} else {
			sender.sendMessage(TextComponent.fromLegacyText(Utils.color(Config.get().getString("messages.report.usage"))));
		}
	}
}
