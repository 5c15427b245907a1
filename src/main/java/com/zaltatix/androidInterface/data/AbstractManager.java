/*
 * Holds a cached list of works and serves it in pages of nine, with lookup of a work's neighbours
 * and three sort orders. Subclasses fill cacheWorks in searchWorksInternal. searchWorks and
 * sortWorks pass their work to a single background thread, so the tasks run in the order requested
 * and never overlap. Completion is reported from that thread through the registered
 * OnManagerCallback.
 */
package com.zaltatix.androidInterface.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class AbstractManager {

    public static final int SORT_TYPE_TIME = 1;
    public static final int SORT_TYPE_NAME = 2;
    public static final int SORT_TYPE_CATEGORY = 3;

    // 一页展示9个work
    private static final int PAGE_SIZE = 9;

    public interface OnManagerCallback {

        void onFileSearchSuccess();

        void onFileSortSuccess();

    }

    List<Work> cacheWorks = new ArrayList<>();

    OnManagerCallback callback;

    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Unlike sortWorks, this fires no callback. searchWorksInternal reports completion itself, as
     * CameraManager does.
     */
    void searchWorks(final int sortType) {
        executor.execute( new Runnable() {
            @Override
            public void run() {
                searchWorksInternal(sortType);
            }
        });
    }

    void sortWorks(final int sortType) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sortWorksInternal(sortType);
                if(callback != null) {
                    callback.onFileSortSuccess();
                }
            }
        });
    }

    /**
     * With nine per page, page 1 covers indices 9 to 17. A start equal to the size yields an empty
     * list. The result is a copy of that range, not a view backed by cacheWorks.
     */
    synchronized List<Work> getWorksWithPage(int pageIndex) {
        int index = pageIndex * PAGE_SIZE;
        // A negative pageIndex passes this test and then makes subList throw
        // IndexOutOfBoundsException.
        if(index > cacheWorks.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(cacheWorks.subList(index, Math.min((pageIndex+1) * PAGE_SIZE, cacheWorks.size())));
    }

    /**
     * Returns null when work is the first entry or is not in the cache, since indexOf then gives
     * -1.
     */
    Work getPreWork(Work work) {
        int index = getIndexByWork(work);
        if(index <= 0) {
            return null;
        }

        return cacheWorks.get(index-1);
    }

    /**
     * The upper bound excludes the last entry, which has no successor. A work not in the cache
     * also gives null.
     */
    Work getNextWork(Work work) {
        int index = getIndexByWork(work);
        if(index < 0 || index >= cacheWorks.size() - 1) {
            return null;
        }

        return cacheWorks.get(index + 1);
    }

    private int getIndexByWork(Work work) {
        if(cacheWorks == null || cacheWorks.size() == 0) {
            return -1;
        }

        return cacheWorks.indexOf(work);
    }

    abstract void searchWorksInternal(int sortType);

    /**
     * Rounds up: 9 works give 1 page and 10 give 2. An empty cache gives (-1) / 9 + 1 = 1, because
     * Java integer division truncates toward zero.
     */
    int getTotalPage() {
        return (cacheWorks.size() - 1) / PAGE_SIZE + 1;
    }

    /**
     * Sorts in place while holding this object's lock, the same lock getWorksWithPage takes, so a
     * page is never copied in the middle of a sort.
     */
    synchronized void sortWorksInternal(final int sortType) {
        if(cacheWorks != null) {
            Collections.sort(cacheWorks, new Comparator<Work>() {
                @Override
                public int compare(Work work, Work work2) {
                    switch (sortType) {
                        case SORT_TYPE_TIME:
                            return compareTime(work, work2);
                        case SORT_TYPE_NAME:
                            return work.getName().compareTo(work2.getName());
                        case SORT_TYPE_CATEGORY:
                            // Category order is 3D photos, 2D photos, 3D non-photos, then 2D
                            // non-photos, with ties broken newest first.
                            int dValue = getWorkLevel(work) - getWorkLevel(work2);
                            if (dValue == 0) {
                                dValue = compareTime(work, work2);
                            }

                            return dValue;



                    }
                    return 1;
                }
            });
        }
    }

    private static int getWorkLevel(Work work) {
        if (work.isIs3d()) {
            if (work.isPhoto()) {
                return 1;
            } else {
                return 3;
            }
        } else {
            if (work.isPhoto()) {
                return 2;
            } else {
                return 4;
            }
        }
    }

    /**
     * Orders newest first, because the later lastModify yields -1. The result is taken from the
     * sign of the long difference rather than by casting it to int, which could lose the sign for
     * large gaps.
     */
    private int compareTime(Work work, Work work2) {
        long dValue = work.getLastModify() - work2.getLastModify();
        int reSult = dValue > 0 ? -1 : (dValue == 0 ? 0 : 1);

        return reSult;
    }

    public void setManagerCallback(OnManagerCallback callback) {
        this.callback = callback;
    }
}
