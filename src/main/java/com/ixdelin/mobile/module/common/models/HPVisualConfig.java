/*
 * A page layout as an ordered list of blocks. Each block has two ints, type and key, and a Config
 * of style numbers plus a spacing. getBlocks returns null when no list was set.
 */
package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class HPVisualConfig {
    private List<Block> blocks;

    public List<Block> getBlocks() {
        return blocks;
    }

    /**
     * type and key are plain ints with no range checked here. config can be null, so test it
     * before reading styles.
     */
    public static class Block {
        private int type;
        private int key;
        private Config config;

        public int getType() {
            return type;
        }

        public int getKey() {
            return key;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static class Config {
        private int advStyle;
        private int productStyle;
        private int articleStyle;
        /** The space above the block's area in dp; 0 keeps the default. */
        private int spacing;

        public int getAdvStyle() {
            return advStyle;
        }

        public int getProductStyle() {
            return productStyle;
        }

        public int getArticleStyle() {
            return articleStyle;
        }

        public int getSpacing() {
            return spacing;
        }
    }
}
