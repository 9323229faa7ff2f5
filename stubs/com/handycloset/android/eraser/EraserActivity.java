package com.handycloset.android.eraser;

import boofcv.alg.segmentation.watershed.WatershedVincentSoille1991;
import boofcv.factory.segmentation.FactorySegmentationAlg;
import boofcv.struct.ConnectRule;
import boofcv.struct.image.GrayS32;
import boofcv.struct.image.GrayU8;

import java.util.ArrayDeque;

/**
 * Stand-in for the native image library behind the eraser, which no registry serves: the flood
 * fill and the seeded watershed in plain Java, the watershed itself handed to BoofCV.
 */
public class EraserActivity {
    static final int KEEP = 0xFF0000FF;
    static final int REMOVE = 0xFFFF0000;

    /**
     * Makes transparent every pixel 4-connected to the seed at index whose colour lies within
     * threshold of the seed's colour in each channel; transparent pixels stop the fill.
     */
    public void nativeFloodFill(int[] pixels, int width, int height, int index, int threshold) {
        final int seed = pixels[index];
        final ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(index);
        pixels[index] = 0;
        while (!queue.isEmpty()) {
            final int i = queue.poll();
            final int x = i % width;
            final int y = i / width;
            if (x > 0) fill(pixels, i - 1, seed, threshold, queue);
            if (x < width - 1) fill(pixels, i + 1, seed, threshold, queue);
            if (y > 0) fill(pixels, i - width, seed, threshold, queue);
            if (y < height - 1) fill(pixels, i + width, seed, threshold, queue);
        }
    }

    private static void fill(int[] pixels, int i, int seed, int threshold, ArrayDeque<Integer> queue) {
        final int c = pixels[i];
        if ((c >>> 24) == 0) return;
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((c >>> shift) & 0xFF) - ((seed >>> shift) & 0xFF)) > threshold) return;
        }
        pixels[i] = 0;
        queue.add(i);
    }

    /**
     * Grows the keep (blue) and remove (red) marks over the picture along its colour edges and
     * makes every pixel that falls to remove transparent. Returns false, leaving image unchanged,
     * unless both kinds of mark are present.
     */
    public boolean nativeWaterShed(int[] image, int[] marks, int width, int height) {
        final GrayS32 seeds = new GrayS32(width, height);
        boolean keep = false;
        boolean remove = false;
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] == KEEP) {
                seeds.data[i] = 1;
                keep = true;
            } else if (marks[i] == REMOVE) {
                seeds.data[i] = 2;
                remove = true;
            }
        }
        if (!keep || !remove) return false;

        // The relief is the largest difference to the right and lower neighbours over the four
        // channels, so regions meet along colour edges.
        final GrayU8 relief = new GrayU8(width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int i = y * width + x;
                int edge = 0;
                if (x < width - 1) edge = Math.max(edge, difference(image[i], image[i + 1]));
                if (y < height - 1) edge = Math.max(edge, difference(image[i], image[i + width]));
                relief.data[i] = (byte) edge;
            }
        }

        final WatershedVincentSoille1991 watershed = FactorySegmentationAlg.watershed(ConnectRule.FOUR);
        watershed.process(relief, seeds);
        watershed.removeWatersheds();
        final GrayS32 regions = watershed.getOutput();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (regions.get(x, y) == 1) image[y * width + x] = 0;
            }
        }
        return true;
    }

    private static int difference(int a, int b) {
        int max = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            max = Math.max(max, Math.abs(((a >>> shift) & 0xFF) - ((b >>> shift) & 0xFF)));
        }
        return max;
    }
}
