/*
 * Maps each call-log event kind to the mipmap drawable shown beside it, with NONE standing for no
 * icon.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.mtalk.R;

public enum CallEventIndicator {

    NONE {

        @Override
        public int getIndicatorResId() {
            // -1 is returned in place of a drawable id, so callers need to test for it before
            // using the value as a resource.
            return -1;
        }

    },

    INCOMING {

        @Override
        public int getIndicatorResId() {
            return R.mipmap.item_incoming;
        }

    },

    OUTGOING {

        @Override
        public int getIndicatorResId() {
            return R.mipmap.item_outgoing;
        }

    },

    MISSED {

        @Override
        public int getIndicatorResId() {
            return R.mipmap.item_missed;
        }

    },

    BLOCKED_BLACKLIST {

        @Override
        public int getIndicatorResId() {
            return R.mipmap.item_block_small;
        }

    },

    BLOCKED_NETWORK_FILTER {

        @Override
        public int getIndicatorResId() {
            return R.mipmap.item_block_network;
        }

    };

    /**
     * Overridden by every constant.
     */
    public int getIndicatorResId() {
        // A constant added without its own override fails here on the first call instead of
        // returning a wrong id.
        throw new AssertionError();
    }

}
