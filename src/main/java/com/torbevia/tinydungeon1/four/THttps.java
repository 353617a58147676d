package com.torbevia.tinydungeon1.four;

/**
 * Declares an empty class with no fields or methods.
 */
public class THttps {
}
