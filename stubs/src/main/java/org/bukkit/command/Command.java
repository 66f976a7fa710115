// Stand-in for the Paper API; not the real class.
package org.bukkit.command;

public class Command {
}
