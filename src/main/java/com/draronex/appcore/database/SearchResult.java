package com.draronex.appcore.database;

/**
 * One page of a search: the rows of the page, its index and size, and the total row count.
 */
public final class SearchResult<T> {
    private T[] data;
    private int pageIndex;
    private int pageSize;
    private int total;

    public T[] getData() {
        return data;
    }

    public void setData(T[] data) {
        this.data = data;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
