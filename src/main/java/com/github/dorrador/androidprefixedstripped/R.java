package com.github.dorrador.androidprefixedstripped;

/**
 * R File.
 */
public final class R {
   /**
 * Private constructor to prevent instantiation.
 */
private R() {
  }
}
