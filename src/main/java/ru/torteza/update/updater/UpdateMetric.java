/*
 * Records an update's size, item count and duration. All three are fixed at construction, since
 * there are no setters.
 */
package ru.torteza.update.updater;

public class UpdateMetric {

    private int size;
    private int count;
    private long duration;

    public UpdateMetric(int size, int count, long duration) {
        this.size = size;
        this.count = count;
        this.duration = duration;
    }

    public int getCount() {
        return count;
    }

    public int getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // Used for logging or debugging only.
        return "UpdateMetric{" + "size=" + size + ", count=" + count + ", duration=" + duration + '}';
    }

}
