// Stand-in for the Paper API; not the real class.
package org.bukkit.block;

public class BlockState {
}
