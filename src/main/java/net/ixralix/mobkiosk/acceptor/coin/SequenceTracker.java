/*
 * Works out how many entries of a device's five-slot event history are newer than the sequence
 * number last seen. response[0] is the current sequence, and bytes 1..10 hold five two-byte
 * entries. The constructor steps the sequence back once per entry until it equals seq, copying
 * each entry it reaches into history.
 */
package net.ixralix.mobkiosk.acceptor.coin;

class SequenceTracker {

    final int sequence;
    /**
     * -1 when seq equals the current sequence. Otherwise it is the index of the last slot newer
     * than seq, and 4 when seq is not reached. Example: response[0]=7 and seq=5 give sequences 7,
     * 6, 5 and matchIndex 1, with history[0..2] copied. A full walk needs 11 response bytes.
     */
    final int matchIndex;

    final int[][] history = new int[5][2]; // 5 entries of 2 bytes each

    final int[] sequences = new int[5];

    public SequenceTracker(byte[] response, final int seq) {
        sequence = response[0] & 0xFF;

        history[0][0] = response[1] & 0xFF;
        history[0][1] = response[2] & 0xFF;

        sequences[0] = sequence;

        if (seq == sequences[0]) {
            matchIndex = -1;
            return;
        }

        history[1][0] = response[3] & 0xFF;
        history[1][1] = response[4] & 0xFF;

        sequences[1] = previousSequence(sequences[0], seq);

        if (seq == sequences[1]) {
            matchIndex = 0;
            return;
        }

        history[2][0] = response[5] & 0xFF;
        history[2][1] = response[6] & 0xFF;

        sequences[2] = previousSequence(sequences[1], seq);

        if (seq == sequences[2]) {
            matchIndex = 1;
            return;
        }

        history[3][0] = response[7] & 0xFF;
        history[3][1] = response[8] & 0xFF;

        sequences[3] = previousSequence(sequences[2], seq);

        if (seq == sequences[3]) {
            matchIndex = 2;
            return;
        }

        history[4][0] = response[9] & 0xFF;
        history[4][1] = response[10] & 0xFF;

        sequences[4] = previousSequence(sequences[3], seq);

        if (seq == sequences[4]) {
            matchIndex = 3;
            return;
        }

        matchIndex = 4;
    }

    /**
     * Steps back by one. With a nonzero expected sequence it wraps from 1 to 255, skipping 0. With
     * an expected sequence of 0 it simply decrements and stays at 0 when starting from 0.
     */
    private int previousSequence(final int activeSequence, final int expectedSeq) {
        if (expectedSeq == 0 && activeSequence == 0) {
            return 0;
        }

        if (expectedSeq == 0) {
            return activeSequence - 1;
        }

        int seq = activeSequence - 1;

        if (seq == 0) {
            seq = 255;
        }

        return seq;
    }
}
