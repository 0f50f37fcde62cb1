/*
 * Accepts a task only when every filter in its list accepts it.
 */
package com.taldatec.download.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter chain
 */
public class TaskFilterChain {

    /**
     * DEFAULT is one shared chain, and filters added to it affect every user.
     */
    public static final TaskFilterChain DEFAULT = new TaskFilterChain();

    public interface Filter {
        public boolean accept(DownloadRecord task);
    }

    public final List<Filter> filters = new ArrayList<Filter>();

    public void addFilter(Filter f) {
        filters.add(f);
    }

    /**
     * Null filters are skipped and the first rejection ends the loop, so an empty chain accepts
     * every task.
     */
    public boolean accept(DownloadRecord task) {
        boolean accept = true;
        for (Filter f : filters) {
            if (f != null && !f.accept(task)) {
                accept = false;
                break;
            }
        }
        return accept;
    }

}
