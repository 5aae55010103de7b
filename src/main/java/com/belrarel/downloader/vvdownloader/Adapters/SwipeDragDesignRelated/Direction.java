/*
 * Int constants for four movement directions, each a distinct value.
 */
package com.belrarel.downloader.vvdownloader.Adapters.SwipeDragDesignRelated;

public interface Direction {
    int UP = 1100;
    int DOWN = 1101;
    int LEFT = 1001;
    int RIGHT = 1000;
}
