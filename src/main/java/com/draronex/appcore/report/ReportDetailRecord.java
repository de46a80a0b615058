package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;

/**
 * A stored report: its diag_report row (master) and its parsed content (detail).
 */
public final class ReportDetailRecord {
    public DiagnosticReportModel master;
    public ReportTempData detail;
}
