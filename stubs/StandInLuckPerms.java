// Stand-in for the LuckPerms plug-in, which no registry serves, loaded by `stubs/start --luckperms`.
// Players' prefixes and suffixes are set by the console command "lp <player> prefix|suffix <text>".

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.platform.PlayerAdapter;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInLuckPerms extends Plugin {

	// "<player> prefix" or "<player> suffix" to its text.
	private final Map<String, String> meta = new ConcurrentHashMap<String, String>();

	private StandInLuckPerms(ProxyServer proxy) {
		super(proxy, null);
	}

	// Known to the PluginManager before the plugins folder is loaded, and the API's provider.
	@SuppressWarnings("unchecked")
	static void install(ProxyServer proxy) throws Exception {
		StandInLuckPerms plugin = new StandInLuckPerms(proxy);
		PluginDescription description = new PluginDescription();
		description.setName("LuckPerms");
		description.setVersion("stand-in");
		Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
		init.setAccessible(true);
		init.invoke(plugin, proxy, description);
		Field plugins = PluginManager.class.getDeclaredField("plugins");
		plugins.setAccessible(true);
		((Map<String, Plugin>) plugins.get(proxy.getPluginManager())).put("LuckPerms", plugin);
		Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
		register.setAccessible(true);
		register.invoke(null, plugin.answer(LuckPerms.class, null));
	}

	@Override
	public void onEnable() {
		getProxy().getPluginManager().registerCommand(this, new Command("lp", "luckperms.meta") {
			@Override
			public void execute(CommandSender sender, String[] args) {
				String key = args[0] + " " + args[1];
				meta.put(key, String.join(" ", args).substring(key.length() + 1));
				sender.sendMessage(TextComponent.fromLegacyText("Set " + key + "."));
			}
		});
	}

	private <T> T answer(Class<T> type, String player) {
		return StandInProxy.make(type, (self, m, a) -> {
			switch (m.getName()) {
			case "getPlayerAdapter":
				return answer(PlayerAdapter.class, null);
			case "getUser":
				return answer(User.class, ((ProxiedPlayer) a[0]).getName());
			case "getCachedData":
				return answer(CachedDataManager.class, player);
			case "getMetaData":
				return answer(CachedMetaData.class, player);
			case "getPrefix":
				return meta.get(player + " prefix");
			case "getSuffix":
				return meta.get(player + " suffix");
			// Any other method throws UnsupportedOperationException in this stub, while the real
			// LuckPerms API implements them; getPlayerAdapter here also ignores its class
			// argument.
			default:
				throw StandInProxy.no();
			}
		});
	}
}
