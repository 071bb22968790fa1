package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

import java.io.RandomAccessFile;
import java.lang.reflect.Method;

/**
 * Functions that provide information on the current device.
 */
public class Hardware
{

    // Memory ranges
    public static final int MEM_SIZE_UNKNOWN = 0;
    /**
     * The bounds below are checked in MB with round thresholds of 256, 500, 1000 and 2000, not
     * powers of two.
     */
    public static final int MEM_SIZE_LESS_256MB = 1;
    public static final int MEM_SIZE_LESS_512MB = 2;
    public static final int MEM_SIZE_LESS_1GB = 3;
    public static final int MEM_SIZE_LESS_2GB = 4;
    public static final int MEM_SIZE_GREATER_2GB = 5;

    /** Total memory, in Mb. */
    private static int            sTotalMemory = -1;

    /** Platform maximal CPU frequency (MHz). */
    private static int            sMaxCPUFreqMHz = -1;

    /**
     * Check if the device is a tablet
     * 
     * @param context
     *            Valid context
     * @return true if device is a tablet, false if phone
     */
    public static boolean isTabletDevice(final Context context)
    {
        final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) || (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /**
     * Tries to guess the device memory range it belongs to, in order to improve some resources
     * usage or localy things settings optimization.
     * 
     * @return One of MEM_SIZE_* constants.
     */
    public static int estimateTotalMemory()
    {
        final int totalMemory = getTotalMemory();
        // -1 means /proc/meminfo could not be read or parsed.
        if (totalMemory == -1) return MEM_SIZE_UNKNOWN;
        if (totalMemory < 256) return MEM_SIZE_LESS_256MB;
        if (totalMemory < 500) return MEM_SIZE_LESS_512MB;
        if (totalMemory < 1000) return MEM_SIZE_LESS_1GB;
        if (totalMemory < 2000) return MEM_SIZE_LESS_2GB;
        return MEM_SIZE_GREATER_2GB;
    }

    /**
     * Get the total memory.
     * 
     * @return Total memory, in Mb (1024 * 1024 bytes)
     */
    public static int getTotalMemory()
    {
        // -1 doubles as "not yet read", so a failed read is retried on every call.
        if(sTotalMemory != -1)
        {
            return sTotalMemory;
        }

        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            // The first line is read as "MemTotal: <value> kB". Token 1 is kB, divided to MB.
            // Example: 2048000 kB gives 2000 MB, which is MEM_SIZE_GREATER_2GB.
            sTotalMemory = Integer.valueOf(reader.readLine().split("\\s+")[1]) / 1024;
        }
        catch (final Exception ex)
        {
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final Exception ex)
                {
                }
            }
        }

        return sTotalMemory;
    }

    /**
     * Get maximal CPU frequency
     * 
     * @return CPU frequency in MHz or -1 if can't calculate
     */
    public static int getMaxCPUFreqMHz()
    {
        // As with memory, a -1 result is not cached as final, so the file is read again next call.
        if(sMaxCPUFreqMHz != -1)
        {
            return sMaxCPUFreqMHz;
        }

        int maxFreq = -1;
        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            String[] splits = null;
            int timeInState = 0;
            int freq = 0;
            String line = null;
            // Each line holds a frequency (kHz) and the time spent in it
            while((line = reader.readLine()) != null)
            {
                splits = line.split("\\s+");
                assert (splits.length == 2);
                timeInState = Integer.parseInt(splits[1]);
                // Only frequencies with nonzero time in state count.
                if(timeInState > 0)
                {
                    // kHz to MHz. Example: "1512000 3456" gives 1512.
                    freq = Integer.parseInt(splits[0]) / 1000;
                    if(freq > maxFreq)
                    {
                        maxFreq = freq;
                    }
                }
            }
            // Stays -1 if no line had time in state or the file was empty.
            sMaxCPUFreqMHz = maxFreq;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(reader != null)
            {
                try
                {
                    reader.close();
                }
                catch(Exception e)
                {
                }
            }
        }

        return sMaxCPUFreqMHz;
    }

    /**
     * Get audio samples rate
     * 
     * @param context
     *            Valid context
     * @return Audio samples rate or -1 if can't obtain it
     */
    public static int getAudioSamplesRate(final Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int sampleRate = -1;
        try
        {
            // Called through reflection; any failure, such as the method being absent or a
            // non-numeric value, gives -1.
            Method method = audioManager.getClass().getMethod("getProperty", String.class);
            sampleRate = Integer.parseInt((String)method.invoke(audioManager, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        }
        catch(Exception e)
        {
        }
        return sampleRate;
    }

    /**
     * Get audio frames per buffer
     * 
     * @param context
     *            Valid context
     * @return Audio frames per buffer or -1 if can't obtain it
     */
    public static int getAudioFramesPerBuffer(final Context context)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        int framesPerBuffer = -1;
        try
        {
            // Same reflective lookup as getAudioSamplesRate; any failure gives -1.
            Method method = audioManager.getClass().getMethod("getProperty", String.class);
            framesPerBuffer = Integer.parseInt((String)method.invoke(audioManager, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        }
        catch(Exception e)
        {
        }
        return framesPerBuffer;
    }
}
