package me.alrinix.bungeestaffalerts;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config {

	private static Configuration config = null;

	/**
	 * Writes the default config.yml from the jar into the data folder when none is there, then
	 * loads the file, so an owner's edited copy is kept and read.
	 */
	public static void makeConfig() {
		File folder = Main.getInstance().getDataFolder();
		File file = new File(folder, "config.yml");
		try {
			if (!file.exists()) {
				folder.mkdirs();
				try (InputStream in = Main.getInstance().getResourceAsStream("config.yml")) {
					Files.copy(in, file.toPath());
				}
			}
			config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Configuration get() {
		return config;
	}

	/**
	 * The permission node set under "permissions.<name>" in the config.
	 */
	public static String getPermission(String name) {
		return config.getString("permissions." + name);
	}
}
