/*
 * Stand-in for EvraTor itself, so the command a launcher writes can be run here:
 * it prints the launcher properties it was started with and its arguments.
 */
package org.evrator;

import java.util.Arrays;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        System.getProperties().stringPropertyNames().stream()
                .filter(name -> name.startsWith("notarb.launcher.") || name.equals("caller.dir"))
                .sorted()
                .forEach(name -> System.out.println(name + "=" + System.getProperty(name)));
        System.out.println("arguments=" + Arrays.toString(args));
    }
}
