// Stand-in for the Paper API; not the real class.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/**
 * Paper makes this class abstract; here it is directly constructible.
 */
public class BlockPistonEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private final BlockFace direction;

    public BlockPistonEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston);
        this.blocks = blocks;
        this.direction = direction;
    }

    public List<Block> getBlocks() {
        return this.blocks;
    }

    public BlockFace getDirection() {
        return this.direction;
    }
}
