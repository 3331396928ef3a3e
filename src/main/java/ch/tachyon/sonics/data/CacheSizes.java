/*
 * Central, fixed sizes for the sample and byte caches and for audio processing blocks, read
 * through static getters.
 */
package ch.tachyon.sonics.data;

public class CacheSizes 
{
    /**
     * 1024 * 64 = 65536; with 2048-long processing blocks, one such cache holds 32 blocks.
     */
    private static int sampleCacheSize = 1024 * 64;
    private static int byteCacheSize = 1024 * 32;

    // Size of a processing block (not the size of a cache)
    private static int audioProcessBlockSize = 1024 * 2;
    private static int audioProcessMinBlockSize = 32;
    /**
     * Eight default blocks, i.e. 2048 * 8 = 16384.
     */
    private static int audioProcessMaxBlockSize = audioProcessBlockSize * 8;

    public static int getSampleCacheSize()
    {
        return sampleCacheSize;
    }

    public static int getByteCacheSize()
    {
        return byteCacheSize;
    }

    public static int getAudioProcessBlockSize()
    {
        return audioProcessBlockSize;
    }

    public static int getAudioProcessingMinBlockSize()
    {
        return audioProcessMinBlockSize;
    }

    public static int getAudioProcessingMaxBlockSize()
    {
        return audioProcessMaxBlockSize;
    }

    /**
     * Integer division: 65536 / 2048 = 32.
     */
    public static int getProcessBlocksPerSampleCaches()
    {
        return sampleCacheSize / audioProcessBlockSize;
    }

}
