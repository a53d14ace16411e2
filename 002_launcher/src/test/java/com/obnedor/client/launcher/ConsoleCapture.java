/*
 * Wraps Launcher.main so a test can read the launcher's console window from another process. The
 * copier is a daemon thread, so it never keeps the JVM alive once the launcher is done, and the
 * shutdown hook's last copy covers text appended after the final tick.
 */
package com.obnedor.client.launcher;

import com.obnedor.client.launcher.ui.Console;

import java.awt.Component;
import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JTextArea;

/**
 * Test entry point: starts Launcher.main and copies the text of the launcher's console window to
 * the file that -Dconsole.capture names, five times a second and at exit.
 */
public class ConsoleCapture {

    public static void main(String[] args) {
        Path file = Paths.get(System.getProperty("console.capture"));
        Thread copier = new Thread(() -> {
            while (true) {
                copy(file);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Console capture");
        copier.setDaemon(true);
        copier.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> copy(file)));
        // Runs after the copier has started, so copying begins before the window exists; copy does
        // nothing until Console.getInstance returns a console.
        Launcher.main(args);
    }

    static void copy(Path file) {
        Console console = Console.getInstance();
        JTextArea text = console == null ? null : find(console);
        if (text != null) {
            try {
                // Each copy overwrites the file with the window's full text, so the file is not a
                // growing log, and lines that the console has trimmed are gone from it too.
                Files.write(file, text.getText().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Tried again at the next copy.
            }
        }
    }

    /**
     * Depth-first search that returns the first JTextArea in component order, or null when there
     * is none.
     */
    static JTextArea find(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTextArea) {
                return (JTextArea) component;
            }
            if (component instanceof Container) {
                JTextArea found = find((Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
