/*
 * Converts between the app's CAN records (a 4-byte big-endian ID, a 1-byte data count, then the
 * data) and fixed-size little-endian GS-USB host frames. It also derives a classic CAN bit-timing
 * request from the timing limits the device reports. encode and decode accept classic frames only
 * and return null, rather than throwing, for input they reject. bitTiming also returns null when
 * no timing fits. put32, get32 and words are the little-endian helpers the three share.
 */
package com.calvivel.nuts.androidframe;

import java.io.IOException;

import unnamed.IoFailures;

final class RealDashGSUSBProtocol {
    /**
     * A 20-byte frame: echo id at bytes 0-3, CAN id with flag bits at 4-7, data count at 8,
     * channel at 9, flags at 10 and up to 8 data bytes from offset 12.
     */
    static final int FRAME_SIZE = 0x14;

    /**
     * Flag bits in the top three bits of the CAN id word: EFF marks an extended id, RTR a remote
     * frame and ERR an error frame.
     */
    static final int EFF = 0x80000000;
    static final int RTR = 0x40000000;
    static final int ERR = 0x20000000;

    private RealDashGSUSBProtocol() {
    }

    /** converts classic NUTS CAN records to fixed-size GS-USB host frames */
    public static byte[] encode(
            final byte[] record, final int channel, final int echoId, final int frameSize)
            throws IOException {
        // frameSize may be larger than 20; the extra bytes stay zero. Example: record 00 00 01 23
        // 02 AA BB has id 0x123 and count 2, so it yields id bytes 23 01 00 00, byte 8 = 2, and AA
        // BB at offsets 12-13.
        if (record == null || record.length < 5 || channel < 0 || channel > 255
                || frameSize < FRAME_SIZE) {
            IoFailures.fail("invalid CAN record");
            return null;
        }
        final int dataCount = record[4] & 255;
        final int id = (record[0] & 255) << 24 | (record[1] & 255) << 16
                | (record[2] & 255) << 8 | record[3] & 255;
        // The record must be exactly 5 bytes plus its data count, and ids that already carry any
        // flag bit are rejected.
        if (dataCount > 8 || record.length != dataCount + 5 || (id & (EFF | RTR | ERR)) != 0) {
            IoFailures.fail("GS-USB supports classic CAN records only");
            return null;
        }

        final byte[] frame = new byte[frameSize];
        // The echo id is written little-endian into bytes 0-3.
        put32(frame, 0, echoId);
        // NUTS IDs leave bit 31 clear; GS-USB uses it to mark extended identifiers.
        put32(frame, 4, id > 0x7ff ? id | EFF : id);
        frame[8] = (byte) dataCount;
        frame[9] = (byte) channel;
        // Data after the 5-byte record header is copied to offset 12; unused data bytes stay zero.
        System.arraycopy(record, 5, frame, 12, dataCount);
        return frame;
    }

    /** converts one classic RX GS-USB frame, returning null for diagnostics/errors */
    public static byte[] decode(final byte[] frame, final int length, final int channel)
            throws IOException {
        // length is the number of valid bytes in the buffer; it must cover a whole frame and must
        // not exceed the array.
        if (length < FRAME_SIZE || length > frame.length) {
            IoFailures.fail("short GS-USB frame");
            return null;
        }
        // Frames for other channels are dropped silently.
        if ((frame[9] & 255) != channel) return null;
        // Only an echo id of -1 (all four bytes 0xFF) is accepted as a received frame; any other
        // echo id returns null.
        if (get32(frame, 0) != -1) return null;

        final int id = get32(frame, 4);
        final int declaredCount = frame[8] & 255;
        // Bit 0x2 of the flags byte is treated as CAN FD, and a data count above 15 is rejected.
        if ((frame[10] & 0x2) != 0 || declaredCount > 15) {
            IoFailures.fail("unexpected CAN FD or invalid DLC");
            return null;
        }
        // Counts from 9 to 15 are clamped, so a declared count of 12 copies 8 bytes.
        final int dataCount = Math.min(declaredCount, 8);
        // Remote and error frames are dropped without logging.
        if ((id & (RTR | ERR)) != 0) return null;
        if ((id & EFF) == 0 && (id & 0x1fffffff) > 0x7ff) {
            IoFailures.fail("invalid standard CAN ID");
            return null;
        }

        // The flag bits are stripped, so the returned record does not say whether the id was
        // extended; for example, the word 0x80000800 becomes record id 00 00 08 00.
        final int bareId = id & 0x1fffffff;
        final byte[] result = new byte[5 + dataCount];
        for (int i = 0; i < 4; i++) result[i] = (byte) (bareId >>> (24 - i * 8));
        result[4] = (byte) dataCount;
        System.arraycopy(frame, 0x0c, result, 5, dataCount);
        return result;
    }

