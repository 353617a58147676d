/*
 * The property is read once, when Settings is built, so it must be set before launch.
 */
package com.torbevia.tinydungeon1.four;

/**
 * Engine settings. serverURL is the game server's prefix, ending in "/"; the system property
 * serverURL sets it, and it points at this machine otherwise.
 */
public class Settings {
	public String serverURL=System.getProperty("serverURL","http://localhost:8080/");
}
