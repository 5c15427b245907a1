/*
 * Reads the first line of /proc/stat (jiffies summed over all CPUs) and the cpu0 clock files at
 * each sample. It keeps the previous totals so that the next sample can turn the difference into a
 * percentage. The constructor takes a baseline sample, getCpuUsageCurrent takes a new one on each
 * call, and resume restarts both the averages and the baseline. A file that cannot be read, or a
 * stat line that is not the "cpu " line or has too few fields, just skips that sample.
 */
package com.melsatra.webrtc;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU use of the device from /proc/stat, and the CPU clock as a share of its maximum from
 * cpufreq. Each read of the current use takes a sample: the use since the previous sample. While
 * paused no samples are taken.
 */
public class CpuMonitor {
    private static final String STAT = "/proc/stat";
    private static final String FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/";

    private boolean paused;
    private long lastBusy;
    private long lastTotal;
    private int current;
    private long usageSum;
    private int usageSamples;
    private long freqSum;
    private int freqSamples;

    public static boolean isSupported() {
        return new File(STAT).canRead();
    }

    public CpuMonitor(Context context) {
        sample();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        // Zeroing lastTotal makes the next sample a baseline only, so the time spent paused is not
        // counted as one long interval.
        lastTotal = 0;
        usageSum = usageSamples = 0;
        freqSum = freqSamples = 0;
        sample();
    }

    public synchronized int getCpuUsageCurrent() {
        sample();
        // Returns the last computed value when the sample adds none, for example while paused or
        // on the first sample after resume.
        return current;
    }

    public synchronized int getCpuUsageAverage() {
        return usageSamples == 0 ? 0 : (int) (usageSum / usageSamples);
    }

    public synchronized int getFrequencyScaleAverage() {
        return freqSamples == 0 ? 0 : (int) (freqSum / freqSamples);
    }

    private void sample() {
        if (paused) {
            return;
        }
        String line = readLine(STAT);
        if (line == null || !line.startsWith("cpu ")) {
            return;
        }
        // cpu user nice system idle iowait irq softirq ...
        String[] f = line.trim().split("\\s+");
        if (f.length < 8) {
            return;
        }
        // Busy time is user + nice + system + irq + softirq. Idle and iowait are added on top of
        // it to give the total.
        long busy = Long.parseLong(f[1]) + Long.parseLong(f[2]) + Long.parseLong(f[3])
                + Long.parseLong(f[6]) + Long.parseLong(f[7]);
        long total = busy + Long.parseLong(f[4]) + Long.parseLong(f[5]);
        // This step needs a baseline and a grown total. For example, busy rising by 30 while the
        // total rises by 120 gives 100 * 30 / 120 = 25 percent.
        if (lastTotal > 0 && total > lastTotal) {
            current = (int) (100 * (busy - lastBusy) / (total - lastTotal));
            usageSum += current;
            usageSamples++;
        }
        lastBusy = busy;
        lastTotal = total;
        String cur = readLine(FREQ + "scaling_cur_freq");
        String max = readLine(FREQ + "cpuinfo_max_freq");
        // The clock share is a percentage in integer division: 1200000 of an 1800000 maximum adds
        // 66.
        if (cur != null && max != null && Long.parseLong(max.trim()) > 0) {
            freqSum += 100 * Long.parseLong(cur.trim()) / Long.parseLong(max.trim());
            freqSamples++;
        }
    }

    /**
     * Only the first line is read. Any failure to read gives null, which sample treats as a
     * skipped reading.
     */
    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
