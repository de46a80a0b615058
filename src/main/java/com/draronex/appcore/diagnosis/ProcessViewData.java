package com.draronex.appcore.diagnosis;

/**
 * The data of the view a run shows. The session holds one per run and the runner drops it when
 * the run stops; nothing in this program reads its contents.
 */
public final class ProcessViewData {
}
