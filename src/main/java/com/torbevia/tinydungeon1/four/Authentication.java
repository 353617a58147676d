/*
 * A single public purchase flag, false from construction on.
 */
package com.torbevia.tinydungeon1.four;

/**
 * Stand-in for the purchase service: it answers unpaid. Nothing in the program sets bought; only
 * a test's own call does.
 */
public class Authentication {
	public boolean bought=false;
}
