// Stand-in for the BungeeCord proxy, which no registry serves: the host's part only. It loads ./plugins
// with the API's own PluginManager and takes players' and console lines on standard input (see README).

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<String, ProxiedPlayer>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Only the four-argument schedule(plugin, task, delay, unit) works in this stub, and it
	 * returns null where BungeeCord returns a ScheduledTask; every other TaskScheduler method
	 * throws UnsupportedOperationException.
	 */
	private final TaskScheduler scheduler = make(TaskScheduler.class, (self, m, a) -> {
		if (!m.getName().equals("schedule") || a.length != 4) {
			throw no();
		}
		executor.schedule((Runnable) a[1], (Long) a[2], (TimeUnit) a[3]);
		return null;
	});
	/**
	 * isLogCommands is always true here and any other ProxyConfig method throws, while BungeeCord
	 * reads these values from its config.
	 */
	private final ProxyConfig config = make(ProxyConfig.class, (self, m, a) -> {
		if (!m.getName().equals("isLogCommands")) {
			throw no();
		}
		return true;
	});
	private final CommandSender console = make(CommandSender.class, new Named("CONSOLE", null, null));
	private PluginManager pluginManager;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager = new PluginManager(proxy);
		if (Arrays.asList(args).contains("--luckperms")) {
			StandInLuckPerms.install(proxy);
		}
		proxy.getPluginsFolder().mkdirs();
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			try {
				proxy.run(line);
			} catch (RuntimeException e) {
				System.out.println("Cannot run \"" + line + "\": " + e);
			}
		}
		// Tasks already scheduled still run.
		proxy.executor.shutdown();
		proxy.executor.awaitTermination(10, TimeUnit.SECONDS);
		System.exit(0);
	}

	private void run(String line) {
		String[] w = line.split(" ");
		ProxiedPlayer p = w.length > 1 ? getPlayer(w[1]) : null;
		switch (w[0]) {
		case "join":
			Named client = new Named(w[1], new HashSet<String>(Arrays.asList(w).subList(3, w.length)), w[2]);
			ProxiedPlayer joined = make(ProxiedPlayer.class, client);
			players.put(w[1].toLowerCase(Locale.ROOT), joined);
			pluginManager.callEvent(new PostLoginEvent(joined, joined.getServer().getInfo(), (result, error) -> {}));
			break;
		case "switch":
			ServerInfo from = p.getServer().getInfo();
			((Named) Proxy.getInvocationHandler(p)).server = w[2];
			pluginManager.callEvent(new ServerSwitchEvent(p, from));
			break;
		case "chat":
			String text = line.split(" ", 3)[2];
			ChatEvent chat = pluginManager.callEvent(new ChatEvent(p, p.getServer(), text));
			if (!chat.isCancelled() && !(chat.isCommand() && pluginManager.dispatchCommand(p, text.substring(1)))) {
				System.out.println(p.getName() + " -> " + p.getServer().getInfo().getName() + ": " + text);
			}
			break;
		case "quit":
			pluginManager.callEvent(new PlayerDisconnectEvent(p));
			players.remove(w[1].toLowerCase(Locale.ROOT));
			break;
		default:
			if (!pluginManager.dispatchCommand(console, line)) {
				System.out.println("Unknown command: " + line);
			}
		}
	}

	static UnsupportedOperationException no() {
		return new UnsupportedOperationException();
	}

	static <T> T make(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	// A player, the console or a server.
	static class Named implements InvocationHandler {

		final String name;
		// Null for the console, which holds every permission.
		final Set<String> permissions;
		volatile String server;

		Named(String name, Set<String> permissions, String server) {
			this.name = name;
			this.permissions = permissions;
			this.server = server;
		}

		@Override
		public Object invoke(Object self, Method m, Object[] a) {
			switch (m.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getUniqueId":
				return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
			case "hasPermission":
				return permissions == null || permissions.contains(a[0]);
			case "sendMessage":
				Object x = a[0];
				System.out.println("[" + name + "] " + (x instanceof String ? x
						: BaseComponent.toLegacyText(x instanceof BaseComponent ? new BaseComponent[] { (BaseComponent) x } : (BaseComponent[]) x)));
				return null;
			case "getServer":
				return make(Server.class, new Named(server, null, null));
			case "getInfo":
				return make(ServerInfo.class, new Named(name, null, null));
			case "hashCode":
				return System.identityHashCode(self);
			case "equals":
				return self == a[0];
			default:
				throw no();
			}
		}
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Any key but no_permission comes back as the key itself with its arguments ignored,
		// unlike BungeeCord, which looks up and formats a message from its bundle.
		return name.equals("no_permission") ? ChatColor.RED + "You do not have permission to execute this command!" : name;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, whereas BungeeCord takes disabled commands from its config.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	/**
	 * These methods throw UnsupportedOperationException in this stub, while BungeeCord implements
	 * each of them.
	 */
	@Override public String getName() { throw no(); }
	@Override public String getVersion() { throw no(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw no(); }
	@Override public Map<String, ServerInfo> getServers() { throw no(); }
	@Override public ServerInfo getServerInfo(String name) { throw no(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw no(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no(); }
	@Override public ReconnectHandler getReconnectHandler() { throw no(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw no(); }
	@Override public void stop() { throw no(); }
	@Override public void stop(String reason) { throw no(); }
	@Override public void registerChannel(String channel) { throw no(); }
	@Override public void unregisterChannel(String channel) { throw no(); }
	@Override public Collection<String> getChannels() { throw no(); }
	@Override public String getGameVersion() { throw no(); }
	@Override public int getProtocolVersion() { throw no(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw no(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no(); }
	@Override public int getOnlineCount() { throw no(); }
	@Override public void broadcast(String message) { throw no(); }
	@Override public void broadcast(BaseComponent... message) { throw no(); }
	@Override public void broadcast(BaseComponent message) { throw no(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw no(); }
	@Override public Title createTitle() { throw no(); }
	@Override public Unsafe unsafe() { throw no(); }
}
