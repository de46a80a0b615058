/*
 * Reuses ListFileResult.ObjectSummary's fields unchanged under a separate type name.
 */
package com.draronex.dcloud.models;

public class UserScoreResult extends ListFileResult.ObjectSummary {
}
