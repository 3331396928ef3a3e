package ch.tachyon.tunnel.audio.file;

/**
 * Sample encodings of linear audio data, converting between encoded bytes and normalized floats
 * (-1 to 1). Integer samples are scaled by their full range: a 16-bit sample is divided by 32768
 * when decoded, and a float is multiplied by 32768, rounded and clipped to -32768..32767 when
 * encoded, so that decoding then encoding gives the same samples.
 */
enum AudioEncodingType {
    ENC_8BIT_S(1, false, false),
    ENC_8BIT_U(1, false, false),
    ENC_16BIT_LE(2, false, false),
    ENC_16BIT_BE(2, true, false),
    ENC_24BIT_LE(3, false, false),
    ENC_24BIT_BE(3, true, false),
    ENC_32BIT_LE(4, false, false),
    ENC_32BIT_BE(4, true, false),
    ENC_FLOAT_LE(4, false, true),
    ENC_FLOAT_BE(4, true, true),
    ENC_DOUBLE_LE(8, false, true),
    ENC_DOUBLE_BE(8, true, true);

    private final int bytesPerSample;
    private final boolean bigEndian;
    private final boolean floating;

    private AudioEncodingType(int bytesPerSample, boolean bigEndian, boolean floating) {
        this.bytesPerSample = bytesPerSample;
        this.bigEndian = bigEndian;
        this.floating = floating;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    /**
     * Decodes count samples from the start of source into target.
     */
    public void decode(byte[] source, float[] target, int count) {
        for (int i = 0; i < count; i++) {
            long bits = read(source, i * bytesPerSample);
            if (this == ENC_8BIT_U) {
                target[i] = ((int) bits - 128) / 128f;
            } else if (this == ENC_FLOAT_LE || this == ENC_FLOAT_BE) {
                target[i] = Float.intBitsToFloat((int) bits);
            } else if (floating) {
                target[i] = (float) Double.longBitsToDouble(bits);
            } else {
                // Sign extension of the sample from its top bit
                int shift = 64 - 8 * bytesPerSample;
                target[i] = (float) ((bits << shift >> shift) / (double) (1L << (8 * bytesPerSample - 1)));
            }
        }
    }

    /**
     * Encodes count samples from the start of source into target.
     */
    public void encode(float[] source, byte[] target, int count) {
        for (int i = 0; i < count; i++) {
            float value = source[i];
            long bits;
            if (this == ENC_FLOAT_LE || this == ENC_FLOAT_BE) {
                bits = Float.floatToIntBits(value);
            } else if (floating) {
                bits = Double.doubleToLongBits(value);
            } else {
                long scale = 1L << (8 * bytesPerSample - 1);
                bits = Math.max(-scale, Math.min(scale - 1, Math.round(value * (double) scale)));
                if (this == ENC_8BIT_U) {
                    bits += 128;
                }
            }
            write(bits, target, i * bytesPerSample);
        }
    }

    private long read(byte[] source, int offset) {
        long result = 0;
        for (int b = 0; b < bytesPerSample; b++) {
            int index = bigEndian ? offset + b : offset + bytesPerSample - 1 - b;
            result = (result << 8) | (source[index] & 0xFF);
        }
        return result;
    }

    private void write(long bits, byte[] target, int offset) {
        for (int b = 0; b < bytesPerSample; b++) {
            int index = bigEndian ? offset + bytesPerSample - 1 - b : offset + b;
            target[index] = (byte) (bits >> (8 * b));
        }
    }
}