    /** builds a dev-bitrate host request from returned device timing limits */
    public static byte[] bitTiming(final byte[] limits, final int bitsPerSecond)
            throws IOException {
        if (limits.length != 40 || bitsPerSecond < 5000 || bitsPerSecond > 1000000) {
            IoFailures.fail("invalid classic CAN bitrate");
            return null;
        }
        final int fclk = get32(limits, 4);
        final int minSeg1 = get32(limits, 8);
        final int maxSeg1 = get32(limits, 12);
        final int minSeg2 = get32(limits, 16);
        final int maxSeg2 = get32(limits, 20);
        final int minSyncWidth = get32(limits, 24);
        final int minBrp = get32(limits, 28);
        final int maxBrp = get32(limits, 32);
        final int brpStep = get32(limits, 36);
        if (fclk <= 0 || fclk > 1000000000 || minSeg1 < 1 || minSeg2 < 1
                || minSyncWidth < 1 || maxSeg1 < minSeg1 || maxSeg1 > 1024
                || maxSeg2 < minSeg2 || maxSeg2 > 512 || minBrp < 1
                || maxBrp < minBrp || maxBrp > 1000000 || brpStep < 1) {
            IoFailures.fail("invalid GS-USB bit timing limits");
            return null;
        }

        // Target sample point as a fraction of the bit: 0.75 above 800 kbit/s, 0.80 above 500
        // kbit/s, otherwise 0.875.
        double samplePoint = bitsPerSecond > 800000 ? 0.75
                : bitsPerSecond > 500000 ? 0.80 : 0.875;
        double best = Double.MAX_VALUE;
        int bestBrp = 0;
        int bestProp = 0;
        int bestSeg2 = 0;
        // Each candidate bit length is 1 sync quantum plus seg1 plus seg2, tried from the smallest
        // total to the largest.
        for (int timeQuanta = minSeg1 + 1 + minSeg2;
                timeQuanta <= maxSeg1 + 1 + maxSeg2; timeQuanta++) {
            // This picks the step-aligned prescaler at or just below fclk / (bitrate × quanta),
            // and the inner loop tries it and the next step. Example: fclk 48 MHz, 500 kbit/s, 16
            // quanta, minBrp 1, step 1 gives base 5, so prescalers 6 and 7 are tried.
            final long baseBrp = Math.max(0,
                    (fclk / ((long) bitsPerSecond * timeQuanta) - minBrp) / brpStep);
            for (int brpStepCount = 0; brpStepCount < 2; brpStepCount++) {
                final long brp = minBrp + (baseBrp + brpStepCount) * brpStep;
                if (brp > maxBrp) continue;
                final int remaining = timeQuanta - 1;
                final int low = Math.max(minSeg2, remaining - maxSeg1);
                final int high = Math.min(maxSeg2, remaining - minSeg1);
                if (low > high) continue;
                // The split keeps seg2 within the device limits and leaves seg1 within its limits
                // too; the rounded target is clamped into that range. At 16 quanta and 0.875,
                // round(2.0) gives 2, which puts the sample point at 14/16.
                final int segment2 = Math.max(low, Math.min(high,
                        (int) Math.round((1.0 - samplePoint) * timeQuanta)));
                final double bitrateError = Math.abs((double) fclk / (brp * timeQuanta)
                        - bitsPerSecond) / bitsPerSecond;
                // Candidates more than 0.5% off the requested rate are skipped.
                if (bitrateError > 0.005) continue;
                final double pointError = Math.abs((double) (timeQuanta - segment2)
                        / timeQuanta - samplePoint);
                // The bitrate error is weighted 1000 times so it dominates the sample-point error.
                // Because only a strictly lower score wins, the earliest candidate (fewest quanta)
                // is kept on ties; in the 48 MHz example prescaler 6 gives score 0.
                final double score = bitrateError * 1000.0 + pointError;
                if (score < best) {
                    best = score;
                    bestBrp = (int) brp;
                    bestSeg2 = segment2;
                    bestProp = remaining - segment2;
                }
            }
        }
        // A chosen prescaler is always at least minBrp, which is at least 1, so 0 means no
        // candidate passed.
        if (bestBrp == 0) {
            IoFailures.fail("CAN bitrate cannot be represented by this adapter");
            return null;
        }
        // The quanta before seg2, excluding sync, are split between the propagation segment and
        // phase segment 1, with the odd quantum going to phase 1; 13 becomes 6 and 7. The SJW is
        // fixed at 1, and the five words make a 20-byte request.
        final int propSeg = bestProp / 2;
        final int phaseSeg1 = bestProp - propSeg;
        // prop_seg, phase_seg1, phase_seg2, sjw, brp
        return words(propSeg, phaseSeg1, bestSeg2, 1, bestBrp);
    }

    /**
     * Writes value little-endian into position to position+3.
     */
    public static void put32(final byte[] bytes, final int position, final int value) {
        for (int i = 0; i < 4; i++) bytes[position + i] = (byte) (value >>> (i * 8));
    }

    /**
     * The inverse of put32; a set top bit makes the result negative, so FF FF FF FF reads as -1,
     * which decode relies on.
     */
    public static int get32(final byte[] bytes, final int position) {
        return bytes[position] & 255 | (bytes[position + 1] & 255) << 8
                | (bytes[position + 2] & 255) << 16 | (bytes[position + 3] & 255) << 24;
    }

    /**
     * Concatenates each value as 4 little-endian bytes, in argument order.
     */
    public static byte[] words(final int... values) {
        final byte[] result = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) put32(result, i * 4, values[i]);
        return result;
    }
}
