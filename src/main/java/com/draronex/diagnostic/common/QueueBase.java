package com.draronex.diagnostic.common;

public class QueueBase<TQueueItem> extends ItemQueue<TQueueItem> implements CacheEntry
{
}
